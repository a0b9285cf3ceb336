/*
 * Looks up the activity's country RecyclerView by its id and assigns it to mRecyclerView, and
 * clears the field on unbind. The one-argument constructor searches the window's decor view, so it
 * needs the content view to be set first. A second unbind throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class CountryListActivity_ViewBinding implements Unbinder {
  private CountryListActivity target;

  public CountryListActivity_ViewBinding(CountryListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CountryListActivity_ViewBinding(CountryListActivity target, View source) {
    this.target = target;

    // Throws if areaList is absent or is not a RecyclerView.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.areaList, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CountryListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
