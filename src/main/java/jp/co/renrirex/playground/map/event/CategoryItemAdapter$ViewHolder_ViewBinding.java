/*
 * Looks up the three views of a CategoryItemAdapter row holder by id and assigns them to its
 * fields, then clears them on unbind. The constructor resolves each view inside the given source
 * view and casts it to the expected widget type. unbind drops its own holder reference before
 * nulling the fields, so calling it a second time throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class CategoryItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CategoryItemAdapter.ViewHolder target;

  public CategoryItemAdapter$ViewHolder_ViewBinding(CategoryItemAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, if the id is absent or the view has
    // another type, so the row layout must contain image_view, title_text and subtitle_text.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    CategoryItemAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that a repeated unbind hits the null check above.
    this.target = null;

    target.mImageView = null;
    target.mTitleView = null;
    target.mSubtitleView = null;
  }
}
