/*
 * Fills a subdivision row holder's title, playing-icon and count fields from the title_text,
 * playing_image_view and count_text views under the source view. Each lookup goes through
 * Utils.findRequiredViewAsType, with a field description for its error message. unbind nulls those
 * fields and drops the target.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SubdivisionAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SubdivisionAdapter.ViewHolder target;

  public SubdivisionAdapter$ViewHolder_ViewBinding(SubdivisionAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mPlayingIcon = Utils.findRequiredViewAsType(source, R.id.playing_image_view, "field 'mPlayingIcon'", ImageView.class);
    target.mCountView = Utils.findRequiredViewAsType(source, R.id.count_text, "field 'mCountView'", TextView.class);
  }

  @Override
  public void unbind() {
    SubdivisionAdapter.ViewHolder target = this.target;
    // Clearing target before the fields means a second unbind throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mPlayingIcon = null;
    target.mCountView = null;
  }
}
