/*
 * Shows favorite events as cards in a RecyclerView, working from a list of event IDs instead of
 * loaded documents. Each ViewHolder records the ID it is bound to, shows a cached snapshot at once
 * if there is one, and otherwise shows a loading title and fetches the document. Fetched snapshots
 * go into mEventSnapsById, a cache shared by all holders of this adapter, so scrolling back skips
 * the fetch. Asynchronous results (document loads and like checks) are applied only if the holder
 * is still bound to the same event ID. This keeps recycled rows from showing another event's data.
 */
package jp.co.renrirex.playground.map.event;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.messaging.PrivatePostListener;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.storage.GlideApp;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class FavoriteEventAdapter extends RecyclerView.Adapter<FavoriteEventAdapter.ViewHolder> {

    private final Activity mActivity;
    /**
     * Gives the order and number of rows. Position i shows the event whose ID is at index i.
     */
    private final List<String> mEventIds;
    private final OnEventSelectedListener mListener;
    private final String mUserId;
    /**
     * Filled only by successful fetches. A failed fetch stores nothing, so the next bind of that
     * ID tries again.
     */
    private final Map<String, DocumentSnapshot> mEventSnapsById;
    /**
     * A positive value sets each item width to that fraction of the parent's width. Zero or
     * negative keeps the width from the layout.
     */
    private final float mViewWidthFactor;

    public interface OnEventSelectedListener {
        void onEventSelected(DocumentSnapshot eventSnap);
    }

    public FavoriteEventAdapter(Activity activity, List<String> eventIds,
                                OnEventSelectedListener listener, String userId) {
        // Passing -1 turns off the width scaling in onCreateViewHolder.
        this(activity, eventIds, listener, userId, -1);
    }

    public FavoriteEventAdapter(Activity activity, List<String> eventIds,
               OnEventSelectedListener listener, String userId, float viewWidthFactor) {
        mActivity = activity;
        mEventIds = eventIds;
        mListener = listener;
        mUserId = userId;
        mViewWidthFactor = viewWidthFactor;
        mEventSnapsById = new HashMap<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cell_event, parent, false);
        if (mViewWidthFactor > 0) {
            // Example: a parent 1080 px wide with a factor of 0.8 gives items 864 px wide. The
            // cast to int drops any fraction.
            int itemWidth = (int)(parent.getWidth() * mViewWidthFactor);
            ViewGroup.LayoutParams layoutParams = inflatedView.getLayoutParams();
            layoutParams.width = itemWidth;
            inflatedView.setLayoutParams(layoutParams);
        }
        return new ViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.bind(mEventIds.get(position));
    }

    @Override
    public int getItemCount() {
        return mEventIds.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private Event mEvent;

        /**
         * Tells late callbacks whether this recycled holder still shows the event they were
         * started for.
         */
        private String mBoundEventId;

        @BindView(R.id.imageView)
        ImageView mImageView;

        @BindView(R.id.note_text)
        TextView mNoteView;

        @BindView(R.id.live_text)
        TextView mLiveView;

        @BindView(R.id.no_time_limit_text)
        TextView mNoTimeLimitView;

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

        public void bind(final String eventId) {
            // Set before any lookup, so a fetch started by an earlier bind sees the new ID and
            // leaves the views alone.
            mBoundEventId = eventId;
            DocumentSnapshot eventSnap = mEventSnapsById.get(eventId);
            if (eventSnap != null) {
                setEvent(eventSnap);
                return;
            }

            // Clearing first keeps a recycled holder from showing the previous event's content
            // while the new one loads.
            clear();
            setTitle("Loading...");
            // 読み込んだイベントはキャッシュする
            FirestoreUtils.getRootCollection("events").document(eventId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot eventSnap) {
                            // The snapshot is cached even if the holder has moved on. Example: the
                            // holder binds "A", is recycled to "B", and A's fetch then finishes.
                            // "A" is cached but not drawn, because mBoundEventId is now "B".
                            mEventSnapsById.put(eventId, eventSnap);
                            if (eventId.equals(mBoundEventId)) {
                                setEvent(eventSnap);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (eventId.equals(mBoundEventId)) {
                        setTitle("Currently Not Available");
                    }
                }
            });
        }

        private void setEvent(final DocumentSnapshot eventSnap) {
            // An event that cannot be read, or is not public, shows only a closed message, plus
            // its name when the object could be built.
            mEvent = Event.toObject(eventSnap);
            if (mEvent == null || !mEvent.isPublic()) {
                clear();
                setTitle("This event is currently closed.");
                if (mEvent != null) {
                    setSubtitle(mEvent.getName());
                }
                return;
            }

            setImage(mEvent.getImageUrl());
            setTitle(mEvent.getName());
            // Lines are joined with newlines: the about text if it is not empty, then the date
            // range only if both start and end are positive, then the area text, which is always
            // added. With about "Walk" and valid dates this gives "Walk\n<dates>\n<area>".
            StringBuffer subtitle = new StringBuffer();
            if (!TextUtils.isEmpty(mEvent.getAbout())) {
                subtitle.append(mEvent.getAbout());
                subtitle.append("\n");
            }
            if (mEvent.getYmdStart() > 0 && mEvent.getYmdEnd() > 0) {
                subtitle.append(Strings.formatEventDate(mEvent.getYmdStart(), mEvent.getYmdEnd()));
                subtitle.append("\n");
            }
            subtitle.append(Strings.getAreaDisplayText(mEvent.getCountry(), mEvent.getSubdivision()));
            setSubtitle(subtitle.toString());

            // The checks run in order and the first match wins. Enabled permissions or a "view"
            // ticket means limited participants; then a required entry means approval is needed;
            // then closed; otherwise the note is hidden.
            if (mEvent.getPermissionsEnabled() && mEvent.getPermissions() != null) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.participant_limited);
            } else if ("view".equals(mEvent.getTicketRequired()) && mEvent.getTicket() != null) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.participant_limited);
            } else if (mEvent.isEntryRequired()) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.approval_required);
            } else if (mEvent.isClosed()) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.event_closed);
            } else {
                mNoteView.setVisibility(View.GONE);
            }

            if (ActivityListener.getInstance().playingEvent(mEvent.getId())) {
                mLiveView.setVisibility(View.VISIBLE);
            } else {
                mLiveView.setVisibility(View.GONE);
            }

            if (mEvent.isSustained()) {
                mNoTimeLimitView.setVisibility(View.VISIBLE);
            } else {
                mNoTimeLimitView.setVisibility(View.GONE);
            }

            String groupId = mEvent.getGroupId();
            String owner = mEvent.getOwner();
            // Group info takes priority over owner info. If neither is set, the name and avatar
            // views are not changed here.
            if (groupId != null) {
                UiUtils.setGroupInfo(mActivity, groupId, mNameView, mUserImageView);
            } else if (owner != null) {
                UiUtils.setUserInfo(mActivity, owner, mNameView, null, mUserImageView, null);
            }

            setPlayCount(mEvent.getNumPlays());

            setupLikeUi(eventSnap);

            if (PrivatePostListener.getInstance().hasUnreadPostsForParticipant(mEvent.getId())) {
                mMessageImageView.setVisibility(View.VISIBLE);
            } else {
                mMessageImageView.setVisibility(View.GONE);
            }

            // The listener captures this snapshot, so a tap reports the event shown when this bind
            // ran.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onEventSelected(eventSnap);
                    }
                }
            });
        }

        /**
         * Puts the views back to default values: empty texts, default images, a play count of 0,
         * and an unfilled star with a count of "0".
         */
        private void clear() {
            setImage(null);
            setTitle("");
            setSubtitle("");
            mNoteView.setVisibility(View.GONE);
            mLiveView.setVisibility(View.GONE);
            mNoTimeLimitView.setVisibility(View.GONE);
            mUserImageView.setImageResource(R.drawable.profile_default);
            setName("");
            setPlayCount(0);
            mLikeCountView.setText("0");
            mLikeImageView.setImageResource(R.drawable.star_white);
        }

        private void setImage(String imageUrl) {
            // Does nothing while the activity is finishing; the image view keeps its current
            // content.
            if (mActivity.isFinishing()) {
                return;
            }

            if (imageUrl == null) {
                mImageView.setImageResource(R.drawable.event_default);
                return;
            }

            // Cloud Storage URLs with this prefix are turned into a StorageReference for Glide to
            // load. Plain http and https URLs are loaded directly. Any other string leaves the
            // image unchanged.
            if (imageUrl.startsWith("gs://renrirex-app")) {
                StorageReference storageReference = FirebaseStorage.getInstance().getReferenceFromUrl(imageUrl);
                GlideApp.with(mActivity)
                    .load(storageReference)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mImageView);
                return;
            }

            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                GlideApp.with(mActivity)
                    .load(imageUrl)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mImageView);
            }
        }

        private void setTitle(String title) {
            mTitleView.setText(title);
        }

        private void setSubtitle(String subtitle) {
            mSubtitleView.setText(subtitle);
        }

        private void setName(String name) {
            mNameView.setText(name);
        }

        private void setPlayCount(int numPlays) {
            // Negative counts show as blank. For example, -1 shows "" and 12 shows "12".
            if (numPlays < 0) {
                mPlayCountView.setText("");
            } else {
                mPlayCountView.setText("" + numPlays);
            }
        }

        private void setupLikeUi(DocumentSnapshot eventSnap){
            // The value is read as a Number from the raw map, so both integer and floating-point
            // stored values work. A missing field shows "0".
            Number numLikes = (Number) eventSnap.getData().get("numLikes");
            if (numLikes != null) {
                mLikeCountView.setText("" + numLikes);
            } else {
                mLikeCountView.setText("0");
            }

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // With no signed-in user the star is not touched.
            if (user == null) {
                return;
            }
            String uid = user.getUid();

            // When the signed-in user matches mUserId, the star is shown filled right away without
            // checking the like.
            if (uid.equals(mUserId)) {
                mLikeImageView.setImageResource(R.drawable.star_filled_white);
                return;
            }

            EventUtils.checkLikeEvent(eventSnap.getReference(), uid)
                    .done(new DoneCallback<Boolean>() {
                        @Override
                        public void onDone(Boolean liked) {
                            // Ignores the result if the holder has been rebound to another event
                            // while the check was running.
                            if (!eventSnap.getId().equals(mBoundEventId)) {
                                return;
                            }
                            if (liked) {
                                mLikeImageView.setImageResource(R.drawable.star_filled_white);
                            } else {
                                mLikeImageView.setImageResource(R.drawable.star_white);
                            }
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception e) {
                            // ignore
                        }
                    });
        }
    }

}
