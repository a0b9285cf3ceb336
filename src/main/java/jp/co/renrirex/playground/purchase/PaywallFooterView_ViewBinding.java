/*
 * Binds a PaywallFooterView's button and description text fields to views found by id inside a
 * source view, and clears both fields again on unbind. The one-argument constructor searches the
 * footer itself, and unbind may run only once.
 */
package jp.co.renrirex.playground.purchase;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class PaywallFooterView_ViewBinding implements Unbinder {
  private PaywallFooterView target;

  @UiThread
  public PaywallFooterView_ViewBinding(PaywallFooterView target) {
    // The footer is both the target and the source, so R.id.button and R.id.desc_text must be
    // inside the footer's own layout.
    this(target, target);
  }

  @UiThread
  public PaywallFooterView_ViewBinding(PaywallFooterView target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at bind time if the id is missing or the view is not of the
    // requested class, so a layout change here breaks construction.
    target.mButton = Utils.findRequiredViewAsType(source, R.id.button, "field 'mButton'", Button.class);
    target.mDescText = Utils.findRequiredViewAsType(source, R.id.desc_text, "field 'mDescText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PaywallFooterView target = this.target;
    // A second unbind throws rather than silently doing nothing, because target is nulled the
    // first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mButton = null;
    target.mDescText = null;
  }
}
