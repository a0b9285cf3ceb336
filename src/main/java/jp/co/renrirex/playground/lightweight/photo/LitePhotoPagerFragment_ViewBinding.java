/*
 * Connects LitePhotoPagerFragment's view fields to views in an inflated layout. The constructor
 * looks up each view by id and assigns it to the fragment. unbind clears those fields again and
 * works only once per binding.
 */
package jp.co.renrirex.playground.lightweight.photo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import jp.co.renrirex.playground.R;

public class LitePhotoPagerFragment_ViewBinding implements Unbinder {
  private LitePhotoPagerFragment target;

  /**
   * Each lookup requires the view to exist with the given type; the quoted field name is used in
   * the error message when a lookup fails.
   */
  public LitePhotoPagerFragment_ViewBinding(LitePhotoPagerFragment target, View source) {
    this.target = target;

    target.mPageTextView = Utils.findRequiredViewAsType(source, R.id.pageTextView, "field 'mPageTextView'", TextView.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'mTitleTextView'", TextView.class);
    target.mSubtitleTextView = Utils.findRequiredViewAsType(source, R.id.noteTextView, "field 'mSubtitleTextView'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", SubsamplingScaleImageView.class);
  }

  @Override
  public void unbind() {
    LitePhotoPagerFragment target = this.target;
    // Clearing target before nulling the fields makes a second unbind call throw instead of
    // silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPageTextView = null;
    target.mTitleTextView = null;
    target.mSubtitleTextView = null;
    target.mImageView = null;
  }
}
