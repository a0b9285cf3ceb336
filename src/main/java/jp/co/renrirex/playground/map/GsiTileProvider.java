/*
 * Supplies 256-pixel standard map tiles from the GSI tile service for zoom levels 2 to 18,
 * returning null outside that range.
 */
package jp.co.renrirex.playground.map;

import android.content.Context;

import java.util.Locale;

import jp.co.renrirex.playground.map.tileprovider.CachingUrlTileProvider;

public class GsiTileProvider extends CachingUrlTileProvider {
    public GsiTileProvider(Context context) {
        super(context, 256, 256);
    }

    @Override
    public String getTileUrl(int x, int y, int zoom) {
        if (!checkTileExists(x, y, zoom)) {
            return null;
        }
        // Locale.US keeps the formatted numbers in ASCII digits whatever the device locale; the
        // path order is zoom, x, then y.
        String tileUrl = String.format(Locale.US, "https://cyberjapandata.gsi.go.jp/xyz/std/%d/%d/%d.png", zoom, x, y);

        return tileUrl;
    }

    private boolean checkTileExists(int x, int y, int zoomLevel) {
        int minZoom = 2;
        int maxZoom = 18;

        return (zoomLevel >= minZoom && zoomLevel <= maxZoom);
    }
}
