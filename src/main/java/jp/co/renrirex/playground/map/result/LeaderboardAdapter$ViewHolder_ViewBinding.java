/*
 * Looks up the eleven child views of a leaderboard row by resource id and stores each in the
 * matching field of the row's holder, then clears those fields again on unbind. The constructor
 * fills every field at once. unbind may run only once, because it nulls the stored target and a
 * second call finds nothing to clear and throws.
 */
package jp.co.renrirex.playground.map.result;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class LeaderboardAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LeaderboardAdapter.ViewHolder target;

  public LeaderboardAdapter$ViewHolder_ViewBinding(LeaderboardAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Utils.findRequiredViewAsType fails with an exception if source has no view with this id; the
    // quoted field name appears in that error.
    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    target.mRankTextView = Utils.findRequiredViewAsType(source, R.id.rank_text, "field 'mRankTextView'", TextView.class);
    target.mDateTextView = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'mDateTextView'", TextView.class);
    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameTextView'", TextView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.icon_view, "field 'mIconView'", ImageView.class);
    target.mScoreTextView = Utils.findRequiredViewAsType(source, R.id.score_text, "field 'mScoreTextView'", TextView.class);
    target.mTimeTextView = Utils.findRequiredViewAsType(source, R.id.time_text, "field 'mTimeTextView'", TextView.class);
    target.mLikeImageView = Utils.findRequiredViewAsType(source, R.id.like_image_view, "field 'mLikeImageView'", ImageView.class);
    target.mLikeCountView = Utils.findRequiredViewAsType(source, R.id.num_likes_text, "field 'mLikeCountView'", TextView.class);
    target.mCommentImageView = Utils.findRequiredViewAsType(source, R.id.comment_image_view, "field 'mCommentImageView'", ImageView.class);
    target.mCommentCountView = Utils.findRequiredViewAsType(source, R.id.num_comments_text, "field 'mCommentCountView'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is read into a local first so the method can detect a repeated call and still
    // clear the holder's fields after the reference is dropped.
    LeaderboardAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field means the holder no longer refers to the row's views once unbinding is
    // done.
    target.mUserImageView = null;
    target.mRankTextView = null;
    target.mDateTextView = null;
    target.mNameTextView = null;
    target.mIconView = null;
    target.mScoreTextView = null;
    target.mTimeTextView = null;
    target.mLikeImageView = null;
    target.mLikeCountView = null;
    target.mCommentImageView = null;
    target.mCommentCountView = null;
  }
}
