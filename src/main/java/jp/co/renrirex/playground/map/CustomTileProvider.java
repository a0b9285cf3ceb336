/*
 * Builds tile addresses from a template by substituting x, a plain or flipped y, and the zoom. It
 * returns null for zoom levels outside the configured range and for templates missing a required
 * placeholder.
 */
package jp.co.renrirex.playground.map;

import android.content.Context;

import jp.co.renrirex.playground.map.tileprovider.CachingUrlTileProvider;

/**
 * URLテンプレートの{x}, {y}（または{-y}）, {z}を置き換えてタイルURLを作る。
 */
public class CustomTileProvider extends CachingUrlTileProvider {
    private String mUrlTemplate;
    private int mMinZoom;
    private int mMaxZoom;

    public CustomTileProvider(Context context, String template, int minZoom, int maxZoom) {
        // Tiles default to 256 by 256 pixels.
        this(context, 256, 256, template, minZoom, maxZoom);
    }

    public CustomTileProvider(Context context, int width, int height, String template, int minZoom, int maxZoom) {
        super(context, width, height);
        mUrlTemplate = template;
        mMinZoom = minZoom;
        mMaxZoom = maxZoom;
    }

    @Override
    public String getTileUrl(int x, int y, int z) {
        if (!checkTileExists(x, y, z)) {
            return null;
        }
        String s = mUrlTemplate;
        // {x}, one of {y} or {-y}, and {z} must all be present, or null is returned instead of an
        // address.
        if (s.contains("{x}")) {
            s = s.replace("{x}", x + "");
            if (s.contains("{y}")) {
                s = s.replace("{y}", y + "");
            } else if (s.contains("{-y}")) {
                // {-y} counts rows from the bottom: at z = 3 there are 8 rows, so y = 2 becomes 8
                // - 2 - 1 = 5.
                s = s.replace("{-y}", ((1 << z) - y - 1) + "");
            } else {
                return null;
            }
            if (s.contains("{z}")) {
                s = s.replace("{z}", z + "");
                return s;
            } else {
                return null;
            }
        }
        return null;
    }

    private boolean checkTileExists(int x, int y, int zoomLevel) {
        return (zoomLevel >= mMinZoom && zoomLevel <= mMaxZoom);
    }
}
