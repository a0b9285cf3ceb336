/*
 * Supplies 256-pixel OpenStreetMap tiles for zoom levels 1 to 19, returning null for zooms outside
 * that range; x and y are not checked.
 */
package jp.co.renrirex.playground.map;

import android.content.Context;

import java.util.Locale;

import jp.co.renrirex.playground.map.tileprovider.CachingUrlTileProvider;

public class OsmTileProvider extends CachingUrlTileProvider {

    public OsmTileProvider(Context context) {
        super(context, 256, 256);
    }

    @Override
    public String getTileUrl(int x, int y, int zoom) {
        if (!checkTileExists(x, y, zoom)) {
            return null;
        }
        // Locale.US keeps the digits in ASCII; the path order is zoom, x, then y.
        String tileUrl = String.format(Locale.US, "http://tile.openstreetmap.org/%d/%d/%d.png", zoom, x, y);

        return tileUrl;
    }

    private boolean checkTileExists(int x, int y, int zoomLevel) {
        int minZoom = 1;
        int maxZoom = 19;

        return (zoomLevel >= minZoom && zoomLevel <= maxZoom);
    }
}
