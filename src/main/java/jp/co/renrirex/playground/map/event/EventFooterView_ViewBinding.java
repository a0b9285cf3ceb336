/*
 * Fills the note, area and date text fields of an EventFooterView, and later clears them. The
 * one-argument constructor searches the view's own hierarchy, while the two-argument form takes
 * any source view. unbind nulls the fields and the target, and a second call throws
 * IllegalStateException.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EventFooterView_ViewBinding implements Unbinder {
  private EventFooterView target;

  public EventFooterView_ViewBinding(EventFooterView target) {
    // The view is both target and lookup root, matching the way EventFooterView binds itself after
    // inflating into its own layout.
    this(target, target);
  }

  public EventFooterView_ViewBinding(EventFooterView target, View source) {
    this.target = target;

    target.mNoteText = Utils.findRequiredViewAsType(source, R.id.note_text, "field 'mNoteText'", TextView.class);
    target.mAreaText = Utils.findRequiredViewAsType(source, R.id.area_text, "field 'mAreaText'", TextView.class);
    target.mDateText = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'mDateText'", TextView.class);
  }

  @Override
  public void unbind() {
    EventFooterView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNoteText = null;
    target.mAreaText = null;
    target.mDateText = null;
  }
}
