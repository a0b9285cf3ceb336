/*
 * Shows a list of Firestore event documents as cards in a RecyclerView. For each position the
 * adapter hands the caller's snapshot to a ViewHolder. Its bind converts the snapshot to an Event
 * and fills the image, the title and a subtitle built from description, date range and optional
 * area. It also sets a status note, the live, no-time-limit and unread-message badges, the owner
 * or group, the play count, and the like count and star. A positive width factor resizes each
 * inflated cell relative to the parent, and a tap reports the snapshot to the optional listener.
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.messaging.PrivatePostListener;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.storage.GlideApp;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {
    private final Activity mActivity;
    /**
     * The list is held, not copied, so whoever changes it must then call a notify method on this
     * adapter.
     */
    private final List<DocumentSnapshot> mEventSnaps;
    private final OnEventSelectedListener mListener;
    private final boolean mShowsArea;
    /**
     * Fraction of the parent's width given to each cell; zero or less, such as the -1 default,
     * keeps the layout's own width.
     */
    private final float mViewWidthFactor;
    /**
     * Defaults to hiding the area line and keeping the layout width.
     */
    public EventAdapter(Activity activity, List<DocumentSnapshot> eventSnaps,
                        OnEventSelectedListener listener) {
        this(activity, eventSnaps, listener, false);
    }
    public EventAdapter(Activity activity, List<DocumentSnapshot> eventSnaps,
                        OnEventSelectedListener listener, boolean showsArea) {
        this(activity, eventSnaps, listener, showsArea, -1f);
    }
    public EventAdapter(Activity activity, List<DocumentSnapshot> eventSnaps,
                        OnEventSelectedListener listener, boolean showsArea, float viewWidthFactor) {
        mActivity = activity;
        mEventSnaps = eventSnaps;
        mListener = listener;
        mShowsArea = showsArea;
        mViewWidthFactor = viewWidthFactor;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_cell_event, parent, false);
        // Example: a parent 1000 px wide and a factor of 0.8 give cells 800 px wide, with the
        // width read once per created holder.
        if (mViewWidthFactor > 0) {
            // IDEA: cannot handle device orientation changes
            int newWidth = (int) (parent.getWidth() * mViewWidthFactor);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = newWidth;
            v.setLayoutParams(params);
        }
        return new ViewHolder(v);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.bind(mActivity, mEventSnaps.get(position), mListener, mShowsArea);
    }
    @Override
    public int getItemCount() {
        return mEventSnaps.size();
    }
    public interface OnEventSelectedListener {
        void onEventSelected(DocumentSnapshot eventSnap);
    }
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind so setImage and the user-info helpers use the activity of the current
         * binding.
         */
        private Activity mActivity;
        private boolean mShowsArea;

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

        /**
         * The BindView fields are filled here from itemView, so they are all set by the time bind
         * runs.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Activity activity, final DocumentSnapshot snapshot,
                  final OnEventSelectedListener listener, boolean showsArea) {
            mActivity = activity;
            mShowsArea = showsArea;

            // If the snapshot cannot be turned into an Event, the method returns before touching
            // any view, so the views keep their previous contents and no new click listener is
            // set.
            Event event = Event.toObject(snapshot);
            if (event == null) return;

            setImage(event.getImageUrl());
            setTitle(event.getName());
            // Subtitle parts are joined with newlines. An event with a description, both dates and
            // showsArea true yields three lines; without a description the date line comes first.
            // The area line has no trailing newline.
            StringBuffer sb = new StringBuffer();
            if (!TextUtils.isEmpty(event.getAbout())) {
                sb.append(event.getAbout());
                sb.append("\n");
            }
            // Both ends must be positive; a zero in either one drops the date line.
            if (event.getYmdStart() > 0 && event.getYmdEnd() > 0) {
                sb.append(Strings.formatEventDate(event.getYmdStart(), event.getYmdEnd()));
                sb.append("\n");
            }
            if (mShowsArea) {
                sb.append(Strings.getAreaDisplayText(event.getCountry(), event.getSubdivision()));
            }
            setSubtitle(sb.toString());
            // Only the first matching case sets the note, so an event that limits participants and
            // is also closed shows the participant-limited text, not the closed text. When no case
            // matches, the note is hidden. Each branch sets visibility explicitly because holders
            // are reused.
            if (event.getPermissionsEnabled() && event.getPermissions() != null) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.participant_limited);
            } else
            if ("view".equals(event.getTicketRequired()) && event.getTicket() != null) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.participant_limited);
            } else
            if (event.isEntryRequired()) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.approval_required);
            } else
            if (event.isClosed()) {
                mNoteView.setVisibility(View.VISIBLE);
                mNoteView.setText(R.string.event_closed);
            } else {
                mNoteView.setVisibility(View.GONE);
            }
            // The live badge reflects the shared listener's record of played events, checked by
            // document ID at bind time; it changes only when the cell is bound again.
            if (ActivityListener.getInstance().playingEvent(snapshot.getId())) {
                mLiveView.setVisibility(View.VISIBLE);
            } else {
                mLiveView.setVisibility(View.GONE);
            }
            if (event.isSustained()) {
                mNoTimeLimitView.setVisibility(View.VISIBLE);
            } else {
                mNoTimeLimitView.setVisibility(View.GONE);
            }
            // Group info takes priority over the owner's user info when both are set.
            String groupId = event.getGroupId();
            String owner = event.getOwner();
            if (groupId != null) {
                UiUtils.setGroupInfo(mActivity, groupId, mNameView, mUserImageView);
            } else if (owner != null) {
                UiUtils.setUserInfo(mActivity, owner, mNameView, null, mUserImageView, null);
            }
            setPlayCount(event.getNumPlays());
            setupLikeUi(snapshot);
            // check if there are unread messages
            if (PrivatePostListener.getInstance().hasUnreadPostsForParticipant(event.getId())) {
                mMessageImageView.setVisibility(View.VISIBLE);
            } else {
                mMessageImageView.setVisibility(View.GONE);
            }
            // handle click event
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be null because the adapter passes it through unchecked.
                    if (listener != null) {
                        listener.onEventSelected(snapshot);
                    }
                }
            });
        }

        private void setImage(String path) {
            // No image request is started for an activity that is finishing.
            if (mActivity.isFinishing()) return;
            if (path == null) {
                mImageView.setImageResource(R.drawable.event_default);
                return;
            }
            // Paths with this storage prefix are resolved to a Firebase Storage reference for
            // Glide, and plain http and https URLs are loaded directly. Any other non-null path
            // starts no load.
            if (path.startsWith("gs://sample-app.example")) {
                // load image from Firebase Storage
                StorageReference imageRef = FirebaseStorage.getInstance().getReferenceFromUrl(path);
                GlideApp.with(mActivity)
                    .load(imageRef)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mImageView);
            } else if (path.startsWith("http://") || path.startsWith("https://")) {
                // load image from URL
                GlideApp.with(mActivity)
                    .load(path)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mImageView);
            }
        }
        private void setTitle(String title) {
            mTitleView.setText(title);
        }
        private void setSubtitle(String text) {
            mSubtitleView.setText(text);
        }
        /**
         * Negative counts show empty text; zero and above show the number, so 12 becomes "12".
         */
        private void setPlayCount(int numPlays) {
            if (numPlays < 0) {
                mPlayCountView.setText("");
            } else {
                mPlayCountView.setText("" + numPlays);
            }
        }
        private void setupLikeUi(DocumentSnapshot snapshot) {
            // Reads numLikes from the raw document map, so any stored numeric type is shown
            // through its toString, and a missing field shows "0".
            Number likeResult = (Number) snapshot.getData().get("numLikes");
            if (likeResult != null) {
                mLikeCountView.setText("" + likeResult);
            } else {
                mLikeCountView.setText("0");
            }
            final String likePath = snapshot.getReference().getPath();
            // The tag records which document this star belongs to; the asynchronous like check
            // below compares against it.
            mLikeImageView.setTag(likePath);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Signed-out users get the count but no like lookup, so the star keeps its current
            // image.
            if (user == null) return;
            String userId = user.getUid();
            EventUtils.checkLikeEvent(snapshot.getReference(), userId)
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        // If the holder was rebound to another event before the check finished,
                        // the tag now holds that other path and this stale result is dropped.
                        if (!likePath.equals(mLikeImageView.getTag())) return;
                        if (result) {
                            mLikeImageView.setImageResource(R.drawable.star_filled_white);
                        } else {
                            mLikeImageView.setImageResource(R.drawable.star_white);
                        }
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        // ignored
                    }
                });
        }
    }
}
