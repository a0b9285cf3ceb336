/*
 * Shows a list of Firestore event snapshots as calendar-style rows in a RecyclerView.
 * onCreateViewHolder inflates a row, optionally forcing its width to a fraction of the parent.
 * onBindViewHolder passes the activity, the snapshot at that position and the selection listener
 * to ViewHolder.bind. bind converts the snapshot to an Event and writes the date block, image,
 * title, area subtitle, status note, live and no-time-limit badges and group or user info. It also
 * installs a click handler that reports the snapshot. The adapter keeps the list it was given and
 * reads its size and items directly.
 */
package jp.co.renrirex.playground.map.event;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.storage.GlideApp;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

public class EventCalendarAdapter extends RecyclerView.Adapter<EventCalendarAdapter.ViewHolder> {

    /**
     * Receives the snapshot of the tapped row. The adapter may hold a null listener, in which case
     * taps do nothing.
     */
    public interface OnEventSelectedListener {
        void onEventSelected(final DocumentSnapshot snapshot);
    }

    /**
     * Holds the widgets of one row. ButterKnife fills its fields once in the constructor, and bind
     * rewrites their contents each time the row is reused for another snapshot.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.month_text) TextView mMonthView;
        @BindView(R.id.date_text) TextView mDateView;
        @BindView(R.id.week_text) TextView mWeekView;
        @BindView(R.id.imageView) ImageView mImageView;
        @BindView(R.id.note_text) TextView mNoteView;
        @BindView(R.id.live_text) TextView mLiveView;
        @BindView(R.id.no_time_limit_text) TextView mNoTimeLimitView;
        @BindView(R.id.title_text) TextView mTitleView;
        @BindView(R.id.subtitle_text) TextView mSubtitleView;
        @BindView(R.id.user_image_view) ImageView mUserImageView;
        @BindView(R.id.name_text) TextView mNameView;

        /**
         * Assigned at the start of every bind. It is needed later by setImage and by the group and
         * user lookups.
         */
        private Activity mActivity;
        private Event mEvent;
        private boolean mShowsArea;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * If the snapshot does not convert to an Event, this returns before touching any view, so
         * the row keeps what it showed for its previous item.
         */
        public void bind(
                Activity activity,
                final DocumentSnapshot snapshot,
                final OnEventSelectedListener listener
        ) {
            mActivity = activity;

            Event event = Event.toObject(snapshot);
            if (event == null)
                return;

            mEvent = event;

            final int ymdStart = event.getYmdStart();
            final int ymdEnd = event.getYmdEnd();
            // A start of 0 or less skips the date block. An end before the start, including an end
            // of 0, is shown as a one-day event on the start date.
            if (ymdStart > 0) {
                // The date is packed as a decimal yyyymmdd integer. For example, 12345678 gives
                // year 12345678 / 10000 = 1234, month (12345678 % 10000) / 100 = 56 and day
                // 12345678 % 100 = 78.
                final int yearStart = ymdStart / 10000;
                final int monthStart = (ymdStart % 10000) / 100;
                final int dayStart = ymdStart % 100;
                // The Date is used only to look up the weekday name.
                Date startDate = CalendarUtils.date(yearStart, monthStart, dayStart);
                // Set month and date
                if (ymdEnd <= ymdStart) {
                    // One-day event
                    mMonthView.setText(String.format(
                            Locale.US,
                            "%s %d",
                            CalendarUtils.getShortMonthName(monthStart),
                            yearStart)
                    );
                    // The day is printed without padding, so day 5 shows as "5".
                    mDateView.setText(String.format(Locale.US, "%d", dayStart));
                    mWeekView.setText(CalendarUtils.getShortWeekdayName(startDate));
                } else if (ymdStart < ymdEnd) {
                    // Event in multiple days
                    final int yearEnd = ymdEnd / 10000;
                    final int monthEnd = (ymdEnd % 10000) / 100;
                    final int dayEnd = ymdEnd % 100;

                    // The end Date feeds only the end weekday name.
                    Date endDate = CalendarUtils.date(yearEnd, monthEnd, dayEnd);

                    // If start and end fall in the same year and month, one month and year label
                    // is shown as for a one-day event. Otherwise the two month names are shown
                    // without any year.
                    if (yearStart == yearEnd && monthStart == monthEnd) {
                        mMonthView.setText(String.format(
                                Locale.US,
                                "%s %d",
                                CalendarUtils.getShortMonthName(monthStart),
                                yearStart
                        ));
                    } else {
                        // The two ideographic spaces (U+3000) separate the start and end month
                        // names. The weekday line below uses the same separator.
                        mMonthView.setText(String.format(Locale.US,
                                "%s\u3000\u3000%s",
                                CalendarUtils.getShortMonthName(monthStart),
                                CalendarUtils.getShortMonthName(monthEnd)));
                    }
                    // Only day numbers appear here. For example, a range from day 28 to day 2 of
                    // the next month shows "28 - 2", with the months on the line above.
                    mDateView.setText(String.format(Locale.US, "%d - %d", dayStart, dayEnd));
                    mWeekView.setText(String.format(Locale.US, "%s\u3000\u3000%s",
                            CalendarUtils.getShortWeekdayName(startDate),
                            CalendarUtils.getShortWeekdayName(endDate)
                    ));
                }
            }

            // Set event image
            setImage(event.getImageUrl());
            // Set title text
            setTitle(event.getName());
            // Set subtitle
            final String subtitle = Strings.getAreaDisplayText(
                    event.getCountry(),
                    event.getSubdivision()
            );
            setSubtitle(subtitle);
            // Set notes such as limited number of participants, registration closed, etc.
            if (event.getPermissionsEnabled() && event.getPermissions() != null) {
                // The branches are tested in order and only the first match shows. Enabled
                // permissions with a permissions value, or a "view" ticket requirement with a
                // ticket, both show the limited-participants text ahead of approval-required and
                // closed. With none of these, the note is removed from the layout.
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.participant_limited);
            } else if ("view".equals(event.getTicketRequired()) && event.getTicket() != null) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.participant_limited);
            } else if (event.isEntryRequired()) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.approval_required);
            } else if (event.isClosed()){
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.event_closed);
            } else {
                mNoteView.setVisibility(View.GONE);
            }
            // Live Text
            if (ActivityListener.getInstance().playingEvent(snapshot.getId())) {
                // The live state is looked up by the snapshot's document id, not by any field of
                // the Event.
                mLiveView.setVisibility(View.VISIBLE);
            } else {
                mLiveView.setVisibility(View.GONE);
            }
            // No time limit
            if (event.isSustained()) {
                mNoTimeLimitView.setVisibility(View.VISIBLE);
            } else {
                mNoTimeLimitView.setVisibility(View.GONE);
            }
            // User / Group info
            final String groupId = event.getGroupId();
            final String owner = event.getOwner();
            // A group id takes precedence over the owner. When both are null, neither view is
            // written, so the row keeps the previous item's name and image.
            if (groupId != null) {
                UiUtils.setGroupInfo(mActivity, groupId, mNameView, mUserImageView);
            } else if (owner != null) {
                UiUtils.setUserInfo(mActivity, owner, mNameView,null, mUserImageView, null);
            }

            // Each bind replaces the click listener with one that captures this bind's snapshot,
            // so a tap always reports the item currently shown.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onEventSelected(snapshot);
                }
            });
        }

        /**
         * Picks a loader by URL prefix. This exact gs bucket prefix resolves through a Firebase
         * StorageReference, http and https URLs go to Glide directly, and null shows the bundled
         * default drawable. Any other string leaves the image view as it was.
         */
        private void setImage(final String imageUrl) {
            if (mActivity.isFinishing())
                return; // may not load image after activity finish

            if (imageUrl == null) {
                mImageView.setImageResource(R.drawable.event_default);
                return;
            }

            if (imageUrl.startsWith("gs://app-bucket.example")) {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageReference = storage.getReferenceFromUrl(imageUrl);
                // Both load paths use the same center crop and cross-fade, so images look the same
                // whatever their source.
                GlideApp.with(mActivity)
                        .load(storageReference)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mImageView);
            } else if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                GlideApp.with(mActivity)
                        .load(imageUrl)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mImageView);
            }
        }

        private void setTitle(final String title) {
            mTitleView.setText(title);
        }

        private void setSubtitle(final String subtitle) {
            mSubtitleView.setText(subtitle);
        }
    }

    private final Activity mActivity;
    private final List<DocumentSnapshot> mEventSnaps;
    private final OnEventSelectedListener mListener;
    /**
     * The fraction of the parent's width given to each row. Zero or a negative value keeps the
     * width from the row layout.
     */
    private final float mViewWidthFactor;

    public EventCalendarAdapter(
            Activity activity,
            List<DocumentSnapshot> eventSnaps,
            OnEventSelectedListener listener
    ) {
        // -1 disables the width override.
        this(activity, eventSnaps, listener, -1);
    }

    public EventCalendarAdapter(Activity activity,
                                List<DocumentSnapshot> eventSnaps,
                                OnEventSelectedListener listener,
                                float viewWidthFactor
    ) {
        mActivity = activity;
        mEventSnaps = eventSnaps;
        mListener = listener;
        mViewWidthFactor = viewWidthFactor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Inflating against the parent without attaching gives the root view layout params from
        // the parent, which the width override below edits.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_cell_event_calendar, parent, false);
        if (mViewWidthFactor > 0) {
            int parentWidth = parent.getWidth();
            // The parent width is read when the holder is created. For example, factor 0.8 with a
            // 1000-pixel parent gives 800. The int cast truncates fractions, and a parent not yet
            // laid out reports 0, giving width 0.
            int itemWidth = (int) (mViewWidthFactor * parentWidth);
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.width = itemWidth;
            itemView.setLayoutParams(lp);
        }
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The snapshot is fetched by position on every bind, so the current contents of the shared
        // list decide what the row shows.
        holder.bind(mActivity, mEventSnaps.get(position), mListener);
    }

    @Override
    public int getItemCount() {
        return mEventSnaps.size();
    }
}
