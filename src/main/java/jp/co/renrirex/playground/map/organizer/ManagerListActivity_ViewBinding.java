/*
 * Looks up ManagerListActivity's three header texts and three lists by id and stores them in the
 * activity's fields; unbind clears them again. Because every lookup is required, the activity must
 * have set its layout before binding. unbind may run only once, and afterwards the activity's view
 * fields are null.
 */
package jp.co.renrirex.playground.map.organizer;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class ManagerListActivity_ViewBinding implements Unbinder {
  private ManagerListActivity target;

  /**
   * Searches the whole window's view tree, so it finds the views only after the activity's content
   * view is set.
   */
  public ManagerListActivity_ViewBinding(ManagerListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ManagerListActivity_ViewBinding(ManagerListActivity target, View source) {
    this.target = target;

    // All six views are required; binding throws if an id is missing or has another type.
    target.mOwnerText = Utils.findRequiredViewAsType(source, R.id.ownerListHeader, "field 'mOwnerText'", TextView.class);
    target.mManagerText = Utils.findRequiredViewAsType(source, R.id.managerListHeader, "field 'mManagerText'", TextView.class);
    target.mOperatorText = Utils.findRequiredViewAsType(source, R.id.operatorListHeader, "field 'mOperatorText'", TextView.class);
    target.mOwnerListView = Utils.findRequiredViewAsType(source, R.id.ownerList, "field 'mOwnerListView'", RecyclerView.class);
    target.mManagerListView = Utils.findRequiredViewAsType(source, R.id.managerList, "field 'mManagerListView'", RecyclerView.class);
    target.mOperatorListView = Utils.findRequiredViewAsType(source, R.id.operatorList, "field 'mOperatorListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ManagerListActivity target = this.target;
    // Bindings can be cleared only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropped before the fields are cleared, so a repeated call hits the check above.
    this.target = null;

    target.mOwnerText = null;
    target.mManagerText = null;
    target.mOperatorText = null;
    target.mOwnerListView = null;
    target.mManagerListView = null;
    target.mOperatorListView = null;
  }
}
