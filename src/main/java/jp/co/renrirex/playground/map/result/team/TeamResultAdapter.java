/*
 * A RecyclerView adapter that shows team results, one row per TeamResult, from a list it stores
 * without copying. onBindViewHolder delegates to ViewHolder.bind. bind fills in the date, team
 * name, score and time, then starts two asynchronous lookups: whether the signed-in user liked the
 * result, and how many comments it has. Rows are recycled, so each callback compares the holder's
 * current result or document reference with the one it was started for and drops stale answers.
 * Row taps are forwarded to the OnTeamResultSelectedListener.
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
import com.google.firebase.firestore.CollectionReference;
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

public class TeamResultAdapter extends RecyclerView.Adapter<TeamResultAdapter.ViewHolder> {
  /**
   * Held by reference, so changes made to this list by the caller show up only after the adapter
   * is notified.
   */
  private final List<TeamResult> mTeamResults;
  private final OnTeamResultSelectedListener mListener;
  private final Activity mActivity;

  public TeamResultAdapter(Activity activity, List<TeamResult> items, OnTeamResultSelectedListener listener) {
    mTeamResults = items;
    mListener = listener;
    mActivity = activity;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // Inflating against the parent with attachToRoot false keeps the row's layout params.
    // RecyclerView attaches the row itself.
    return new ViewHolder(inflater.inflate(R.layout.item_cell_team_result, parent, false));
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    // The whole list and the position are passed, and bind looks up the item. The position must be
    // within the list.
    holder.bind(mActivity, position, mTeamResults, mListener);
  }

  @Override
  public int getItemCount() {
    return mTeamResults.size();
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

    /**
     * The result currently shown in this row. Each bind replaces it, and the async callbacks use
     * it to tell whether the row has since been rebound.
     */
    private TeamResult mTeamResult;
    private Activity mActivity;

    public ViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }

    public void bind(Activity activity, int index, List<TeamResult> items, OnTeamResultSelectedListener listener) {
      mActivity = activity;
      mTeamResult = items.get(index);
      // HH gives a 24-hour clock, zero-padded, so a run starting at 9:05 pm shows 21:05.
      setDateText(String.valueOf(DateFormat.format("yyyy-MM-dd HH:mm", mTeamResult.startDate)));
      mNameTextView.setText(mTeamResult.teamName);

      String scoreString;
      String timeString;
      // A cancelled run shows the DNF string and an empty time. Otherwise the score reads, for
      // example, "120 pt" for score 120, and a duration of 0 or less shows "-".
      if ("cancelled".equals(mTeamResult.status)) {
        scoreString = activity.getString(R.string.dnf);
        timeString = "";
      } else {
        scoreString = String.format(Locale.US, "%d pt", mTeamResult.score);
        timeString = mTeamResult.duration > 0 ? MathUtils.stringifySecondCount(mTeamResult.duration) : "-";
      }
      setScoreText(scoreString);
      setTimeText(timeString);

      setupLikeUi(mTeamResult);
      updateCommentCount(mTeamResult.documentReference);

      // The listener reads the field mTeamResult at click time, and each bind installs a fresh
      // listener, so a tap reports the result currently in the row.
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (null != listener)
            listener.onResultSelected(mTeamResult);
        }
      });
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

    /**
     * With no document reference, the method returns before touching the like count or icon.
     */
    private void setupLikeUi(final TeamResult result) {
      if (null == result.documentReference)
        return;

      // Read as Number so any numeric type stored in the document works. A missing value shows
      // "0".
      Number numLikes = (Number) result.documentData.get("numLikes");
      mLikeCountView.setText(null != numLikes ? numLikes.toString() : "0");
      FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
      // With no signed-in user, the like icon is left as it was.
      if (null == currentUser)
        return;

      ResultUtils.checkLikeActivity(result.documentReference, currentUser.getUid()).done(new DoneCallback<Boolean>() {
        @Override
        public void onDone(Boolean didLike) {
          // Reference comparison: if the holder was rebound to another result while the check ran,
          // the answer is dropped so it cannot paint another row's icon.
          if (mTeamResult != result)
            return;
          if (didLike)
            mLikeImageView.setImageResource(R.drawable.like_filled);
          else
            mLikeImageView.setImageResource(R.drawable.like_gray);
        }
      }).fail(new FailCallback<Exception>() {
        @Override
        public void onFail(Exception e) {
        }
      });
    }

    /**
     * Shows the number of documents in the result's comments subcollection. A null reference
     * blanks the count immediately.
     */
    private void updateCommentCount(final DocumentReference docRef) {
      if (null == docRef) {
        mCommentCountView.setText("");
        return;
      }

      CollectionReference subCollection = docRef.collection("comments");

      FirestoreUtils.getCountPromise(subCollection).done(new DoneCallback<Integer>() {
        @Override
        public void onDone(Integer count) {
          // Drops the answer if the row now shows a different document, for example after being
          // recycled while the count was loading.
          if (mTeamResult.documentReference != docRef)
            return;
          // Turns the Integer into text, so a count of 3 shows "3".
          mCommentCountView.setText("" + count);
        }
      }).fail(new FailCallback<Exception>() {
        @Override
        public void onFail(Exception e) {
          if (mTeamResult.documentReference != docRef)
            return;
          // A failed count blanks the text, but only if the row still shows the same document.
          mCommentCountView.setText("");
        }
      });
    }
  }
}
