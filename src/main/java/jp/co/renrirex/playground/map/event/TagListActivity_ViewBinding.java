/*
 * Binds the search EditText (id search) and the recycler view (id recyclerView) into
 * TagListActivity's fields, searching under the window's decor view unless a different root view
 * is given. unbind clears both fields and drops the activity reference, so calling unbind a second
 * time throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class TagListActivity_ViewBinding implements Unbinder {
  private TagListActivity target;

  public TagListActivity_ViewBinding(TagListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TagListActivity_ViewBinding(TagListActivity target, View source) {
    this.target = target;

    target.mEditView = Utils.findRequiredViewAsType(source, R.id.search, "field 'mEditView'", EditText.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TagListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditView = null;
    target.mRecyclerView = null;
  }
}
