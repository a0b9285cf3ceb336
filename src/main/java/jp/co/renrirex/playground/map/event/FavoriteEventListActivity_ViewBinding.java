/*
 * Fills FavoriteEventListActivity's list and empty-message fields from its layout by id and clears
 * them again on unbind.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class FavoriteEventListActivity_ViewBinding implements Unbinder {
  private FavoriteEventListActivity target;

  public FavoriteEventListActivity_ViewBinding(FavoriteEventListActivity target) {
    // Searches the whole window through its decor view, so it works only after setContentView has
    // installed the layout.
    this(target, target.getWindow().getDecorView());
  }

  public FavoriteEventListActivity_ViewBinding(FavoriteEventListActivity target, View source) {
    this.target = target;

    // The description string names the field in the error raised when the id is missing or the
    // view has another type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.eventList, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    FavoriteEventListActivity target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
