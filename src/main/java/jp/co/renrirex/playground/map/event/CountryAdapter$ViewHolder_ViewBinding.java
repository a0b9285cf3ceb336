/*
 * Looks up the title, playing icon and count views of a CountryAdapter row holder by id and
 * assigns them to its fields, then clears them on unbind. After the first unbind, a second call
 * throws IllegalStateException because the holder reference is already null.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class CountryAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CountryAdapter.ViewHolder target;

  public CountryAdapter$ViewHolder_ViewBinding(CountryAdapter.ViewHolder target, View source) {
    this.target = target;

    // Throws if the row layout lacks title_text, playing_image_view or count_text, or if one has
    // the wrong widget type.
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mPlayingIcon = Utils.findRequiredViewAsType(source, R.id.playing_image_view, "field 'mPlayingIcon'", ImageView.class);
    target.mCountView = Utils.findRequiredViewAsType(source, R.id.count_text, "field 'mCountView'", TextView.class);
  }

  @Override
  public void unbind() {
    CountryAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mPlayingIcon = null;
    target.mCountView = null;
  }
}
