/*
 * Connects the footer's description text field to its view and clears it on unbind.
 */
package jp.co.renrirex.playground.purchase;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SelectPlanFooterView_ViewBinding implements Unbinder {
  private SelectPlanFooterView target;

  public SelectPlanFooterView_ViewBinding(SelectPlanFooterView target) {
    // A custom view is its own root, so it is used both as the target and as the source for view
    // lookup.
    this(target, target);
  }

  public SelectPlanFooterView_ViewBinding(SelectPlanFooterView target, View source) {
    this.target = target;

    target.mDescText = Utils.findRequiredViewAsType(source, R.id.desc_text, "field 'mDescText'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectPlanFooterView target = this.target;
    // Unbinding twice throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDescText = null;
  }
}
