/*
 * Attaches the ticket screen's list view to the fragment's recycler field and clears that field on
 * unbind.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class AdminTicketFragment_ViewBinding implements Unbinder {
  private AdminTicketFragment target;

  public AdminTicketFragment_ViewBinding(AdminTicketFragment target, View source) {
    this.target = target;

    // This throws if the view with that id is missing or is not a RecyclerView.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AdminTicketFragment target = this.target;
    // Unbinding twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
