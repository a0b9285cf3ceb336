/*
 * Connects CameraViewActivity's fields to its layout views and forwards touches on the capture,
 * facing and flash buttons to onTouchCapture, onTouchFacing and onTouchFlash. The constructor
 * fails on any missing required id. unbind nulls every bound field and detaches the three
 * listeners it installed.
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

public class CameraViewActivity_ViewBinding implements Unbinder {
  private CameraViewActivity target;

  private View captureButtonView;
  private View facingButtonView;
  private View flashButtonView;

  public CameraViewActivity_ViewBinding(CameraViewActivity target) {
    // Lookups start from the window's decor view, which holds the whole content layout set before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  public CameraViewActivity_ViewBinding(final CameraViewActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType checks both that the id exists and that the view is a CameraView.
    target.mCameraView = Utils.findRequiredViewAsType(source, R.id.camera, "field 'mCameraView'", CameraView.class);
    target.mThumbnailView = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'mThumbnailView'", ImageView.class);
    View view;
    // Each button is looked up once and cast to ImageView for its activity field. It is also kept
    // in a plain View field so unbind can remove its listener after the activity field is cleared.
    view = Utils.findRequiredView(source, R.id.captureButton, "field 'mCaptureButton' and method 'onTouchCapture'");
    target.mCaptureButton = Utils.castView(view, R.id.captureButton, "field 'mCaptureButton'", ImageView.class);
    captureButtonView = view;
    // The listener returns whatever the activity's handler returns; those handlers return true, so
    // the button's own touch handling is skipped.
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
    CameraViewActivity target = this.target;
    // A second call finds target null and throws instead of clearing the views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCameraView = null;
    target.mThumbnailView = null;
    target.mCaptureButton = null;
    target.mFacingButton = null;
    target.mFlashButton = null;
    target.mCountdownTextView = null;
    target.mShakeIcon = null;

    // Removing the listeners drops the views' references to the activity, which each listener
    // holds through target.
    captureButtonView.setOnTouchListener(null);
    captureButtonView = null;
    facingButtonView.setOnTouchListener(null);
    facingButtonView = null;
    flashButtonView.setOnTouchListener(null);
    flashButtonView = null;
  }
}
