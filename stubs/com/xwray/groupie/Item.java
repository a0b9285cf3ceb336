/*
 * Stand-in for Groupie (com.github.lisawray.groupie, not served): one adapter row. getLayout gives
 * the layout inflated for it (also its view type); bind fills the holder's views.
 */
package com.xwray.groupie;

import android.view.View;

import androidx.annotation.NonNull;

public abstract class Item<VH extends GroupieViewHolder> implements Group {

    public abstract int getLayout();

    public abstract void bind(@NonNull VH viewHolder, int position);

    @SuppressWarnings("unchecked")
    @NonNull
    public VH createViewHolder(@NonNull View itemView) {
        return (VH) new GroupieViewHolder(itemView);
    }

    /** Columns this row spans in a grid; by default the whole width. */
    public int getSpanSize(int spanCount, int position) {
        return spanCount;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        if (position != 0) {
            throw new IndexOutOfBoundsException("An item has one row, asked for " + position);
        }
        return this;
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
    }

    @Override
    public void unregisterGroupDataObserver(GroupDataObserver observer) {
    }
}
