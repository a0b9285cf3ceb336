/*
 * Shows a list of event snapshots as cards on the admin screen and reports taps through
 * OnEventSelectedListener. The adapter keeps the activity, list and listener it is given and never
 * reassigns them. Each bind converts a snapshot to an Event and fills in the title, subtitle,
 * image, entry note, publish badge, extra-play deadline, owner info, play count, likes and
 * unread-message marker. The entry note and message marker come from singleton listeners rather
 * than from the snapshot. The like star is set asynchronously, with a guard so that a recycled
 * holder ignores stale results.
 */
package jp.co.renrirex.playground.map.editor;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.Date;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.entry.EntryListener;
import jp.co.renrirex.playground.map.messaging.PrivatePostListener;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.storage.GlideApp;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class AdminEventAdapter extends RecyclerView.Adapter<AdminEventAdapter.ViewHolder> {

    private final Activity mActivity;
    /**
     * The list is used as given, not copied, so changes the caller makes appear only after the
     * adapter is notified.
     */
    private final List<DocumentSnapshot> mEventSnaps;
    private final OnEventSelectedListener mListener;

    public interface OnEventSelectedListener {

        void onEventSelected(DocumentSnapshot event);

    }

    public AdminEventAdapter(Activity activity, List<DocumentSnapshot> eventSnaps, OnEventSelectedListener listener) {
        mActivity = activity;
        mEventSnaps = eventSnaps;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_cell_event, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind passes the activity and the listener along with the row's snapshot; the holder
        // keeps the activity for image loading and owner lookups.
        holder.bind(mActivity, mEventSnaps.get(position), mListener);
    }

    @Override
    public int getItemCount() {
        return mEventSnaps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Assigned at the start of each bind; setImage depends on it being set before it is
         * called.
         */
        private Activity mActivity;
        /**
         * Event last bound to this holder; setupLikeUi compares it with the event captured at
         * request time to drop results that arrive after the holder has been rebound.
         */
        private Event mEvent;

        @BindView(R.id.imageView)
        ImageView mImageView;
        @BindView(R.id.note_text)
        TextView mNoteView;
        @BindView(R.id.publish_text)
        TextView mPublishStatusView;
        @BindView(R.id.slots_text)
        TextView mSlotsView;
        @BindView(R.id.title_text)
        TextView mTitleView;
        @BindView(R.id.subtitle_text)
        TextView mSubtitleView;
        @BindView(R.id.user_image_view)
        ImageView mUserImageView;
        @BindView(R.id.name_text)
        TextView mNameView;
        @BindView(R.id.message_image_view)
        ImageView mMessageImageView;
        @BindView(R.id.num_plays_text)
        TextView mPlayCountView;
        @BindView(R.id.like_image_view)
        ImageView mLikeImageView;
        @BindView(R.id.num_likes_text)
        TextView mLikeCountView;


        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

        public void bind(
                final Activity activity,
                final DocumentSnapshot snapshot,
                final OnEventSelectedListener listener) {

            mActivity = activity;
            final Event event = Event.toObject(snapshot);
            mEvent = event;
            Resources r = itemView.getResources();


            setImage(event.getImageUrl());
            setTitle(event.getName());

            // The subtitle has up to three parts. The about text, when present, comes first,
            // followed by a newline. The date range comes next, only when both start and end are
            // positive, also followed by a newline. The area text is always appended last. With no
            // about text and no dates, the subtitle is just the area.
            StringBuffer subtitle = new StringBuffer();
            if(!TextUtils.isEmpty(event.getAbout())) {
                subtitle.append(event.getAbout());
                subtitle.append("\n");
            }

            if(event.getYmdStart() > 0 && event.getYmdEnd() > 0) {
                subtitle.append(Strings.formatEventDate(event.getYmdStart(), event.getYmdEnd()));
                subtitle.append("\n");
            }

            final StringBuffer about = subtitle.append(Strings.getAreaDisplayText(event.getCountry(), event.getSubdivision()));
            setSubtitle(about.toString());

            // The note appears only for events that need an entry: "submitted" when the entry
            // listener counts any pending entries for this event, otherwise "approval required".
            if(event.isEntryRequired()) {
                mNoteView.setVisibility(View.VISIBLE);

                final int numberOfPendingEntries = EntryListener.getInstance().getNumberOfPendingEntries(event.getId());
                if(numberOfPendingEntries > 0) {
                    mNoteView.setText(R.string.submitted);
                } else {
                    mNoteView.setText(R.string.approval_required);
                }
            } else {
                mNoteView.setVisibility(View.GONE);
            }

            // Published events get a turquoise badge, unpublished ones a gray badge.
            mPublishStatusView.setVisibility(View.VISIBLE);
            if(event.isPublic()) {
                mPublishStatusView.setText(r.getString(R.string.published));
                mPublishStatusView.setBackgroundColor(mActivity.getResources().getColor(R.color.flat_color_turquoise));
            } else {
                mPublishStatusView.setText(r.getString(R.string.unpublished));
                mPublishStatusView.setBackgroundColor(Color.GRAY);
            }

            // The deadline label shows only when the earliest expiry of the current extra plays is
            // still in the future. The date is formatted as month/day without leading zeros.
            Date dateExpire = event.getEarliestExpireDateForCurrentExtraPlays();
            Date now = new Date();
            if(dateExpire != null && dateExpire.after(now)) {
                final CharSequence dateLimit = DateFormat.format("M/d", dateExpire);
                mSlotsView.setText(String.format(r.getString(R.string.limit_expanded_until_format), dateLimit));
                mSlotsView.setVisibility(View.VISIBLE);
            } else {
                mSlotsView.setVisibility(View.GONE);
            }

            String groupId = event.getGroupId();
            String creatorId = event.getOwner();

            // A group id takes precedence over the owner as the source of the name and avatar.
            if (groupId != null) {
                UiUtils.setGroupInfo(mActivity, groupId, mNameView, mUserImageView);
            } else if (creatorId != null) {
                UiUtils.setUserInfo(mActivity, creatorId, mNameView, null, mUserImageView, null);
            }

            // Count
            setPlayCount(event.getNumPlays());

            // Like
            setupLikeUi(snapshot);

            if(PrivatePostListener.getInstance().hasUnreadPostsForOrganizer(event.getId())) {
                mMessageImageView.setVisibility(View.VISIBLE);
            } else {
                mMessageImageView.setVisibility(View.GONE);
            }

            // The click listener is replaced on every bind, so a tap reports the snapshot
            // currently shown; with a null listener, taps do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onEventSelected(snapshot);
                    }
                }
            });
        }

        private void setImage(String imageUrl) {

            // No image work is started for an activity that is finishing.
            if(mActivity.isFinishing()) {
                return;
            }

            // A null URL shows the default event image. A URL that matches neither branch below
            // leaves the view as it was.
            if(imageUrl == null) {
                mImageView.setImageResource(R.drawable.event_default);
                return;
            }

            // URLs under this storage bucket prefix are resolved to a StorageReference and loaded
            // through Glide, while plain http or https URLs are loaded directly. Both are
            // center-cropped with a cross-fade.
            if(imageUrl.startsWith("gs://YOUR_STORAGE_BUCKET")) {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReferenceFromUrl(imageUrl);

                GlideApp.with(mActivity)
                        .load(storageRef)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mImageView);

            } else if(imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                GlideApp.with(mActivity)
                        .load(imageUrl)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mImageView);
            }

        }

        private void setTitle(String name) {
            mTitleView.setText(name);
        }

        private void setSubtitle(String about) {
            mSubtitleView.setText(about);
        }

        private void setPlayCount(int count) {
            // A negative count blanks the field; zero and above are shown as the number.
            if(count < 0) {
                mPlayCountView.setText("");
            } else {
                mPlayCountView.setText("" + count);
            }
        }

        private void setupLikeUi(DocumentSnapshot snapshot) {
            // numLikes is read from the raw data as a Number, so both integer and floating values
            // display; when the field is absent, the count shows 0.
            Number num = (Number) snapshot.getData().get("numLikes");
            if (num != null) {
                mLikeCountView.setText("" + num);
            } else {
                mLikeCountView.setText("0");
            }

            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Without a signed-in user, no like check is made and the star image is left as it is.
            if (user == null) return;

            String userId = user.getUid();
            // Captured so the callback can tell whether this holder was rebound to another event
            // while the check was running.
            final Event boundEvent = mEvent;

            EventUtils.checkLikeEvent(snapshot.getReference(), userId).done(new DoneCallback<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    // Reference comparison against the event bound now; a result for an earlier
                    // binding is discarded.
                    if (mEvent != boundEvent) return;
                    if (result) {
                        mLikeImageView.setImageResource(R.drawable.star_filled_white);
                    } else {
                        mLikeImageView.setImageResource(R.drawable.star_white);
                    }
                }
            }).fail(new FailCallback<Exception>() {
                // A failed check is ignored and leaves the star image unchanged.
                @Override
                public void onFail(Exception result) {
                }
            });
        }



    }
}
