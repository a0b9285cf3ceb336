/*
 * Finds the RecyclerView and the empty-list TextView by id and assigns them to the activity's
 * fields. Unbind sets both back to null and throws if called again.
 */
package jp.co.renrirex.playground.map.result;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class CategoryResultListActivity_ViewBinding implements Unbinder {
  private CategoryResultListActivity target;

  /**
   * Uses the window's decor view as the root, so this constructor has to run after setContentView
   * has installed the layout.
   */
  public CategoryResultListActivity_ViewBinding(CategoryResultListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws, naming the field, if its id is missing or has a different view type.
   */
  public CategoryResultListActivity_ViewBinding(CategoryResultListActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    CategoryResultListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
