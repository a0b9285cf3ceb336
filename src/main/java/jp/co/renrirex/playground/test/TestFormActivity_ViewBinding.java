/*
 * Binds the RecyclerView field of TestFormActivity by looking up a required view with id
 * recyclerView under a root view, and clears that field again on unbind. The one-argument
 * constructor uses the activity window's decor view as that root.
 */
package jp.co.renrirex.playground.test;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class TestFormActivity_ViewBinding implements Unbinder {
  private TestFormActivity target;

  public TestFormActivity_ViewBinding(TestFormActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TestFormActivity_ViewBinding(TestFormActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TestFormActivity target = this.target;
    // Unbind works only once: the target is nulled first, so a second call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
