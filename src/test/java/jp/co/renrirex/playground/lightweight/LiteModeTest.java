/*
 * Robolectric tests that drive the lite mode end to end and then read back what it stored. Every
 * test first calls seed, which loads the in-memory store from JSON and signs a user up. Most tests
 * then move the simulated GPS fix with moveTo and open LiteTopActivity from DrawerActivity's
 * toolbar camera button. They tap through its screens and dialogs and finally query the
 * liteActivities documents and their visits subcollection. The helpers share mUid, set by seed,
 * and mFixTime, set in setUp and advanced by moveTo. Each action a helper performs is followed by
 * settle() before anything is read.
 */
package jp.co.renrirex.playground.lightweight;

import static jp.co.renrirex.playground.Screens.clickRowWithText;
import static jp.co.renrirex.playground.Screens.drainStarted;
import static jp.co.renrirex.playground.Screens.layout;
import static jp.co.renrirex.playground.Screens.nextStarted;
import static jp.co.renrirex.playground.Screens.texts;
import static jp.co.renrirex.playground.TestSupport.freshStore;
import static jp.co.renrirex.playground.TestSupport.resetPreferences;
import static jp.co.renrirex.playground.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.settings.LiteSettingsActivity;
import jp.co.renrirex.playground.map.camera.LiteCameraActivity;
import jp.co.renrirex.playground.map.camera.ResultHolder;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.CurrentUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The lightweight mode (rogaining camera), opened from the top list's camera button: its event
 * list, play with photos taken at spots where the device is, the visits recorded, the result and
 * the lite settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi") // a phone's screen: the result's 200dp map fits its markers 100px inside its edges
public class LiteModeTest {

    // Where play starts, and two spots of the event about 300 m from it.
    static final double[] HERE = {35.6560, 139.7480};
    /**
     * TOWER and POND are exactly the locations of the spots tower (number 10) and pond (number 20)
     * in EVENTS, so a photo taken at either lands on that spot and adds its number as score.
     */
    static final double[] TOWER = {35.6586, 139.7454};
    static final double[] POND = {35.6540, 139.7500};

    /**
     * Two events: park is public, sits at HERE and has the two spots; members has public set to
     * false, so the event list must leave it out. Both have ymdStart/ymdEnd bounds that bracket
     * the current date.
     */
    static final String EVENTS = "{"
            + "\"liteEvents/park\": {\"name\": \"Shiba Park Photo Rogaine\", \"public\": true, \"country\": \"jp\","
            + "  \"subdivision\": \"13\", \"ymdStart\": 20200101, \"ymdEnd\": 20991231, \"radius\": 2000,"
            + "  \"location\": {\"$geopoint\": [35.6560, 139.7480]}},"
            + "\"liteEvents/park/spots/tower\": {\"name\": \"Tower\", \"number\": 10,"
            + "  \"location\": {\"$geopoint\": [35.6586, 139.7454]}},"
            + "\"liteEvents/park/spots/pond\": {\"name\": \"Pond\", \"number\": 20,"
            + "  \"location\": {\"$geopoint\": [35.6540, 139.7500]}},"
            + "\"liteEvents/members\": {\"name\": \"Members Only Walk\", \"public\": false, \"country\": \"jp\","
            + "  \"ymdStart\": 20200101, \"ymdEnd\": 20991231, \"location\": {\"$geopoint\": [35.6560, 139.7480]}}"
            + "}";

    /**
     * JUnit gives each test an empty folder and deletes it afterwards; setUp points
     * FirebaseStorage at it, so uploaded photos never outlive a test.
     */
    @Rule
    public TemporaryFolder storageDir = new TemporaryFolder();

    /**
     * The signed-up user's id, read from FirebaseAuth in seed and compared with the userId the app
     * writes.
     */
    private String mUid;
    /**
     * Timestamp of the last simulated fix; setUp starts it at the wall clock and each moveTo adds
     * a second, so every fix is newer than the one before.
     */
    private long mFixTime;

    @Before
    public void setUp() throws Exception {
        // Set before any screen is built, so every storage call in the test sees this folder.
        System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, storageDir.getRoot().getAbsolutePath());
        // Preferences and the cached user info are reset so that state from an earlier test cannot
        // leak into this one.
        resetPreferences();
        CurrentUserInfo.getInstance().clear();
        // Location permissions are granted up front, so play can read fixes without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        mFixTime = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        // Cleared so that later test classes do not inherit a path to a folder JUnit has already
        // deleted.
        System.clearProperty(FirebaseStorage.STORAGE_DIR_PROPERTY);
    }

    /** Seeds the store and signs up Hanako. */
    private void seed(String json) throws Exception {
        freshStore(json);
        // The uid is read only after settle, once the sign-up task has had its turn to run.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("hanako@example.com", "secret123");
        settle();
        mUid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("displayName", "Hanako");
        user.put("agreedVersion", 1);
        // A users document carrying the display name that the result screen's nameLabel is later
        // expected to show.
        FirebaseFirestore.getInstance().collection("users").document(mUid).set(user);
        settle();
    }

    /** The device's GPS fix moves to the point. */
    private void moveTo(double[] at) {
        // Three calls in a row give fix times of start + 1000, + 2000 and + 3000 ms.
        mFixTime += 1000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at[0]);
        location.setLongitude(at[1]);
        // An accuracy of 5 m marks the fix as precise.
        location.setAccuracy(5f);
        location.setTime(mFixTime);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + mFixTime);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands this fix to the listeners registered with it.
        shadowOf(manager).simulateLocation(location);
        settle();
    }

    private static DrawerActivity startApp() {
        // setup() takes the drawer through create, start and resume before it is laid out.
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();
        layout(drawer);
        // Intents queued while the drawer launched are dropped here, so the nextStarted in open
        // sees only the one caused by the camera button.
        drainStarted(drawer);
        return drawer;
    }

    private static LiteTopActivity open(Activity from) {
        // The class check makes a tap that opened some other screen fail here, not later; the
        // activity is then built from that same intent so its extras reach it.
        Intent intent = nextStarted(from);
        assertNotNull("the lite mode opens", intent);
        assertEquals(LiteTopActivity.class.getName(), intent.getComponent().getClassName());
        LiteTopActivity lite = Robolectric.buildActivity(LiteTopActivity.class, intent).setup().get();
        settle();
        layout(lite);
        return lite;
    }

    /** The top list's camera button (the toolbar's action view) opens the lite mode. */
    private static LiteTopActivity openFromTop(DrawerActivity drawer) {
        Toolbar toolbar = drawer.findViewById(R.id.toolbar);
        // The camera button is the menu item's action view, so its view is clicked rather than the
        // menu item being selected.
        toolbar.getMenu().findItem(R.id.camera_button).getActionView().performClick();
        settle();
        return open(drawer);
    }

    private static Fragment shown(LiteTopActivity lite) {
        settle();
        layout(lite);
        // Returns null when no fragment sits in the container yet.
        return lite.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void tapTopRow(LiteTopActivity lite, String title) {
        clickRowWithText(lite, lite.findViewById(R.id.recycler_view), title);
        settle();
    }

    /**
     * Runs the fragment change alone and lays the new screen out, as a device draws it before the
     * store's answers come back (the map fits its markers into its laid-out size).
     */
    private static void drawnBeforeTheStoreAnswers(LiteTopActivity lite) {
        // Runs main-looper tasks one at a time until the container holds a fragment with a view
        // that is not LitePlayFragment. If the queue empties before that happens, assertFalse
        // fails the test rather than letting it loop forever. The screen is laid out before
        // settle, so the result map already has its size when the stored data arrives.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Fragment current = lite.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        while (current == null || current.getView() == null || current instanceof LitePlayFragment) {
            assertFalse("the next screen comes", looper.isIdle());
            looper.runOneTask();
            current = lite.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        layout(lite);
        settle();
    }

    /** Taps the row of the latest list dialog at the position. */
    private static void chooseInDialog(int position) {
        // Assumes the latest dialog is an appcompat AlertDialog with a list; the position is
        // passed as the row id as well.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, position, position);
        settle();
    }

    /** Taps the text in the latest dialog (the stand-in LovelyChoiceDialog's rows). */
    private static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Matches the exact text only; on failure the message lists every text in the dialog.
        View row = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in " + texts(dialog.getWindow().getDecorView()), row);
        row.performClick();
        settle();
    }

    /**
     * Depth-first, parent before children, and returns the first TextView whose whole text equals
     * the given one, so a row that merely contains the text is not matched.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The camera button; the in-app camera screen hands back a picture, as LiteCameraActivity does. */
    private static void takePhoto(LiteTopActivity lite) {
        // Asserts that the button opens the in-app camera screen, then answers for it without
        // running it.
        lite.findViewById(R.id.cameraButton).performClick();
        settle();
        Intent toCamera = nextStarted(lite);
        assertNotNull("the camera opens", toCamera);
        assertEquals(LiteCameraActivity.class.getName(), toCamera.getComponent().getClassName());
        // A 64x48 solid green bitmap compressed to JPEG at quality 90 gives small image bytes.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 140, 60));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The picture travels through ResultHolder, not through the result intent, whose data is
        // null. dispose runs first so a previous photo's bytes cannot be read instead.
        ResultHolder.dispose();
        ResultHolder.setImage(jpeg.toByteArray());
        shadowOf(lite).receiveResult(toCamera, Activity.RESULT_OK, null);
        settle();
    }

    /** Pauses, then finishes through the finish button's dialog, declining the finish photo. */
    private static void finish(LiteTopActivity lite) {
        // playButton pauses play; finishButton then opens a list dialog whose first row is chosen,
        // and a second dialog asks about a finish photo, which its negative button declines.
        lite.findViewById(R.id.playButton).performClick();
        settle();
        lite.findViewById(R.id.finishButton).performClick();
        settle();
        chooseInDialog(0);
        AlertDialog photo = (AlertDialog) ShadowDialog.getLatestDialog();
        photo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    private static List<DocumentSnapshot> documents(com.google.firebase.firestore.Query query) {
        // getResult is read after settle; Task.getResult throws if the task has not completed or
        // has failed, which fails the test.
        Task<QuerySnapshot> task = query.get();
        settle();
        return task.getResult().getDocuments();
    }

    /**
     * One entry per document in query order, with null where a document lacks the field.
     */
    private static List<Object> field(List<DocumentSnapshot> documents, String name) {
        List<Object> values = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            values.add(document.get(name));
        }
        return values;
    }

    /** The left texts of the visit rows: Start, each control's score, Finish. */
    private static List<String> visitRows(LiteTopActivity lite) {
        // Laid out first so the RecyclerView has bound child views; only rows that exist as
        // children are read.
        layout(lite);
        RecyclerView list = lite.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.left_text)).getText().toString());
        }
        return rows;
    }

    @Test
    public void photosTakenAtTheEventsSpotsAreRecordedAsScoredVisitsAndShownInTheResult() throws Exception {
        // The fix is set at HERE before the lite mode opens, so the park event is the one near the
        // device.
        seed(EVENTS);
        moveTo(HERE);
        LiteTopActivity lite = openFromTop(startApp());

        // The event list shows the store's public lite events.
        tapTopRow(lite, lite.getString(R.string.events));
        // Back returns from the event list to the top list before the start row is tapped.
        assertTrue(shown(lite) instanceof LiteEventListFragment);
        List<String> events = texts(lite.findViewById(R.id.list));
        assertTrue(events.toString(), events.contains("Shiba Park Photo Rogaine"));
        assertFalse(events.toString(), events.contains("Members Only Walk"));
        lite.getOnBackPressedDispatcher().onBackPressed();
        settle();

        // Start: the event near here is offered; play starts without a photo.
        tapTopRow(lite, lite.getString(R.string.start));
        tapInDialog("Shiba Park Photo Rogaine");
        assertTrue(shown(lite) instanceof LitePlayFragment);
        lite.findViewById(R.id.playButton).performClick();
        settle();
        // After the play button, the dialog's second row is chosen, which starts play without a
        // photo.
        chooseInDialog(1);

        // Each move comes before its photo, so the photo is placed at the tower, then at the pond,
        // giving the rows 10 and 20 after Start.
        moveTo(TOWER);
        takePhoto(lite);
        moveTo(POND);
        takePhoto(lite);
        assertEquals(List.of("Start", "10", "20"), visitRows(lite));
        // Leaving is refused during play.
        lite.getOnBackPressedDispatcher().onBackPressed();
        settle();
        // The toast text and the play screen still being shown together prove that back was
        // refused.
        assertEquals(lite.getString(R.string.back_button_disabled_during_play), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(lite) instanceof LitePlayFragment);
        finish(lite);

        List<DocumentSnapshot> activities = documents(FirebaseFirestore.getInstance().collection("liteActivities"));
        // One run only; its score of 30 is tower's 10 plus pond's 20, from two control spots.
        assertEquals(1, activities.size());
        DocumentSnapshot run = activities.get(0);
        assertEquals(mUid, run.getString("userId"));
        assertEquals("park", run.getString("eventId"));
        assertEquals("finished", run.getString("status"));
        assertEquals(Long.valueOf(2), run.getLong("numControlSpots"));
        assertEquals(Long.valueOf(30), run.getLong("score"));
        // Ordered by timestamp, the visits read start, control, control, finish; subList(1, 3)
        // takes the two controls' spot ids.
        List<DocumentSnapshot> visits = documents(run.getReference().collection("visits").orderBy("timestamp"));
        assertEquals(List.of("start", "control", "control", "finish"), field(visits, "type"));
        assertEquals(List.of("tower", "pond"), field(visits, "estimatedSpotId").subList(1, 3));
        assertEquals(new GeoPoint(TOWER[0], TOWER[1]), visits.get(1).getGeoPoint("location"));
        assertEquals(new GeoPoint(POND[0], POND[1]), visits.get(2).getGeoPoint("location"));
        // A non-null imageUrl on the first control shows that its photo was uploaded.
        assertNotNull(visits.get(1).getString("imageUrl"));

        // Back after finishing shows the result.
        lite.getOnBackPressedDispatcher().onBackPressed();
        // The result screen is drawn before the stored data comes back, as on a device; the xxhdpi
        // qualifier above gives its map room for the markers.
        drawnBeforeTheStoreAnswers(lite);
        assertTrue(shown(lite) instanceof LiteResultFragment);
        assertEquals("Hanako", ((TextView) lite.findViewById(R.id.nameLabel)).getText().toString());
        assertEquals("Shiba Park Photo Rogaine", ((TextView) lite.findViewById(R.id.eventLabel)).getText().toString());
        // The labels are the run's two control spots with the cp suffix and its score of 30 with
        // the pt suffix.
        assertEquals("2 cp", ((TextView) lite.findViewById(R.id.spotsLabel)).getText().toString());
        assertEquals("30 pt", ((TextView) lite.findViewById(R.id.scoreLabel)).getText().toString());
        assertEquals(List.of("Start", "10", "20", "Finish"), visitRows(lite));
        // Finishing at the pond scores no third visit there.
        assertEquals(Long.valueOf(30), documents(FirebaseFirestore.getInstance().collection("liteActivities"))
                .get(0).getLong("score"));
    }

    @Test
    public void aPhotoAwayFromEverySpotIsRecordedUnscored() throws Exception {
        // The fix stays at HERE for the photo, about 300 m from each spot.
        seed(EVENTS);
        moveTo(HERE);
        LiteTopActivity lite = openFromTop(startApp());
        tapTopRow(lite, lite.getString(R.string.start));
        tapInDialog("Shiba Park Photo Rogaine");
        lite.findViewById(R.id.playButton).performClick();
        settle();
        chooseInDialog(1);

        takePhoto(lite);

        // The photo still makes a control visit, shown with score 0.
        assertEquals(List.of("Start", "0"), visitRows(lite));
        DocumentSnapshot run = documents(FirebaseFirestore.getInstance().collection("liteActivities")).get(0);
        List<DocumentSnapshot> visits = documents(run.getReference().collection("visits").orderBy("timestamp"));
        assertEquals(List.of("start", "control"), field(visits, "type"));
        assertEquals(Long.valueOf(0), visits.get(1).getLong("score"));
        // No estimatedSpotId is stored, and the visit's location is HERE itself.
        assertNull(visits.get(1).getString("estimatedSpotId"));
        assertEquals(new GeoPoint(HERE[0], HERE[1]), visits.get(1).getGeoPoint("location"));
    }

    @Test
    public void anActivityStillPlayingIsResumedWhenTheAppStarts() throws Exception {
        seed(EVENTS);
        // The run was started 20 minutes ago and already holds one control scored 10.
        long started = System.currentTimeMillis() - 20 * 60 * 1000;
        Map<String, Object> activity = new HashMap<>();
        activity.put("userId", mUid);
        activity.put("eventId", "park");
        activity.put("eventName", "Shiba Park Photo Rogaine");
        activity.put("sourceType", "appPlay");
        activity.put("status", "playing");
        activity.put("createdDate", new Date(started));
        activity.put("startDate", new Date(started));
        activity.put("pausedSecs", 0.0);
        activity.put("duration", 600);
        activity.put("numControlSpots", 1);
        activity.put("score", 10);
        activity.put("isScoreFixed", false);
        // A fixed id, run1, lets the test check later that the resumed run is this document rather
        // than a new one.
        DocumentReference runRef = FirebaseFirestore.getInstance().collection("liteActivities").document("run1");
        runRef.set(activity);
        // The start visit at HERE and a control at the tower ten minutes later, matching the run's
        // count of 1 and score of 10.
        runRef.collection("visits").document("v1").set(visit("run1", "start", started, HERE, 0, null));
        runRef.collection("visits").document("v2").set(visit("run1", "control", started + 600_000, TOWER, 10, "tower"));
        settle();
        // The fix is moved before the app starts, so the first photo after resuming lands at the
        // pond.
        moveTo(POND);

        // The camera button is never tapped: open(drawer) asserts that the drawer itself started
        // the lite mode because a run is still playing.
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();
        LiteTopActivity lite = open(drawer);

        assertTrue(shown(lite) instanceof LitePlayFragment);
        assertEquals(List.of("Start", "10"), visitRows(lite));
        // The camera button is visible, so play is active again, not merely shown.
        assertEquals(View.VISIBLE, lite.findViewById(R.id.cameraButton).getVisibility());
        takePhoto(lite);
        assertEquals(List.of("Start", "10", "20"), visitRows(lite));
        DocumentSnapshot run = documents(FirebaseFirestore.getInstance().collection("liteActivities")).get(0);
        // The same run1 document is updated: 2 control spots and 30 points, tower's 10 plus pond's
        // 20.
        assertEquals("run1", run.getId());
        assertEquals(Long.valueOf(2), run.getLong("numControlSpots"));
        assertEquals(Long.valueOf(30), run.getLong("score"));
    }

    private static Map<String, Object> visit(String activityId, String type, long time, double[] at, int score,
            String spotId) {
        // elapsedSecs is always 0 and isScoreFixed always false; estimatedSpotId is written only
        // when spotId is non-null, so a start visit has no such field.
        Map<String, Object> visit = new HashMap<>();
        visit.put("activityId", activityId);
        visit.put("type", type);
        visit.put("timestamp", new Date(time));
        visit.put("elapsedSecs", 0);
        visit.put("location", new GeoPoint(at[0], at[1]));
        visit.put("score", score);
        visit.put("isScoreFixed", false);
        if (spotId != null) {
            visit.put("estimatedSpotId", spotId);
        }
        return visit;
    }

    /** A JPEG in the app's cache, as the system photo picker hands one back. */
    private static Uri pictureFile(Context context, String name, int color) throws Exception {
        // A solid-colour 64x48 JPEG; the name and colour differ per call, so two picked files have
        // different contents.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The system photo picker the screen opened; the user picks one picture there. */
    private static void pickOnePicture(LiteTopActivity lite, Uri picture) {
        // Expects a for-result chooser wrapping ACTION_PICK, and answers that same request with
        // one Uri as data.
        ShadowActivity.IntentForResult request = shadowOf(lite).getNextStartedActivityForResult();
        assertNotNull("the photo picker opens", request);
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(lite).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        settle();
    }

    @Test
    public void aSinglePickedPhotoMakesAnActivityAndPhotosAddedToItAreUploadedToo() throws Exception {
        seed(EVENTS);
        LiteTopActivity lite = openFromTop(startApp());
        // This row opens the result screen directly, which is expected to have launched the photo
        // picker already.
        tapTopRow(lite, lite.getString(R.string.create_activity_from_photos));
        assertTrue(shown(lite) instanceof LiteResultFragment);

        pickOnePicture(lite, pictureFile(lite, "first.jpg", Color.RED));

        List<DocumentSnapshot> activities = documents(FirebaseFirestore.getInstance().collection("liteActivities"));
        assertEquals(1, activities.size());
        DocumentSnapshot run = activities.get(0);
        assertEquals("photoImport", run.getString("sourceType"));
        // One picked photo gives one visit.
        assertEquals(1, documents(run.getReference().collection("visits")).size());

        // More > Add photos, and one more picture is picked.
        shadowOf(lite).clickMenuItem(R.id.more_button);
        settle();
        // The position of add_photos is looked up by its label rather than fixed, so reordering
        // the menu does not break the test.
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            items.add(actions.getAdapter().getItem(i));
        }
        chooseInDialog(items.indexOf(lite.getString(R.string.add_photos)));
        pickOnePicture(lite, pictureFile(lite, "second.jpg", Color.BLUE));

        run = documents(FirebaseFirestore.getInstance().collection("liteActivities")).get(0);
        // The second photo adds a second visit and raises numControlSpots to 2.
        assertEquals(Long.valueOf(2), run.getLong("numControlSpots"));
        List<DocumentSnapshot> visits = documents(run.getReference().collection("visits"));
        assertEquals(2, visits.size());
        // Both pictures are uploaded, the one added later too.
        assertFalse("imageUrl " + field(visits, "imageUrl"), field(visits, "imageUrl").contains(null));
    }

    @Test
    public void anActivityWithoutVisitsCanBeShared() throws Exception {
        seed(EVENTS);
        // A finished photoImport run with no visits and all counts at zero, found in the history
        // list by its title.
        Map<String, Object> activity = new HashMap<>();
        activity.put("userId", mUid);
        activity.put("title", "Empty Walk");
        activity.put("sourceType", "photoImport");
        activity.put("status", "finished");
        activity.put("createdDate", new Date());
        activity.put("startDate", new Date());
        activity.put("pausedSecs", 0.0);
        activity.put("duration", 0);
        activity.put("numControlSpots", 0);
        activity.put("score", 0);
        activity.put("isScoreFixed", false);
        FirebaseFirestore.getInstance().collection("liteActivities").document("empty").set(activity);
        settle();
        LiteTopActivity lite = openFromTop(startApp());
        tapTopRow(lite, lite.getString(R.string.history));
        assertTrue(shown(lite) instanceof LiteResultListFragment);
        clickRowWithText(lite, lite.findViewById(R.id.list), "Empty Walk");
        assertTrue(shown(lite) instanceof LiteResultFragment);
        // The result screen shows no visit rows at all.
        assertEquals(List.of(), visitRows(lite));

        shadowOf(lite).clickMenuItem(R.id.share_button);
        settle();

        // Even with no visits, share opens a chooser wrapping ACTION_SEND of a JPEG image.
        Intent chooser = shadowOf(lite).getNextStartedActivity();
        assertNotNull("the share chooser opens", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
    }

    @Test
    public void theCameraTypeChosenInTheLiteSettingsIsTheOnePlayOpens() throws Exception {
        seed(EVENTS);
        moveTo(HERE);
        LiteTopActivity lite = openFromTop(startApp());
        tapTopRow(lite, lite.getString(R.string.start));
        // Play starts without an event, so only the camera setting matters here.
        tapInDialog(lite.getString(R.string.start_rogaining_camera_without_event));
        lite.findViewById(R.id.playButton).performClick();
        settle();
        chooseInDialog(1);

        shadowOf(lite).clickMenuItem(R.id.settings_button);
        settle();
        Intent toSettings = nextStarted(lite);
        assertEquals(LiteSettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        LiteSettingsActivity settings = Robolectric.buildActivity(LiteSettingsActivity.class, toSettings).setup().get();
        settle();
        layout(settings);
        Fragment page = settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The preference list's Camera row opens a list dialog; its second entry turns
        // usesExternalCamera on.
        clickRowWithText(settings, ((PreferenceFragmentCompat) page).getListView(), "Camera");
        settle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(null, 1, 1);
        settle();
        assertTrue(RenriRexPreferences.getInstance().usesExternalCamera());
        // The settings screen is finished and its RESULT_OK is handed back to the lite screen, as
        // returning from it would.
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(lite).receiveResult(toSettings, Activity.RESULT_OK, null);
        settle();

        // The camera button now asks the device's camera app for a picture.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(cameraApp);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(cameraApp, capture);
        // Intents queued earlier, among them the settings screen, are dropped, so the next one
        // seen is the camera's.
        drainStarted(lite);
        lite.findViewById(R.id.cameraButton).performClick();
        settle();
        Intent toCamera = shadowOf(lite).getNextStartedActivity();
        assertNotNull(toCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.getAction());
        // EXTRA_OUTPUT is present, so the camera app is handed a Uri to write the picture to.
        assertNotNull(toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }
}
