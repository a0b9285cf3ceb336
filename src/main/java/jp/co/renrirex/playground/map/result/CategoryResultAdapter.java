/*
 * Shows Firestore result documents as rows of a RecyclerView. For each position, onBindViewHolder
 * passes the snapshot from getSnapshot, together with the activity and the selection listener, to
 * ViewHolder.bind. Bind fills the date, user, check status, score, time, like and comment views.
 * The like state and the comment count load asynchronously. Each callback compares against the
 * holder's current snapshot before changing views, because the holder may have been reused for
 * another row by the time the result arrives.
 */
package jp.co.renrirex.playground.map.result;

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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.ResultUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class CategoryResultAdapter extends FirestoreAdapter<CategoryResultAdapter.ViewHolder> {

    private final Activity mActivity;
    private final OnResultSelectedListener mListener;

    /**
     * The listener may be null. Taps on rows are then ignored, since the click handler checks it.
     */
    public CategoryResultAdapter(Activity activity, Query query, OnResultSelectedListener listener) {
        super(query);
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing parent with attachToRoot false lets the row layout's parameters resolve against
        // the list, while RecyclerView attaches the view itself.
        return new ViewHolder(inflater.inflate(R.layout.item_cell_category_result, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mActivity, getSnapshot(position), mListener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.user_image_view)
        ImageView mUserImageView;

        @BindView(R.id.date_text)
        TextView mDateTextView;

        @BindView(R.id.name_text)
        TextView mNameTextView;

        @BindView(R.id.icon_view)
        ImageView mIconView;

        @BindView(R.id.score_text)
        TextView mScoreTextView;

        @BindView(R.id.time_text)
        TextView mTimeTextView;

        @BindView(R.id.like_image_view)
        ImageView mLikeImageView;

        @BindView(R.id.num_likes_text)
        TextView mLikeCountView;

        @BindView(R.id.comment_image_view)
        ImageView mCommentImageView;

        @BindView(R.id.num_comments_text)
        TextView mCommentCountView;

        private Activity mActivity;
        /**
         * Holds the snapshot most recently given to bind. The asynchronous like and comment
         * callbacks check it to drop results meant for a row this holder no longer shows.
         */
        private DocumentSnapshot mSnapshot;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Activity activity, final DocumentSnapshot snapshot,
                         final OnResultSelectedListener listener) {
            mActivity = activity;
            mSnapshot = snapshot;

            // A startDate field must be present: getTimestamp returns null for a missing field,
            // and toDate would then throw.
            String dateString = (String) DateFormat.format(
                    "yyyy-MM-dd HH:mm", snapshot.getTimestamp("startDate").toDate());
            setDateText(dateString);

            String userId = snapshot.getString("user");
            String eventId = snapshot.getString("event");
            UiUtils.setUserInfo(
                    activity, userId, mNameTextView, null, mUserImageView, eventId, snapshot.getData());

            // Any status other than the three listed, including a missing field, clears the icon,
            // so a reused holder never keeps the previous row's icon.
            String status = mSnapshot.getString("checkStatus");
            if ("accepted".equals(status)) {
                mIconView.setImageResource(R.drawable.status_accepted);
            } else if ("pending".equals(status)) {
                mIconView.setImageResource(R.drawable.status_waiting);
            } else if ("rejected".equals(status)) {
                mIconView.setImageResource(R.drawable.status_rejected);
            } else {
                mIconView.setImageDrawable(null);
            }

            // Precedence is as follows. A cancelled status shows the dnf string whatever the
            // course type. A point course shows an empty score. Otherwise a score of 120 shows
            // "120 pt" and a missing score shows "- pt".
            if ("cancelled".equals(snapshot.getString("status"))) {
                setScoreText(R.string.dnf);
            } else if ("point".equals(snapshot.getString("courseType"))) {
                setScoreText("");
            } else {
                Long score = snapshot.getLong("score");
                if (score == null) {
                    setScoreText("- pt");
                } else {
                    setScoreText(score + " pt");
                }
            }

            // A missing duration gives "-" and skips both suffixes. Otherwise the formatted
            // duration gets " *" when skipped is true, then a space and the source value when
            // source is set, e.g. "<time> * <source>".
            Long duration = snapshot.getLong("duration");
            String timeName;
            if (duration == null) {
                timeName = "-";
            } else {
                timeName = MathUtils.stringifySecondCount(duration);
                Boolean skipped = snapshot.getBoolean("skipped");
                if (skipped != null && skipped) {
                    timeName = timeName + " *";
                }

                if (snapshot.getString("source") != null) {
                    timeName = timeName + " ";
                    timeName = timeName + snapshot.getString("source");
                }
            }
            setTimeText(timeName);

            // Both loads start after mSnapshot has been updated above, so their callbacks compare
            // against this row's snapshot.
            setupLikeUi(snapshot);
            updateCommentCount(snapshot.getReference());

            // Click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                // The handler is replaced on every bind, so a tap always reports the snapshot this
                // holder currently shows.
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onResultSelected(snapshot);
                    }
                }
            });
        }

        private void setDateText(String string) {
            mDateTextView.setText(string);
        }

        private void setScoreText(String string) {
            mScoreTextView.setText(string);
        }

        private void setScoreText(int stringId) {
            mScoreTextView.setText(stringId);
        }

        private void setTimeText(String string) {
            mTimeTextView.setText(string);
        }

        /**
         * The count is shown at once, with a missing numLikes shown as 0. The icon changes only
         * when a user is signed in and the like check succeeds; otherwise this call leaves it as
         * it was.
         */
        private void setupLikeUi(final DocumentSnapshot snapshot) {
            Long numLikes = snapshot.getLong("numLikes");
            if (numLikes == null) {
                numLikes = 0L;
            }
            mLikeCountView.setText("" + numLikes);

            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = auth.getCurrentUser();
            if (currentUser == null) {
                return;
            }

            String userId = currentUser.getUid();
            ResultUtils.checkLikeActivity(snapshot.getReference(), userId)
                    .done(new DoneCallback<Boolean>() {
                        @Override
                        public void onDone(Boolean like) {
                            // This is an identity comparison. A rebind with any other snapshot
                            // object, even one for the same document, makes the result count as
                            // stale.
                            if (mSnapshot != snapshot) {
                                return;
                            }
                            if (like) {
                                mLikeImageView.setImageResource(R.drawable.like_filled);
                            } else {
                                mLikeImageView.setImageResource(R.drawable.like_gray);
                            }
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        // A failed like check leaves the icon unchanged.
                        @Override
                        public void onFail(Exception result) {
                        }
                    });
        }

        /**
         * Counts the documents of the row's comments subcollection through
         * FirestoreUtils.getCountPromise.
         */
        private void updateCommentCount(final DocumentReference docRef) {
            CollectionReference commentsCollection = docRef.collection("comments");
            FirestoreUtils.getCountPromise(commentsCollection)
                    .done(new DoneCallback<Integer>() {
                        @Override
                        public void onDone(Integer count) {
                            // The check compares document references rather than snapshot
                            // identity. A refreshed snapshot of the same document therefore still
                            // accepts the count.
                            if (mSnapshot == null || !docRef.equals(mSnapshot.getReference())) {
                                return;
                            }
                            mCommentCountView.setText("" + count);
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception result) {
                            if (mSnapshot == null || !docRef.equals(mSnapshot.getReference())) {
                                return;
                            }
                            // On failure the text is cleared, so no count left over from an
                            // earlier row stays visible.
                            mCommentCountView.setText("");
                        }
                    });
        }
    }
}
