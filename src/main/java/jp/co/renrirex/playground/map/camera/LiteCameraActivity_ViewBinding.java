/*
 * Looks up six required views under a source view, assigns them to the activity's fields, and
 * attaches touch listeners that forward to onTouchCapture, onTouchFacing and onTouchFlash. The
 * three button views are kept in fields so that unbind can detach their listeners. unbind clears
 * the fields and listeners and works only once.
 */
package jp.co.renrirex.playground.map.camera;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.otaliastudios.cameraview.CameraView;

import jp.co.renrirex.playground.R;

public class LiteCameraActivity_ViewBinding implements Unbinder {
  private LiteCameraActivity target;

  private View captureButtonView;

  private View facingButtonView;

  private View flashButtonView;

  public LiteCameraActivity_ViewBinding(LiteCameraActivity target) {
    // Uses the window's decor view as the root, so ids anywhere in the activity's content layout
    // are found.
    this(target, target.getWindow().getDecorView());
  }

  public LiteCameraActivity_ViewBinding(final LiteCameraActivity target, View source) {
    this.target = target;

    View view;
    // The required-view lookups throw if the id is absent or has the wrong type; the description
    // string names the field and method in that error.
    target.mCameraView = Utils.findRequiredViewAsType(source, R.id.camera, "field 'mCameraView'", CameraView.class);
    view = Utils.findRequiredView(source, R.id.captureButton, "field 'mCaptureButton' and method 'onTouchCapture'");
    target.mCaptureButton = Utils.castView(view, R.id.captureButton, "field 'mCaptureButton'", ImageView.class);
    captureButtonView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchCapture(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.facingButton, "field 'mFacingButton' and method 'onTouchFacing'");
    target.mFacingButton = Utils.castView(view, R.id.facingButton, "field 'mFacingButton'", ImageView.class);
    facingButtonView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchFacing(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.flashButton, "field 'mFlashButton' and method 'onTouchFlash'");
    target.mFlashButton = Utils.castView(view, R.id.flashButton, "field 'mFlashButton'", ImageView.class);
    flashButtonView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchFlash(p0, p1);
      }
    });
    target.mCountdownTextView = Utils.findRequiredViewAsType(source, R.id.countdown_text, "field 'mCountdownTextView'", TextView.class);
    target.mShakeIcon = Utils.findRequiredViewAsType(source, R.id.shake_icon, "field 'mShakeIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    LiteCameraActivity target = this.target;
    // A second call throws because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCameraView = null;
    target.mCaptureButton = null;
    target.mFacingButton = null;
    target.mFlashButton = null;
    target.mCountdownTextView = null;
    target.mShakeIcon = null;

    // Removing the listeners drops the views' references to the activity held by the anonymous
    // listeners.
    captureButtonView.setOnTouchListener(null);
    captureButtonView = null;
    facingButtonView.setOnTouchListener(null);
    facingButtonView = null;
    flashButtonView.setOnTouchListener(null);
    flashButtonView = null;
  }
}
