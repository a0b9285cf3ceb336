/*
 * Connects the sales-history row holder's two text fields to the standard title and subtitle views
 * of a row, and clears both fields on unbind.
 */
package jp.co.renrirex.playground.purchase;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SalesHistoryAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SalesHistoryAdapter.ViewHolder target;

  public SalesHistoryAdapter$ViewHolder_ViewBinding(SalesHistoryAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'mSubtitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    SalesHistoryAdapter.ViewHolder target = this.target;
    // Unbinding twice throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mSubtitleView = null;
  }
}
