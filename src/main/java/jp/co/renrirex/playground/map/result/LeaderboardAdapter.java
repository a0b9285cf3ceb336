/*
 * Shows a list of Firestore result documents as leaderboard rows. The adapter passes each position
 * and the whole snapshot list to ViewHolder.bind, which fills the date, user info, check-status
 * icon, score, time, rank, like count and comment count, and sends row taps to the listener. A
 * row's rank depends on the row before it, so the list must already be in ranked order. Like state
 * and comment counts arrive asynchronously, and each callback checks the holder's current snapshot
 * so a recycled row is not overwritten by a stale result.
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

import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.ResultUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.ViewHolder> {

    /**
     * The list is stored as passed, not copied; getItemCount reads its current size, so whoever
     * changes the list must notify the adapter.
     */
    private final List<DocumentSnapshot> mSnapshots;
    private final OnResultSelectedListener mListener;
    private final Activity mActivity;

    public LeaderboardAdapter(final Activity activity, final List<DocumentSnapshot> data, final OnResultSelectedListener listener) {
        mSnapshots = data;
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public LeaderboardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false so RecyclerView attaches the row itself while the parent's layout
        // params still apply.
        return new ViewHolder(inflater.inflate(R.layout.item_cell_leaderboard, parent, false));
    }

    @Override
    public void onBindViewHolder(LeaderboardAdapter.ViewHolder holder, int position) {
        // The whole list is passed rather than one snapshot because bind compares against the
        // previous entry to decide the rank text.
        holder.bind(mActivity, position, mSnapshots, mListener);
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.icon_view)
        ImageView mIconView;

        @BindView(R.id.user_image_view)
        ImageView mUserImageView;

        @BindView(R.id.rank_text)
        TextView mRankTextView;

        @BindView(R.id.date_text)
        TextView mDateTextView;

        @BindView(R.id.score_text)
        TextView mScoreTextView;

        @BindView(R.id.time_text)
        TextView mTimeTextView;

        @BindView(R.id.name_text)
        TextView mNameTextView;

        @BindView(R.id.num_likes_text)
        TextView mLikeCountView;

        @BindView(R.id.like_image_view)
        ImageView mLikeImageView;

        @BindView(R.id.comment_image_view)
        ImageView mCommentImageView;

        @BindView(R.id.num_comments_text)
        TextView mCommentCountView;

        /**
         * Snapshot currently shown by this holder; the async callbacks check it to drop results
         * meant for a row that has since been rebound.
         */
        private DocumentSnapshot mSnapshot;

        private Activity mActivity;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Activity activity, final int position, final List<DocumentSnapshot> snapshots, final OnResultSelectedListener listener) {

            mActivity = activity;

            mSnapshot = snapshots.get(position);

            // Formats startDate with the pattern year-month-day hour:minute on a 24-hour clock.
            String dateStr = (String) DateFormat.format("yyyy-MM-dd HH:mm", mSnapshot.getTimestamp("startDate").toDate());
            setDateText(dateStr);

            String userId = mSnapshot.getString("user");
            String eventId = mSnapshot.getString("event");
            UiUtils.setUserInfo(activity, userId, mNameTextView, null, mUserImageView, eventId, mSnapshot.getData());

            // Only the three known check statuses get an icon; any other value or a missing field
            // clears the icon so a recycled row does not keep the previous one.
            String checkStatusName = mSnapshot.getString("checkStatus");
            if ("accepted".equals(checkStatusName)) {
                mIconView.setImageResource(R.drawable.status_accepted);
            } else if ("pending".equals(checkStatusName)) {
                mIconView.setImageResource(R.drawable.status_waiting);
            } else if ("rejected".equals(checkStatusName)) {
                mIconView.setImageResource(R.drawable.status_rejected);
            } else {
                mIconView.setImageDrawable(null);
            }

            // A cancelled result shows the DNF string whatever its course type or score.
            if ("cancelled".equals(mSnapshot.getString("status"))) {
                setScoreText(R.string.dnf);
            } else {

                // Point courses show an empty score; other courses show "N pt", e.g. score 120
                // gives "120 pt", or "- pt" when the field is missing.
                if ("point".equals(mSnapshot.getString("courseType"))) {
                    // 得点ルール
                    setScoreText("");
                } else {
                    // スコアルール
                    Long score = mSnapshot.getLong("score");
                    if(score == null) {
                        setScoreText(("- pt"));
                    } else {
                        setScoreText(score + " pt");
                    }
                }

            }

            String timeStr;
            // With a duration, the time is MathUtils' formatted text, plus " *" when skipped is
            // true, plus a space and the source string when present; without a duration it is "-".
            Long duration = mSnapshot.getLong("duration");
            if(duration != null) {
                timeStr = MathUtils.stringifySecondCount(duration);
                Boolean skipped = mSnapshot.getBoolean("skipped");
                // skipped may be missing; a null is treated like false.
                if(skipped != null && skipped) {
                    timeStr += " *";
                }

                if(mSnapshot.getString("source") != null) {
                    timeStr += " ";
                    timeStr += mSnapshot.getString("source");
                }

            } else {
                timeStr = "-";
            }

            setTimeText(timeStr);

            // Rank is the 1-based position, e.g. position 2 gives "3". If the row above has equal
            // score and duration (Objects.equals, so two missing values also match), the rank text
            // is blank to show a tie. Only the immediate predecessor is compared, so in a
            // three-way tie the second and third rows are both blank.
            String rank = "" + (position + 1);
            if (position > 0) {
                Map<String, Object> data = snapshots.get(position - 1).getData();
                if (Objects.equals(data.get("score"), mSnapshot.getData().get("score")) &&
                        Objects.equals(data.get("duration"), mSnapshot.getData().get("duration"))) {
                    // ランキングを更新しない
                    rank = null;
                }
            }
            setRankText(rank);

            setupLikeUi(mSnapshot);

            updateCommentCount(mSnapshot.getReference());

            // The click reads mSnapshot when tapped, so it reports whatever snapshot is bound at
            // that moment; with a null listener taps do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onResultSelected(mSnapshot);
                    }
                }
            });
        }

        private void setRankText(final String rank) {
            mRankTextView.setText(rank);
        }

        private void setDateText(final String dateStr) {
            mDateTextView.setText(dateStr);
        }

        private void setScoreText(final String scoreText) {
            mScoreTextView.setText(scoreText);
        }

        private void setScoreText(int stringResId) {
            mScoreTextView.setText(stringResId);
        }

        private void setTimeText(final String timeStr) {
            mTimeTextView.setText(timeStr);
        }

        private void setupLikeUi(final DocumentSnapshot activitySnap) {

            // A missing numLikes is shown as 0.
            Long numLikes = activitySnap.getLong("numLikes");
            if(numLikes == null) {
                numLikes = (long) 0;
            }

            mLikeCountView.setText("" + numLikes);

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Without a signed-in user the like lookup is skipped and the like icon is left
            // unchanged.
            if (user == null) return;

            String userId = user.getUid();

            ResultUtils.checkLikeActivity(activitySnap.getReference(), userId)
                    .done(new DoneCallback<Boolean>() {
                        @Override
                        public void onDone(Boolean isLiked) {
                            // Identity check: if the holder was rebound to a different snapshot
                            // object before the lookup finished, the result is dropped. A failed
                            // lookup also leaves the icon as it was.
                            if (mSnapshot != activitySnap) return;
                            if (isLiked) {
                                mLikeImageView.setImageResource(R.drawable.like_filled);
                            } else {
                                mLikeImageView.setImageResource(R.drawable.like_gray);
                            }
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception result) {

                        }
                    });

        }

        private void updateCommentCount(final DocumentReference ref) {

            // The count is taken over the comments subcollection of this result's document.
            CollectionReference commentRef = ref.collection("comments");
            FirestoreUtils.getCountPromise(commentRef)
                    .done(new DoneCallback<Integer>() {
                        @Override
                        public void onDone(Integer result) {
                            // Unlike the like callback, this compares document references with
                            // equals, so a rebind to the same document still accepts the count; a
                            // failed count blanks the text.
                            if (mSnapshot == null || !ref.equals(mSnapshot.getReference())) return;
                            mCommentCountView.setText("" + result);
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception result) {
                            if (mSnapshot == null || !ref.equals(mSnapshot.getReference())) return;
                            mCommentCountView.setText("");
                        }
                    });
        }
    }
}
