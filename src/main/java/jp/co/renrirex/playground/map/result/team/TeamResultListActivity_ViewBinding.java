/*
 * Binds the result list's RecyclerView and its empty-message TextView into TeamResultListActivity
 * fields by ID, and clears them on unbind. unbind works once; a second call throws
 * IllegalStateException.
 */
package jp.co.renrirex.playground.map.result.team;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class TeamResultListActivity_ViewBinding implements Unbinder {
  private TeamResultListActivity target;

  public TeamResultListActivity_ViewBinding(TeamResultListActivity target) {
    // Searches the whole window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public TeamResultListActivity_ViewBinding(TeamResultListActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    TeamResultListActivity target = this.target;
    // A repeated unbind is rejected, because target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
