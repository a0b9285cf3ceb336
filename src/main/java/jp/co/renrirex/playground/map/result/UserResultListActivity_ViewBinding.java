/*
 * Fills the activity's list and empty-message fields from its layout and clears them on unbind;
 * the one-argument constructor searches the window's decor view, so setContentView must already
 * have run.
 */
package jp.co.renrirex.playground.map.result;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class UserResultListActivity_ViewBinding implements Unbinder {
  private UserResultListActivity target;

  public UserResultListActivity_ViewBinding(UserResultListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserResultListActivity_ViewBinding(UserResultListActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or the view has a different type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    UserResultListActivity target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
