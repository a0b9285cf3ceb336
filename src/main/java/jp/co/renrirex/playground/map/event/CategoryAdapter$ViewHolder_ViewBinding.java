/*
 * Connects the six widgets of a category row to the matching fields of CategoryAdapter.ViewHolder,
 * and disconnects them later. The constructor finds each view by its resource id inside the row's
 * root view. It throws if an id is missing or the view has another type. unbind may run only once,
 * because a second call finds no target and throws.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.TagContainer;

public class CategoryAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CategoryAdapter.ViewHolder target;

  @UiThread
  public CategoryAdapter$ViewHolder_ViewBinding(CategoryAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleView'", TextView.class);
    target.mTagContainer = Utils.findRequiredViewAsType(source, R.id.tagcontainerLayout, "field 'mTagContainer'", TagContainer.class);
    target.mEntryButton = Utils.findRequiredViewAsType(source, R.id.entry_button, "field 'mEntryButton'", Button.class);
    target.mWalkImageView = Utils.findRequiredViewAsType(source, R.id.walk_image_view, "field 'mWalkImageView'", ImageView.class);
    target.mPlayCountView = Utils.findRequiredViewAsType(source, R.id.num_plays_text, "field 'mPlayCountView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CategoryAdapter.ViewHolder target = this.target;
    // The target reference is cleared before the fields are nulled, so a repeated call stops here
    // instead of touching a holder that was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mSubtitleView = null;
    target.mTagContainer = null;
    target.mEntryButton = null;
    target.mWalkImageView = null;
    target.mPlayCountView = null;
  }
}
