/*
 * Shows a ranked list of result documents that arrive as a ready-made list of Firestore snapshots,
 * one row per list entry. onBindViewHolder passes the whole list and the position to
 * ViewHolder.bind. bind fills in the name, score, rank, like count and comment count, and sends
 * row clicks to the listener. Rank comes from list position, so the caller's order decides it.
 * Like state and comment count arrive asynchronously, and each callback checks that the holder
 * still shows the same result before it writes.
 */
package jp.co.renrirex.playground.map.result;

import android.app.Activity;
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

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ResultUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Adapter for leaderboard
 */
public class SustainedLeaderboardAdapter extends RecyclerView.Adapter<SustainedLeaderboardAdapter.ViewHolder> {

    private final OnResultSelectedListener mListener;
    /**
     * The constructor stores this list as given. getItemCount reads its current size, so any
     * change to the list needs a matching RecyclerView notify call before it shows.
     */
    private final List<DocumentSnapshot> mSnapshots;
    private final Activity mActivity;

    public SustainedLeaderboardAdapter(Activity activity, List<DocumentSnapshot> snapshots, OnResultSelectedListener listener) {
        mSnapshots = snapshots;
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(
            R.layout.item_cell_sustained_leaderboard, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The full list is passed instead of a single snapshot because bind reads the previous
        // entry to detect tied scores.
        viewHolder.bind(mActivity, position, mSnapshots, mListener);
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.user_image_view) ImageView mUserImageView;
        @BindView(R.id.rank_text) TextView mRankTextView;
        @BindView(R.id.name_text) TextView mNameTextView;
        @BindView(R.id.score_text) TextView mScoreTextView;
        @BindView(R.id.like_image_view) ImageView mLikeImageView;
        @BindView(R.id.num_likes_text) TextView mLikeCountView;
        @BindView(R.id.comment_image_view) ImageView mCommentImageView;
        @BindView(R.id.num_comments_text) TextView mCommentCountView;

        private DocumentSnapshot mSnapshot;
        private Activity mActivity;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(final Activity activity, final int position,
            final List<DocumentSnapshot> snapshots,
            final OnResultSelectedListener listener) {

            mActivity = activity;
            // mSnapshot records which result this holder shows now. The async like and comment
            // callbacks compare against it to drop answers that belong to an earlier binding.
            mSnapshot = snapshots.get(position);

            // Name
            String uid = mSnapshot.getString("user");
            String eventId = mSnapshot.getString("event");
            UiUtils.setUserInfo(activity, uid, mNameTextView, null, mUserImageView, eventId);

            // Score
            if ("cancelled".equals(mSnapshot.getString("status"))) {
                // A cancelled result shows the dnf string and a point course shows nothing. Any
                // other result shows its score followed by " pt", or "- pt" when the field is
                // absent; for example, a score of 120 gives "120 pt".
                setScoreText(R.string.dnf);
            } else {
                if ("point".equals(mSnapshot.getString("courseType"))) {
                    setScoreText("");
                }
                else {
                    Long score = mSnapshot.getLong("score");
                    if (score == null) {
                        setScoreText("- pt");
                    } else {
                        setScoreText(score + " pt");
                    }
                }
            }

            // Rank (tied scores show no rank)
            String rankString = "" + (position+1);
            // Ranks are 1-based positions. A row whose score equals the previous row's score gets
            // a null rank, so scores 30, 30, 20 show "1", blank, "3". If the previous row has no
            // score, the rank is shown.
            if (position > 0) {
                Object last = snapshots.get(position - 1).getData().get("score");
                Object current = mSnapshot.getData().get("score");
                if (last != null && last.equals(current)) {
                    rankString = null;
                }
            }
            setRankText(rankString);

            // Like
            setupLikeUi(mSnapshot);

            // Comment
            updateCommentCount(mSnapshot.getReference());

            // The handler reads the mSnapshot field, so it reports whatever result the holder is
            // bound to at tap time. With a null listener, clicks do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onResultSelected(mSnapshot);
                    }
                }
            });
        }

        private void setRankText(String text) {
            mRankTextView.setText(text);
        }

        private void setScoreText(String text) {
            mScoreTextView.setText(text);
        }

        private void setScoreText(int resId) {
            mScoreTextView.setText(resId);
        }

        private void setupLikeUi(DocumentSnapshot result) {
            // A missing numLikes field counts as 0.
            Long likeCount = result.getLong("numLikes");
            if (likeCount == null)
                likeCount = 0L;
            mLikeCountView.setText("" + likeCount);

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // With no signed-in user, the like icon is left unchanged and no lookup runs.
            if (user == null) {
                return;
            }
            final String userId = user.getUid();
            final DocumentReference resultRef = result.getReference();
            ResultUtils.checkLikeActivity(resultRef, userId)
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        // The holder may have been rebound to another row while the lookup ran,
                        // and comparing references skips such a stale answer. A true result shows
                        // the filled icon and false shows the gray one.
                        if (mSnapshot == null || !resultRef.equals(mSnapshot.getReference())) {
                            return;
                        }
                        if (result) {
                            mLikeImageView.setImageResource(R.drawable.like_filled);
                        } else {
                            mLikeImageView.setImageResource(R.drawable.like_gray);
                        }
                }})
                .fail(new FailCallback<Exception>() {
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
                        // This is the same staleness check as for likes: only the result the
                        // holder still shows receives the count.
                        if (mSnapshot == null || !resultRef.equals(mSnapshot.getReference())) {
                            return;
                        }
                        mCommentCountView.setText("" + result);
                }})
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        if (mSnapshot == null || !resultRef.equals(mSnapshot.getReference())) {
                            return;
                        }
                        // On failure the count text is blanked instead of keeping the old number.
                        mCommentCountView.setText("");
                }});
        }
    }
}
