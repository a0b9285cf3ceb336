/*
 * Binds the five views of one course-spot list row to the holder's fields by view id, and clears
 * those fields again on unbind.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EditPointCourseMapFragment$CustomArrayAdapter$ViewHolder_ViewBinding implements Unbinder {
  private EditPointCourseMapFragment.CustomArrayAdapter.ViewHolder target;

  /**
   * Each lookup fails with an exception naming the field if the row layout lacks that id or the
   * view has another type, so a layout change surfaces when the row is created.
   */
  public EditPointCourseMapFragment$CustomArrayAdapter$ViewHolder_ViewBinding(
      EditPointCourseMapFragment.CustomArrayAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mNumberView = Utils.findRequiredViewAsType(source, R.id.number_text, "field 'mNumberView'", TextView.class);
    target.mPurpleView = Utils.findRequiredViewAsType(source, R.id.purple_text, "field 'mPurpleView'", TextView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    EditPointCourseMapFragment.CustomArrayAdapter.ViewHolder target = this.target;
    // Unbinding twice is refused, because the first call nulls the target before clearing the view
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mNumberView = null;
    target.mPurpleView = null;
    target.mTitleView = null;
    target.mSubtitleView = null;
  }
}
