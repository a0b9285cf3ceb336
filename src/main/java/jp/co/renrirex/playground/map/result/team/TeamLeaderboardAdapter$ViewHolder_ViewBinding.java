/*
 * Wires the ten view fields of a TeamLeaderboardAdapter row holder to views found by id inside the
 * row view. Each lookup fails at construction if the id is missing or the view has the wrong type.
 * unbind detaches the holder and nulls every field, and a second call throws because the target is
 * already cleared.
 */
package jp.co.renrirex.playground.map.result.team;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class TeamLeaderboardAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TeamLeaderboardAdapter.ViewHolder target;

  public TeamLeaderboardAdapter$ViewHolder_ViewBinding(TeamLeaderboardAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each assignment must match a @BindView field in the holder, so renaming a view id or a field
    // means changing both places.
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
    TeamLeaderboardAdapter.ViewHolder target = this.target;
    // Clearing target first makes any later unbind fail fast instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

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
