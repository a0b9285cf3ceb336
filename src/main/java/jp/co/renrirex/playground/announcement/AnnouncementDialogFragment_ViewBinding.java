/*
 * Binds the four views of AnnouncementDialogFragment by id into its fields and clears those fields
 * again on unbind.
 */
package jp.co.renrirex.playground.announcement;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class AnnouncementDialogFragment_ViewBinding implements Unbinder {
  private AnnouncementDialogFragment target;

  /**
   * Each lookup is required, so the layout must contain all four ids with the expected view types;
   * the quoted field name is used in the message when a lookup fails.
   */
  public AnnouncementDialogFragment_ViewBinding(AnnouncementDialogFragment target, View source) {
    this.target = target;

    target.mTranslateButton = Utils.findRequiredViewAsType(source, R.id.translate_button, "field 'mTranslateButton'", ImageButton.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mDateText = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'mDateText'", TextView.class);
    target.mMessageText = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'mMessageText'", TextView.class);
  }

  @Override
  public void unbind() {
    AnnouncementDialogFragment target = this.target;
    // A binding can be cleared only once: the target is nulled on the first call, so a second call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTranslateButton = null;
    target.mTitleText = null;
    target.mDateText = null;
    target.mMessageText = null;
  }
}
