/*
 * Generated view binding for TicketUsageAdapter.ViewHolder. It looks up the two rows of the
 * platform two-line list item, fills mTitleView and mSubtitleView, and clears both fields on
 * unbind.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TicketUsageAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TicketUsageAdapter.ViewHolder target;

  @UiThread
  public TicketUsageAdapter$ViewHolder_ViewBinding(TicketUsageAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if either view is missing or has the wrong type, so the row
    // layout must contain text1 and text2 as TextViews.
    target.mTitleView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'mSubtitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    TicketUsageAdapter.ViewHolder target = this.target;
    // A second unbind throws, because target is nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mSubtitleView = null;
  }
}
