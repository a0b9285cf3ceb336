/*
 * Abstract base activity for map screens that takes a photo for the current punch and then stores
 * it. The photo comes either from the in-app camera or from an external camera app followed by an
 * in-app preview. The camera screens hand the image back through the static ResultHolder, and
 * onActivityResult routes each request code through that chain. A reduced copy goes to Firebase
 * Storage and the full bitmap goes to the device gallery with GPS EXIF tags. Subclasses override
 * onPlaySettingsChanged and updateImageUrl to react to settings results and finished uploads. The
 * vibration and sound helpers share the error-sound preference.
 */
package jp.co.renrirex.playground.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.renrirex.playground.map.camera.CameraPreviewActivity;
import jp.co.renrirex.playground.map.camera.CameraViewActivity;
import jp.co.renrirex.playground.map.camera.ResultHolder;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.settings.PlaySettingsActivity;
import jp.co.renrirex.playground.util.FileUtils;
import jp.co.renrirex.playground.util.GeoUtils;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.SoundManager;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

public abstract class CommonMapActivity extends AppCompatActivity {
    private static final String TAG = "CommonMapActivity";

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the camera, preview,
     * external-capture and settings results apart by them, so each value must stay distinct.
     */
    public static final int CAMERA_ACTIVITY = 100;
    public static final int PREVIEW_ACTIVITY = 101;
    public static final int REQUEST_CAMERA = 102;
    public static final int PLAY_SETTINGS_ACTIVITY = 200;

    /**
     * Absolute path of the temp file the external camera app writes to; it is reset to null at the
     * start of each external capture and set only once the file exists, so a REQUEST_CAMERA result
     * is ignored when no file was created.
     */
    private String mCurrentPhotoPath;

    /**
     * Punch the next photo belongs to; while it is null, captured images are neither uploaded nor
     * saved to the gallery, and the in-app camera gets no thumbnail.
     */
    protected Punch mCurrentPunch;

    /**
     * Picks the capture path from the stored preference: the external app returns via
     * REQUEST_CAMERA and then the preview, while the in-app camera returns via CAMERA_ACTIVITY.
     */
    protected void showCamera() {
        if (RenriRexPreferences.getInstance().usesExternalCamera()) {
            dispatchTakePictureIntent();
        } else {
            startCameraActivity();
        }
    }

    private void startCameraActivity() {
        Intent intent = new Intent(this, CameraViewActivity.class);
        // Brings an already running camera activity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The thumbnail extra is added only when there is a punch whose spot has a non-empty image
        // URL.
        if (mCurrentPunch != null) {
            String imageUrl = mCurrentPunch.getSpot().getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                intent.putExtra("thumbnail_url", imageUrl);
            }
        }

        startActivityForResult(intent, CAMERA_ACTIVITY);
    }

    private void dispatchTakePictureIntent() {
        mCurrentPhotoPath = null;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                // If the temp file cannot be created, the error is only logged and no camera is
                // launched, so mCurrentPhotoPath stays null.
                photoFile = FileUtils.createTempImageFile(this);
            } catch (IOException ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                // The camera app gets a content Uri from the FileProvider instead of a raw path,
                // and writes the full-size image to it.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "jp.co.renrirex.playground.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        } else {
            UiUtils.showAlertDialog(this, "Error no camera");
        }
    }

    protected void startPlaySettingsActivity() {
        Intent intent = new Intent(this, PlaySettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, PLAY_SETTINGS_ACTIVITY);
    }

    /**
     * Continues each capture path: REQUEST_CAMERA results become a preview, while accepted
     * previews and in-app camera results are uploaded and saved. A cancelled preview restarts the
     * external capture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The in-app camera and an accepted preview both leave the image bytes and rotation in
        // ResultHolder, so they share this branch.
        if ((requestCode == CAMERA_ACTIVITY || requestCode == PREVIEW_ACTIVITY) && resultCode == RESULT_OK) {
            byte[] image = ResultHolder.getImage();
            int rotation = ResultHolder.getRotation();
            if (image != null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("broadcast_image_picker"));
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                // A rotation of 0 leaves the decoded bitmap as it is; an external photo tagged
                // ROTATE_90 arrives here as 90 and is turned upright.
                if (rotation > 0) {
                    bitmap = ImageUtils.rotateImage(bitmap, rotation);
                }

                if (bitmap != null && mCurrentPunch != null) {
                    // The upload runs asynchronously and starts before the gallery save, so a
                    // failure below does not stop it.
                    uploadImage(mCurrentPunch, bitmap);

                    try {
                        // Saves the rotated full bitmap, not the resized upload copy, to the
                        // gallery; the returned content URL is resolved to a file path so GPS tags
                        // can be written into its EXIF.
                        String url = MediaStore.Images.Media.insertImage(
                                getContentResolver(), bitmap, "img_" + Strings.getTimestampString(), null);

                        Location location = mCurrentPunch.getUserLocation();
                        if (url != null && location != null) {
                            String path = FileUtils.getRealImagePath(this, Uri.parse(url));
                            double lat = location.getLatitude();
                            double lon = location.getLongitude();
                            ExifInterface exif = new ExifInterface(path);
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,  GeoUtils.convertToExifDmsString(lat));
                            // Hemisphere refs come from the sign, so latitude -33.9 gives "S" and
                            // longitude 139.7 gives "E"; zero counts as north or east.
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0 ? "N" : "S");
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GeoUtils.convertToExifDmsString(lon));
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon >= 0 ? "E" : "W");
                            exif.saveAttributes();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == PREVIEW_ACTIVITY && resultCode == RESULT_CANCELED) {
            dispatchTakePictureIntent();
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && mCurrentPhotoPath != null) {
            // inSampleSize 2 halves both dimensions while decoding, so a 4000x3000 photo decodes
            // to 2000x1500.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            if (bitmap != null) {
                int exifOrientation;
                int rotationInDegrees = 0;
                try {
                    // The orientation is read from the file's EXIF tag; if the file cannot be
                    // read, it falls back to normal orientation.
                    ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
                    exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException e) {
                    exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                    Log.e(TAG, e.getLocalizedMessage());
                }

                // Only the three plain rotations map to degrees; mirrored or other orientations
                // stay at 0.
                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotationInDegrees = 90;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotationInDegrees = 180;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotationInDegrees = 270;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Re-encoded to JPEG bytes at quality 80 so the preview-result branch above can
                // decode it from ResultHolder like an in-app camera result.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] image = stream.toByteArray();

                // store and pass in bitmap for preview
                ResultHolder.dispose();
                ResultHolder.setImage(image);
                ResultHolder.setRotation(rotationInDegrees);

                Intent cameraIntent = new Intent(this, CameraPreviewActivity.class);
                startActivityForResult(cameraIntent, PREVIEW_ACTIVITY);
            }
        } else if (requestCode == PLAY_SETTINGS_ACTIVITY && resultCode == RESULT_OK) {
            onPlaySettingsChanged();
        }

        // super runs for every request code, after this class's handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hook called after the settings screen returns RESULT_OK; empty by default.
     */
    protected void onPlaySettingsChanged() {
    }

    /**
     * Hook called once a successful upload has stored the image URL on the punch; empty by
     * default.
     */
    protected void updateImageUrl(Punch punch) {
    }

    /**
     * Reassigning the parameter changes only the local reference, so the caller's full-size
     * bitmap, which goes on to the gallery, keeps its size.
     */
    private void uploadImage(final Punch punch, Bitmap bitmap){
        bitmap = ImageUtils.resize(bitmap, 1000, 1000);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
        byte[] image = stream.toByteArray();

        final StorageReference reference = FirebaseStorage.getInstance().getReference();
        // Each upload gets its own object under the signed-in user's folder, named by timestamp
        // with an "_a.jpg" suffix.
        final StorageReference photoRef = reference.child("users/" + FirebaseAuth.getInstance().getUid() + "/" + Strings.getTimestampString() + "_a.jpg");

        UploadTask uploadTask = photoRef.putBytes(image);

        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Percent sent, e.g. 50,000 of 200,000 bytes gives 25.0; it is only logged.
                double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                Log.d(TAG, "upload progress: " + progress);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Runs when the upload finishes; the punch passed in at upload time receives the
                // reference's string form, even if mCurrentPunch has changed since.
                String url = taskSnapshot.getMetadata().getReference().toString();
                punch.setImageUrl(url);
                updateImageUrl(punch);

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                UiUtils.showAlertDialog(CommonMapActivity.this, "Failed to upload photo.");
            }
        });
    }

    /**
     * Single 800 ms pulse at the device's default strength.
     */
    protected void vibrateShort() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(800, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * Five 1.5 s pulses at amplitude 255 separated by 0.5 s pauses; the leading 0 means no start
     * delay and -1 means no repeat, about 9.5 s in all.
     */
    protected void vibrateLong() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(
                VibrationEffect.createWaveform(new long[]{0, 1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500}, new int[]{0, 255, 0, 255, 0, 255, 0, 255, 0, 255}, -1));
    }

    protected void vibrateLongWithAudio() {
        vibrateLong();
        playPunchSound();
    }

    /**
     * When the error-sound preference is off, this does nothing at all, vibration included.
     */
    protected void vibrateLongWithErrorSound() {
        if (RenriRexPreferences.getInstance().isErrorSoundEnabled()) {
            vibrateLong();
            playErrorSound();
        }
    }

    protected void playPunchSound() {
        SoundManager.getInstance(this).playPunchSound();
    }

    protected void playShortPunchSound() {
        SoundManager.getInstance(this).playShortPunchSound();
    }

    /**
     * Checks the preference itself, so callers that skip vibrateLongWithErrorSound also respect
     * it.
     */
    protected void playErrorSound() {
        if (RenriRexPreferences.getInstance().isErrorSoundEnabled()) {
            SoundManager.getInstance(this).playErrorSound(4);
        }
    }

    /**
     * Returns true as soon as any attached DialogFragment is visible; an empty fragment list gives
     * false.
     */
    protected boolean isAnyDialogFragmentShowing() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof DialogFragment && f.isVisible()) {
                return true;
            }
        }
        return false;
    }
}
