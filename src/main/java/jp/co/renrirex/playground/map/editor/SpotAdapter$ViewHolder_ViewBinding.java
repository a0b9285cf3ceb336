/*
 * Looks up the five views of a spot row by id and stores them in the ViewHolder's fields. unbind
 * clears those fields again.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SpotAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SpotAdapter.ViewHolder target;

  public SpotAdapter$ViewHolder_ViewBinding(SpotAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type. The quoted
    // field name appears in that error message.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mNumberView = Utils.findRequiredViewAsType(source, R.id.number_text, "field 'mNumberView'", TextView.class);
    target.mPurpleView = Utils.findRequiredViewAsType(source, R.id.purple_text, "field 'mPurpleView'", TextView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    SpotAdapter.ViewHolder target = this.target;
    // Clearing target first makes unbind one-shot: a second call finds null and throws instead of
    // touching the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mNumberView = null;
    target.mPurpleView = null;
    target.mTitleView = null;
    target.mSubtitleView = null;
  }
}
