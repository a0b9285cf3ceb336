/*
 * Connects EventSearchFragment's two view fields to the views with IDs search and recyclerView
 * under a given root, and clears them again on unbind. findRequiredViewAsType throws if either
 * view is missing or has the wrong type.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EventSearchFragment_ViewBinding implements Unbinder {
  private EventSearchFragment target;

  public EventSearchFragment_ViewBinding(EventSearchFragment target, View source) {
    this.target = target;

    target.mEditView = Utils.findRequiredViewAsType(source, R.id.search, "field 'mEditView'", EditText.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    EventSearchFragment target = this.target;
    // unbind may be called only once. The target is cleared first, so a second call hits this
    // exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditView = null;
    target.mRecyclerView = null;
  }
}
