/*
 * Looks up the ten views of a result row by id and stores them in the matching fields of a
 * CategoryResultAdapter.ViewHolder, then sets those fields back to null on unbind. The constructor
 * has to run before the holder's bind method touches any view. Unbind may run only once.
 */
package jp.co.renrirex.playground.map.result;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class CategoryResultAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CategoryResultAdapter.ViewHolder target;

  /**
   * Each findRequiredViewAsType call throws an exception naming the field if the id is missing
   * from source or the view has a different type. A layout change that drops or retypes one of
   * these ids therefore fails when the row is created, rather than leaving a field null.
   */
  public CategoryResultAdapter$ViewHolder_ViewBinding(CategoryResultAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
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
    // Target is read and then cleared before the fields are reset, so a second unbind throws
    // instead of quietly repeating the work.
    CategoryResultAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserImageView = null;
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
