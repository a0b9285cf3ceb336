/*
 * Looks up the list and the empty-message view inside a given root view and stores them in a
 * TicketUsageHistoryFragment's fields; unbind clears those fields and drops the fragment
 * reference, and may run only once per binding.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class TicketUsageHistoryFragment_ViewBinding implements Unbinder {
  private TicketUsageHistoryFragment target;

  /**
   * Both lookups search only source, so it must be the inflated layout that holds R.id.list and
   * R.id.emptyTextView.
   */
  public TicketUsageHistoryFragment_ViewBinding(TicketUsageHistoryFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    TicketUsageHistoryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
