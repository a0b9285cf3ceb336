/*
 * Connects BaseFavoriteEventListActivity's list view and empty-message view from its view tree by
 * id, and clears them again on unbind.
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

public class BaseFavoriteEventListActivity_ViewBinding implements Unbinder {
  private BaseFavoriteEventListActivity target;

  @UiThread
  public BaseFavoriteEventListActivity_ViewBinding(BaseFavoriteEventListActivity target) {
    // Searches from the window's decor view, so the content view must already be set; onCreate
    // calls setContentView before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseFavoriteEventListActivity_ViewBinding(BaseFavoriteEventListActivity target,
      View source) {
    this.target = target;

    // Each required lookup throws if the id is missing or the view has another type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.eventList, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseFavoriteEventListActivity target = this.target;
    // A second unbind throws, because the target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
