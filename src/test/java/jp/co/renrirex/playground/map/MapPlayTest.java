/*
 * Robolectric tests of playing a course on the map. openMapController seeds the store from JSON,
 * signs a user up and taps CategoryActivity's play row, then builds MapActivity from the intent
 * that tap sent. It also starts LocationService by hand with the intent the map sent. The tests
 * then move the simulated GPS fix, tap the bottom button or the option list, and check the
 * activities documents and their visits ordered by timestamp. The static app and fixTime are reset
 * by prepareDevice before each test and are shared by the helpers.
 */
package jp.co.renrirex.playground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.location.LocationService;
import jp.co.renrirex.playground.map.event.CategoryActivity;
import jp.co.renrirex.playground.map.result.ResultActivity;
import jp.co.renrirex.playground.settings.RenriRexPreferences;

/**
 * Playing a course on the map, from CategoryActivity's play item to the saved run, with
 * the device's location set through Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPlayTest {

    // Start, two controls and the finish, each about 220 m from the one before.
    static final double[] S = {35.6580, 139.7450};
    /**
     * P1 lies north of S, P2 east of P1 and F south of P2, back on S's latitude.
     */
    static final double[] P1 = {35.6600, 139.7450};
    static final double[] P2 = {35.6600, 139.7475};
    static final double[] F = {35.6580, 139.7475};

    /**
     * The four spot entries, joined into both course JSONs below.
     */
    static final String SPOTS = spot("s", S) + "," + spot("p1", P1) + "," + spot("p2", P2) + ","
            + spot("f", F);

    /** A point course (spots in order), punched by hand within 40 m. */
    static final String POINT_COURSE = "{"
            + "\"events/e1\": {\"name\": \"Park Run\", \"country\": \"jp\", \"public\": true, \"map\": \"none\"},"
            + "\"events/e1/categories/k1\": {\"name\": \"Long\", \"type\": \"point\", \"course\": \"c1\","
            + "  \"punchType\": \"manual\", \"punchRange\": 40, \"durationMinutes\": 90},"
            + "\"events/e1/courses/c1\": {\"name\": \"C1\", \"type\": \"point\", \"start\": \"s\","
            + "  \"finish\": \"f\", \"controlList\": [\"p1\", \"p2\"]},"
            + SPOTS + "}";

    /** A score course with a 10-point quiz at p1; the camera punch type opens the spot's page. */
    static final String QUIZ_COURSE = "{"
            + "\"events/e1\": {\"name\": \"Park Run\", \"country\": \"jp\", \"public\": true, \"map\": \"none\"},"
            + "\"events/e1/categories/k1\": {\"name\": \"Quiz\", \"type\": \"score\", \"course\": \"c1\","
            + "  \"punchType\": \"camera\", \"punchRange\": 40, \"durationMinutes\": 90},"
            + "\"events/e1/courses/c1\": {\"name\": \"C1\", \"type\": \"score\", \"start\": \"s\","
            + "  \"finish\": \"f\", \"controls\": {\"p1\": 20, \"p2\": 30},"
            + "  \"quizzes\": {\"p1\": {\"quiz\": \"q1\", \"point\": 10}}},"
            + "\"events/e1/quizzes/q1\": {\"question\": \"Which river runs here?\", \"choices\": ["
            + "  {\"id\": \"A\", \"answer\": \"Sumida\", \"correct\": false},"
            + "  {\"id\": \"B\", \"answer\": \"Tama\", \"correct\": true}]},"
            + SPOTS + "}";

    /**
     * The test's application, reset in prepareDevice; the helpers use it for strings and system
     * services.
     */
    static Application app;
    /**
     * Time of the last simulated fix; moveTo keeps it strictly increasing.
     */
    private static long fixTime;

    /**
     * For example, spot("s", S) yields an "events/e1/spots/s" entry named "Spot s" at [35.658,
     * 139.745], since Double.toString drops the trailing zeros.
     */
    static String spot(String id, double[] at) {
        return "\"events/e1/spots/" + id + "\": {\"name\": \"Spot " + id + "\", \"location\": {\"$geopoint\": ["
                + at[0] + ", " + at[1] + "]}}";
    }

    @Before
    public void setUp() {
        prepareDevice();
    }

    /**
     * Static and package-visible, so other test classes can prepare the device the same way.
     */
    static void prepareDevice() {
        app = RuntimeEnvironment.getApplication();
        // the preferences singleton outlives a test's application: drop a run saved by another test
        RenriRexPreferences.getInstance().clearActivity();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The fix clock starts at the wall clock.
        fixTime = System.currentTimeMillis();
    }

    /**
     * Seeds the store, signs a user in, taps CategoryActivity's play item and opens the map with
     * the intent it sends; then runs the location service with the intent the map sends.
     */
    static MapActivity openMap(String json) throws Exception {
        // Only the activity is returned; the controller is dropped.
        return openMapController(json).get();
    }

    /** As openMap, keeping the map's controller, to recreate it as a rotation does. */
    static ActivityController<MapActivity> openMapController(String json) throws Exception {
        TestSupport.freshStore(json);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("runner@example.com", "secret12");
        TestSupport.settle();

        // KEY_PLAY_ENABLED set to true is what makes CategoryActivity show the play row.
        Intent categoryIntent = new Intent(app, CategoryActivity.class)
                .putExtra(CategoryActivity.KEY_EVENT_ID, "e1")
                .putExtra(CategoryActivity.KEY_CATEGORY_ID, "k1")
                .putExtra(CategoryActivity.KEY_PLAY_ENABLED, true);
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, categoryIntent)
                .setup().get();
        TestSupport.settle();
        // Laid out at a fixed size so the list has child rows to click.
        layout(category.getWindow().getDecorView());
        clickRowWithText(category.findViewById(R.id.list), app.getString(R.string.play));
        TestSupport.settle();
        // a user without a display name is asked for one first
        enterNameAndConfirm(ShadowDialog.getLatestDialog());
        // Read after the name dialog is confirmed; the play tap is expected to open the map.
        Intent mapIntent = shadowOf(category).getNextStartedActivity();
        assertNotNull("the play item opens the map", mapIntent);

        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup();
        TestSupport.settle();
        // Robolectric records the service start without running it, so the test builds the service
        // itself and calls startCommand with flags 0 and start id 1.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.ACTION_START_NORMAL, serviceIntent.getAction());
        Robolectric.buildService(LocationService.class, serviceIntent).create().startCommand(0, 1);
        TestSupport.settle();
        return map;
    }

    /** Sets the device's GPS location, a few seconds after the last fix. */
    static void moveTo(double[] at) {
        // the service takes at most a fix a second: let the device's clock move on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // For example, with a last fix at 10_000 and a wall clock of 10_500, the new fix is
        // stamped 11_000; a clock further ahead wins instead.
        fixTime = Math.max(fixTime + 1000, System.currentTimeMillis());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at[0]);
        location.setLongitude(at[1]);
        location.setAccuracy(5f);
        location.setTime(fixTime);
        // Taken from SystemClock, which the 2-second idle above has moved on.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        TestSupport.settle();
    }

    /** Taps the bottom button (start, punch, finish, done). */
    static void tapBottomButton(MapActivity map) {
        map.findViewById(R.id.button).performClick();
        TestSupport.settle();
    }

    /** Starts the run at the start spot: the bottom button, then the name dialog's start button. */
    static void startAt(MapActivity map, double[] at) {
        // The fix is set first, so the bottom button acts at that place; a name dialog follows
        // before the run starts.
        moveTo(at);
        tapBottomButton(map);
        enterNameAndConfirm(ShadowDialog.getLatestDialog());
    }

    static void enterNameAndConfirm(Dialog dialog) {
        // Types a name and taps done; it fails with a NullPointerException if the dialog lacks
        // these views.
        EditText name = dialog.findViewById(R.id.edit_display_name);
        name.setText("Runner");
        dialog.findViewById(R.id.button_done).performClick();
        TestSupport.settle();
    }

    /** Opens the map's option list (the list button) and picks the item with that label. */
    static void chooseOption(MapActivity map, int labelRes) {
        // Picks the first item whose label equals the string exactly, and fails with the label if
        // none does.
        map.findViewById(R.id.list_button).performClick();
        TestSupport.settle();
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(labelRes).equals(items.getItem(i))) {
                list.performItemClick(null, i, i);
                TestSupport.settle();
                return;
            }
        }
        throw new AssertionError("no option " + app.getString(labelRes));
    }

    /** Taps the positive button of the latest AlertDialog. */
    static void confirm() {
        // Assumes the latest dialog is an appcompat AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    static String dialogText(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // Texts in depth-first order, one per line.
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join("\n", texts);
    }

    static List<DocumentSnapshot> docs(Query query) {
        Task<com.google.firebase.firestore.QuerySnapshot> task = query.get();
        TestSupport.settle();
        return task.getResult().getDocuments();
    }

    static List<DocumentSnapshot> runs() {
        // Map runs are stored in activities, apart from the lite mode's liteActivities.
        return docs(FirebaseFirestore.getInstance().collection("activities"));
    }

    static List<DocumentSnapshot> visitsInOrder(DocumentSnapshot run) {
        return docs(run.getReference().collection("visits").orderBy("timestamp"));
    }

    static void layout(View root) {
        // Measured exactly at 1080x1920, whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Searches only the rows attached as children and clicks the first one holding a TextView with
     * exactly that text.
     */
    private static void clickRowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void collectTexts(View view, List<String> texts) {
        // Subclasses such as Button and EditText count as TextView too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static boolean hasMarkerAt(MapActivity map, double[] at) {
        // The 1e-9 degree tolerance accepts only the spot positions themselves; mMap is read
        // directly from the activity.
        for (Marker marker : map.mMap.getMarkers()) {
            LatLng p = marker.getPosition();
            if (Math.abs(p.latitude - at[0]) < 1e-9 && Math.abs(p.longitude - at[1]) < 1e-9) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playsPointCourseToFinishAndSavesRun() throws Exception {
        MapActivity map = openMap(POINT_COURSE);
        Button bottom = map.findViewById(R.id.button);
        // the course is drawn: a marker on each spot and a leg line between each two in order
        for (double[] at : Arrays.asList(S, P1, P2, F)) {
            assertTrue(hasMarkerAt(map, at));
        }
        assertEquals(3, map.mMap.getPolylines().size());

        startAt(map, S);
        moveTo(P1);
        // At P1 the bottom button reads punch; the course's punch type is manual.
        assertEquals(app.getString(R.string.punch), bottom.getText().toString());
        tapBottomButton(map);
        moveTo(P2);
        tapBottomButton(map);
        // At least a second of wall time passes before the finish, which the duration >= 1 check
        // relies on.
        Thread.sleep(1100);
        moveTo(F);
        assertEquals(app.getString(R.string.finish_button), bottom.getText().toString());
        tapBottomButton(map);

        List<DocumentSnapshot> runs = runs();
        assertEquals(1, runs.size());
        DocumentSnapshot run = runs.get(0);
        assertEquals("finished", run.getString("status"));
        assertEquals(FirebaseAuth.getInstance().getUid(), run.getString("user"));
        assertEquals("k1", run.getString("category"));
        // Two punches, p1 and p2; start and finish are not counted.
        assertEquals(2L, (long) run.getLong("numActualPunches"));
        long millis = run.getDate("endDate").getTime() - run.getDate("startDate").getTime();
        // The duration is whole seconds, truncated: an elapsed 1700 ms stores 1.
        assertEquals(millis / 1000, (long) run.getLong("duration"));
        assertTrue(run.getLong("duration") >= 1);

        List<String> punched = new ArrayList<>();
        for (DocumentSnapshot visit : visitsInOrder(run)) {
            punched.add(visit.getString("type") + ":" + visit.getString("spot") + ":" + visit.getLong("number"));
        }
        // Controls are numbered 1 and 2 in controlList order; start and finish carry number 0.
        assertEquals(Arrays.asList("start:s:0", "control:p1:1", "control:p2:2", "finish:f:0"), punched);

        // Done opens the run's result
        assertEquals(app.getString(R.string.done), bottom.getText().toString());
        tapBottomButton(map);
        // Done opens ResultActivity with the saved run's id as extra.
        Intent result = shadowOf(map).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(run.getId(), result.getStringExtra(ResultActivity.KEY_ACTIVITY_ID));
    }

    @Test
    public void quizAnswerAtSpotIsScored() throws Exception {
        MapActivity map = openMap(QUIZ_COURSE);
        openQuizAtP1(map);
        DialogFragment quiz = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("Quiz");
        Dialog quizDialog = quiz.getDialog();
        ListView choices = quizDialog.findViewById(R.id.list);
        // Position 1 is choice B, the one marked correct.
        choices.performItemClick(null, 1, 1);
        Button answer = quizDialog.findViewById(R.id.answer_button);
        answer.performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.correct_exclamation), answer.getText().toString());

        DocumentSnapshot run = runs().get(0);
        // The quiz's 10 points plus p1's 20 make a score of 30.
        assertEquals(10L, (long) run.getLong("quizScore"));
        assertEquals(30L, (long) run.getLong("score"));
        // Index 1 is p1's control visit, right after start; the answer is stored by choice id.
        DocumentSnapshot visit = visitsInOrder(run).get(1);
        assertEquals("p1", visit.getString("spot"));
        assertEquals("B", visit.getString("quizAnswer"));
        assertEquals(Boolean.TRUE, visit.getBoolean("quizCorrect"));
        assertEquals(10L, (long) visit.getLong("quizPoint"));
    }

    /** Starts at S and punches at P1; the punch opens the spot's page, whose quiz button opens the quiz. */
    private static void openQuizAtP1(MapActivity map) throws Exception {
        // With the camera punch type, punching opens the Spot dialog, and its quiz button opens
        // the Quiz dialog.
        startAt(map, S);
        moveTo(P1);
        tapBottomButton(map);
        DialogFragment spotPage = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("Spot");
        spotPage.getDialog().findViewById(R.id.quiz_button).performClick();
        TestSupport.settle();
    }

    @Test
    public void aCourseQuizEntryWithoutPointsStillGivesTheSpotItsQuiz() throws Exception {
        // The replace drops the point field from p1's quiz entry, leaving only the quiz id.
        MapActivity map = openMap(QUIZ_COURSE.replace("{\"quiz\": \"q1\", \"point\": 10}", "{\"quiz\": \"q1\"}"));
        openQuizAtP1(map);
        assertNotNull(map.getSupportFragmentManager().findFragmentByTag("Quiz"));
    }

    @Test
    public void quizDialogRecreatedByRotationCloses() throws Exception {
        ActivityController<MapActivity> controller = openMapController(QUIZ_COURSE);
        MapActivity map = controller.get();
        openQuizAtP1(map);
        assertNotNull(map.getSupportFragmentManager().findFragmentByTag("Quiz"));

        // recreate rebuilds the activity as a rotation does; the Quiz dialog must not come back.
        MapActivity rotated = controller.recreate().get();
        TestSupport.settle();
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("Quiz"));
    }

    @Test
    public void spotListRecreatedByRotationCloses() throws Exception {
        ActivityController<MapActivity> controller = openMapController(POINT_COURSE);
        // The spot list opens as a dialog fragment tagged Spots, which must not survive
        // recreation.
        chooseOption(controller.get(), R.string.spot_list);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("Spots"));

        MapActivity rotated = controller.recreate().get();
        TestSupport.settle();
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("Spots"));
    }

    @Test
    public void givingUpCancelsTheRun() throws Exception {
        MapActivity map = openMap(POINT_COURSE);
        startAt(map, S);
        moveTo(P1);
        // The single punch at P1 is what numActualPunches counts after giving up.
        tapBottomButton(map);

        // Giving up asks twice, once for want_to_abort_here and once for confirm_abort, each
        // answered with the positive button.
        chooseOption(map, R.string.abort);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.want_to_abort_here)));
        confirm();
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.confirm_abort)));
        confirm();

        DocumentSnapshot run = runs().get(0);
        // The run is kept as cancelled, with an end date and its one punch, and the bottom button
        // turns to done.
        assertEquals("cancelled", run.getString("status"));
        assertNotNull(run.getDate("endDate"));
        assertEquals(1L, (long) run.getLong("numActualPunches"));
        assertEquals(app.getString(R.string.done),
                ((Button) map.findViewById(R.id.button)).getText().toString());
    }

    @Test
    public void startingAwayFromTheStartSpotIsRefused() throws Exception {
        MapActivity map = openMap(POINT_COURSE);
        // The run is never started: at P1 the button reads get_close_to_start.
        moveTo(P1);
        Button bottom = map.findViewById(R.id.button);
        assertEquals(app.getString(R.string.get_close_to_start), bottom.getText().toString());
        tapBottomButton(map);

        // Tapping it shows a dialog offering to skip the start, and no run is written.
        assertTrue(dialogText(ShadowDialog.getLatestDialog())
                .contains(app.getString(R.string.get_close_to_start_or_skip_start)));
        assertTrue(runs().isEmpty());
    }
}
