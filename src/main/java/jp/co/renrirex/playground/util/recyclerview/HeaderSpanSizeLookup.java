package jp.co.renrirex.playground.util.recyclerview;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * HeaderAndFooterRecyclerViewAdapter 用の SpanSizeLookup
 * <p>
 * Header と Footer は指定のスパン範囲で、それ以外の View はスパン範囲 1 で表示します。
 */

public class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final HeaderAndFooterRecyclerViewAdapter mAdapter;
    private int mSpanSize;

    public HeaderSpanSizeLookup(HeaderAndFooterRecyclerViewAdapter adapter, int spanSize) {
        mAdapter = adapter;
        mSpanSize = spanSize;
    }

    /**
     * Header and footer positions take mSpanSize columns, and all other positions take one. If
     * mSpanSize equals the grid's span count, headers fill a whole row. mAdapter is final, so a
     * null adapter fails on every call.
     */
    @Override
    public int getSpanSize(int position) {
        if (mAdapter == null) {
            // Adapter が未設定の場合は setAdapter を呼ぶように例外を出す
            throw new RuntimeException("you must setAdapter for RecyclerView first.");
        }

        if (mAdapter.isHeader(position) || mAdapter.isFooter(position)) {
            // Header及びFooterは指定のスパン範囲に設定する
            return mSpanSize;
        } else {
            // 通常の View の場合はスパン範囲 1
            return 1;
        }
    }

}
