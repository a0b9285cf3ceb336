/*
 * Attaches the two text views of a two-line list row to a passcode row holder's fields, and clears
 * those fields again on unbind.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AdminPasscodeAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AdminPasscodeAdapter.ViewHolder target;

  public AdminPasscodeAdapter$ViewHolder_ViewBinding(AdminPasscodeAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // This throws if the view is absent or of another type, naming the field in the message.
    target.mTitleView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'mSubtitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    AdminPasscodeAdapter.ViewHolder target = this.target;
    // A second unbind throws rather than passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mSubtitleView = null;
  }
}
