/*
 * Maps one combined position space over three parts: header views from 0 to headers - 1, then the
 * wrapped adapter's items, then the footer views. Every adapter call checks isHeader and isFooter.
 * Added views are served here through AddedViewHolder containers, and everything else is forwarded
 * with the header count subtracted. An observer registered on the wrapped adapter re-sends its
 * notifications with that count added. Headers and footers each share one view type, so their
 * holders are plain FrameLayouts filled at bind time.
 */
package jp.co.renrirex.playground.util.recyclerview;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps another RecyclerView.Adapter and shows header views above and footer views below its
 * items. Positions of the wrapped adapter are shifted by the number of headers, both when binding
 * and when its change notifications are passed on (RecyclerViewUtils maps them back).
 */
public class HeaderAndFooterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // View types that wrapped adapters do not use.
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    /**
     * Raw type, because the wrapped adapter's holder type is unknown here; the calls that pass
     * holders to it are unchecked.
     */
    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter mInnerAdapter;
    /**
     * Each list holds its views in display order; an index in mHeaderViews equals that header's
     * adapter position.
     */
    private final List<View> mHeaderViews = new ArrayList<>();
    private final List<View> mFooterViews = new ArrayList<>();

    private final RecyclerView.AdapterDataObserver mInnerObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // Change ranges are shifted past the headers, using the header count at the moment of
            // the notification.
            notifyItemRangeChanged(positionStart + getHeaderViewsCount(), itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart + getHeaderViewsCount(), itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // E.g. with 2 headers, an insert at the wrapped adapter's position 0 is reported at 2.
            notifyItemRangeInserted(positionStart + getHeaderViewsCount(), itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart + getHeaderViewsCount(), itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // RecyclerView can announce a move of one item only, so a move of several items falls
            // back to a full refresh.
            int headers = getHeaderViewsCount();
            if (itemCount == 1) {
                notifyItemMoved(fromPosition + headers, toPosition + headers);
            } else {
                notifyDataSetChanged();
            }
        }
    };

    @SuppressWarnings("rawtypes")
    public HeaderAndFooterRecyclerViewAdapter(RecyclerView.Adapter innerAdapter) {
        if (innerAdapter == null) {
            throw new IllegalArgumentException("innerAdapter must not be null");
        }
        mInnerAdapter = innerAdapter;
        // Copies the wrapped adapter's choice. RecyclerView refuses to change stable ids once
        // observers are attached, and the constructor runs before any are.
        setHasStableIds(innerAdapter.hasStableIds());
        // From here on every change in the wrapped adapter is mirrored; without this the list
        // would keep showing stale items.
        mInnerAdapter.registerAdapterDataObserver(mInnerObserver);
    }

    public int getHeaderViewsCount() {
        return mHeaderViews.size();
    }

    public int getFooterViewsCount() {
        return mFooterViews.size();
    }

    /** The first header view, or null when there is none. */
    public View getHeaderView() {
        return mHeaderViews.isEmpty() ? null : mHeaderViews.get(0);
    }

    /** The first footer view, or null when there is none. */
    public View getFooterView() {
        return mFooterViews.isEmpty() ? null : mFooterViews.get(0);
    }

    public void addHeaderView(View header) {
        if (header == null) {
            throw new IllegalArgumentException("header is null");
        }
        mHeaderViews.add(header);
        // A new header goes after the existing headers, at count - 1, which pushes the items and
        // footers down by one.
        notifyItemInserted(mHeaderViews.size() - 1);
    }

    public void addFooterView(View footer) {
        if (footer == null) {
            throw new IllegalArgumentException("footer is null");
        }
        mFooterViews.add(footer);
        // getItemCount already includes the new footer, so its position is the last one.
        notifyItemInserted(getItemCount() - 1);
    }

    /** Removes the view if it is one of the headers; other views are ignored. */
    public void removeHeaderView(View view) {
        int index = mHeaderViews.indexOf(view);
        if (index < 0) {
            return;
        }
        mHeaderViews.remove(index);
        // A header's list index is also its adapter position.
        notifyItemRemoved(index);
    }

    /** Removes the view if it is one of the footers; other views are ignored. */
    public void removeFooterView(View view) {
        int index = mFooterViews.indexOf(view);
        if (index < 0) {
            return;
        }
        // Computed before removal, from the position the footer held: the headers, then all inner
        // items, then its index.
        int position = getHeaderViewsCount() + mInnerAdapter.getItemCount() + index;
        mFooterViews.remove(index);
        notifyItemRemoved(position);
    }

    public boolean isHeader(int position) {
        return position >= 0 && position < getHeaderViewsCount();
    }

    public boolean isFooter(int position) {
        // Example: 2 headers, 5 items and 1 footer put the footer at position 7 of 8.
        int footerStart = getHeaderViewsCount() + mInnerAdapter.getItemCount();
        return position >= footerStart && position < footerStart + getFooterViewsCount();
    }

    @Override
    public int getItemCount() {
        return getHeaderViewsCount() + mInnerAdapter.getItemCount() + getFooterViewsCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return TYPE_HEADER;
        }
        if (isFooter(position)) {
            return TYPE_FOOTER;
        }
        // The wrapped adapter is asked about its own position, with the headers subtracted.
        return mInnerAdapter.getItemViewType(position - getHeaderViewsCount());
    }

    @Override
    public long getItemId(int position) {
        if (isHeader(position)) {
            // Negative ids, apart from RecyclerView.NO_ID (-1), for the added views.
            return -2L - position;
        }
        // Footers count down from -1002 by their own index, so the first footer gets -1002, while
        // the header at position 1 gets -3.
        if (isFooter(position)) {
            return -1002L - (position - getHeaderViewsCount() - mInnerAdapter.getItemCount());
        }
        return mInnerAdapter.getItemId(position - getHeaderViewsCount());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            // A container that receives the header or footer view when bound, so a holder from the
            // pool can show whichever added view its position stands for.
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new AddedViewHolder(container);
        }
        // Every other type is one of the wrapped adapter's and is created by it.
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // An empty payload list asks for a full bind.
        onBindViewHolder(holder, position, new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
            @NonNull List<Object> payloads) {
        // Only added views get this holder type, so the position here is a header or a footer.
        if (holder instanceof AddedViewHolder) {
            View view;
            if (isHeader(position)) {
                view = mHeaderViews.get(position);
            } else {
                // The footer index is the position minus the headers and the inner items.
                view = mFooterViews.get(position - getHeaderViewsCount() - mInnerAdapter.getItemCount());
            }
            ((AddedViewHolder) holder).show(view);
            return;
        }
        // Payloads reach the wrapped adapter unchanged; only the position is shifted.
        mInnerAdapter.onBindViewHolder(holder, position - getHeaderViewsCount(), payloads);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Holders of added views were not created by the wrapped adapter, so they are never passed
        // to it.
        if (!(holder instanceof AddedViewHolder)) {
            mInnerAdapter.onViewRecycled(holder);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AddedViewHolder) {
            // Returning false means RecyclerView does not recycle a holder it failed to recycle.
            return false;
        }
        return mInnerAdapter.onFailedToRecycleView(holder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (!(holder instanceof AddedViewHolder)) {
            mInnerAdapter.onViewAttachedToWindow(holder);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (!(holder instanceof AddedViewHolder)) {
            mInnerAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // The wrapped adapter is attached to the same RecyclerView, so its own attach handling
        // still runs.
        mInnerAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mInnerAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    /** Holder of a header or footer: a FrameLayout that holds the added view. */
    private static final class AddedViewHolder extends RecyclerView.ViewHolder {
        /**
         * The root of the holder's view, kept so that its single child can be swapped.
         */
        private final FrameLayout mContainer;

        AddedViewHolder(FrameLayout container) {
            super(container);
            mContainer = container;
        }

        void show(View view) {
            // Binding the same view again does nothing, so a rebind causes no remove and re-add.
            if (mContainer.getChildCount() == 1 && mContainer.getChildAt(0) == view) {
                return;
            }
            // A view can have only one parent, so the old child is removed here, and the new view
            // is taken from any other container below.
            mContainer.removeAllViews();
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                // Still held by a container of an earlier holder (e.g. after swapAdapter).
                ((ViewGroup) parent).removeView(view);
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // The added view's own width and height are kept; without layout params it fills the
            // width and wraps its height.
            int width = lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT;
            int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            mContainer.addView(view, new FrameLayout.LayoutParams(width, height));
        }
    }
}
