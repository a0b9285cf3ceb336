/*
 * Robolectric tests, with native graphics, of photos kept in Storage and shown from a run's
 * result. The playground.storage.dir property points at a fresh folder for each test. One test
 * uploads a real JPEG through FirebaseStorageUtils and checks that PhotoPagerActivity decodes it
 * at full size. The other checks that an organiser's tap on a photo, made after the pager is
 * recreated, is returned in the result intent and saved on the visit document. Both seed the store
 * with seedRunWithPhoto, then open ResultActivity and follow its photo menu item to the pager.
 */
package jp.co.renrirex.playground.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.result.ResultActivity;
import jp.co.renrirex.playground.map.result.photo.PhotoPagerActivity;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;

/** Images kept in Storage are shown through Glide: a run's photo opened from its result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageImageTest {

    /**
     * A new folder for each test, deleted by JUnit afterwards; it holds the storage directory and
     * the uploaded JPEG.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Each test gets an empty storage folder, so uploads from one test never reach another;
        // tearDown clears the property again.
        System.setProperty("playground.storage.dir", folder.newFolder("storage").getAbsolutePath());
    }

    @After
    public void tearDown() {
        System.clearProperty("playground.storage.dir");
    }

    /**
     * Unlike Ui.at, this is not truncated to whole seconds; no test here checks a span between two
     * such values.
     */
    private static String at(long secondsFromNow) {
        return "{\"$timestamp\": \"" + Instant.now().plusSeconds(secondsFromNow) + "\"}";
    }

    /** Measures and lays out the window, as a frame would. */
    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Exact 1080 × 1920 specs give every view a size without waiting for a real frame.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** A finished run whose punch at the bridge carries the photo at imageUrl. */
    private static void seedRunWithPhoto(String imageUrl) throws Exception {
        // A start 3600 s ago and an end 1800 s ago match duration 1800, and the Bridge punch 3000
        // s ago matches its 600 s split. The course has a single control, and imageUrl is filled
        // with the given URL.
        TestSupport.freshStore(("""
                {"events/e1": {"name": "Park Run", "country": "jp", "public": true, "map": "none"},
                 "events/e1/categories/k1": {"name": "Long", "type": "score", "course": "c1",
                   "punchType": "camera", "durationMinutes": 60, "public": true},
                 "events/e1/courses/c1": {"name": "C1", "type": "score", "start": "s", "finish": "f",
                   "controls": {"p1": 30}},
                 "events/e1/spots/s": {"name": "Gate", "location": {"$geopoint": [35.6580, 139.7450]}},
                 "events/e1/spots/p1": {"name": "Bridge", "location": {"$geopoint": [35.6600, 139.7450]}},
                 "events/e1/spots/f": {"name": "Pond", "location": {"$geopoint": [35.6580, 139.7475]}},
                 "users/runner": {"displayName": "Runner"},
                 "activities/a1": {"user": "runner", "event": "e1", "category": "k1", "course": "c1",
                   "courseType": "score", "eventName": "Park Run", "categoryName": "Long",
                   "status": "finished", "startDate": %s, "endDate": %s, "duration": 1800, "score": 30},
                 "activities/a1/visits/v1": {"type": "control", "spot": "p1", "number": 30,
                   "split": 600, "timestamp": %s, "imageUrl": "%s"}}
                """).formatted(at(-3600), at(-1800), at(-3000), imageUrl));
    }

    @Test
    public void uploadedPhotoOfAPunchOpensFullSizeInThePhotoPager() throws Exception {
        // A 640x480 JPEG uploaded the way the app uploads a picked file.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // A solid colour is enough, because only the picture's size is checked.
        picture.eraseColor(Color.rgb(200, 80, 40));
        File jpeg = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // Quality 90 affects only compression; the pixel size stays 640 × 480.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AtomicReference<String> url = new AtomicReference<>();
        // The promise's done callback stores the URL, and settle lets the upload finish before the
        // URL is read.
        FirebaseStorageUtils.uploadFilePromise(RuntimeEnvironment.getApplication(),
                Uri.fromFile(jpeg), "users/runner").done(url::set);
        TestSupport.settle();
        assertNotNull("the upload gives the object's gs URL", url.get());

        // A finished run whose punch at the bridge carries that photo.
        seedRunWithPhoto(url.get());

        // Opens a1 as Runner's result; its photo menu item starts the photo pager.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra(ResultActivity.KEY_ACTIVITY_ID, "a1")
                .putExtra(ResultActivity.KEY_USER_ID, "runner");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        TestSupport.settle();
        shadowOf(result).clickMenuItem(R.id.photo_button);
        Intent toPhotos = shadowOf(result).getNextStartedActivity();
        assertEquals(PhotoPagerActivity.class.getName(), toPhotos.getComponent().getClassName());

        // The pager is built from the exact intent ResultActivity started, so it gets whatever
        // extras that screen put in it.
        PhotoPagerActivity photos = Robolectric.buildActivity(PhotoPagerActivity.class, toPhotos).setup().get();
        layout(photos);
        SubsamplingScaleImageView image = photos.findViewById(R.id.imageView);
        // The image loads asynchronously, so the loop settles up to 50 times and stops once the
        // source width is known.
        for (int i = 0; i < 50 && image.getSWidth() == 0; i++) {
            TestSupport.settle();
        }
        // The source size equals the uploaded JPEG's, so the pager shows the full image rather
        // than a reduced one.
        assertEquals(640, image.getSWidth());
        assertEquals(480, image.getSHeight());
    }

    @Test
    public void adminsStatusTapInThePhotoPagerIsSavedAfterTheScreenIsRecreated() throws Exception {
        // A gs URL that was never uploaded is enough here, because this test checks only the
        // status set by the tap.
        seedRunWithPhoto("gs://sample-bucket.example/users/runner/p.jpg");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("org@example.com", "secret12");
        TestSupport.settle();

        // The organiser's view of the run, as the results open it in organiser mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra(ResultActivity.KEY_ACTIVITY_ID, "a1")
                .putExtra(ResultActivity.KEY_USER_ID, "runner")
                .putExtra(ResultActivity.KEY_IS_ADMIN, true);
        // KEY_IS_ADMIN opens the result in organiser mode, where a tap on the photo sets its
        // status.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        TestSupport.settle();
        shadowOf(result).clickMenuItem(R.id.photo_button);
        Intent toPhotos = shadowOf(result).getNextStartedActivity();

        // The pager is recreated (a rotation) before the organiser taps the photo once.
        ActivityController<PhotoPagerActivity> controller =
                Robolectric.buildActivity(PhotoPagerActivity.class, toPhotos).setup();
        // Recreating before the tap means the status is recorded by the rebuilt instance.
        controller.recreate();
        TestSupport.settle();
        PhotoPagerActivity photos = controller.get();
        layout(photos);
        // A single tap on the photo marks it accepted.
        photos.findViewById(R.id.imageView).performClick();
        // Going back sets the result intent. Pausing, stopping and destroying the pager, then
        // settling, lets the status save finish before the store is read.
        photos.onBackPressed();
        controller.pause().stop().destroy();
        TestSupport.settle();

        // The result intent carries one status for each photo, here only accepted.
        assertEquals(Arrays.asList("accepted"), shadowOf(photos).getResultIntent()
                .getStringArrayListExtra(PhotoPagerActivity.KEY_CHECK_STATUS_LIST));
        // The same status is written to checkStatus on the visit document.
        assertEquals("accepted", Screens.document("activities/a1/visits/v1").getString("checkStatus"));
    }
}
