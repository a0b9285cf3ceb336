/*
 * Shows the picture held in ResultHolder and lets the user accept or reject it, reporting
 * RESULT_OK or RESULT_CANCELED to the calling activity and then finishing. onCreate decodes the
 * stored bytes and applies the stored rotation. When the shake preference is on, it also builds a
 * ShakeDetector that treats a shake like pressing done. onResume starts that detector and onPause
 * stops it, so it listens only while the screen is in the foreground. Both buttons share the same
 * touch handling: shrink on press, spring back on release, act on release.
 */
package jp.co.renrirex.playground.map.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Bundle;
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

import com.squareup.seismic.ShakeDetector;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.ImageUtils;

/**
 * Preview the captured image.
 *
 * <p>
 *     Shows the done or cancel
 * </p>
 */
public class CameraPreviewActivity extends AppCompatActivity {

    private static final String TAG = CameraPreviewActivity.class.getSimpleName();

    @BindView(R.id.image)
    ImageView imageView;

    @BindView(R.id.doneButton)
    View doneButton;

    @BindView(R.id.cancelButton)
    TextView cancelButton;

    @BindView(R.id.shake_icon)
    ImageView mShakeIcon;

    private ShakeDetector mShakeDetector = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        // Binding must come right after setContentView, since every @BindView field below stays
        // null until then.
        ButterKnife.bind(CameraPreviewActivity.this);

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // CameraViewActivity stores these just before starting this activity; with no image there
        // is nothing to preview, so the activity cancels at once.
        byte[] image = ResultHolder.getImage();
        int rotation = ResultHolder.getRotation();

        if (image != null) {
            imageView.setVisibility(View.VISIBLE);

            // decodeByteArray returns null when the bytes are not a decodable image; rotation is
            // applied only for a positive angle, so 0 keeps the decoded bitmap unchanged.
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if(rotation > 0) {
                bitmap = ImageUtils.rotateImage(bitmap, rotation);
            }

            // A null bitmap ends the activity with RESULT_CANCELED instead of showing an empty
            // image view.
            if (bitmap == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            imageView.setImageBitmap(bitmap);

            if(RenriRexPreferences.getInstance().isPunchWithShakeGestureEnabled()) {
                mShakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
                    @Override
                    public void hearShake() {
                        // The detector can still fire after finish() has been requested; this
                        // check stops a later shake from calling setResult and finish a second
                        // time.
                        if(isFinishing()) {
                            return;
                        }
                        Log.d(TAG, "Shake detected");
                        doneAction();
                    }
                });

                // The detector is only configured here; it begins listening in onResume, which
                // runs after onCreate.
                int sensitivity = RenriRexPreferences.getInstance().getShakeSensitivity();
                mShakeDetector.setSensitivity(sensitivity);

                mShakeIcon.setVisibility(View.VISIBLE);
            } else {
                mShakeIcon.setVisibility(View.GONE);
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mShakeDetector != null) {
            mShakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mShakeDetector != null) {
            mShakeDetector.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mShakeDetector != null) {
            mShakeDetector.stop();
        }
    }

    @OnTouch(R.id.doneButton)
    @SuppressWarnings("unused")
    boolean onTouchDone(View view, MotionEvent event) {
        handleViewTouchFeedback(view, event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            doneAction();
        }
        // Returning true consumes every event, so the view's own onTouchEvent handling does not
        // also run.
        return true;
    }

    private void doneAction() {
        // Checks the held image again instead of relying on onCreate, so done reports RESULT_OK
        // only while ResultHolder still has image bytes.
        if (ResultHolder.getImage() != null) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @OnTouch(R.id.cancelButton)
    @SuppressWarnings("unused")
    boolean onTouchCancel(View view, MotionEvent event) {
        handleViewTouchFeedback(view, event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }

    //--------------------------------------------------------------
    //
    //  Others
    //
    //--------------------------------------------------------------

    boolean handleViewTouchFeedback(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN and ACTION_UP animate; other actions such as ACTION_MOVE leave the
        // scale as it is.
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
        // Shrinks the view to 88% over 300 ms; the overshoot interpolator briefly passes the
        // target before settling, which gives a bounce.
        view.animate()
                .scaleX(0.88f)
                .scaleY(0.88f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator())
                .start();
    }

    void touchUpAnimation(View view) {
        // Restores the normal scale of 1.0 with the same duration and bounce as the press
        // animation.
        view.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator())
                .start();
    }

}
