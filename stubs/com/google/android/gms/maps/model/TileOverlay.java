// Stand-in for the Google Maps SDK's TileOverlay (Google Play services): a tile layer kept by the
// map with its provider; the map's requestVisibleTiles() asks the provider for the tiles in view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {

    private final GoogleMap map;
    private final TileProvider tileProvider;
    /**
     * The z-index is fixed, and there is no visibility, transparency or cache clearing here,
     * unlike the SDK's TileOverlay with setZIndex, setVisible, setTransparency and clearTileCache.
     */
    private final float zIndex;
    private boolean removed;

    /** Made by {@link GoogleMap#addTileOverlay}. */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        if (options.tileProvider == null) {
            throw new IllegalArgumentException("Options doesn't specify a tile provider");
        }
        this.map = map;
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        map.onRemoved(this);
    }

    /** The provider it was added with (stand-in accessor; the real overlay hides it). */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }
}
