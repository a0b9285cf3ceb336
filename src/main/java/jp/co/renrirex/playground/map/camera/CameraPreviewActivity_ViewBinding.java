/*
 * Connects CameraPreviewActivity's view fields to the views in its layout and routes touches on
 * the done and cancel buttons to onTouchDone and onTouchCancel. The constructor looks up each
 * required id under the source view and assigns the activity's fields. unbind reverses this by
 * nulling those fields and removing both listeners.
 */
package jp.co.renrirex.playground.map.camera;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class CameraPreviewActivity_ViewBinding implements Unbinder {
  private CameraPreviewActivity target;

  private View doneButtonView;
  private View cancelButtonView;

  public CameraPreviewActivity_ViewBinding(CameraPreviewActivity target) {
    // With only the activity given, lookups start from the window's decor view, which contains the
    // whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  public CameraPreviewActivity_ViewBinding(final CameraPreviewActivity target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.doneButton, "field 'doneButton' and method 'onTouchDone'");
    target.doneButton = view;
    doneButtonView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchDone(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelButton, "field 'cancelButton' and method 'onTouchCancel'");
    // cancelButton is checked as a TextView through castView; doneButton is declared as a plain
    // View, so it is stored without a cast.
    target.cancelButton = Utils.castView(view, R.id.cancelButton, "field 'cancelButton'", TextView.class);
    cancelButtonView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchCancel(p0, p1);
      }
    });
    target.mShakeIcon = Utils.findRequiredViewAsType(source, R.id.shake_icon, "field 'mShakeIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    CameraPreviewActivity target = this.target;
    // The target reference doubles as a flag: a second unbind finds it null and throws instead of
    // touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.doneButton = null;
    target.cancelButton = null;
    target.mShakeIcon = null;

    doneButtonView.setOnTouchListener(null);
    doneButtonView = null;
    cancelButtonView.setOnTouchListener(null);
    cancelButtonView = null;
  }
}
