/*
 * Binds UserHeaderView's image and title fields to required child views, and nulls both on unbind.
 * Unbind is allowed once.
 */
package jp.co.renrirex.playground.user;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class UserHeaderView_ViewBinding implements Unbinder {
  private UserHeaderView target;

  public UserHeaderView_ViewBinding(UserHeaderView target) {
    // The header view itself serves as the lookup root, because its layout is inflated directly
    // into it.
    this(target, target);
  }

  public UserHeaderView_ViewBinding(UserHeaderView target, View source) {
    this.target = target;

    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
  }

  @Override
  public void unbind() {
    UserHeaderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is nulled before the fields are cleared, so a second unbind throws instead of
    // repeating.
    this.target = null;

    target.mUserImageView = null;
    target.mTitleText = null;
  }
}
