/*
 * Connects the fields of PunchListDialogFragment to the views of its inflated layout and routes
 * close-button taps to onCloseButtonClick. The constructor looks up each view by ID, checks its
 * type and stores it in the fragment. unbind reverses this by nulling every field and detaching
 * the click listener. unbind may run only once per binding.
 */
package jp.co.renrirex.playground.map;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class PunchListDialogFragment_ViewBinding implements Unbinder {
  private PunchListDialogFragment target;

  /**
   * The close button is kept so that unbind can detach its click listener.
   */
  private View view7f0900dc;

  public PunchListDialogFragment_ViewBinding(final PunchListDialogFragment target, View source) {
    this.target = target;

    View view;
    // This is a required lookup: a missing view or a view of the wrong type fails here instead of
    // leaving the field null.
    view = Utils.findRequiredView(source, R.id.close_button, "field 'mCloseButton' and method 'onCloseButtonClick'");
    target.mCloseButton = Utils.castView(view, R.id.close_button, "field 'mCloseButton'", ImageButton.class);
    view7f0900dc = view;
    // The debounced listener forwards taps to the fragment's close handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseButtonClick();
      }
    });
    target.mPointView = Utils.findRequiredView(source, R.id.point_view, "field 'mPointView'");
    target.mQuizPointView = Utils.findRequiredView(source, R.id.quiz_point_view, "field 'mQuizPointView'");
    target.mVisitPointText = Utils.findRequiredViewAsType(source, R.id.visit_point_text, "field 'mVisitPointText'", TextView.class);
    target.mQuizPointText = Utils.findRequiredViewAsType(source, R.id.quiz_point_text, "field 'mQuizPointText'", TextView.class);
    target.mPenaltyPointText = Utils.findRequiredViewAsType(source, R.id.penalty_point_text, "field 'mPenaltyPointText'", TextView.class);
    target.mAdjustmentPointView = Utils.findRequiredView(source, R.id.adjustment_point_view, "field 'mAdjustmentPointView'");
    target.mAdjustmentPointText = Utils.findRequiredViewAsType(source, R.id.adjustment_point_text, "field 'mAdjustmentPointText'", TextView.class);
    target.mTotalPointText = Utils.findRequiredViewAsType(source, R.id.total_point_text, "field 'mTotalPointText'", TextView.class);
    target.mTimeView = Utils.findRequiredView(source, R.id.time_view, "field 'mTimeView'");
    target.mStartTimeText = Utils.findRequiredViewAsType(source, R.id.start_time_text, "field 'mStartTimeText'", TextView.class);
    target.mFinishTimeText = Utils.findRequiredViewAsType(source, R.id.finish_time_text, "field 'mFinishTimeText'", TextView.class);
    // The fields bound here must match the fragment's @BindView fields.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", ListView.class);
  }

  @Override
  public void unbind() {
    PunchListDialogFragment target = this.target;
    // Clearing target first makes a second call throw instead of silently nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCloseButton = null;
    target.mPointView = null;
    target.mQuizPointView = null;
    target.mVisitPointText = null;
    target.mQuizPointText = null;
    target.mPenaltyPointText = null;
    target.mAdjustmentPointView = null;
    target.mAdjustmentPointText = null;
    target.mTotalPointText = null;
    target.mTimeView = null;
    target.mStartTimeText = null;
    target.mFinishTimeText = null;
    target.mListView = null;

    // Removing the listener drops the button's reference back to the fragment.
    view7f0900dc.setOnClickListener(null);
    view7f0900dc = null;
  }
}
