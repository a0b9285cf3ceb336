/*
 * Binds EventListActivity's recycler view and empty-list message to views in the activity's
 * window, and nulls them again on unbind. unbind throws if it is called a second time.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EventListActivity_ViewBinding implements Unbinder {
  private EventListActivity target;

  @UiThread
  public EventListActivity_ViewBinding(EventListActivity target) {
    // The window's decor view is the lookup root, so setContentView must run before binding, as it
    // does in onCreate.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EventListActivity_ViewBinding(EventListActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.eventList, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EventListActivity target = this.target;
    // The first unbind leaves target null, which makes any repeat call fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
