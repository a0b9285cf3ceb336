/*
 * Binds the title, subtitle and badge views of one list row into a GroupItemAdapter.ViewHolder and
 * nulls them again in unbind. A second unbind throws because the target reference is already
 * cleared.
 */
package jp.co.renrirex.playground.map.group;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class GroupItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GroupItemAdapter.ViewHolder target;

  public GroupItemAdapter$ViewHolder_ViewBinding(GroupItemAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'mSubtitleView'", TextView.class);
    // The badge stays a plain View because the adapter only changes its visibility.
    target.mBadgeView = Utils.findRequiredView(source, R.id.badge, "field 'mBadgeView'");
  }

  @Override
  public void unbind() {
    GroupItemAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mSubtitleView = null;
    target.mBadgeView = null;
  }
}
