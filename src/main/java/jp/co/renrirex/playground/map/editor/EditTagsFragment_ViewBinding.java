/*
 * Binds EditTagsFragment's tag container, search field and recycler view from a view by id and
 * type, and clears those fields on unbind.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.TagContainer;

public class EditTagsFragment_ViewBinding implements Unbinder {
  private EditTagsFragment target;

  public EditTagsFragment_ViewBinding(EditTagsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type.
    target.mTagContainer = Utils.findRequiredViewAsType(source, R.id.tagcontainerLayout, "field 'mTagContainer'", TagContainer.class);
    target.mEditView = Utils.findRequiredViewAsType(source, R.id.search, "field 'mEditView'", EditText.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    EditTagsFragment target = this.target;
    // Nulling target makes a second unbind throw instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTagContainer = null;
    target.mEditView = null;
    target.mRecyclerView = null;
  }
}
