package jp.co.renrirex.playground.map.tileprovider;

import android.content.Context;

/**
 * タイルクラス.
 * URLテンプレートが同じレイヤを複数使用時は本クラスを各レイヤで使用する。
 */
public class CustomTileProvider extends CachingUrlTileProvider {

    /** 最小ズームレベル */
    private final int mMinZoom;
    /** 最大ズームレベル */
    private final int mMaxZoom;
    /** テンプレートURL */
    private final String mUrlTemplate;

    /**
     * コンストラクタ 256x256 ピクセルのタイルサイズを使用する.
     * @param context コンテキスト
     * @param urlTemplate テンプレートURL
     * @param minZoom 最小ズームレベル
     * @param maxZoom 最大ズームレベル
     */
    public CustomTileProvider(Context context, String urlTemplate, int minZoom, int maxZoom) {
        // Delegates with a fixed 256 by 256 pixel tile size.
        this(context, 256, 256, urlTemplate, minZoom, maxZoom);
    }

    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param tileWidth タイル幅
     * @param tileHeight タイル高さ
     * @param urlTemplate テンプレートURL
     * @param minZoom 最小ズームレベル
     * @param maxZoom 最大ズームレベル
     */
    public CustomTileProvider(Context context, int tileWidth, int tileHeight
            , String urlTemplate, int minZoom, int maxZoom) {
        // The tile size goes to the caching base class. The template and zoom bounds are kept as
        // given.
        super(context, tileWidth, tileHeight);
        mUrlTemplate = urlTemplate;
        mMinZoom = minZoom;
        mMaxZoom = maxZoom;
    }

    /**
     * 各ズームレベルのURLを取得
     * @see jp.co.renrirex.playground.map.tileprovider.CachingUrlTileProvider#getTileUrl(int, int, int)
     */
    @Override
    public String getTileUrl(int x, int y, int z) {
        // 存在しないタイルサイズ、または非対応ズームの場合は画像なし
        if (!checkTileExists(x, y, z)) {
            return null;
        }
        // Each coordinate placeholder is required. A template missing {x}, both y forms, or {z}
        // yields null for every tile. If both y forms are present, {y} is used.
        String url = mUrlTemplate;
        // xは必須
        if(url.contains("{x}")) {
            url = url.replace("{x}", x+"");
        } else {
            return null;
        }
        // yは必須
        if(url.contains("{y}")) {
            url = url.replace("{y}", y+"");
        } else if(url.contains("{-y}")) {
            // {-y} counts rows from the bottom. At z=3 there are 8 rows, so y=2 becomes 8-2-1=5.
            url = url.replace("{-y}", ((1<<z)-y-1)+"");
        } else {
            return null;
        }
        // zは必須
        if(url.contains("{z}")) {
            url = url.replace("{z}", z+"");
        } else {
            return null;
        }
        return url;
    }

    /**
     * 指定したタイルが対応ズームレベルに存在するかチェックする．
     * @param x x
     * @param y y
     * @param zoom ズームレベル
     * @return trueで存在する．
     */
    private boolean checkTileExists(int x, int y, int zoom) {
        // Both zoom bounds are inclusive. x and y are not range-checked.
        if (!(zoom >= mMinZoom && zoom <= mMaxZoom)) {
            return false;
        }
        return true;
    }
}
