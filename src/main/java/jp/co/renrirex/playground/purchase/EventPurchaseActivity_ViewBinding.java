/*
 * Connects EventPurchaseActivity's subscription button, purchase button and list to the views with
 * matching ids; unbind releases those three references and the activity.
 */
package jp.co.renrirex.playground.purchase;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EventPurchaseActivity_ViewBinding implements Unbinder {
  private EventPurchaseActivity target;

  public EventPurchaseActivity_ViewBinding(EventPurchaseActivity target) {
    // The decor view is the search root, so the content view must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  public EventPurchaseActivity_ViewBinding(EventPurchaseActivity target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the id is absent or the view type
    // differs.
    target.mSubscriptionButton = Utils.findRequiredViewAsType(source, R.id.subscription_button, "field 'mSubscriptionButton'", Button.class);
    target.mPurchaseButton = Utils.findRequiredViewAsType(source, R.id.purchase_button, "field 'mPurchaseButton'", Button.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    EventPurchaseActivity target = this.target;
    // Throws on a second call, since the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSubscriptionButton = null;
    target.mPurchaseButton = null;
    target.mRecyclerView = null;
  }
}
