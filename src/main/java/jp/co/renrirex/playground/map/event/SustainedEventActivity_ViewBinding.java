/*
 * Binds the list view with id categoryList into SustainedEventActivity.mRecyclerView, searching
 * under the window's decor view unless a different root view is given. unbind clears that field
 * and drops the activity reference, so calling unbind a second time throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SustainedEventActivity_ViewBinding implements Unbinder {
  private SustainedEventActivity target;

  public SustainedEventActivity_ViewBinding(SustainedEventActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SustainedEventActivity_ViewBinding(SustainedEventActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.categoryList, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SustainedEventActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
