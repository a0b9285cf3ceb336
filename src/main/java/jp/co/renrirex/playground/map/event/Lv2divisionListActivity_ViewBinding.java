/*
 * Fills the activity's mRecyclerView field with the areaList view. When no source view is given,
 * the lookup starts from the window's decor view. unbind nulls the field and drops the target, and
 * a second unbind throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class Lv2divisionListActivity_ViewBinding implements Unbinder {
  private Lv2divisionListActivity target;

  public Lv2divisionListActivity_ViewBinding(Lv2divisionListActivity target) {
    // The lookup finds areaList only after the layout is set, which is why onCreate binds right
    // after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public Lv2divisionListActivity_ViewBinding(Lv2divisionListActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.areaList, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    Lv2divisionListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
