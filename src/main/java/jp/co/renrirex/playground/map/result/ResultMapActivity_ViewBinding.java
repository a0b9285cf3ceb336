/*
 * Binds ResultMapActivity's mSpeedView to the R.id.speed_view LinearLayout, found in the window's
 * decor view unless another source view is given. unbind clears the field and the target, so a
 * second call throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.result;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class ResultMapActivity_ViewBinding implements Unbinder {
  private ResultMapActivity target;

  public ResultMapActivity_ViewBinding(ResultMapActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ResultMapActivity_ViewBinding(ResultMapActivity target, View source) {
    this.target = target;

    target.mSpeedView = Utils.findRequiredViewAsType(source, R.id.speed_view, "field 'mSpeedView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ResultMapActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpeedView = null;
  }
}
