/*
 * Sets each item's offsets from its adapter position alone. The column is the position modulo the
 * span count, the first row is the first spanCount positions, and the insets come from the spacing
 * shared out among the columns.
 */
package jp.co.renrirex.playground.util.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps of spacing pixels between the cells of a grid with spanCount columns (each item one
 * column). With includeEdge the same gap is also left along the outer edges of the grid; without
 * it, only between cells.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpanCount;
    private final int mSpacing;
    private final boolean mIncludeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        // At least one column, so the modulo and the divisions below never divide by zero.
        mSpanCount = Math.max(1, spanCount);
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // An item with no position, such as one being removed, gets no offsets.
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int column = position % mSpanCount;
        boolean firstRow = position < mSpanCount;

        // Each column gives up a share of the gaps so that all cells keep the same width: the
        // left and right insets of neighbouring cells always add up to one spacing.
        if (mIncludeEdge) {
            // Example with spacing 30 and 3 columns: the columns get left/right insets of 30/10,
            // 20/20 and 10/30, 40 in each case.
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + 1) * mSpacing / mSpanCount;
            outRect.top = firstRow ? mSpacing : 0;
            outRect.bottom = mSpacing;
        } else {
            // The same example without edges gives 0/20, 10/10 and 20/0, 20 in each case, and
            // every row below the first gets 30 on top.
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
            outRect.top = firstRow ? 0 : mSpacing;
            outRect.bottom = 0;
        }
    }
}
