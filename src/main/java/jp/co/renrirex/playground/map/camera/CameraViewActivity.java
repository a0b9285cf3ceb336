/*
 * Runs the live camera screen, where the user takes a picture with the capture button or, when the
 * shake preference is on, with a shake that starts a three-second countdown. Each picture's bytes
 * and rotation go into ResultHolder, and CameraPreviewActivity is started for a result. Only
 * RESULT_OK from that preview makes this activity finish with RESULT_OK; otherwise the camera
 * stays available for another try. The camera and shake detector open in onResume and close in
 * onPause, and mPhotoRunnable, shared by the shake listener, the countdown and takePhoto, marks a
 * pending countdown shot. The facing and flash buttons toggle the camera and spin their icon to
 * the new image.
 */
package jp.co.renrirex.playground.map.camera;

import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Camera Activity.
 *
 * <p>
 *     You can capture the image using the device's camera.
 * </p>
 * <p>
 *     You can change the Facing and the Flash mode.
 * </p>
 */
public class CameraViewActivity extends AppCompatActivity {

    private static final String TAG = CameraViewActivity.class.getSimpleName();

    /**
     * Optional intent extra; a non-empty value is loaded into the thumbnail view, with a
     * placeholder drawable.
     */
    public static final String THUMBNAIL_URL_KEY = "thumbnail_url";
    /**
     * Request code for the preview; onActivityResult reacts only to this code.
     */
    public static final int PREVIEW_ACTIVITY = 101;

    @BindView(R.id.camera)
    CameraView mCameraView;

    @BindView(R.id.thumbnail)
    ImageView mThumbnailView;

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

    private ShakeDetector mShakeDetector = null;
    /**
     * Created with the activity on the main thread, so the countdown runnables run there and can
     * update views.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the pending shot of a shake countdown; set in startCountdown and cleared by takePhoto
     * or stopCountdownAndReset.
     */
    private Runnable mPhotoRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view);
        ButterKnife.bind(CameraViewActivity.this);

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String thumbnailUrl = bundle.getString(THUMBNAIL_URL_KEY);

            if(!TextUtils.isEmpty(thumbnailUrl)) {
                FirebaseStorageUtils.loadImageFitCenter(this, thumbnailUrl, mThumbnailView, R.drawable.placeholder);
            }
        }

        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                // Hands the raw bytes and the rotation reported for the picture to imageCaptured,
                // which forwards them to the preview.
                imageCaptured(result.getData(), result.getRotation());
            }

            @Override
            public void onCameraError(CameraException exception) {
                UiUtils.showToast(CameraViewActivity.this, "Error: " + exception.getMessage());
            }
        });

        if(RenriRexPreferences.getInstance().isPunchWithShakeGestureEnabled()) {
            mShakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
                @Override
                public void hearShake() {
                    // A shake during a running countdown is ignored, so repeated shakes do not
                    // schedule several pictures.
                    if (mPhotoRunnable == null) {
                        Log.d(TAG, "Shake detected");
                        startCountdown();
                    }
                }
            });
            int sensitivity = RenriRexPreferences.getInstance().getShakeSensitivity();
            mShakeDetector.setSensitivity(sensitivity);

            mShakeIcon.setVisibility(View.VISIBLE);
        } else {
            mShakeIcon.setVisibility(View.GONE);
        }
    }

    private void startCountdown() {
        mShakeIcon.setVisibility(View.GONE);
        // Timeline from the shake: "3" at 0 ms, "2" at 1000 ms, "1" at 2000 ms, and takePhoto at
        // 3000 ms. Only the last runnable is kept in mPhotoRunnable.
        mCountdownTextView.setText("3");
        mHandler.postDelayed(() -> mCountdownTextView.setText("2"), 1000);
        mHandler.postDelayed(() -> mCountdownTextView.setText("1"), 2000);
        mPhotoRunnable = new Runnable() {
            @Override
            public void run() {
                takePhoto();
            }
        };
        mHandler.postDelayed(mPhotoRunnable, 3000);
    }

    private void stopCountdownAndReset() {
        if(mPhotoRunnable != null) {
            mHandler.removeCallbacks(mPhotoRunnable);
            mPhotoRunnable = null;
        }
        // Clearing the text removes any digit left on screen when a countdown is cut short.
        mCountdownTextView.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera opens each time the activity returns to the front, including after the
        // preview closes without RESULT_OK.
        mCameraView.open();
        if(mShakeDetector != null) {
            mShakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE), SensorManager.SENSOR_DELAY_GAME);
            // startCountdown hid the shake icon and wrote a digit; this restores the idle look on
            // return, for example from the preview.
            mCountdownTextView.setText("");
            mShakeIcon.setVisibility(View.VISIBLE);
        }

        // The icons are synced to the camera's current facing and flash settings on every resume.
        setFacingImageBasedOnCamera();
        setFlashImageBasedOnCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraView.close();
        if(mShakeDetector != null) {
            mShakeDetector.stop();
        }
        // Leaving the screen cancels a pending countdown shot, so no picture is taken while
        // paused.
        stopCountdownAndReset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraView.destroy();
        if(mShakeDetector != null) {
            mShakeDetector.stop();
        }
        stopCountdownAndReset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled preview falls through and leaves this activity open; onResume then reopens
        // the camera.
        if (requestCode == PREVIEW_ACTIVITY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @OnTouch(R.id.captureButton)
    @SuppressWarnings("unused")
    boolean onTouchCapture(View view, MotionEvent event) {
        handleViewTouchFeedback(view, event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            takePhoto();
        }
        return true;
    }

    private void takePhoto() {
        // Stopping the detector blocks new countdowns while this picture is processed and the
        // preview opens; onResume starts it again.
        if(mShakeDetector != null) {
            mShakeDetector.stop();
        }
        // If the capture button is pressed during a countdown, this cancels the countdown's shot,
        // so the shake and the press give one picture rather than two.
        if(mPhotoRunnable != null) {
            mHandler.removeCallbacks(mPhotoRunnable);
            mPhotoRunnable = null;
        }
        mCountdownTextView.setText(null);
        try {
            // The picture arrives asynchronously through onPictureTaken; only exceptions thrown by
            // this call itself are shown here as a toast.
            mCameraView.takePicture();
        } catch (Exception e) {
            UiUtils.showToast(CameraViewActivity.this, "Error: " + e.getMessage());
        }
    }

    private void imageCaptured(byte[] data, int rotation) {
        // ResultHolder is disposed before the new bytes and rotation are stored;
        // CameraPreviewActivity reads both in its onCreate.
        ResultHolder.dispose();
        ResultHolder.setImage(data);
        ResultHolder.setRotation(rotation);
        Intent intent = new Intent(CameraViewActivity.this, CameraPreviewActivity.class);
        startActivityForResult(intent, PREVIEW_ACTIVITY);
    }

    @OnTouch(R.id.facingButton)
    @SuppressWarnings("unused")
    boolean onTouchFacing(View view, MotionEvent event) {
        handleViewTouchFeedback(view, event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The facing icon shows the side a tap switches to: after switching to BACK it shows
            // the front icon, and the reverse.
            if(mCameraView.getFacing() == Facing.FRONT) {
                mCameraView.setFacing(Facing.BACK);
                changeViewImageResource((ImageView) view, R.drawable.ic_facing_front);
            } else {
                mCameraView.setFacing(Facing.FRONT);
                changeViewImageResource((ImageView) view, R.drawable.ic_facing_back);
            }
        }
        return true;
    }

    @OnTouch(R.id.flashButton)
    @SuppressWarnings("unused")
    boolean onTouchFlash(View view, MotionEvent event) {
        handleViewTouchFeedback(view, event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Flash toggles only between OFF and TORCH; any mode other than OFF counts as on and
            // is switched to OFF.
            if(mCameraView.getFlash() == Flash.OFF) {
                mCameraView.setFlash(Flash.TORCH);
                changeViewImageResource((ImageView) view, R.drawable.ic_flash_on);
            } else {
                mCameraView.setFlash(Flash.OFF);
                changeViewImageResource((ImageView) view, R.drawable.ic_flash_off);
            }
        }
        return true;
    }


    //--------------------------------------------------------------
    //
    //  Others
    //
    //--------------------------------------------------------------

    boolean handleViewTouchFeedback(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN and ACTION_UP animate; other actions leave the scale unchanged.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownAnimation(view);
                break;
            case MotionEvent.ACTION_UP:
                touchUpAnimation(view);
                break;
        }
        return true;
    }

    void touchDownAnimation(View view) {
        // Press feedback: shrink to 88% in 300 ms with an overshooting bounce.
        view.animate()
                .scaleX(0.88f)
                .scaleY(0.88f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator())
                .start();

    }

    void touchUpAnimation(View view) {
        // Release feedback: back to full size with the same timing and bounce.
        view.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator())
                .start();
    }

    /**
     * Uses the same mapping as onTouchFacing: a front-facing camera shows the back icon, otherwise
     * the front icon.
     */
    private void setFacingImageBasedOnCamera() {
        if(mCameraView.getFacing() == Facing.FRONT) {
            mFacingButton.setImageResource(R.drawable.ic_facing_back);
        } else {
            mFacingButton.setImageResource(R.drawable.ic_facing_front);
        }
    }

    private void setFlashImageBasedOnCamera() {
        // Any flash mode other than OFF shows the on icon.
        if(mCameraView.getFlash() == Flash.OFF) {
            mFlashButton.setImageResource(R.drawable.ic_flash_off);
        } else {
            mFlashButton.setImageResource(R.drawable.ic_flash_on);
        }
    }

    void changeViewImageResource(final ImageView imageView, final int imageResId) {
        // Resetting rotation to 0 makes each spin run from 0° to 360°, so repeated taps do not
        // pile up rotation.
        imageView.setRotation(0f);
        imageView.animate()
                .rotationBy(360f)
                .setDuration(400)
                .setInterpolator(new OvershootInterpolator())
                .start();

        // The icon swaps 120 ms into the 400 ms spin, while the view is still turning rather than
        // after it stops.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(imageResId);
            }
        }, 120);
    }

}
