/*
 * Wires TeamLeaderboardActivity's list and empty-message fields to views looked up by id under the
 * given root, which is the window's decor view by default. Construction fails if a view is missing
 * or has the wrong type. unbind clears both fields and throws if it is called a second time.
 */
package jp.co.renrirex.playground.map.result.team;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class TeamLeaderboardActivity_ViewBinding implements Unbinder {
  private TeamLeaderboardActivity target;

  public TeamLeaderboardActivity_ViewBinding(TeamLeaderboardActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TeamLeaderboardActivity_ViewBinding(TeamLeaderboardActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    TeamLeaderboardActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
