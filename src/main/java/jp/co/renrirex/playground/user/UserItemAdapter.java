/*
 * Adapts a list of section titles, each paired with a subtitle string, into clickable rows.
 * Subtitles start empty and are filled later by setSubitemAt. Each bind stores the row position in
 * its holder, and a click reports that position to the listener. Rows with an empty title get no
 * pressed background, which lets an empty string act as a separator.
 */
package jp.co.renrirex.playground.user;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;

public class UserItemAdapter extends RecyclerView.Adapter<UserItemAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title_text)
        TextView mTitleView;

        @BindView(R.id.subtitle_text)
        TextView mSubtitleView;

        /**
         * The position from the latest bind, read by the click listener when the row is tapped.
         */
        int mIndex;
        int mResId;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        private void setTitle(String title) {
            mTitleView.setText(title);
            // INVISIBLE rather than GONE keeps the text's space, so row height does not change
            // when the title is empty.
            if (TextUtils.isEmpty(title)) {
                mTitleView.setVisibility(View.INVISIBLE);
            }
            else {
                mTitleView.setVisibility(View.VISIBLE);
            }
        }

        private void setSubtitle(String subtitle) {
            mSubtitleView.setText(subtitle);
            if (TextUtils.isEmpty(subtitle)) {
                mSubtitleView.setVisibility(View.INVISIBLE);
            }
            else {
                mSubtitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private final List<String> mItems;
    private final List<String> mSubitems;
    private final OnItemSelectedListener mListener;

    /**
     * The caller's list is kept as-is, not copied. mSubitems is built to the same size, so index i
     * of both lists describes the same row.
     */
    public UserItemAdapter(List<String> items, OnItemSelectedListener listener) {
        mItems = items;
        mListener = listener;
        mSubitems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            mSubitems.add("");
        }
    }

    /**
     * Keeps the two lists the same length by adding an empty subtitle alongside the new title.
     */
    public void addItem(String item, int res) {
        mItems.add(item);
        mSubitems.add("");
        notifyDataSetChanged();
    }

    public void setSubitemAt(int index, String subitem) {
        // Out-of-range indices are ignored silently. For example, index 2 with only one title does
        // nothing.
        if (index >= 0 && mSubitems.size() > index) {
            mSubitems.set(index, subitem);
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_cell_user_action, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        viewHolder.mIndex = position;

        String title = null;
        if (mItems != null && position < mItems.size()) {
            title = mItems.get(position);
        }
        // A null title leaves the holder's current title text untouched.
        if (title != null) {
            viewHolder.setTitle(title);
        }

        if (mSubitems != null && position < mSubitems.size() && mSubitems.get(position) != null) {
            viewHolder.setSubtitle(mSubitems.get(position));
        }

        // An empty title (such as a separator row) gets a transparent background, so only rows
        // with a title show pressed feedback.
        if (!TextUtils.isEmpty(title)) {
            viewHolder.itemView.setBackgroundResource(R.drawable.color_state_pressed);
        }
        else {
            viewHolder.itemView.setBackgroundResource(android.R.color.transparent);
        }

        // The listener is replaced on every bind and reads mIndex at click time. The adapter's
        // listener must be non-null, or a click throws.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemSelected(viewHolder.mIndex);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the titles list only. The subtitles list only has to be at least
        // as long.
        return mItems.size();
    }

}
