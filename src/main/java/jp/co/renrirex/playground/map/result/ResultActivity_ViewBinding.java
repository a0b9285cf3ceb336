/*
 * Binds a ResultActivity's view fields to views found by resource id under a source view, and
 * sends taps on the name, like count, comment icon and comment count views to the activity's
 * showUserProfile, showLikeUsers and showComments methods. The constructor does every lookup at
 * once, so each id listed here must exist in the layout when binding happens. unbind reverses this
 * exactly once: it clears the activity's fields and then detaches the four click listeners. The
 * four click views are kept in fields of their own so their listeners can still be removed after
 * the activity's fields have been cleared.
 */
package jp.co.renrirex.playground.map.result;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.like.LikeButton;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.NonScrollListView;

/**
 * Holds the binding state for one activity instance; a new instance is needed for each bind.
 */
public class ResultActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; null means unbind has already run, and unbind uses this as its guard
   * against a second call.
   */
  private ResultActivity target;

  /**
   * These four views are remembered only so unbind can remove their click listeners.
   */
  private View nameTextClickView;
  private View numLikesTextClickView;
  private View commentImageClickView;
  private View numCommentsTextClickView;

  /**
   * Binds against the activity's window decor view, so the activity's content view must already be
   * set; otherwise the required lookups fail with an exception naming the missing field.
   */
  public ResultActivity_ViewBinding(ResultActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ResultActivity_ViewBinding(final ResultActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView followed by castView is used here instead of findRequiredViewAsType because
    // the same view also gets a click listener; the description names both the field and the
    // method, so a failed lookup reports both.
    view = Utils.findRequiredView(source, R.id.name_text, "field 'mNameLabel' and method 'showUserProfile'");
    target.mNameLabel = Utils.castView(view, R.id.name_text, "field 'mNameLabel'", TextView.class);
    nameTextClickView = view;
    // The debouncing listener drops rapid repeat taps, so a quick double tap opens the profile
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showUserProfile();
      }
    });

    // Views without a click handler need only a single typed lookup.
    target.mDateLabel = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'mDateLabel'", TextView.class);
    target.mEventLabel = Utils.findRequiredViewAsType(source, R.id.event_text, "field 'mEventLabel'", TextView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.icon_view, "field 'mIconView'", ImageView.class);
    target.mScoreLabel = Utils.findRequiredViewAsType(source, R.id.score_text, "field 'mScoreLabel'", TextView.class);
    target.mTimeLabel = Utils.findRequiredViewAsType(source, R.id.time_text, "field 'mTimeLabel'", TextView.class);
    target.mSpotsLabel = Utils.findRequiredViewAsType(source, R.id.spots_text, "field 'mSpotsLabel'", TextView.class);
    target.mDistanceLabel = Utils.findRequiredViewAsType(source, R.id.distance_text, "field 'mDistanceLabel'", TextView.class);
    target.mLikeButton = Utils.findRequiredViewAsType(source, R.id.like_button, "field 'mLikeButton'", LikeButton.class);
    // A tap on the like count shows who liked the result; the like button itself is bound only as
    // a field.
    view = Utils.findRequiredView(source, R.id.num_likes_text, "field 'mLikeCountView' and method 'showLikeUsers'");
    target.mLikeCountView = Utils.castView(view, R.id.num_likes_text, "field 'mLikeCountView'", TextView.class);
    numLikesTextClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showLikeUsers();
      }
    });

    view = Utils.findRequiredView(source, R.id.comment_image_view, "field 'mCommentImageView' and method 'showComments'");
    target.mCommentImageView = Utils.castView(view, R.id.comment_image_view, "field 'mCommentImageView'", ImageView.class);
    commentImageClickView = view;
    // The comment icon and the comment count both call showComments, so a tap on either opens the
    // same screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showComments();
      }
    });

    view = Utils.findRequiredView(source, R.id.num_comments_text, "field 'mCommentCountView' and method 'showComments'");
    target.mCommentCountView = Utils.castView(view, R.id.num_comments_text, "field 'mCommentCountView'", TextView.class);
    numCommentsTextClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showComments();
      }
    });

    // The point containers are bound as plain View with no cast, so any view type at these ids is
    // accepted; each container is paired with the TextView that holds its number.
    target.mVisitPointView = Utils.findRequiredView(source, R.id.visit_point_view, "field 'mVisitPointView'");
    target.mVisitPointText = Utils.findRequiredViewAsType(source, R.id.visit_point_text, "field 'mVisitPointText'", TextView.class);
    target.mQuizPointView = Utils.findRequiredView(source, R.id.quiz_point_view, "field 'mQuizPointView'");
    target.mQuizPointText = Utils.findRequiredViewAsType(source, R.id.quiz_point_text, "field 'mQuizPointText'", TextView.class);
    target.mPenaltyPointView = Utils.findRequiredView(source, R.id.penalty_point_view, "field 'mPenaltyPointView'");
    target.mPenaltyPointText = Utils.findRequiredViewAsType(source, R.id.penalty_point_text, "field 'mPenaltyPointText'", TextView.class);
    target.mAdjustmentPointView = Utils.findRequiredView(source, R.id.adjustment_point_view, "field 'mAdjustmentPointView'");
    target.mAdjustmentPointText = Utils.findRequiredViewAsType(source, R.id.adjustment_point_text, "field 'mAdjustmentPointText'", TextView.class);
    target.mTotalPointView = Utils.findRequiredView(source, R.id.total_point_view, "field 'mTotalPointView'");
    target.mTotalPointText = Utils.findRequiredViewAsType(source, R.id.total_point_text, "field 'mTotalPointText'", TextView.class);
    target.mTimeView = Utils.findRequiredView(source, R.id.time_view, "field 'mTimeView'");
    target.mStartTimeText = Utils.findRequiredViewAsType(source, R.id.start_time_text, "field 'mStartTimeText'", TextView.class);
    target.mFinishTimeText = Utils.findRequiredViewAsType(source, R.id.finish_time_text, "field 'mFinishTimeText'", TextView.class);
    // The layout view at this id must be a NonScrollListView, or the cast fails during binding.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", NonScrollListView.class);
  }

  @Override
  public void unbind() {
    ResultActivity target = this.target;
    // A second unbind throws here instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameLabel = null;
    target.mDateLabel = null;
    target.mEventLabel = null;
    target.mIconView = null;
    target.mScoreLabel = null;
    target.mTimeLabel = null;
    target.mSpotsLabel = null;
    target.mDistanceLabel = null;
    target.mLikeButton = null;
    target.mLikeCountView = null;
    target.mCommentImageView = null;
    target.mCommentCountView = null;
    target.mVisitPointView = null;
    target.mVisitPointText = null;
    target.mQuizPointView = null;
    target.mQuizPointText = null;
    target.mPenaltyPointView = null;
    target.mPenaltyPointText = null;
    target.mAdjustmentPointView = null;
    target.mAdjustmentPointText = null;
    target.mTotalPointView = null;
    target.mTotalPointText = null;
    target.mTimeView = null;
    target.mStartTimeText = null;
    target.mFinishTimeText = null;
    target.mListView = null;

    // The anonymous listeners capture the activity, so detaching them stops the views from holding
    // the activity after unbind.
    nameTextClickView.setOnClickListener(null);
    nameTextClickView = null;
    numLikesTextClickView.setOnClickListener(null);
    numLikesTextClickView = null;
    commentImageClickView.setOnClickListener(null);
    commentImageClickView = null;
    numCommentsTextClickView.setOnClickListener(null);
    numCommentsTextClickView = null;
  }
}
