/*
 * Lists result documents from a Firestore query, one row per document. The FirestoreAdapter base
 * class is built from the query and supplies snapshots by position. onBindViewHolder passes each
 * snapshot to ViewHolder.bind, which fills in the date, the event and category name, the
 * check-status icon, score, time, like count and comment count, and sends row clicks to the
 * listener. Like state and comment count load asynchronously. The like icon's tag, set to the
 * result's document path during bind, is the key both callbacks use to tell whether the row still
 * shows the same result.
 */
package jp.co.renrirex.playground.map.result;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.Timestamp;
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

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * RecyclerView adapter for a list of results.
 */
public class UserResultAdapter extends FirestoreAdapter<UserResultAdapter.ViewHolder> {

    private final OnResultSelectedListener mListener;

    public UserResultAdapter(Query query, OnResultSelectedListener listener) {
        super(query);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(
            R.layout.item_cell_user_result, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item count and the snapshot for each position come from FirestoreAdapter, which this
        // class builds from the query.
        holder.bind(getSnapshot(position), mListener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.date_text) TextView mDateTextView;
        @BindView(R.id.name_text) TextView mNameTextView;
        @BindView(R.id.icon_view) ImageView mIconView;
        @BindView(R.id.score_text) TextView mScoreTextView;
        @BindView(R.id.time_text) TextView mTimeTextView;
        @BindView(R.id.like_image_view) ImageView mLikeImageView;
        @BindView(R.id.num_likes_text) TextView mLikeCountView;
        @BindView(R.id.comment_image_view) ImageView mCommentImageView;
        @BindView(R.id.num_comments_text) TextView mCommentCountView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(final DocumentSnapshot snapshot,
                         final OnResultSelectedListener listener) {
            // Date
            Timestamp timestamp = snapshot.getTimestamp("startDate");
            // Formatted to the minute, using the device's default time zone.
            String date = (String) DateFormat.format("yyyy-MM-dd HH:mm",
                timestamp.toDate());
            setDateText(date);

            // String concatenation turns a missing eventName or categoryName into the text "null".
            String eventName = snapshot.getString("eventName")
                + " " + snapshot.getString("categoryName");
            setNameText(eventName);

            // Icon
            String status = snapshot.getString("checkStatus");
            // checkStatus picks the icon: accepted, pending and rejected each have a drawable. Any
            // other value, or none, clears the icon so a reused row shows no leftover status.
            if ("accepted".equals(status)) {
                mIconView.setImageResource(R.drawable.status_accepted);
            } else if ("pending".equals(status)) {
                mIconView.setImageResource(R.drawable.status_waiting);
            } else if ("rejected".equals(status)) {
                mIconView.setImageResource(R.drawable.status_rejected);
            } else {
                mIconView.setImageDrawable(null);
            }

            // Score
            if ("cancelled".equals(snapshot.getString("status"))) {
                // A cancelled result shows dnf and a point course shows nothing. Otherwise the row
                // shows the score followed by " pt", or "- pt" when it is unset; for example, 85
                // gives "85 pt".
                setScoreText(R.string.dnf);
            } else {
                if ("point".equals(snapshot.getString("courseType"))) {
                    setScoreText("");
                }
                else {
                    Long score = snapshot.getLong("score");
                    if (score == null) {
                        setScoreText("- pt");
                    } else {
                        setScoreText(score + " pt");
                    }
                }
            }

            // Time
            String timeText = "-";
            // With no duration the time column shows "-". Otherwise the formatted duration gets "
            // *" when skipped is true, and then a space and the source value when one is present;
            // for example, a skipped result with source S ends in " * S".
            Long duration = snapshot.getLong("duration");
            if (duration != null) {
                timeText = MathUtils.stringifySecondCount(duration);
                Boolean skipped = snapshot.getBoolean("skipped");
                if (skipped != null && skipped) {
                    timeText += " *";
                }
                String source = snapshot.getString("source");
                if (source != null) {
                    timeText += " ";
                    timeText += snapshot.getString("source");
                }
            }
            setTimeText(timeText);

            // Like
            setupLikeUi(snapshot);

            // Comment
            updateCommentCount(snapshot.getReference());

            // Clicks report the snapshot captured in this bind call. With a null listener they do
            // nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onResultSelected(snapshot);
                    }
                }
            });
        }

        private void setDateText(String text) {
            mDateTextView.setText(text);
        }

        private void setNameText(String text) {
            mNameTextView.setText(text);
        }

        private void setScoreText(String text) {
            mScoreTextView.setText(text);
        }

        private void setScoreText(int resId) {
            mScoreTextView.setText(resId);
        }

        private void setTimeText(String text) {
            mTimeTextView.setText(text);
        }

        private void setupLikeUi(DocumentSnapshot result) {
            Long likeCount = result.getLong("numLikes");
            if (likeCount == null)
                likeCount = 0L;
            mLikeCountView.setText("" + likeCount);
            // Reset to gray before the lookup so a recycled row never shows the previous result's
            // like state while it waits.
            mLikeImageView.setImageResource(R.drawable.like_gray);
            // The tag records which result this row shows now, and both async callbacks compare
            // against it. updateCommentCount depends on bind calling this method first.
            mLikeImageView.setTag(result.getReference().getPath());

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Signed-out users see the gray icon and the like count only.
            if (user == null) {
                return;
            }
            final String userId = user.getUid();
            final DocumentReference resultRef = result.getReference();
            ResultUtils.checkLikeActivity(resultRef, userId)
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        // A recycled row that is now tagged with another path ignores this answer.
                        if (!resultRef.getPath().equals(mLikeImageView.getTag())) {
                            return;
                        }
                        if (result) {
                            mLikeImageView.setImageResource(R.drawable.like_filled);
                        } else {
                            mLikeImageView.setImageResource(R.drawable.like_gray);
                        }
                }})
                .fail(new FailCallback<Exception>() {
                    // If the lookup fails, the like icon keeps the unliked state set at bind.
                    @Override
                    public void onFail(Exception result) {
                    }
                });
        }

        private void updateCommentCount(final DocumentReference resultRef) {
            CollectionReference commentsRef = resultRef.collection("comments");
            FirestoreUtils.getCountPromise(commentsRef)
                .done(new DoneCallback<Integer>() {
                    @Override
                    public void onDone(Integer result) {
                        // Uses the like icon's tag because that tag is the row's one record of
                        // which result is bound.
                        if (!resultRef.getPath().equals(mLikeImageView.getTag())) {
                            return;
                        }
                        mCommentCountView.setText("" + result);
                }})
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        if (!resultRef.getPath().equals(mLikeImageView.getTag())) {
                            return;
                        }
                        // A failed count blanks the text, but only while the row still shows the
                        // same result.
                        mCommentCountView.setText("");
                }});
        }
    }
}
