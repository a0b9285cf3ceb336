/*
 * Wires SustainedLeaderboardActivity's RecyclerView (R.id.list) and empty-message TextView
 * (R.id.emptyTextView), found in the window's decor view unless another source view is given. Each
 * lookup is required and fails when the view is missing or of the wrong type. unbind nulls both
 * fields and the target, so it runs once, and a second call throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.result;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SustainedLeaderboardActivity_ViewBinding implements Unbinder {
  private SustainedLeaderboardActivity target;

  public SustainedLeaderboardActivity_ViewBinding(SustainedLeaderboardActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SustainedLeaderboardActivity_ViewBinding(SustainedLeaderboardActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    SustainedLeaderboardActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
