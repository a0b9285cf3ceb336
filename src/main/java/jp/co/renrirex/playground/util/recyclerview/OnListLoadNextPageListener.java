package jp.co.renrirex.playground.util.recyclerview;

import android.view.View;

/**
 * RecyclerView で次のページを読み込むためのリスナー
 */

public interface OnListLoadNextPageListener {
    /**
     * 次のページを読み込む
     * @param view 対象の View
     */
    void onLoadNextPage(View view);
}
