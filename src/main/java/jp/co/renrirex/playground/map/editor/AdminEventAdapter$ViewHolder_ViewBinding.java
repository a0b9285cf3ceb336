/*
 * Looks up each of the twelve views of an event row by id in the inflated item layout and assigns
 * it to the matching view-holder field. Binding fails if any required view is absent or has a
 * different type. unbind drops the stored target, then nulls every one of those fields so the
 * holder no longer references the views.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class AdminEventAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AdminEventAdapter.ViewHolder target;

  public AdminEventAdapter$ViewHolder_ViewBinding(AdminEventAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup passes a description of its field, which is used in the error message when the
    // view is missing or mistyped.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", ImageView.class);
    target.mNoteView = Utils.findRequiredViewAsType(source, R.id.note_text, "field 'mNoteView'", TextView.class);
    target.mPublishStatusView = Utils.findRequiredViewAsType(source, R.id.publish_text, "field 'mPublishStatusView'", TextView.class);
    target.mSlotsView = Utils.findRequiredViewAsType(source, R.id.slots_text, "field 'mSlotsView'", TextView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleView'", TextView.class);
    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    target.mNameView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameView'", TextView.class);
    target.mMessageImageView = Utils.findRequiredViewAsType(source, R.id.message_image_view, "field 'mMessageImageView'", ImageView.class);
    target.mPlayCountView = Utils.findRequiredViewAsType(source, R.id.num_plays_text, "field 'mPlayCountView'", TextView.class);
    target.mLikeImageView = Utils.findRequiredViewAsType(source, R.id.like_image_view, "field 'mLikeImageView'", ImageView.class);
    target.mLikeCountView = Utils.findRequiredViewAsType(source, R.id.num_likes_text, "field 'mLikeCountView'", TextView.class);
  }

  @Override
  public void unbind() {
    AdminEventAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated unbind throws instead of silently nulling the
    // fields again.
    this.target = null;

    target.mImageView = null;
    target.mNoteView = null;
    target.mPublishStatusView = null;
    target.mSlotsView = null;
    target.mTitleView = null;
    target.mSubtitleView = null;
    target.mUserImageView = null;
    target.mNameView = null;
    target.mMessageImageView = null;
    target.mPlayCountView = null;
    target.mLikeImageView = null;
    target.mLikeCountView = null;
  }
}
