/*
 * Wires the five views of a live result row into a LiveResultAdapter.ViewHolder and releases them
 * again. The constructor looks up each view by id in the inflated row and stores it in the
 * matching holder field. unbind clears those fields and drops the holder.
 */
package jp.co.renrirex.playground.map.live;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class LiveResultAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LiveResultAdapter.ViewHolder target;

  @UiThread
  public LiveResultAdapter$ViewHolder_ViewBinding(LiveResultAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the row or the view has a different type, so
    // the layout must contain all five views.
    target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameTextView'", TextView.class);
    target.mInfoTextView = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'mInfoTextView'", TextView.class);
    target.mScoreTextView = Utils.findRequiredViewAsType(source, R.id.score_text, "field 'mScoreTextView'", TextView.class);
    target.mTimeTextView = Utils.findRequiredViewAsType(source, R.id.time_text, "field 'mTimeTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LiveResultAdapter.ViewHolder target = this.target;
    // A second unbind call fails here, because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserImageView = null;
    target.mNameTextView = null;
    target.mInfoTextView = null;
    target.mScoreTextView = null;
    target.mTimeTextView = null;
  }
}
