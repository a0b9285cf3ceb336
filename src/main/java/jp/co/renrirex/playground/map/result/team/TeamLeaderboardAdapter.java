/*
 * Turns an already ranked list of team results into leaderboard rows. Each ViewHolder.bind fills
 * in the date, team name, score, time and rank. It then starts two asynchronous lookups, the
 * current user's like state and the comment count, and each callback checks that the holder still
 * shows the same result before writing. Row taps go back to the listener supplied by the activity.
 */
package jp.co.renrirex.playground.map.result.team;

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
import com.google.firebase.firestore.DocumentReference;

import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.TeamResult;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.ResultUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class TeamLeaderboardAdapter extends RecyclerView.Adapter<TeamLeaderboardAdapter.ViewHolder> {
    /**
     * Kept by reference, not copied. Ranks are computed from neighbouring entries of this list, so
     * it must stay in the order the activity sorted.
     */
    private final List<TeamResult> mTeamResults;
    private final OnTeamResultSelectedListener mListener;
    private final Activity mActivity;

    public TeamLeaderboardAdapter(Activity activity, List<TeamResult> teamResults, OnTeamResultSelectedListener listener) {
        mTeamResults = teamResults;
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_cell_team_leaderboard, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Passes the whole list along with the position so the holder can compare this row with
        // the previous one for ties.
        holder.bind(mActivity, position, mTeamResults, mListener);
    }

    @Override
    public int getItemCount() {
        return mTeamResults.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.icon_view)
        ImageView mIconView;
        @BindView(R.id.rank_text)
        TextView mRankTextView;
        @BindView(R.id.date_text)
        TextView mDateTextView;
        @BindView(R.id.name_text)
        TextView mNameTextView;
        @BindView(R.id.time_text)
        TextView mTimeTextView;
        @BindView(R.id.score_text)
        TextView mScoreTextView;
        @BindView(R.id.comment_image_view)
        ImageView mCommentImageView;
        @BindView(R.id.like_image_view)
        ImageView mLikeImageView;
        @BindView(R.id.num_likes_text)
        TextView mLikeCountView;
        @BindView(R.id.num_comments_text)
        TextView mCommentCountView;
        /**
         * Set on each bind. The async callbacks and the click listener read mTeamResult when they
         * run, which is how they notice that a holder has been recycled.
         */
        private Activity mActivity;
        private TeamResult mTeamResult;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(final Activity activity, int position, final List<TeamResult> teamResults, final OnTeamResultSelectedListener listener) {
            mActivity = activity;

            // The date comes from startDate, which the activity's filter keeps non-null.
            mTeamResult = teamResults.get(position);

            // date text
            String dateString = (String) DateFormat.format("yyyy-MM-dd HH:mm", mTeamResult.startDate);
            setDateText(dateString);

            // name text
            mNameTextView.setText(mTeamResult.teamName);

            // rank, score, finish-time
            String scoreText, timeString, rankString;

            // A cancelled result shows the dnf string with no time and no rank. It still occupies
            // a list position, so it counts toward the positions of rows after it.
            if ("cancelled".equals(mTeamResult.status)) {
                // dnf
                scoreText = activity.getString(R.string.dnf);
                timeString = "";
                rankString = "";
            } else {
                // score
                scoreText = String.format(Locale.US, "%d pt", mTeamResult.score);

                // duration
                timeString = mTeamResult.duration > 0 ? MathUtils.stringifySecondCount(mTeamResult.duration) : "-";

                // rank
                rankString = "" + (position + 1); // 1-index
                // Rank is position plus one. A row matching the previous row's score and duration
                // gets a null rank, which shows blank, and later rows keep their position number:
                // 90 pt 600 s, 90 pt 600 s, 80 pt give 1, blank, 3. A zero or negative duration
                // shows - for the time.
                if (position > 0) {
                    // check on prev
                    final TeamResult prevResult = teamResults.get(position - 1);
                    if (prevResult != null) {
                        // score equality
                        if (prevResult.score == mTeamResult.score
                                && prevResult.duration == mTeamResult.duration) {
                            rankString = null; // same as prev
                        }
                    }
                }
            }

            setScoreText(scoreText);
            setTimeText(timeString);
            setRankText(rankString);

            // likes
            setupLikeUi(mTeamResult);

            // comments
            updateCommentCount(mTeamResult.documentReference);

            // view.onclick
            final View view = itemView;
            // Every bind replaces the old click listener with a new one. A null listener makes
            // taps do nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onResultSelected(mTeamResult);
                    }
                }
            });
        }

        private void setRankText(String text) {
            mRankTextView.setText(text);
        }

        private void setDateText(String text) {
            mDateTextView.setText(text);
        }

        private void setScoreText(String text) {
            mScoreTextView.setText(text);
        }

        private void setTimeText(String text) {
            mTimeTextView.setText(text);
        }

        private void setupLikeUi(final TeamResult teamResult) {
            final DocumentReference docRef = teamResult.documentReference;
            // Without a document reference, the like count and icon are left untouched. The count
            // comes from the numLikes field and shows 0 when that field is absent. With no
            // signed-in user, the icon is not updated.
            if (docRef == null) {
                return;
            }

            final Number likeCount = (Number) teamResult.documentData.get("numLikes");
            mLikeCountView.setText(likeCount != null ? likeCount.toString() : "0");

            final FirebaseAuth auth = FirebaseAuth.getInstance();
            final FirebaseUser user = auth.getCurrentUser();
            if (user == null) return;

            ResultUtils.checkLikeActivity(docRef, user.getUid())
                    .done(new DoneCallback<Boolean>() {
                        @Override
                        public void onDone(Boolean liked) {
                            // The holder may have been rebound to another result before the like
                            // check returns, and the identity comparison discards such late
                            // answers. Failures are ignored, which leaves the previous icon in
                            // place.
                            if (mTeamResult != teamResult) return;
                            if (liked) {
                                mLikeImageView.setImageResource(R.drawable.like_filled);
                            } else {
                                // else not like
                                mLikeImageView.setImageResource(R.drawable.like_gray);
                            }
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception error) {
                        }
                    });
        }

        private void updateCommentCount(final DocumentReference result) {
            if (result == null) {
                mCommentCountView.setText("");
                return;
            }
            // Counts the comments subcollection. Success and failure are both dropped if the
            // holder now shows a result with a different reference; otherwise a failure blanks the
            // count.
            FirestoreUtils.getCountPromise(result.collection("comments"))
                    .done(new DoneCallback<Integer>() {
                        @Override
                        public void onDone(Integer count) {
                            if (mTeamResult.documentReference != result) return;
                            mCommentCountView.setText("" + count);
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception error) {
                            if (mTeamResult.documentReference != result) return;
                            mCommentCountView.setText("");
                        }
                    });
        }
    }
}
