/*
 * Binds the title and subtitle TextViews of a UserItemAdapter row holder from the row's view, and
 * nulls them on unbind. There is no one-argument constructor: a holder has no window, so the row
 * view must always be passed.
 */
package jp.co.renrirex.playground.user;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class UserItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UserItemAdapter.ViewHolder target;

  public UserItemAdapter$ViewHolder_ViewBinding(UserItemAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    UserItemAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind call throw.
    this.target = null;

    target.mTitleView = null;
    target.mSubtitleView = null;
  }
}
