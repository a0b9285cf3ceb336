/*
 * Connects a TeamResultActivity to its layout. The constructor looks up each required view by ID,
 * casts it to the declared type and stores it in the activity's field. It also attaches debounced
 * click listeners: the like count view calls showLikeUsers, and both the comment icon and the
 * comment count view call showComments. The three clicked views are kept in this object so that
 * unbind can detach their listeners. unbind clears every field and listener, and it may run only
 * once; a second call throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.result.team;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.like.LikeButton;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.NonScrollListView;

public class TeamResultActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled. unbind sets it to null, which is how a repeated unbind
   * is detected.
   */
  private TeamResultActivity target;

  /**
   * Kept only so that unbind can remove the click listener from the likes-count view.
   */
  private View view7f0902f9;

  /**
   * Kept only so that unbind can remove the click listener from the comment image view.
   */
  private View view7f0900ec;

  /**
   * Kept only so that unbind can remove the click listener from the comment-count view.
   */
  private View view7f0902f8;

  public TeamResultActivity_ViewBinding(TeamResultActivity target) {
    // Uses the window's decor view as the search root, so IDs are looked up across the whole
    // activity window. The activity's content must already be set, or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public TeamResultActivity_ViewBinding(final TeamResultActivity target, View source) {
    this.target = target;

    // Reused for the three views that need both a field and a listener. Each is first found
    // untyped, then cast, then given its listener.
    View view;
    // Each required lookup throws if the ID is absent or has the wrong type. The description
    // string names the field in that error.
    target.mNameLabel = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameLabel'", TextView.class);
    target.mDateLabel = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'mDateLabel'", TextView.class);
    target.mEventLabel = Utils.findRequiredViewAsType(source, R.id.event_text, "field 'mEventLabel'", TextView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.icon_view, "field 'mIconView'", ImageView.class);
    target.mScoreLabel = Utils.findRequiredViewAsType(source, R.id.score_text, "field 'mScoreLabel'", TextView.class);
    target.mTimeLabel = Utils.findRequiredViewAsType(source, R.id.time_text, "field 'mTimeLabel'", TextView.class);
    target.mSpotsLabel = Utils.findRequiredViewAsType(source, R.id.spots_text, "field 'mSpotsLabel'", TextView.class);
    target.mDistanceLabel = Utils.findRequiredViewAsType(source, R.id.distance_text, "field 'mDistanceLabel'", TextView.class);
    target.mLikeButton = Utils.findRequiredViewAsType(source, R.id.like_button, "field 'mLikeButton'", LikeButton.class);
    // The description names both the field and the method, so an error about a missing view
    // reports both bindings that depend on it.
    view = Utils.findRequiredView(source, R.id.num_likes_text, "field 'mLikeCountView' and method 'showLikeUsers'");
    target.mLikeCountView = Utils.castView(view, R.id.num_likes_text, "field 'mLikeCountView'", TextView.class);
    view7f0902f9 = view;
    // The debouncing listener ignores a rapid repeat click, so a double tap does not call
    // showLikeUsers twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showLikeUsers();
      }
    });
    // The comment icon and the comment count below both call showComments, so tapping either one
    // opens the same thing.
    view = Utils.findRequiredView(source, R.id.comment_image_view, "field 'mCommentImageView' and method 'showComments'");
    target.mCommentImageView = Utils.castView(view, R.id.comment_image_view, "field 'mCommentImageView'", ImageView.class);
    view7f0900ec = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showComments();
      }
    });
    view = Utils.findRequiredView(source, R.id.num_comments_text, "field 'mCommentCountView' and method 'showComments'");
    target.mCommentCountView = Utils.castView(view, R.id.num_comments_text, "field 'mCommentCountView'", TextView.class);
    view7f0902f8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showComments();
      }
    });
    // The point and time containers are bound as plain View with no cast, so any view type in the
    // layout with these IDs fits.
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
    // Both lists must be NonScrollListView in the layout, or the typed lookup throws.
    target.mMemberListView = Utils.findRequiredViewAsType(source, R.id.member_list, "field 'mMemberListView'", NonScrollListView.class);
    target.mVisitListView = Utils.findRequiredViewAsType(source, R.id.visit_list, "field 'mVisitListView'", NonScrollListView.class);
  }

  @Override
  public void unbind() {
    // Copied to a local before the field is cleared, so the nulling below can still reach the
    // activity.
    TeamResultActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling drops the activity's references to the views.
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
    target.mMemberListView = null;
    target.mVisitListView = null;

    // Removing the listeners stops these views from holding the anonymous listeners, which capture
    // the activity.
    view7f0902f9.setOnClickListener(null);
    view7f0902f9 = null;
    view7f0900ec.setOnClickListener(null);
    view7f0900ec = null;
    view7f0902f8.setOnClickListener(null);
    view7f0902f8 = null;
  }
}
