/*
 * Binds SustainedResultActivity's view fields to the activity's layout and attaches click handlers
 * that forward to its methods. The constructor looks up each id and casts the view to the field's
 * type. For four views it also installs a ButterKnife DebouncingOnClickListener. The name calls
 * showUserProfile, the like count calls showLikeUsers, and both the comment icon and the comment
 * count call showComments. Those four views are also kept in fields so that unbind can detach
 * their listeners after it clears the activity's fields.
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

public class SustainedResultActivity_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, so a second unbind throws.
   */
  private SustainedResultActivity target;

  /**
   * Holds the name view only so that unbind can remove its click listener. The other three view
   * fields below do the same for their own views.
   */
  private View view7f0902d9;

  private View view7f0902f9;

  private View view7f0900ec;

  private View view7f0902f8;

  public SustainedResultActivity_ViewBinding(SustainedResultActivity target) {
    // Searches from the window's decor view, so the activity's content must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public SustainedResultActivity_ViewBinding(final SustainedResultActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing under source. castView then checks that the
    // found view is a TextView before it assigns mNameLabel.
    view = Utils.findRequiredView(source, R.id.name_text, "field 'mNameLabel' and method 'showUserProfile'");
    target.mNameLabel = Utils.castView(view, R.id.name_text, "field 'mNameLabel'", TextView.class);
    view7f0902d9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showUserProfile();
      }
    });
    target.mEventLabel = Utils.findRequiredViewAsType(source, R.id.event_text, "field 'mEventLabel'", TextView.class);
    target.mScoreLabel = Utils.findRequiredViewAsType(source, R.id.score_text, "field 'mScoreLabel'", TextView.class);
    target.mSpotsLabel = Utils.findRequiredViewAsType(source, R.id.spots_text, "field 'mSpotsLabel'", TextView.class);
    target.mLikeButton = Utils.findRequiredViewAsType(source, R.id.like_button, "field 'mLikeButton'", LikeButton.class);
    view = Utils.findRequiredView(source, R.id.num_likes_text, "field 'mLikeCountView' and method 'showLikeUsers'");
    target.mLikeCountView = Utils.castView(view, R.id.num_likes_text, "field 'mLikeCountView'", TextView.class);
    view7f0902f9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showLikeUsers();
      }
    });
    // The comment icon and the comment count below both call showComments, so a tap on either one
    // has the same effect.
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
    // These two are bound as plain View, so any view type may carry these ids.
    target.mPointView = Utils.findRequiredView(source, R.id.point_view, "field 'mPointView'");
    target.mQuizPointView = Utils.findRequiredView(source, R.id.quiz_point_view, "field 'mQuizPointView'");
    target.mVisitPointText = Utils.findRequiredViewAsType(source, R.id.visit_point_text, "field 'mVisitPointText'", TextView.class);
    target.mQuizPointText = Utils.findRequiredViewAsType(source, R.id.quiz_point_text, "field 'mQuizPointText'", TextView.class);
    target.mPenaltyPointText = Utils.findRequiredViewAsType(source, R.id.penalty_point_text, "field 'mPenaltyPointText'", TextView.class);
    target.mTotalPointText = Utils.findRequiredViewAsType(source, R.id.total_point_text, "field 'mTotalPointText'", TextView.class);
    // If any earlier required id was missing, the constructor has already thrown by now, leaving
    // target only partly bound.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", NonScrollListView.class);
  }

  @Override
  public void unbind() {
    SustainedResultActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameLabel = null;
    target.mEventLabel = null;
    target.mScoreLabel = null;
    target.mSpotsLabel = null;
    target.mLikeButton = null;
    target.mLikeCountView = null;
    target.mCommentImageView = null;
    target.mCommentCountView = null;
    target.mPointView = null;
    target.mQuizPointView = null;
    target.mVisitPointText = null;
    target.mQuizPointText = null;
    target.mPenaltyPointText = null;
    target.mTotalPointText = null;
    target.mListView = null;

    // Listeners are removed before the view references are dropped, so the views no longer call
    // back into the released activity.
    view7f0902d9.setOnClickListener(null);
    view7f0902d9 = null;
    view7f0902f9.setOnClickListener(null);
    view7f0902f9 = null;
    view7f0900ec.setOnClickListener(null);
    view7f0900ec = null;
    view7f0902f8.setOnClickListener(null);
    view7f0902f8 = null;
  }
}
