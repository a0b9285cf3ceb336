/*
 * Fills the twelve view fields of a FavoriteEventAdapter.ViewHolder from the row layout's IDs, and
 * sets the same fields back to null on unbind. The holder works with these fields only while a
 * binding is in place. Each lookup uses ButterKnife's findRequiredViewAsType, so if any one of the
 * twelve IDs is missing from the layout, or has the wrong view type, construction throws instead
 * of leaving a field null.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class FavoriteEventAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FavoriteEventAdapter.ViewHolder target;

  /**
   * Keeps the holder so that unbind can reach it later.
   */
  public FavoriteEventAdapter$ViewHolder_ViewBinding(FavoriteEventAdapter.ViewHolder target, View source) {
    this.target = target;

    // The order of these assignments does not matter; each is independent, and the first one to
    // fail stops construction.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", ImageView.class);
    target.mNoteView = Utils.findRequiredViewAsType(source, R.id.note_text, "field 'mNoteView'", TextView.class);
    target.mLiveView = Utils.findRequiredViewAsType(source, R.id.live_text, "field 'mLiveView'", TextView.class);
    target.mNoTimeLimitView = Utils.findRequiredViewAsType(source, R.id.no_time_limit_text, "field 'mNoTimeLimitView'", TextView.class);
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
    FavoriteEventAdapter.ViewHolder target = this.target;
    // A second unbind call finds target already null and throws, so callers must unbind at most
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the holder's references to the row's views.
    target.mImageView = null;
    target.mNoteView = null;
    target.mLiveView = null;
    target.mNoTimeLimitView = null;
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
