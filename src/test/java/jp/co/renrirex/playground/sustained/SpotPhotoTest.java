/*
 * Walks the camera punch flow end to end under Robolectric with native graphics. A spot punch on
 * the map, or a lite start, leads to a camera screen; a JPEG is fed to its CameraView listeners,
 * and the test reads the uploaded file from a temporary folder. picture builds a PictureResult by
 * reflection and pictureTaken delivers it. Results between screens are passed by hand with
 * receiveResult, and every screen is built from the exact intent its caller started. The Firestore
 * data is SustainedEventTest.DATA with the category switched to camera punching.
 */
package jp.co.renrirex.playground.sustained;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.lightweight.LiteTopActivity;
import jp.co.renrirex.playground.map.SustainedMapActivity;
import jp.co.renrirex.playground.map.camera.CameraPreviewActivity;
import jp.co.renrirex.playground.map.camera.CameraViewActivity;
import jp.co.renrirex.playground.map.camera.LiteCameraActivity;

/** A photo taken at a spot is previewed, uploaded to Storage and its URL kept with the visit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotPhotoTest {

    /**
     * A fresh folder per test. setUp points the playground.storage.dir property at it, and the
     * tests expect uploads at {folder}/{bucket}/{object path}.
     */
    @Rule
    public TemporaryFolder storageDir = new TemporaryFolder();

    private FirebaseFirestore store;

    @Before
    public void setUp() throws Exception {
        // Set before any screen is built, so uploads made during the test are expected under
        // storageDir; tearDown clears it again.
        System.setProperty("playground.storage.dir", storageDir.getRoot().getAbsolutePath());
        // The same event as SustainedEventTest, its category played with the camera.
        store = TestSupport.freshStore(SustainedEventTest.DATA.replace(
                "\"punchType\": \"manual\"", "\"punchType\": \"camera\""));
        Steps.grantLocation();
    }

    @After
    public void tearDown() {
        System.clearProperty("playground.storage.dir");
    }

    /** What the camera hands over: a JPEG picture of the given size. */
    static PictureResult picture(int width, int height, int rotation) throws Exception {
        // The bitmap is a single colour at the requested size, compressed as JPEG at quality 90,
        // so the decoded upload can be checked by its width and height.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // PictureResult is built from its nested Stub class, reached by reflection with access
        // checks turned off. Stub's data field takes the JPEG bytes and its rotation field the
        // degrees.
        Class<?> stubClass = Class.forName("com.otaliastudios.cameraview.PictureResult$Stub");
        Constructor<?> stubConstructor = stubClass.getDeclaredConstructor();
        stubConstructor.setAccessible(true);
        Object stub = stubConstructor.newInstance();
        stubClass.getField("data").set(stub, jpeg.toByteArray());
        stubClass.getField("rotation").set(stub, rotation);
        Constructor<PictureResult> constructor = PictureResult.class.getDeclaredConstructor(stubClass);
        constructor.setAccessible(true);
        return constructor.newInstance(stub);
    }

    /** The camera device took the picture: the listeners the screen added to its CameraView hear it. */
    @SuppressWarnings("unchecked")
    static void pictureTaken(Activity screen, PictureResult result) throws Exception {
        // Reads CameraView's non-public listener list, which holds the listeners the screen added,
        // and calls onPictureTaken on each directly without any camera. An empty list fails the
        // test, because the picture would reach nobody.
        CameraView cameraView = screen.findViewById(R.id.camera);
        Field field = CameraView.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        List<CameraListener> listeners = (List<CameraListener>) field.get(cameraView);
        assertTrue("the screen listens to its camera", !listeners.isEmpty());
        for (CameraListener listener : listeners) {
            listener.onPictureTaken(result);
        }
        TestSupport.settle();
    }

    /**
     * Sends a down and an up event at (1, 1) in the view, 50 ms apart, through dispatchTouchEvent.
     * The view's touch handling therefore runs as it would for a finger, not only the click path
     * that performClick takes.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        TestSupport.settle();
    }

    @Test
    public void photoAtPunchedSpotIsPreviewedUploadedAndItsUrlStoredOnTheVisit() throws Exception {
        String uid = Steps.signUp("mika@example.org");
        SustainedMapActivity map = Robolectric.buildActivity(SustainedMapActivity.class, new Intent()
                .putExtra("key_event_id", "park").putExtra("key_category_id", "four")).setup().get();
        TestSupport.settle();
        Steps.runStartedLocationService();
        Steps.deviceAt(35.6801, 139.7601);
        map.findViewById(R.id.button).performClick();   // punches the old oak, then asks for the camera
        TestSupport.settle();
        // The map asks for the camera; the system grants it.
        ShadowActivity.PermissionsRequest request =
                shadowOf(map).getLastRequestedPermission();
        // Only the first requested permission is checked to be CAMERA.
        assertNotNull("the map asks for the camera after the punch", request);
        assertEquals(android.Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Both results are 0, which is PackageManager.PERMISSION_GRANTED.
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {0, 0});

        // Granting the permission makes the map start CameraViewActivity, and the camera screen is
        // built from that exact intent.
        Intent toCamera = shadowOf(map).getNextStartedActivity();
        assertEquals(CameraViewActivity.class.getName(), toCamera.getComponent().getClassName());
        CameraViewActivity camera = Robolectric.buildActivity(CameraViewActivity.class, toCamera)
                .setup().get();
        // 640×480 with rotation 0: there is nothing to turn, so the preview and the stored file
        // both stay 640 wide and 480 high.
        pictureTaken(camera, picture(640, 480, 0));

        // Follows the activity the camera started after the picture; its image view must show the
        // full 640-wide bitmap.
        CameraPreviewActivity preview = Screens.follow(camera, CameraPreviewActivity.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.image)).getDrawable())
                .getBitmap();
        assertEquals(640, shown.getWidth());
        // The done button is tapped through touch events and must finish the preview with
        // RESULT_OK.
        tap(preview.findViewById(R.id.doneButton));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // Results are delivered by hand, innermost first. The preview's result reaches the camera,
        // which then finishes OK itself; the camera's result reaches the map, which must then
        // store the photo with the visit.
        shadowOf(camera).receiveResult(preview.getIntent(), Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(map).receiveResult(toCamera, Activity.RESULT_OK, null);
        TestSupport.settle();

        QuerySnapshot visits = Steps.await(store.collection("sustainedActivities")
                .document("four_" + uid).collection("visits").get());
        assertEquals(1, visits.size());
        DocumentSnapshot visit = visits.getDocuments().get(0);
        String url = visit.getString("imageUrl");
        assertNotNull("the photo's URL is stored on the visit", url);
        // The URL must point into the bucket under users/{uid}/ with an object name ending in
        // _a.jpg; the rest of the name is not checked.
        String prefix = "gs://sample-bucket.example/users/" + uid + "/";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("_a.jpg"));
        File file = new File(storageDir.getRoot(),
                "sample-bucket.example/" + url.substring("gs://sample-bucket.example/".length()));
        assertTrue("the photo is in Storage", file.isFile());
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // The stored file is decoded back to check that it kept the 640×480 size.
        Bitmap stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(640, stored.getWidth());
        assertEquals(480, stored.getHeight());
    }

    @Test
    public void litePlayStartsWithAPhotoThatIsUploadedForTheStartVisit() throws Exception {
        String uid = Steps.signUp("sora@example.org");
        // On the lite top screen, tapping Start and then the play button opens a choice dialog
        // whose first row starts play with a photo.
        LiteTopActivity top = Robolectric.buildActivity(
                LiteTopActivity.class).setup().get();
        TestSupport.settle();
        Steps.tapText(top, top.getString(R.string.start));
        top.findViewById(R.id.playButton).performClick();
        TestSupport.settle();
        AlertDialog choices = (AlertDialog)
                ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 0, 0);   // "take a photo and start"
        TestSupport.settle();

        // That choice starts LiteCameraActivity. Here the camera screen itself finishes with
        // RESULT_OK right after the picture, with no preview screen in between.
        Intent toCamera = shadowOf(top).getNextStartedActivity();
        assertEquals(LiteCameraActivity.class.getName(),
                toCamera.getComponent().getClassName());
        LiteCameraActivity camera = Robolectric.buildActivity(
                LiteCameraActivity.class, toCamera).setup().get();
        // A portrait 480×640 picture with rotation 90.
        pictureTaken(camera, picture(480, 640, 90));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(top).receiveResult(toCamera, Activity.RESULT_OK, null);
        TestSupport.settle();

        // The lite activity is found by userId rather than by a fixed document id, and it must be
        // the only one. Its visits must hold a single start visit carrying imageUrl.
        QuerySnapshot activities = Steps.await(store.collection("liteActivities")
                .whereEqualTo("userId", uid).get());
        assertEquals(1, activities.size());
        QuerySnapshot visits = Steps.await(activities.getDocuments().get(0).getReference()
                .collection("visits").get());
        assertEquals(1, visits.size());
        DocumentSnapshot visit = visits.getDocuments().get(0);
        assertEquals("start", visit.getString("type"));
        String url = visit.getString("imageUrl");
        assertNotNull("the photo's URL is stored on the start visit", url);
        File file = new File(storageDir.getRoot(),
                "sample-bucket.example/" + url.substring("gs://sample-bucket.example/".length()));
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        Bitmap stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Taken turned by 90 degrees: stored upright.
        assertEquals(640, stored.getWidth());
        assertEquals(480, stored.getHeight());
    }
}
