/*
 * Fills the page's five view fields from the root view inflated in onCreateView and clears them
 * again on unbind.
 */
package jp.co.renrirex.playground.map.result.photo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import jp.co.renrirex.playground.R;

public class PhotoPagerFragment_ViewBinding implements Unbinder {
  private PhotoPagerFragment target;

  /**
   * Each lookup throws if the layout lacks the id or the view has a different type, for example if
   * imageView is not a SubsamplingScaleImageView.
   */
  public PhotoPagerFragment_ViewBinding(PhotoPagerFragment target, View source) {
    this.target = target;

    target.mPageTextView = Utils.findRequiredViewAsType(source, R.id.pageTextView, "field 'mPageTextView'", TextView.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'mTitleTextView'", TextView.class);
    target.mSubtitleTextView = Utils.findRequiredViewAsType(source, R.id.noteTextView, "field 'mSubtitleTextView'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", SubsamplingScaleImageView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.iconView, "field 'mIconView'", ImageView.class);
  }

  @Override
  public void unbind() {
    PhotoPagerFragment target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPageTextView = null;
    target.mTitleTextView = null;
    target.mSubtitleTextView = null;
    target.mImageView = null;
    target.mIconView = null;
  }
}
