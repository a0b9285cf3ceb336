/*
 * Wires the views of a PostFirestoreAdapter.ViewHolder to its fields and clears them again. The
 * constructor looks up each id in the row view and fails if a view is missing or has the wrong
 * type. unbind nulls the fields so the holder no longer references the row's views.
 */
package jp.co.renrirex.playground.map.messaging;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class PostFirestoreAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PostFirestoreAdapter.ViewHolder target;

  public PostFirestoreAdapter$ViewHolder_ViewBinding(PostFirestoreAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameTextView'", TextView.class);
    target.mTranslateButton = Utils.findRequiredViewAsType(source, R.id.translate_button, "field 'mTranslateButton'", ImageButton.class);
    target.mMessageTextView = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'mMessageTextView'", TextView.class);
    target.mDateTextView = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'mDateTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    PostFirestoreAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserImageView = null;
    target.mNameTextView = null;
    target.mTranslateButton = null;
    target.mMessageTextView = null;
    target.mDateTextView = null;
  }
}
