/*
 * Looks up the fragment's location-sharing text view and area list by id in the given root view,
 * stores them in its fields, and clears them again on unbind. The lookup fails if a view is
 * missing or has the wrong type.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class BaseTopEventListFragment_ViewBinding implements Unbinder {
  private BaseTopEventListFragment target;

  public BaseTopEventListFragment_ViewBinding(BaseTopEventListFragment target, View source) {
    this.target = target;

    target.mLocationSharingTextView = Utils.findRequiredViewAsType(source, R.id.locationSharingTextView, "field 'mLocationSharingTextView'", TextView.class);
    target.mAreaRecyclerView = Utils.findRequiredViewAsType(source, R.id.areaList, "field 'mAreaRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    BaseTopEventListFragment target = this.target;
    // Unbind works only once: the target is cleared first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLocationSharingTextView = null;
    target.mAreaRecyclerView = null;
  }
}
