/*
 * The constructor looks up the RecyclerView in the inflated source view and stores it in the
 * target's mRecyclerView, and unbind later clears that field and drops the reference to the
 * target.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

/**
 * Binds mRecyclerView to R.id.recyclerView of fragment_admin_form. ButterKnife also uses this
 * binding for the form fragments that extend BaseFormFragment, since they have none of their own.
 */
public class BaseFormFragment_ViewBinding implements Unbinder {
  private BaseFormFragment target;

  @UiThread
  public BaseFormFragment_ViewBinding(BaseFormFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if source has no view with this id or that view is not a
    // RecyclerView, and the quoted field name goes into that error message.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    BaseFormFragment target = this.target;
    // unbind works once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the field is what makes the null check above reject any later call.
    this.target = null;

    target.mRecyclerView = null;
  }
}
