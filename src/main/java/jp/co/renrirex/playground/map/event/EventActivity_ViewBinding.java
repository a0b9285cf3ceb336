/*
 * Looks up EventActivity's categoryList RecyclerView and assigns it to mRecyclerView, and clears
 * the field on unbind. The one-argument constructor searches the window's decor view. Nulling the
 * stored target first makes a second unbind throw IllegalStateException.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EventActivity_ViewBinding implements Unbinder {
  private EventActivity target;

  public EventActivity_ViewBinding(EventActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EventActivity_ViewBinding(EventActivity target, View source) {
    this.target = target;

    // Throws if categoryList is missing from the layout or is not a RecyclerView.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.categoryList, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    EventActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
