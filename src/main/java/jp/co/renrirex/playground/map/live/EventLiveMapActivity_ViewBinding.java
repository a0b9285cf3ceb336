/*
 * Binds EventLiveMapActivity's RecyclerView and its three ImageButtons (zoom in, zoom out, list)
 * from the layout by id; unbind sets all four back to null, together with the stored activity.
 */
package jp.co.renrirex.playground.map.live;

import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EventLiveMapActivity_ViewBinding implements Unbinder {
  private EventLiveMapActivity target;

  public EventLiveMapActivity_ViewBinding(EventLiveMapActivity target) {
    // Delegates with the window's decor view, which holds the layout only once setContentView has
    // been called.
    this(target, target.getWindow().getDecorView());
  }

  public EventLiveMapActivity_ViewBinding(EventLiveMapActivity target, View source) {
    this.target = target;

    // A missing id or a view of another type produces an error that names the field.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mZoomInButton = Utils.findRequiredViewAsType(source, R.id.zoom_in_button, "field 'mZoomInButton'", ImageButton.class);
    target.mZoomOutButton = Utils.findRequiredViewAsType(source, R.id.zoom_out_button, "field 'mZoomOutButton'", ImageButton.class);
    target.mListButton = Utils.findRequiredViewAsType(source, R.id.list_button, "field 'mListButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    EventLiveMapActivity target = this.target;
    // target doubles as the bound flag: once it is cleared, further unbind calls throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mZoomInButton = null;
    target.mZoomOutButton = null;
    target.mListButton = null;
  }
}
