/*
 * Full-screen camera screen that takes one photo, stores its bytes and rotation in ResultHolder,
 * and finishes with RESULT_OK. A photo is taken when the capture button is released or, if the
 * shake preference is on, after a shake starts a three-second on-screen countdown. mPhotoRunnable
 * doubles as the "countdown running" flag: shakes are ignored while it is set, and takePhoto and
 * stopCountdownAndReset cancel and clear it. The camera and shake detector start in onResume and
 * stop in onPause. The facing and flash buttons toggle camera state and swap their icons with a
 * spin animation.
 */
package jp.co.renrirex.playground.map.camera;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTouch;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.squareup.seismic.ShakeDetector;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.UiUtils;

public class LiteCameraActivity extends AppCompatActivity {

    private static final String TAG = "LiteCameraActivity";

    @BindView(R.id.camera)
    CameraView mCameraView;

    @BindView(R.id.captureButton)
    ImageView mCaptureButton;

    @BindView(R.id.facingButton)
    ImageView mFacingButton;

    @BindView(R.id.flashButton)
    ImageView mFlashButton;

    @BindView(R.id.countdown_text)
    TextView mCountdownTextView;

    @BindView(R.id.shake_icon)
    ImageView mShakeIcon;

    /**
     * Null when the shake preference is off; every use checks for null, so null turns off all
     * shake handling in the lifecycle methods and in takePhoto.
     */
    private ShakeDetector mShakeDetector = null;
    /**
     * Created during construction on the main thread, so the countdown runnables it runs can
     * update views directly.
     */
    private Handler mHandler = new Handler();
    /**
     * Pending capture of a shake-started countdown; non-null means a countdown is in progress.
     */
    private Runnable mPhotoRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view);
        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            // Remove action bar.
            getSupportActionBar().hide();
        }

        mCameraView.addCameraListener(new CameraListener() {

            @Override
            public void onPictureTaken(PictureResult result) {
                // Passes the result on, which ends the activity through imageCaptured.
                imageCaptured(result.getData(), result.getRotation());
            }

            @Override
            public void onCameraError(CameraException e) {
                UiUtils.showToast(LiteCameraActivity.this, "Error: " + e.getMessage());
            }
        });

        if (RenriRexPreferences.getInstance().isLiteShakeToCaptureWithTimerEnabled()) {
            mShakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
                @Override
                public void hearShake() {
                    // Later shakes are ignored while a countdown is pending, so a burst of shakes
                    // posts only one capture.
                    if (mPhotoRunnable == null) {
                        Log.d(TAG, "Shake detected");
                        startCountdown();
                    }
                }
            });

            // Sensitivity is read once here, so a changed preference takes effect only when the
            // activity is created again.
            int sensitivity = RenriRexPreferences.getInstance().getShakeSensitivity();
            mShakeDetector.setSensitivity(sensitivity);

            mShakeIcon.setVisibility(View.VISIBLE);
        } else {
            mShakeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows 3 at 0 ms, 2 at 1000 ms and 1 at 2000 ms, then captures at 3000 ms; only the capture
     * runnable is kept, so it is the one that can be cancelled.
     */
    private void startCountdown(){

        mShakeIcon.setVisibility(View.GONE);

        mCountdownTextView.setText("3");
        mHandler.postDelayed( () -> {
            mCountdownTextView.setText("2");
        }, 1000);

        mHandler.postDelayed( () -> {
            mCountdownTextView.setText("1");
        }, 2000);

        mPhotoRunnable =new Runnable() {
            @Override
            public void run() {
                takePhoto();
            }
        };
        mHandler.postDelayed(mPhotoRunnable, 3000);
    }

    /**
     * Cancels a pending countdown capture and blanks the countdown text; the camera itself is not
     * touched.
     */
    private void stopCountdownAndReset(){
        if (mPhotoRunnable != null) {
            mHandler.removeCallbacks(mPhotoRunnable);
            mPhotoRunnable = null;
        }

        mCountdownTextView.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraView.open();

        // The detector is restarted on every resume because onPause stops it, and the icon is
        // shown again because startCountdown hid it.
        if (mShakeDetector != null) {
            SensorManager sensorManager =
                    (SensorManager) getSystemService(SENSOR_SERVICE);
            mShakeDetector.start(sensorManager, SensorManager.SENSOR_DELAY_GAME);

            // reset countdown text view
            mCountdownTextView.setText("");

            mShakeIcon.setVisibility(View.VISIBLE);
        }

        // Refreshes both button icons from what the reopened camera view reports, so they match
        // its actual facing and flash.
        setFacingImageBasedOnCamera();
        setFlashImageBasedOnCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraView.close();

        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }

        // Clearing the runnable here means a countdown cut short by leaving the screen never takes
        // a photo later.
        stopCountdownAndReset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraView.destroy();

        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }

        stopCountdownAndReset();
    }

    @OnTouch(R.id.captureButton)
    boolean onTouchCapture(View view, MotionEvent event) {
        // Returning true consumes the gesture, which is what lets ACTION_UP arrive after
        // ACTION_DOWN.
        handleViewTouchFeedback(view, event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                takePhoto();
                break;
            }
        }
        return true;
    }

    /**
     * Shared by the button and the countdown. Stopping the detector keeps a shake from starting a
     * new countdown while the picture is taken, and removing the runnable keeps a button press
     * during a countdown from causing a second capture.
     */
    private void takePhoto(){
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }

        if (mPhotoRunnable != null) {
            mHandler.removeCallbacks(mPhotoRunnable);
            mPhotoRunnable = null;
        }

        mCountdownTextView.setText(null);

        try {
            // The picture arrives later in onPictureTaken; errors thrown here are shown as a
            // toast, like those reported through onCameraError.
            mCameraView.takePicture();
        } catch (Exception e) {
            UiUtils.showToast(this, "Error: " + e.getMessage());
        }
    }

    private void imageCaptured(byte[] image, int rotation) {
        // The old result is cleared before the new bytes and rotation are stored; RESULT_OK tells
        // the caller to read ResultHolder.
        ResultHolder.dispose();
        ResultHolder.setImage(image);
        ResultHolder.setRotation(rotation);

        setResult(RESULT_OK);
        finish();
    }

    @OnTouch(R.id.facingButton)
    boolean onTouchFacing(View view, MotionEvent event) {
        handleViewTouchFeedback(view, event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                // The icon shows the facing the next tap will switch to: after switching to BACK,
                // the front icon is shown, matching setFacingImageBasedOnCamera.
                if (mCameraView.getFacing() == Facing.FRONT) {
                    mCameraView.setFacing(Facing.BACK);
                    changeViewImageResource((ImageView) view, R.drawable.ic_facing_front);
                } else {
                    mCameraView.setFacing(Facing.FRONT);
                    changeViewImageResource((ImageView) view, R.drawable.ic_facing_back);
                }
                break;
            }
        }
        return true;
    }

    @OnTouch(R.id.flashButton)
    boolean onTouchFlash(View view, MotionEvent event) {
        handleViewTouchFeedback(view, event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                // Toggles only between OFF and TORCH; any other mode counts as not OFF, so the
                // next tap turns the flash off. Unlike the facing icon, this icon shows the
                // current state.
                if (mCameraView.getFlash() == Flash.OFF) {
                    mCameraView.setFlash(Flash.TORCH);
                        changeViewImageResource((ImageView) view, R.drawable.ic_flash_on);
                } else {
                    mCameraView.setFlash(Flash.OFF);
                    changeViewImageResource((ImageView) view, R.drawable.ic_flash_off);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Shrinks the view to 0.88 on press and restores it to 1 on release, each over 300 ms with an
     * overshoot.
     */
    boolean handleViewTouchFeedback(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownAnimation(v);
                break;
            case MotionEvent.ACTION_UP:
                touchUpAnimation(v);
                break;
        }
        return true;
    }

    void touchDownAnimation(View v) {
        v.animate().scaleX(0.88f).scaleY(0.88f).setDuration(300)
                .setInterpolator(new OvershootInterpolator()).start();
    }

    void touchUpAnimation(View v) {
        v.animate().scaleX(1).scaleY(1).setDuration(300)
                .setInterpolator(new OvershootInterpolator()).start();
    }

    private void setFacingImageBasedOnCamera() {
        if (mCameraView.getFacing() == Facing.FRONT) {
            mFacingButton.setImageResource(R.drawable.ic_facing_back);
        } else {
            mFacingButton.setImageResource(R.drawable.ic_facing_front);
        }
    }

    private void setFlashImageBasedOnCamera() {
        if (mCameraView.getFlash() == Flash.OFF) {
            mFlashButton.setImageResource(R.drawable.ic_flash_off);
        } else {
            mFlashButton.setImageResource(R.drawable.ic_flash_on);
        }
    }

    void changeViewImageResource(ImageView imageView, final int resId) {
        // Animate the image resource change.
        imageView.setRotation(0);
        imageView.animate().rotationBy(360f).setDuration(400)
                .setInterpolator(new OvershootInterpolator()).start();

        // The image is swapped 120 ms into the 400 ms spin, so the change happens while the icon
        // is turning.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(resId);
            }
        }, 120);
    }
}
