/*
 * Binds a PaywallHeaderView's title and description text fields to views found by id in a source
 * view, and clears them on unbind. The one-argument constructor searches the header itself; unbind
 * may run only once.
 */
package jp.co.renrirex.playground.purchase;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class PaywallHeaderView_ViewBinding implements Unbinder {
  private PaywallHeaderView target;

  @UiThread
  public PaywallHeaderView_ViewBinding(PaywallHeaderView target) {
    this(target, target);
  }

  @UiThread
  public PaywallHeaderView_ViewBinding(PaywallHeaderView target, View source) {
    this.target = target;

    // Both lookups are required, so a layout missing title_text or desc_text, or holding another
    // view type under those ids, fails at bind time.
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mDescText = Utils.findRequiredViewAsType(source, R.id.desc_text, "field 'mDescText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PaywallHeaderView target = this.target;
    // A second unbind throws, since target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mDescText = null;
  }
}
