/*
 * Binds an EventHeaderView's fields to child views found by id under a source view, and wires
 * three of those children to click actions. Construction looks up every required view and stores
 * it in the target's fields. unbind reverses this by nulling those fields and removing the click
 * listeners. unbind may run only once. The three clickable views are also kept in this object's
 * own fields, so unbind can still reach them after the target's fields are cleared.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.like.LikeButton;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.TagContainer;

public class EventHeaderView_ViewBinding implements Unbinder {
  /**
   * Header whose fields get filled. unbind sets it to null, and that null is how a second unbind
   * is detected.
   */
  private EventHeaderView target;

  /**
   * Held only so unbind can remove the click listener. The same view is stored in
   * target.mUserImageView, which unbind nulls before reaching the listener code.
   */
  private View viewUserImage;

  private View viewName;

  private View viewNumLikes;

  /**
   * Uses the header view as the root for every id lookup, so each bound id must be the header
   * itself or one of its descendants.
   */
  @UiThread
  public EventHeaderView_ViewBinding(EventHeaderView target) {
    this(target, target);
  }

  @UiThread
  public EventHeaderView_ViewBinding(final EventHeaderView target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has the wrong type. The
    // quoted text names the field in that error message.
    target.mLocationSharingTextView = Utils.findRequiredViewAsType(source, R.id.locationSharingTextView, "field 'mLocationSharingTextView'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mTranslateButton = Utils.findRequiredViewAsType(source, R.id.translate_button, "field 'mTranslateButton'", ImageButton.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mSubtitleText = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleText'", TextView.class);
    target.mDateText = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'mDateText'", TextView.class);
    // Looks the view up once without a type check, casts it for the field, and keeps the uncast
    // reference for the listener and for unbind.
    view = Utils.findRequiredView(source, R.id.user_image_view, "field 'mUserImageView' and method 'showUserProfile'");
    target.mUserImageView = Utils.castView(view, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    viewUserImage = view;
    // A debouncing listener ignores a quick repeat tap, so a double tap does not open the profile
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showUserProfile();
      }
    });
    // The name text opens the same profile as the user image.
    view = Utils.findRequiredView(source, R.id.name_text, "field 'mNameView' and method 'showUserProfile'");
    target.mNameView = Utils.castView(view, R.id.name_text, "field 'mNameView'", TextView.class);
    viewName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showUserProfile();
      }
    });
    target.mDescText = Utils.findRequiredViewAsType(source, R.id.desc_text, "field 'mDescText'", TextView.class);
    target.mLikeButton = Utils.findRequiredViewAsType(source, R.id.like_button, "field 'mLikeButton'", LikeButton.class);
    // Tapping the like count calls showLikeUsers. The like button beside it gets no listener here.
    view = Utils.findRequiredView(source, R.id.num_likes_text, "field 'mLikeCountView' and method 'showLikeUsers'");
    target.mLikeCountView = Utils.castView(view, R.id.num_likes_text, "field 'mLikeCountView'", TextView.class);
    viewNumLikes = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showLikeUsers();
      }
    });
    // Bound as a plain View with no type check, unlike most of its neighbours.
    target.mPlayCountView = Utils.findRequiredView(source, R.id.playCountView, "field 'mPlayCountView'");
    target.mPlayDateText = Utils.findRequiredViewAsType(source, R.id.playDateText, "field 'mPlayDateText'", TextView.class);
    target.mPlayCountText = Utils.findRequiredViewAsType(source, R.id.playCountText, "field 'mPlayCountText'", TextView.class);
    target.mAddPlaysButton = Utils.findRequiredViewAsType(source, R.id.addPlaysButton, "field 'mAddPlaysButton'", ImageButton.class);
    target.mTagContainer = Utils.findRequiredViewAsType(source, R.id.tagcontainerLayout, "field 'mTagContainer'", TagContainer.class);
    target.mChangeModeButton = Utils.findRequiredViewAsType(source, R.id.change_mode_button, "field 'mChangeModeButton'", Button.class);
    target.mPlayerListButton = Utils.findRequiredViewAsType(source, R.id.player_list_button, "field 'mPlayerListButton'", Button.class);
    target.mLiveMapButton = Utils.findRequiredViewAsType(source, R.id.live_map_button, "field 'mLiveMapButton'", Button.class);
    target.mPublicMessageButton = Utils.findRequiredViewAsType(source, R.id.public_message_button, "field 'mPublicMessageButton'", ImageButton.class);
    target.mPrivateMessageButton = Utils.findRequiredViewAsType(source, R.id.private_message_button, "field 'mPrivateMessageButton'", ImageButton.class);
    target.mPublicMessageBadge = Utils.findRequiredView(source, R.id.public_message_badge, "field 'mPublicMessageBadge'");
    target.mPrivateMessageBadge = Utils.findRequiredView(source, R.id.private_message_badge, "field 'mPrivateMessageBadge'");
  }

  @Override
  @CallSuper
  public void unbind() {
    EventHeaderView target = this.target;
    // A second unbind fails here, because the first one left target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLocationSharingTextView = null;
    target.mImageView = null;
    target.mTranslateButton = null;
    target.mTitleText = null;
    target.mSubtitleText = null;
    target.mDateText = null;
    target.mUserImageView = null;
    target.mNameView = null;
    target.mDescText = null;
    target.mLikeButton = null;
    target.mLikeCountView = null;
    target.mPlayCountView = null;
    target.mPlayDateText = null;
    target.mPlayCountText = null;
    target.mAddPlaysButton = null;
    target.mTagContainer = null;
    target.mChangeModeButton = null;
    target.mPlayerListButton = null;
    target.mLiveMapButton = null;
    target.mPublicMessageButton = null;
    target.mPrivateMessageButton = null;
    target.mPublicMessageBadge = null;
    target.mPrivateMessageBadge = null;

    // Listeners are removed through the kept references, because the target's matching fields were
    // already nulled above.
    viewUserImage.setOnClickListener(null);
    viewUserImage = null;
    viewName.setOnClickListener(null);
    viewName = null;
    viewNumLikes.setOnClickListener(null);
    viewNumLikes = null;
  }
}
