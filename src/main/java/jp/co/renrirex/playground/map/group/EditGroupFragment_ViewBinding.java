/*
 * Binds mRecyclerView from the inflated view and clears it on unbind; unbinding twice throws.
 */
package jp.co.renrirex.playground.map.group;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EditGroupFragment_ViewBinding implements Unbinder {
  private EditGroupFragment target;

  public EditGroupFragment_ViewBinding(EditGroupFragment target, View source) {
    this.target = target;

    // Throws if the layout lacks this id or that view isn't a RecyclerView.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    EditGroupFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
