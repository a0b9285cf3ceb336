/*
 * Connects EventCalendarActivity's list and empty-message fields to their views and clears them on
 * unbind. Each lookup throws if its ID is missing or the view has another type. A second unbind
 * throws because the target has already been cleared.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EventCalendarActivity_ViewBinding implements Unbinder {
  private EventCalendarActivity target;

  public EventCalendarActivity_ViewBinding(EventCalendarActivity target) {
    // Searches the activity's whole window view tree, starting at the decor view.
    this(target, target.getWindow().getDecorView());
  }

  public EventCalendarActivity_ViewBinding(EventCalendarActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.eventList, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    EventCalendarActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
