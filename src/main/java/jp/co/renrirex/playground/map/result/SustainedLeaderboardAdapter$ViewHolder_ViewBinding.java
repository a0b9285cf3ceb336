/*
 * Binds the eight view fields of a SustainedLeaderboardAdapter.ViewHolder to the views in one
 * inflated row, and clears them again on unbind. The constructor looks up each id under source and
 * casts the view to the field's type, so the row layout must contain every id listed. unbind
 * reverses this and may be called only once.
 */
package jp.co.renrirex.playground.map.result;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SustainedLeaderboardAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SustainedLeaderboardAdapter.ViewHolder target;

  public SustainedLeaderboardAdapter$ViewHolder_ViewBinding(SustainedLeaderboardAdapter.ViewHolder target,
      View source) {
    // Kept so that unbind can reach the same holder; setting it to null later marks this binding
    // as spent.
    this.target = target;

    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    target.mRankTextView = Utils.findRequiredViewAsType(source, R.id.rank_text, "field 'mRankTextView'", TextView.class);
    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameTextView'", TextView.class);
    target.mScoreTextView = Utils.findRequiredViewAsType(source, R.id.score_text, "field 'mScoreTextView'", TextView.class);
    target.mLikeImageView = Utils.findRequiredViewAsType(source, R.id.like_image_view, "field 'mLikeImageView'", ImageView.class);
    target.mLikeCountView = Utils.findRequiredViewAsType(source, R.id.num_likes_text, "field 'mLikeCountView'", TextView.class);
    target.mCommentImageView = Utils.findRequiredViewAsType(source, R.id.comment_image_view, "field 'mCommentImageView'", ImageView.class);
    target.mCommentCountView = Utils.findRequiredViewAsType(source, R.id.num_comments_text, "field 'mCommentCountView'", TextView.class);
  }

  @Override
  public void unbind() {
    SustainedLeaderboardAdapter.ViewHolder target = this.target;
    // A second unbind call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field is reset to null so the holder no longer refers to the row's views.
    target.mUserImageView = null;
    target.mRankTextView = null;
    target.mNameTextView = null;
    target.mScoreTextView = null;
    target.mLikeImageView = null;
    target.mLikeCountView = null;
    target.mCommentImageView = null;
    target.mCommentCountView = null;
  }
}
