/*
 * Shows a list of Entry records in a RecyclerView, one row per entry. The adapter holds the entry
 * list and an optional list of category documents. onBindViewHolder passes both, with the activity
 * and a selection listener, to ViewHolder.bind, which fills in the user name and image, date,
 * category, message and a colored status label. Tapping a row passes that row's entry to the
 * listener. setCategories only stores the list, so rows already on screen keep their old category
 * text until they are bound again.
 */
package jp.co.renrirex.playground.map.entry;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ViewHolder> {

	private final Activity mActivity;
	private final OnEntrySelectedListener mListener;
	/**
	 * Category documents used to turn an entry's categoryId into a display name; null until
	 * setCategories is called, and then getCategoryName returns null for every row.
	 */
	private List<DocumentSnapshot> mCategorySnaps;
	/**
	 * Package-visible list read by position; its size is the item count, so any change to it needs
	 * a matching notify call on the adapter.
	 */
	List<Entry> mEntries;

	public interface OnEntrySelectedListener {
		void onEntrySelected(Entry entry);
	}

	public EntryAdapter(Activity activity, List<Entry> entries, OnEntrySelectedListener listener) {
		mActivity = activity;
		mEntries = entries;
		mListener = listener;
	}

	public void setCategories(List<DocumentSnapshot> categorySnaps) {
		mCategorySnaps = categorySnaps;
	}

	@Override
	public EntryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cell_entry, parent, false);
		return new EntryAdapter.ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(EntryAdapter.ViewHolder holder, int position) {
		holder.bind(mActivity, mEntries.get(position), mCategorySnaps, mListener);
	}

	@Override
	public int getItemCount() {
		return mEntries.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.user_image_view) ImageView mUserImageView;
		@BindView(R.id.name_text) TextView mNameTextView;
		@BindView(R.id.date_text) TextView mDateTextView;
		@BindView(R.id.category_text) TextView mCategoryTextView;
		@BindView(R.id.status_text) TextView mStatusTextView;
		@BindView(R.id.info_text) TextView mInfoTextView;
		@BindView(R.id.message_text) TextView mMessageTextView;

		private Activity mActivity;
		private Entry mEntry;
		private List<DocumentSnapshot> mCategorySnaps;

		public ViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}

		public void bind(Activity activity, Entry entry, List<DocumentSnapshot> categorySnaps, OnEntrySelectedListener listener) {
			mActivity = activity;
			mEntry = entry;
			mCategorySnaps = categorySnaps;
			UiUtils.setUserInfo(mActivity, entry.getUserId(), mNameTextView, null, mUserImageView, entry.getEventId());
			String dateHeader = mActivity.getString(R.string.request_submission_date_short);
			// Month and day without padding, 24-hour time: a request at 14:07 on the fifth day of
			// the third month is shown as "3/5 14:07" after the short submission-date label.
			String dateText = (String) DateFormat.format("M/d HH:mm", entry.getRequestDate());
			mDateTextView.setText(dateHeader + " " + dateText);
			mCategoryTextView.setText(getCategoryName(entry.getCategoryId()));
			mMessageTextView.setText(entry.getRequestMessage());
			setStatus(entry.getStatus(), entry.getPresence());

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A null listener makes taps do nothing. mEntry is read when the tap happens,
					// so a recycled holder reports the entry it was most recently bound to.
					if(listener != null) {
						listener.onEntrySelected(mEntry);
					}
				}
			});
		}

		/**
		 * Linear search of the category documents by document id; returns null when no list is set
		 * or no id matches.
		 */
		private String getCategoryName(String categoryId) {
			if(mCategorySnaps == null) {
				return null;
			}
			for(DocumentSnapshot snap : mCategorySnaps) {
				if(snap.getId().equals(categoryId)) {
					return snap.getString("name");
				}
			}
			return null;
		}

		/**
		 * Sets a base label from EntryUtils.getStatusName with a color per status: pending orange,
		 * accepted green, rejected red, cancelled and any other value gray. A presence of
		 * "present" or "absent" then replaces both text and color, so an accepted entry with
		 * presence "absent" shows the absence label in pumpkin.
		 */
		private void setStatus(String status, String presence) {
			mStatusTextView.setText(EntryUtils.getStatusName(mActivity, status));

			int colorResId;
			if("pending".equals(status)) {
				colorResId = R.color.flat_color_orange;
			} else if("cancelled".equals(status)) {
				colorResId = R.color.material_gray_500;
			} else if("accepted".equals(status)) {
				colorResId = R.color.flat_color_green_sea;
			} else if("rejected".equals(status)) {
				colorResId = R.color.flat_color_pomegranate;
			} else {
				colorResId = R.color.material_gray_500;
			}

			mStatusTextView.setTextColor(mActivity.getResources().getColor(colorResId));

			if("present".equals(presence)) {
				mStatusTextView.setText(R.string.joined);
				mStatusTextView.setTextColor(mActivity.getResources().getColor(R.color.flat_color_peter_river));
			} else if("absent".equals(presence)) {
				mStatusTextView.setText(R.string.absence);
				mStatusTextView.setTextColor(mActivity.getResources().getColor(R.color.flat_color_pumpkin));
			}
		}
	}
}
