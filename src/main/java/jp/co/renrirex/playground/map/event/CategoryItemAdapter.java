/*
 * Fills a RecyclerView from three parallel lists of titles, image resource ids and subtitles,
 * matched by index. The constructor pads the subtitle list with one empty string per title.
 * addItem appends to all three lists, setSubitemAt replaces one subtitle, and each change redraws
 * every row. Binding stores the row's position and image id in its holder, so a click reports both
 * to the OnItemSelectedListener.
 */
package jp.co.renrirex.playground.map.event;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;

/**
 * アイテム用RecyclerView Adapter.
 */
public class CategoryItemAdapter extends RecyclerView.Adapter<CategoryItemAdapter.ViewHolder> {

    /**
     * The caller's list object is kept, and addItem appends to it; the row count is taken from
     * this list alone.
     */
    private final List<String> mItems;
    private final List<Integer> mResIds; // アイテムに対するイメージリソースID
    private final List<String> mSubitems;
    private final OnItemSelectedListener mListener;

    public CategoryItemAdapter(final List<String> items, final List<Integer> resIds,
                               OnItemSelectedListener listener) {
        mItems = items;
        mResIds = resIds;
        mListener = listener;
        // Gives every initial title an empty subtitle, so index i in the subtitle list lines up
        // with title i.
        mSubitems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            mSubitems.add("");
        }
    }

    /**
     * アイテムを追加.
     * @param item 新たに登録するアイテム
     * @param resId アイテムのイメージリソースID
     */
    public void addItem(final String item, final int resId) {
        mItems.add(item);
        mResIds.add(resId);
        mSubitems.add("");
        // notifyDataSetChanged redraws all rows rather than animating one insertion.
        notifyDataSetChanged();
    }

    /**
     * 指定のインデックスに対するサブアイテムを設定.
     * @param idx インデックス
     * @param subitem サブアイテム
     */
    public void setSubitemAt(final int idx, final String subitem) {
        // Negative or past-the-end indexes are ignored; for example, with 3 rows idx 3 changes
        // nothing and triggers no redraw.
        if (idx < 0 || mSubitems.size() <= idx) {
            return;
        }
        mSubitems.set(idx, subitem);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_cell_category_action, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Holders are recycled, so the position is saved here for the click listener to read at
        // click time.
        holder.mIndex = position;

        // Each list read is bounds-checked and null-checked; when one is skipped, the recycled
        // holder keeps the title from the row it showed before.
        if (mItems != null && position < mItems.size() && mItems.get(position) != null) {
            final String item = mItems.get(position);
            holder.setTitle(item);
        }

        if (mSubitems != null && position < mSubitems.size() && mSubitems.get(position) != null) {
            final String subitem = mSubitems.get(position);
            holder.setSubtitle(subitem);
        }

        // 0 stands for "no image" in the code below: setImage hides the image view, and the row
        // gets small text and a transparent background.
        int resId = 0;
        if (mResIds != null && position < mResIds.size() && mResIds.get(position) != null) {
            resId = mResIds.get(position);
        }
        holder.setImage(resId);

        // For example, resId 0 gives a 10 sp title and no pressed highlight, while any other id
        // gives an 18 sp title and the pressed-state background.
        if (resId != 0) {
            holder.mTitleView.setTextSize(18.0f);
            holder.itemView.setBackgroundResource(R.drawable.color_state_pressed);
        } else {
            holder.mTitleView.setTextSize(10.0f);
            holder.itemView.setBackgroundResource(android.R.color.transparent);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder fields when clicked, so the listener gets the index and image
                // id of the row bound last, not the position captured at bind time.
                mListener.onItemSelected(holder.mIndex, holder.mResId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.image_view) ImageView mImageView;
        @BindView(R.id.title_text) TextView mTitleView;
        @BindView(R.id.subtitle_text) TextView mSubtitleView;

        /**
         * Image id of the bound row, 0 when it has none; it is passed to the listener on click.
         */
        int mResId;
        /**
         * Adapter position recorded at the last bind.
         */
        int mIndex;

        public ViewHolder(View view) {
            super(view);
            // Fills the three @BindView fields from this row view.
            ButterKnife.bind(this, view);
        }

        /**
         * コールアクション文字列を設定.
         * @param text コールアクション文字列
         */
        private void setTitle(final String text) {
            mTitleView.setText(text);
            // Null or empty text hides the title view with GONE, so it takes no space.
            mTitleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        /**
         * コールアクションのサブテキストを設定.
         * @param text コールアクションのサブテキスト
         */
        private void setSubtitle(final String text) {
            mSubtitleView.setText(text);
            mSubtitleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        /**
         * コールアクションのイメージリソースを設定.
         * @param resId コールアクションのイメージリソースID
         */
        private void setImage(final int resId) {
            mResId = resId;
            mImageView.setImageResource(resId);
            // Id 0 hides the image view entirely.
            mImageView.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * アイテム選択時のイベントをハンドリングするためのインターフェース.
     */
    public interface OnItemSelectedListener {

        /**
         * アイテム選択時のイベントをハンドリング.
         * @param index アイテムのインデックス
         * @param resId アイテムのリソースID
         */
        void onItemSelected(int index, int resId);
    }
}
