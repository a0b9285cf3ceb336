/*
 * Connects the views of one comment row to the holder's fields: the constructor finds each view by
 * id in the inflated row and stores it on the holder, and unbind clears those fields and forgets
 * the holder.
 */
package jp.co.renrirex.playground.map.comment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class CommentAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CommentAdapter.ViewHolder target;

  public CommentAdapter$ViewHolder_ViewBinding(CommentAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, and the quoted field
    // name appears in that error message.
    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameTextView'", TextView.class);
    target.mTranslateButton = Utils.findRequiredViewAsType(source, R.id.translate_button, "field 'mTranslateButton'", ImageButton.class);
    target.mCommentTextView = Utils.findRequiredViewAsType(source, R.id.comment_text, "field 'mCommentTextView'", TextView.class);
    target.mTimeTextView = Utils.findRequiredViewAsType(source, R.id.time_text, "field 'mTimeTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    CommentAdapter.ViewHolder target = this.target;
    // A second unbind call fails here, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserImageView = null;
    target.mNameTextView = null;
    target.mTranslateButton = null;
    target.mCommentTextView = null;
    target.mTimeTextView = null;
  }
}
