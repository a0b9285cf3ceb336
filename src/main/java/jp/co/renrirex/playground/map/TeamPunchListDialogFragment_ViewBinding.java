/*
 * Connects a TeamPunchListDialogFragment to its inflated layout. The constructor finds each
 * required view by id, checks its type, stores it in the fragment's matching field and attaches
 * the close button's click handler. unbind reverses all of this and can succeed only once per
 * instance; the fragment calls it from onDestroyView.
 */
package jp.co.renrirex.playground.map;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class TeamPunchListDialogFragment_ViewBinding implements Unbinder {
    /**
     * The fragment being bound; unbind sets it to null, which marks the bindings as cleared.
     */
    private TeamPunchListDialogFragment target;

    /**
     * Kept so unbind can remove the click listener from the close button.
     */
    private View closeButtonView;

    @UiThread
    public TeamPunchListDialogFragment_ViewBinding(final TeamPunchListDialogFragment target, View source) {
        this.target = target;

        View view;
        // A missing id throws with this description, so the layout must contain every id looked up
        // here.
        view = Utils.findRequiredView(source, R.id.close_button, "field 'mCloseButton' and method 'onCloseButtonClick'");
        target.mCloseButton = Utils.castView(view, R.id.close_button, "field 'mCloseButton'", ImageButton.class);
        closeButtonView = view;
        // ButterKnife's debouncing listener ignores a click that arrives while an earlier one is
        // still being handled, so rapid taps call onCloseButtonClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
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
        target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", ListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second call finds target null and throws instead of clearing again.
        TeamPunchListDialogFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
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

        // Detaches the listener so it no longer holds the fragment through the view.
        closeButtonView.setOnClickListener(null);
        closeButtonView = null;
    }
}
