package jp.co.renrirex.playground.map.tileprovider;

import android.content.Context;

import java.util.Locale;

/**
 *
 * 国土地理院地図タイル
 *
 */
public class GsiTileProvider extends CachingUrlTileProvider {

    /**
     * GsiTileProvider コンストラクタ
     *
     * @param context コンテキスト
     */
    public GsiTileProvider(Context context) {
        // Fixed 256 by 256 pixel tiles. The URL is built in z/x/y order.
        super(context, 256, 256);
    }

    /**
     * 各ズームレベルのURLを取得
     *
     * @see jp.co.renrirex.playground.map.tileprovider.CachingUrlTileProvider
     *  #getTileUrl(int, int, int)
     */
    @Override
    public String getTileUrl(int x, int y, int z) {
        // 存在しないタイルサイズ、また非対応ズームの場合は画像なし
        if (!checkTileExists(x, y, z)) {
            return null;
        }

        //URLの作成
        return String.format(Locale.US, "https://cyberjapandata.gsi.go.jp/xyz/std/%d/%d/%d.png",
                z, x, y);
    }

    /**
     * 指定したタイルが対応ズームレベルに存在するかチェックする
     *
     * @param x x
     * @param y y
     * @param zoom ズームレベル
     * @return trueで存在
     */
    private boolean checkTileExists(int x, int y, int zoom) {
        // Only zoom 2 through 18 inclusive yields a URL. x and y are passed through unchecked.
        if (!(zoom >= 2 && zoom <= 18)) {
            return false;
        }
        return true;
    }

}
