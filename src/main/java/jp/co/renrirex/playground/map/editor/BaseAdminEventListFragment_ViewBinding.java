/*
 * Binds BaseAdminEventListFragment's list and empty-message fields to the eventList and
 * emptyTextView views, failing at bind time if either is missing or of the wrong type, and unbind
 * nulls both fields.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class BaseAdminEventListFragment_ViewBinding implements Unbinder {
  private BaseAdminEventListFragment target;

  public BaseAdminEventListFragment_ViewBinding(BaseAdminEventListFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.eventList, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    BaseAdminEventListFragment target = this.target;
    // The target is dropped after the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
