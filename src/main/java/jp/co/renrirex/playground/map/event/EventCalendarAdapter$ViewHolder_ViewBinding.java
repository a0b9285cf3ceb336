/*
 * Fills the eleven widget fields of an EventCalendarAdapter.ViewHolder from a row view, and later
 * clears them. The constructor looks up each widget by resource id under the source view, checks
 * that it has the expected widget class, and stores it in the holder. unbind nulls the same fields
 * and drops the holder. It can succeed only once per instance, because a second call finds the
 * target already cleared.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EventCalendarAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being filled. unbind sets this to null, which is how a repeated unbind is detected.
   */
  private EventCalendarAdapter.ViewHolder target;

  public EventCalendarAdapter$ViewHolder_ViewBinding(EventCalendarAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws, naming the field, when the id is missing under source or the view has a
    // different class. So a layout that lacks any one of these ids fails here instead of producing
    // a partly filled holder.
    target.mMonthView = Utils.findRequiredViewAsType(source, R.id.month_text, "field 'mMonthView'", TextView.class);
    target.mDateView = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'mDateView'", TextView.class);
    target.mWeekView = Utils.findRequiredViewAsType(source, R.id.week_text, "field 'mWeekView'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", ImageView.class);
    target.mNoteView = Utils.findRequiredViewAsType(source, R.id.note_text, "field 'mNoteView'", TextView.class);
    target.mLiveView = Utils.findRequiredViewAsType(source, R.id.live_text, "field 'mLiveView'", TextView.class);
    target.mNoTimeLimitView = Utils.findRequiredViewAsType(source, R.id.no_time_limit_text, "field 'mNoTimeLimitView'", TextView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleView'", TextView.class);
    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    target.mNameView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameView'", TextView.class);
  }

  @Override
  public void unbind() {
    EventCalendarAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so the null check above rejects every later call.
    this.target = null;

    target.mMonthView = null;
    target.mDateView = null;
    target.mWeekView = null;
    target.mImageView = null;
    target.mNoteView = null;
    target.mLiveView = null;
    target.mNoTimeLimitView = null;
    target.mTitleView = null;
    target.mSubtitleView = null;
    target.mUserImageView = null;
    target.mNameView = null;
  }
}
