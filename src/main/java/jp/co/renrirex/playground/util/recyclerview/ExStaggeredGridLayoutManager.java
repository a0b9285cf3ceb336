/*
 * A staggered grid layout manager that, before each measure pass, marks each item whose span size
 * exceeds 1 as full span, so that item stretches across all columns. The span size comes from a
 * GridLayoutManager-style lookup. setSpanSizeLookup must be called before the first measure,
 * because onMeasure queries the lookup for every position.
 */
package jp.co.renrirex.playground.util.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * StaggeredGridLayoutManager の拡張クラス
 *
 * StaggeredGridLayoutManager を拡張した RecyclerView の LayoutManager のクラスです。
 * SpanSize > 1 の要素を StaggeredGridLayoutManager の列方向の幅いっぱいに展開します。
 */

public class ExStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    private final String TAG = this.getClass().getSimpleName();

    GridLayoutManager.SpanSizeLookup mSpanSizeLookup;

    public ExStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return mSpanSizeLookup;
    }

    public void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // The scan covers all items on every measure. It fetches each wide item's view from the
        // recycler so its layout params can be flagged, and a failure is printed and skipped,
        // leaving that item at a single span.
        for (int i = 0; i < getItemCount(); i++) {
            if (mSpanSizeLookup.getSpanSize(i) > 1) {
                // SpanSize > 1 の View は FullSpan に設定する
                try {
                    View view = recycler.getViewForPosition(i);
                    if (view != null) {
                        LayoutParams lp = (LayoutParams) view.getLayoutParams();
                        lp.setFullSpan(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }

}
