/*
 * Binds the nine view fields of a UserResultAdapter.ViewHolder to the views of one inflated row,
 * and clears them on unbind. Each lookup requires the id under source and casts the view to the
 * field's type, and it fails if the view is absent or of another type. No click handlers are
 * attached here, because the holder sets its own in bind.
 */
package jp.co.renrirex.playground.map.result;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class UserResultAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UserResultAdapter.ViewHolder target;

  public UserResultAdapter$ViewHolder_ViewBinding(UserResultAdapter.ViewHolder target,
      View source) {
    // Remembered so that unbind can clear the same holder.
    this.target = target;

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
    UserResultAdapter.ViewHolder target = this.target;
    // unbind may run only once: after the first call target is null, and a repeat call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting each field to null releases the row's views from the holder.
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
