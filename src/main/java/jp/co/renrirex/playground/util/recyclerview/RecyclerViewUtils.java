package jp.co.renrirex.playground.util.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Every helper here does nothing unless the RecyclerView's current adapter is a
 * HeaderAndFooterRecyclerViewAdapter.
 */
public class RecyclerViewUtils {

    /**
     * 指定した RecyclerView に HeaderView をセットする
     * RecyclerView.Adapter は既に設定されているものとする
     *
     * @param recyclerView セットする RecyclerView
     * @param view セットする View
     */
    public static void setHeaderView(RecyclerView recyclerView, View view) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null && adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            // 既に HeaderFooterRecyclerViewAdapter が設定されている場合
            HeaderAndFooterRecyclerViewAdapter headerAndFooterRecyclerViewAdapter = (HeaderAndFooterRecyclerViewAdapter) adapter;
            // Only one header is added. Later calls are ignored while a header exists, so
            // replacing it needs a removal first.
            if (headerAndFooterRecyclerViewAdapter.getHeaderViewsCount() == 0) {
                // HeaderView をセットする
                headerAndFooterRecyclerViewAdapter.addHeaderView(view);
            }
        }
    }

    /**
     * 指定した RecyclerView に FooterView をセットする
     *
     * @param recyclerView セットする RecyclerView
     * @param view セットする View
     */
    public static void setFooterView(RecyclerView recyclerView, View view) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null && adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            // 既に HeaderFooterRecyclerViewAdapter が設定されている場合
            HeaderAndFooterRecyclerViewAdapter headerAndFooterRecyclerViewAdapter = (HeaderAndFooterRecyclerViewAdapter) adapter;
            // Only one footer is added. Later calls are ignored while a footer exists.
            if (headerAndFooterRecyclerViewAdapter.getFooterViewsCount() == 0) {
                // FooterView をセットする
                headerAndFooterRecyclerViewAdapter.addFooterView(view);
            }
        }
    }

    /**
     * 指定した RecyclerView の FooterView を削除する
     *
     * @param recyclerView 削除する RecyclerView
     */
    public static void removeFooterView(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null && adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            // 既に HeaderFooterRecyclerViewAdapter が設定されている場合
            HeaderAndFooterRecyclerViewAdapter headerAndFooterRecyclerViewAdapter = (HeaderAndFooterRecyclerViewAdapter) adapter;
            // Removes the view returned by getFooterView, and does nothing when there is no
            // footer.
            if (headerAndFooterRecyclerViewAdapter.getFooterViewsCount() > 0) {
                // FooterView を削除する
                headerAndFooterRecyclerViewAdapter.removeFooterView(headerAndFooterRecyclerViewAdapter.getFooterView());
            }
        }
    }

    /**
     * 指定した RecyclerView の HeaderView を削除する
     *
     * @param recyclerView 削除する RecyclerView
     */
    public static void removeHeaderView(RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null && adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            // 既に HeaderFooterRecyclerViewAdapter が設定されている場合
            HeaderAndFooterRecyclerViewAdapter headerAndFooterRecyclerViewAdapter = (HeaderAndFooterRecyclerViewAdapter) adapter;
            if (headerAndFooterRecyclerViewAdapter.getHeaderViewsCount() > 0) {
                // HeaderView を削除する
                headerAndFooterRecyclerViewAdapter.removeHeaderView(headerAndFooterRecyclerViewAdapter.getHeaderView());
            }
        }
    }

    /**
     * 指定した RecyclerView の ViewHolder から HeaderAndFooterRecyclerViewAdapter に関係なく
     * RecyclerView.Adapter が実際に持つ LayoutPosition を取得する
     *
     * @param recyclerView 比較する view
     * @param viewHolder 取得する対象の ViewHolder
     * @return RecyclerView.Adapter が実際に持つ LayoutPosition
     */
    public static int getLayoutPosition(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Subtracts the header count so data items start at 0. For example, with one header,
        // layout position 3 becomes 2 and the header row itself becomes -1.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null && adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            HeaderAndFooterRecyclerViewAdapter headerAndFooterRecyclerViewAdapter = (HeaderAndFooterRecyclerViewAdapter) adapter;
            int headerViewNum = headerAndFooterRecyclerViewAdapter.getHeaderViewsCount();
            if (headerViewNum > 0) {
                return viewHolder.getLayoutPosition() - headerViewNum;
            }
        }
        return viewHolder.getLayoutPosition();
    }

    /**
     * 指定した RecyclerView の ViewHolder から HeaderAndFooterRecyclerViewAdapter に関係なく
     * RecyclerView.Adapter が実際に持つ RecyclerView.ViewHolder の AdapterPosition を取得する
     *
     * @param recyclerView 比較する view
     * @param viewHolder 取得する対象の ViewHolder
     * @return RecyclerView.Adapter で実際に利用されている ViewHolder の AdapterPosition
     */
    public static int getAdapterPosition(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Applies the same shift to the adapter position. A NO_POSITION result (-1) is shifted
        // too, giving -2 with one header.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null && adapter instanceof HeaderAndFooterRecyclerViewAdapter) {
            HeaderAndFooterRecyclerViewAdapter headerAndFooterRecyclerViewAdapter = (HeaderAndFooterRecyclerViewAdapter) adapter;
            int headerViewNum = headerAndFooterRecyclerViewAdapter.getHeaderViewsCount();
            if (headerViewNum > 0) {
                return viewHolder.getAdapterPosition() - headerViewNum;
            }
        }
        return viewHolder.getAdapterPosition();
    }

}
