/*
 * Binds the fragment's list view and empty-message view from the inflated layout into its fields,
 * and fails if either required view is missing or has the wrong type. unbind nulls both fields.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class AdminCategoryListFragment_ViewBinding implements Unbinder {
  private AdminCategoryListFragment target;

  public AdminCategoryListFragment_ViewBinding(AdminCategoryListFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    AdminCategoryListFragment target = this.target;
    // The target is cleared before the fields, so a second unbind is detected and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
