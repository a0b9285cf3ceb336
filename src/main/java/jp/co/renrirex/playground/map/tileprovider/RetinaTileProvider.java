/*
 * getTile makes four calls to the wrapped provider, decodes each answer, and scales it into its
 * square of one ARGB bitmap, which is then encoded as PNG. Quarter index i maps to column i % 2
 * and row i / 2: 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right. The wrapped
 * provider's calls run one after another on the calling thread.
 */
package jp.co.renrirex.playground.map.tileprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * Serves high-density tiles: the tile at x, y, zoom is drawn from the four tiles of the wrapped
 * provider one zoom level deeper (2x..2x+1, 2y..2y+1), side by side, so a tile is twice as wide
 * and high in pixels (512 for 256 pixel sources) and shows the finer map. Missing quarters stay
 * transparent; when all four are missing the answer is NO_TILE.
 */
public class RetinaTileProvider implements TileProvider {

    private final TileProvider mTileProvider;
    /**
     * Bitmap filtering smooths quarters that are scaled up to fill a larger cell.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public RetinaTileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Bitmap[] quarters = new Bitmap[4];
        int quarterSize = 0;
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            int dx = i % 2;
            int dy = i / 2;
            // For x 3, y 5, zoom 10, the sources are (6,10), (7,10), (6,11) and (7,11) at zoom 11.
            Tile tile = mTileProvider.getTile(2 * x + dx, 2 * y + dy, zoom + 1);
            if (tile == null || tile == NO_TILE || tile.data == null) {
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            // Bytes that do not decode as an image are treated like a missing quarter.
            if (bitmap == null) {
                continue;
            }
            quarters[i] = bitmap;
            any = true;
            // The largest side of any decoded quarter sets the cell size, so smaller or non-square
            // quarters are stretched to fill it. For example, 256-pixel quarters give a 512-pixel
            // tile.
            quarterSize = Math.max(quarterSize, Math.max(bitmap.getWidth(), bitmap.getHeight()));
        }
        if (!any) {
            return NO_TILE;
        }

        int size = quarterSize * 2;
        Bitmap combined = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        combined.eraseColor(0);
        Canvas canvas = new Canvas(combined);
        for (int i = 0; i < 4; i++) {
            Bitmap quarter = quarters[i];
            if (quarter == null) {
                continue;
            }
            int left = (i % 2) * quarterSize;
            int top = (i / 2) * quarterSize;
            canvas.drawBitmap(quarter, null,
                    new Rect(left, top, left + quarterSize, top + quarterSize), mPaint);
            // Each quarter is released as soon as it has been drawn, because the decoded bitmaps
            // are no longer needed.
            quarter.recycle();
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG ignores the quality argument and keeps the alpha of empty quarters, which JPEG would
        // lose.
        combined.compress(Bitmap.CompressFormat.PNG, 100, stream);
        combined.recycle();
        return new Tile(size, size, stream.toByteArray());
    }
}
