// Stand-in for the Google Maps SDK's TileProvider (Google Play services): supplies the tile image
// for a tile coordinate and zoom; NO_TILE says there is none there.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
