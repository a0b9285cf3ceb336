/*
 * Shows a list of strings as RecyclerView rows, each with an optional subtitle and badge, and
 * reports taps by row index. Three parallel lists hold titles, subtitles and badge flags and are
 * kept the same length. The constructor, setItems and addItem add an empty subtitle and a false
 * flag for each title, while setSubitemAt and setBadgeVisibilityAt only overwrite existing slots.
 * After a data change, notifyDataSetChanged rebinds every row through onBindViewHolder.
 */
package jp.co.renrirex.playground.map.group;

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

public class GroupItemAdapter extends RecyclerView.Adapter<GroupItemAdapter.ViewHolder> {

  public interface OnItemSelectedListener {
    void onItemSelected(int index);
  }
  
  static class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.title_text) TextView mTitleView;
    @BindView(R.id.subtitle_text) TextView mSubtitleView;
    @BindView(R.id.badge) View mBadgeView;
    /**
     * Row position recorded at the latest bind; the click handler reads it when the row is tapped.
     */
    int mIndex;

    int mResId;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }

    /**
     * Null or empty text hides the view with INVISIBLE rather than GONE, so the row keeps its
     * layout space.
     */
    private void setTitle(String title) {
      mTitleView.setText(title);
      if (TextUtils.isEmpty(title)) {
        mTitleView.setVisibility(View.INVISIBLE);
      } else {
        mTitleView.setVisibility(View.VISIBLE);
      }
    }

    private void setSubtitle(String subtitle) {
      mSubtitleView.setText(subtitle);
      if (TextUtils.isEmpty(subtitle)) {
        mSubtitleView.setVisibility(View.INVISIBLE);
      } else {
        mSubtitleView.setVisibility(View.VISIBLE);
      }
    }
  }

  private final List<String> mItems;
  private final List<String> mSubitems;
  private final List<Boolean> mBadgeVisibilities;
  private final OnItemSelectedListener mListener;

  /**
   * mItems is the caller's list itself, so setItems and addItem modify that list directly.
   */
  public GroupItemAdapter(List<String> group, OnItemSelectedListener listener) {
    mItems = group;
    mListener = listener;
    mSubitems = new ArrayList<>();
    mBadgeVisibilities = new ArrayList<>();
    for (int i=0; i<mItems.size(); i++) {
      mSubitems.add("");
      mBadgeVisibilities.add(false);
    }
  }

  public void setItems(List<String> items) {
    mItems.clear();
    mItems.addAll(items);
    mSubitems.clear();
    mBadgeVisibilities.clear();
    for (int i=0; i<items.size(); i++) {
      mSubitems.add("");
      mBadgeVisibilities.add(false);
    }
    notifyDataSetChanged();
  }

  public void addItem(String item, int resId) {
    mItems.add(item);
    mSubitems.add("");
    mBadgeVisibilities.add(false);
    notifyDataSetChanged();
  }

  public void setSubitemAt(int index, String subtitle) {
    // An out-of-range index is ignored without a refresh. For example, 3 is rejected when only 3
    // rows exist, because valid indexes run from 0 to 2.
    if (index < 0 || mSubitems.size() <= index) {
      return;
    }
    mSubitems.set(index, subtitle);
    notifyDataSetChanged();
  }

  public void setBadgeVisibilityAt(int index, boolean visibility) {
    if (index < 0 || mBadgeVisibilities.size() <= index) {
      return;
    }
    mBadgeVisibilities.set(index, visibility);
    notifyDataSetChanged();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.item_cell_group_action, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder viewHolder, int position) {
    viewHolder.mIndex = position;

    String title = null;
    if (mItems != null && position < mItems.size()) {
      title = mItems.get(position);
    }
    // A null title skips setTitle, leaving whatever text a recycled holder showed before.
    if (title != null) {
      viewHolder.setTitle(title);
    }
    if (mSubitems != null && position < mSubitems.size() && mSubitems.get(position) != null) {
      viewHolder.setSubtitle(mSubitems.get(position));
    }
    if (mBadgeVisibilities != null && position < mBadgeVisibilities.size()) {
      if (mBadgeVisibilities.get(position)) {
        viewHolder.mBadgeView.setVisibility(View.VISIBLE);
      } else {
        viewHolder.mBadgeView.setVisibility(View.GONE);
      }
    }

    // Rows with a title get the pressed-state background. Empty-title rows become transparent but
    // still receive a click listener.
    if (!TextUtils.isEmpty(title)) {
      viewHolder.itemView.setBackgroundResource(R.drawable.color_state_pressed);
    } else {
      viewHolder.itemView.setBackgroundResource(android.R.color.transparent);
    }
    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener must be non-null; it gets the index stored on the holder at its latest
        // bind.
        mListener.onItemSelected(viewHolder.mIndex);
      }
    });
  }

  @Override
  public int getItemCount() {
    // The row count follows the titles list; the subtitle and badge lists are kept at the same
    // size.
    return mItems.size();
  }
}
