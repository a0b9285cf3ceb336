/*
 * Looks up the header's child views by id inside a source view and stores them in the matching
 * fields of a GroupHeaderView, then clears those fields again in unbind. The constructor must run
 * before unbind, and unbind may be called only once.
 */
package jp.co.renrirex.playground.map.group;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class GroupHeaderView_ViewBinding implements Unbinder {
  private GroupHeaderView target;

  /**
   * Uses the header itself as the view tree to search, so its children must already be inflated
   * when this runs.
   */
  public GroupHeaderView_ViewBinding(GroupHeaderView target) {
    this(target, target);
  }

  public GroupHeaderView_ViewBinding(GroupHeaderView target, View source) {
    this.target = target;

    // Each required lookup throws if the id is absent from source, so every listed id must exist
    // in the inflated layout; the quoted text names the field in that error.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.icon_view, "field 'mIconView'", ImageView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mSubtitleText = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleText'", TextView.class);
    target.mCommentImageView = Utils.findRequiredViewAsType(source, R.id.comment_image_view, "field 'mCommentImageView'", ImageView.class);
    // The badge is fetched as a plain View with no type check, unlike the other fields, which are
    // cast to ImageView, TextView or Button.
    target.mBadgeView = Utils.findRequiredView(source, R.id.badge, "field 'mBadgeView'");
    target.mDescText = Utils.findRequiredViewAsType(source, R.id.desc_text, "field 'mDescText'", TextView.class);
    target.mButton = Utils.findRequiredViewAsType(source, R.id.button, "field 'mButton'", Button.class);
    target.mRoleText = Utils.findRequiredViewAsType(source, R.id.role_text, "field 'mRoleText'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupHeaderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling this.target before releasing the view fields marks the binding as spent, so a
    // repeated unbind is caught by the check above.
    this.target = null;

    target.mImageView = null;
    target.mIconView = null;
    target.mTitleText = null;
    target.mSubtitleText = null;
    target.mCommentImageView = null;
    target.mBadgeView = null;
    target.mDescText = null;
    target.mButton = null;
    target.mRoleText = null;
  }
}
