/*
 * Links a UserStatsViewHolder to its row views. The constructor looks up the four views by id and
 * stores them in the holder's fields, and unbind sets them back to null. Each lookup needs the
 * view to exist with the expected type.
 */
package jp.co.renrirex.playground.stats;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class UserStatsViewHolder_ViewBinding implements Unbinder {
  private UserStatsViewHolder target;

  public UserStatsViewHolder_ViewBinding(UserStatsViewHolder target, View source) {
    this.target = target;

    // ButterKnife's required lookup throws when the id is missing or the view is another type. The
    // quoted field name appears in that error.
    target.mRankTextView = Utils.findRequiredViewAsType(source, R.id.rank_text, "field 'mRankTextView'", TextView.class);
    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameTextView'", TextView.class);
    target.mValueTextView = Utils.findRequiredViewAsType(source, R.id.value_text, "field 'mValueTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    UserStatsViewHolder target = this.target;
    // The first unbind clears target, so a second call ends up here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRankTextView = null;
    target.mUserImageView = null;
    target.mNameTextView = null;
    target.mValueTextView = null;
  }
}
