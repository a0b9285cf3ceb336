/*
 * Wraps another TileProvider so the map keeps showing imagery beyond the zoom where the wrapped
 * tiles stop. getTile draws into a blank square bitmap through drawTile, which calls
 * getTileAsBitmap. At or below mTileSetMaxZoom, getTileAsBitmap fetches and decodes the wrapped
 * tile. Above it, the method recurses to the parent tile one zoom lower, crops the matching
 * quarter and scales it back to full size. The drawn bitmap is then encoded as PNG bytes for the
 * returned Tile, and each intermediate bitmap is recycled once it has been drawn or scaled.
 */
package jp.co.renrirex.playground.map.tileprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * 指定されたズームレベルを超えたときに拡大を継続するためのクラス.
 */
public class OverZoomTileProvider implements TileProvider {

    /**
     * デバッグデータを描画するかどうか。
     */
    private static final boolean DRAW_DEBUG_DATA = false;

    /**
     * Source of real tiles; it is asked only for zoom levels at or below mTileSetMaxZoom.
     */
    private TileProvider mTileProvider;
    private int mTileSetMaxZoom;
    private int mTileSize;
    /**
     * Edge of the quarter cropped from a parent tile. Integer division, so an odd tileSize loses
     * one pixel.
     */
    private int mHalfTileSize;
    private Paint tilePainter = new Paint();
    private Paint debugTextPaint;
    private Paint debugRectPaint;

    /**
     * コンストラクタ.
     *
     * @param tileProvider タイルプロバイダ
     * @param tileSize タイルサイズ
     * @param tileSetMaxZoom タイルセットの最大ズーム
     */
    public OverZoomTileProvider(TileProvider tileProvider, int tileSize, int tileSetMaxZoom) {
        this.mTileProvider = tileProvider;
        this.mTileSetMaxZoom = tileSetMaxZoom;
        this.mTileSize = tileSize;
        this.mHalfTileSize = tileSize / 2;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Bitmap bitmap = Bitmap.createBitmap(mTileSize, mTileSize, Bitmap.Config.ARGB_8888);
        // Clearing to 0 makes the tile fully transparent, so a missing source tile still produces
        // a valid blank Tile rather than NO_TILE.
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        drawTile(canvas, zoom, x, y);
        // bitmap to byte[].
        byte[] bitmapData = bitmapToByteArray(bitmap);
        // The pixels are already compressed into bitmapData, so the bitmap's memory can be
        // released before the Tile is built.
        bitmap.recycle();
        Tile tile = new Tile(mTileSize, mTileSize, bitmapData);

        return tile;
    }

    /**
     * タイル描画.
     *
     * @param canvas キャンバス
     * @param zoom ズーム
     * @param x x
     * @param y y
     */
    private void drawTile(Canvas canvas, int zoom, int x, int y) {
        Bitmap tileImage = getTileAsBitmap(x, y, zoom);
        if (tileImage != null) {
            canvas.drawBitmap(tileImage, 0f, 0f, tilePainter);
            tileImage.recycle();
        }
    }

    /**
     * タイルをビットマップとして取得.
     *
     * @param x x
     * @param y y
     * @param zoom ズーム
     * @return 取得タイル（取得できなかった場合はnull）
     */
    private Bitmap getTileAsBitmap(int x, int y, int zoom) {
        // At or below the tile set's max zoom, the wrapped provider is asked directly and null or
        // NO_TILE becomes null.
        if (zoom <= mTileSetMaxZoom) {
            Tile tile = mTileProvider.getTile(x, y, zoom);
            if (tile == null || tile == NO_TILE) {
                return null;
            } else {
                return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            }
        }
        // An even x is the left child of parent x/2 and an even y is the top child. Example with
        // max zoom 18: tile (5,6) at zoom 19 has parent (2,3), px=0 and py=1, so the crop is the
        // top-right quarter starting at (half, 0).
        int px = (x % 2 == 0) ? 1 : 0;
        int py = (y % 2 == 0) ? 1 : 0;
        // Recursion goes down one zoom per call, so its depth equals zoom minus mTileSetMaxZoom,
        // and each extra level halves the source area again.
        Bitmap tile = getTileAsBitmap(x / 2, y / 2, zoom - 1);
        if (tile == null) {
            return null;
        }
        Bitmap overZoomTile = null;
        if (px != 0 && py != 0) {
            overZoomTile = Bitmap.createBitmap(tile, 0, 0, mHalfTileSize, mHalfTileSize);
        } else if (px == 0 && py != 0) {
            overZoomTile = Bitmap.createBitmap(tile, mHalfTileSize, 0, mHalfTileSize
                    , mHalfTileSize);
        } else if (px != 0) {
            overZoomTile = Bitmap.createBitmap(tile, 0, mHalfTileSize, mHalfTileSize
                    , mHalfTileSize);
        } else {
            overZoomTile = Bitmap.createBitmap(tile, mHalfTileSize, mHalfTileSize, mHalfTileSize
                    , mHalfTileSize);
        }
        // Passing false as the filter flag gives nearest-neighbour scaling, so enlarged pixels
        // stay sharp-edged blocks instead of blurring.
        Bitmap bitmap = Bitmap.createScaledBitmap(overZoomTile, mTileSize, mTileSize, false);
        // The crop and the parent bitmap are no longer needed. The scaled result belongs to the
        // caller, and drawTile recycles it after drawing.
        overZoomTile.recycle();
        tile.recycle();
        return bitmap;
    }

    /**
     * BitmapからByteArrayへ変換する
     * @param bitmap ビットマップ
     * @return PNG形式のバイト配列
     */
    private static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] result = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
