/*
 * Feeds a fixed five-row header list: request opening, post-approval permission, a filter caption,
 * category and status. Titles come from string resources at construction. Each row's subtitle and
 * color live in parallel lists indexed by row. updateEventState, setSelectedCategory and
 * setSelectedStatus all go through setSubtitle, which changes one index and notifies only that row
 * so it alone is bound again. Tapping a row reports its index to the listener.
 */
package jp.co.renrirex.playground.map.entry;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.util.EventUtils;

public class EntryHeaderAdapter extends RecyclerView.Adapter<EntryHeaderAdapter.ViewHolder> {

	public interface OnHeaderSelectedListener {
		void onHeaderSelected(int index);
	}
	private final OnHeaderSelectedListener mListener;
	/**
	 * mTitles, mSubtitles and mColorResIds are parallel lists of five items, where index 0 to 4
	 * means the same row in each. The last two come from Arrays.asList and are fixed-size: set
	 * works, but add or remove throws.
	 */
	Context mContext;
	List<String> mTitles;
	List<String> mSubtitles;
	List<Integer> mColorResIds;

	public EntryHeaderAdapter(Context context, OnHeaderSelectedListener listener) {
		mContext = context;
		mTitles = new ArrayList<String>();
		mTitles.add(context.getString(R.string.open_to_requests));
		mTitles.add(context.getString(R.string.after_approval));
		mTitles.add(context.getString(R.string.filter));
		mTitles.add(context.getString(R.string.category));
		mTitles.add(context.getString(R.string.status));
		mSubtitles = Arrays.asList("", "", "", "", "");
		mColorResIds = Arrays.asList(R.color.grey_800, R.color.grey_800, R.color.grey_800, R.color.grey_800, R.color.grey_800);
		mListener = listener;
	}

	/**
	 * A null event leaves rows 0 and 1 unchanged.
	 */
	public void updateEventState(Event event) {
		if(event == null) {
			return;
		}

		int colorResId;
		if(event.isEntryOpen()) {
			setSubtitle(0, mContext.getString(R.string.requests_open), R.color.flat_color_emerald);
		} else {
			setSubtitle(0, mContext.getString(R.string.requests_closed), R.color.flat_color_pomegranate);
		}

		// Row 1 is green when play permission is on, orange when only view permission is on, and
		// red otherwise. Play is checked first, so an event with both permissions on shows green.
		if(event.isEntryPermissionPlayEnabled()) {
			colorResId = R.color.flat_color_emerald;
		} else if(event.isEntryPermissionViewEnabled()){
			colorResId = R.color.flat_color_carrot;
		} else {
			colorResId = R.color.flat_color_pomegranate;
		}
		setSubtitle(1, EventUtils.getPermissionName(mContext, event.getEntryPermission()), colorResId);
	}

	/**
	 * Row 3 is the category row; its color goes back to the default grey.
	 */
	public void setSelectedCategory(String category) {
		setSubtitle(3, category, R.color.grey_800);
	}

	public void setSelectedStatus(String status) {
		setSubtitle(4, status, R.color.grey_800);
	}

	private void setSubtitle(int index, String subtitle, int colorResId) {
		mSubtitles.set(index, subtitle);
		mColorResIds.set(index, colorResId);
		notifyItemChanged(index);
	}

	@Override
	public EntryHeaderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cell_key_value, parent, false);
		return new EntryHeaderAdapter.ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(EntryHeaderAdapter.ViewHolder holder, int position) {
		// Colors are stored as resource ids and resolved to color values only here, at bind time.
		int color = ContextCompat.getColor(mContext, mColorResIds.get(position));
		holder.bind(position, mTitles.get(position), mSubtitles.get(position), color, mListener);
	}

	@Override
	public int getItemCount() {
		return mTitles.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.left_text) TextView mLeftTextView;
		@BindView(R.id.right_text) TextView mRightTextView;

		private int mIndex;

		public ViewHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);
		}

		public void bind(int index, String title, String subtitle, int color, EntryHeaderAdapter.OnHeaderSelectedListener listener) {
			mIndex = index;
			mLeftTextView.setText(title);
			mRightTextView.setText(subtitle);
			mRightTextView.setTextColor(color);
			// Row 2 is the filter caption row.
			if(index == 2) { // "フィルター"見出しは小さめのグレーテキスト
				mLeftTextView.setTextSize(13);
				mLeftTextView.setTextColor(Color.GRAY);
			} else {
				// Both branches set size and color because a recycled holder may still carry the
				// caption row's styling.
				mLeftTextView.setTextSize(16);
				mLeftTextView.setTextColor(Color.BLACK);
			}

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// mIndex is read when the tap happens, so it matches the row this holder was
					// most recently bound to.
					if(listener != null) {
						listener.onHeaderSelected(mIndex);
					}
				}
			});
		}
	}
}
