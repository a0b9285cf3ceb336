/*
 * Adds the same fixed margin on all four sides of every item in a RecyclerView.
 */
package jp.co.renrirex.playground.map.event;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalRecyclerViewDecoration extends RecyclerView.ItemDecoration {

    private final int margin;

    public HorizontalRecyclerViewDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Gaps between neighbours are doubled: each side adds its own margin, so 8 px gives a 16
        // px gap.
        outRect.right = margin;
        outRect.bottom = margin;
        outRect.top = margin;
        outRect.left = margin;
    }
}
