/*
 * Plays a sustained (no time limit) event from the seeded DATA through the app's screens: a player
 * punches spots on the map by GPS. The tests then check the activity document, its visits, the
 * map's labels, the result screen and the leaderboard. Each test starts from a fresh store, and
 * visits are read back from sustainedActivities/{category}_{uid}. DATA maps Firestore document
 * paths to their fields and is reused by BeaconTest and SpotPhotoTest.
 */
package jp.co.renrirex.playground.sustained;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.SustainedMapActivity;
import jp.co.renrirex.playground.map.event.EventActivity;
import jp.co.renrirex.playground.map.event.SustainedCategoryActivity;
import jp.co.renrirex.playground.map.event.SustainedEventActivity;
import jp.co.renrirex.playground.map.result.SustainedLeaderboardActivity;
import jp.co.renrirex.playground.map.result.SustainedResultActivity;

/** A sustained (no time limit) event: visits saved over days, its result and leaderboard. */
@RunWith(RobolectricTestRunner.class)
public class SustainedEventTest {

    /** An all-year event with one category: two spots worth 30 and 50 points, 40 m punch range. */
    static final String DATA = "{"
            + "\"events/park\": {\"name\": \"Park all year\", \"type\": \"sustained\", \"public\": true,"
            + "  \"country\": \"jp\", \"subdivision\": \"13\", \"owner\": \"organizer1\","
            + "  \"ymdStart\": 20260101, \"ymdEnd\": 20261231},"
            + "\"events/park/categories/four\": {\"name\": \"Four seasons\", \"public\": true,"
            + "  \"displayOrder\": 1, \"course\": \"c1\", \"punchType\": \"manual\", \"punchRange\": 40},"
            + "\"events/park/courses/c1\": {\"name\": \"Spots\", \"type\": \"free\","
            + "  \"controls\": {\"oak\": 30, \"pond\": 50}},"
            + "\"events/park/spots/oak\": {\"name\": \"Old oak\", \"location\": {\"$geopoint\": [35.6800, 139.7600]}},"
            + "\"events/park/spots/pond\": {\"name\": \"Pond\", \"location\": {\"$geopoint\": [35.6850, 139.7650]}}"
            + "}";

    private FirebaseFirestore store;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.freshStore(DATA);
        Steps.grantLocation();
    }

    private String signUpAs(String name) {
        // The email is the lowercased name. The users document gets the name as displayName, which
        // the result screen shows.
        String uid = Steps.signUp(name.toLowerCase() + "@example.org");
        Map<String, Object> user = new HashMap<>();
        user.put("displayName", name);
        Steps.await(store.collection("users").document(uid).set(user));
        return uid;
    }

    /** Opens the map screen the way the app does: EventActivity's category row, then "Play". */
    private SustainedMapActivity openMapFromEvent() {
        // Goes from the event screen to the category row, then Play, then the map, each screen
        // built from the intent its caller started. Finally LocationService is run with the map's
        // start intent.
        EventActivity event = Robolectric.buildActivity(EventActivity.class,
                new Intent().putExtra("key_event_id", "park")).setup().get();
        TestSupport.settle();
        Steps.tapText(event, "Four seasons");
        SustainedCategoryActivity category = Screens.follow(event, SustainedCategoryActivity.class);
        Steps.tapText(category, category.getString(R.string.play));
        SustainedMapActivity map = Screens.follow(category, SustainedMapActivity.class);
        Steps.runStartedLocationService();
        return map;
    }

    private DocumentSnapshot activityDoc(String uid) {
        return Steps.await(store.collection("sustainedActivities").document("four_" + uid).get());
    }

    private QuerySnapshot visits(String uid) {
        return Steps.await(store.collection("sustainedActivities").document("four_" + uid)
                .collection("visits").get());
    }

    @Test
    public void visitAtSpotIsSavedAndShownInResult() {
        String uid = signUpAs("Hanako");
        SustainedMapActivity map = openMapFromEvent();

        Steps.deviceAt(35.6801, 139.7601);   // about 14 m from the old oak
        map.findViewById(R.id.button).performClick();
        TestSupport.settle();

        // 0.0001° of latitude is about 11.1 m, and 0.0001° of longitude here about 9.0 m, so the
        // device is √(11.1² + 9.0²) ≈ 14.3 m from the oak, inside the 40 m range. The activity
        // document is keyed four_{uid}, and its score is the oak's 30.
        DocumentSnapshot activity = activityDoc(uid);
        assertTrue(activity.exists());
        assertEquals(uid, activity.getString("user"));
        assertEquals("park", activity.getString("event"));
        assertEquals("four", activity.getString("category"));
        assertEquals(30L, (long) activity.getLong("score"));
        QuerySnapshot visits = visits(uid);
        assertEquals(1, visits.size());
        DocumentSnapshot visit = visits.getDocuments().get(0);
        assertEquals("oak", visit.getString("spot"));
        assertEquals(30L, (long) visit.getLong("number"));
        // The visit keeps the device's position, not the spot's.
        assertEquals(35.6801, visit.getGeoPoint("location").getLatitude(), 1e-9);
        assertEquals("30 pt", Screens.text(map, R.id.score_label));
        // The spots label counts visited spots against the course's two controls.
        assertEquals("1 / 2", Screens.text(map, R.id.spots_label));

        // The result, as the leaderboard of the category screen opens it.
        SustainedCategoryActivity category = Robolectric.buildActivity(SustainedCategoryActivity.class,
                new Intent().putExtra("key_event_id", "park").putExtra("key_category_id", "four"))
                .setup().get();
        TestSupport.settle();
        // The leaderboard row is tapped by its score text; the result screen then shows the name,
        // event with category, score and spots.
        Steps.tapText(category, category.getString(R.string.leaderboard_no_time_limit));
        SustainedLeaderboardActivity board = Screens.follow(category, SustainedLeaderboardActivity.class);
        Steps.tapText(board, "30 pt");
        SustainedResultActivity result = Screens.follow(board, SustainedResultActivity.class);
        assertEquals("Hanako", Screens.text(result, R.id.name_text));
        assertEquals("Park all year Four seasons", Screens.text(result, R.id.event_text));
        assertEquals("30 pt", Screens.text(result, R.id.score_text));
        assertEquals("1 / 2 cp", Screens.text(result, R.id.spots_text));
    }

    @Test
    public void laterDayVisitAddsToTheStoredVisitsAndAVisitedSpotIsNotPunchedAgain() {
        String uid = signUpAs("Taro");
        // Visited the old oak on an earlier day.
        Map<String, Object> earlier = new HashMap<>();
        earlier.put("user", uid);
        earlier.put("event", "park");
        earlier.put("category", "four");
        // The earlier activity and its visit are written straight into the store, with the visit
        // dated three days back.
        earlier.put("score", 30);
        DocumentReference activityRef = store.collection("sustainedActivities").document("four_" + uid);
        Steps.await(activityRef.set(earlier));
        Map<String, Object> oldVisit = new HashMap<>();
        oldVisit.put("spot", "oak");
        oldVisit.put("number", 30);
        oldVisit.put("location", new GeoPoint(35.6800, 139.7600));
        // 3 × 24 × 3600 × 1000 ms, that is 259,200,000 ms before now.
        oldVisit.put("timestamp", new java.util.Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000));
        Steps.await(activityRef.collection("visits").document("v1").set(oldVisit));

        SustainedMapActivity map = openMapFromEvent();
        Steps.deviceAt(35.6800, 139.7600);
        map.findViewById(R.id.button).performClick();   // at the old oak again: nothing to get
        TestSupport.settle();
        // The oak is in range but already visited in the stored data, so the no-spot dialog shows
        // and no visit is added.
        assertTrue(Steps.latestDialogShows(map.getString(R.string.no_spot_to_get_points_nearby)));
        assertEquals(1, visits(uid).size());

        Steps.deviceAt(35.6850, 139.7650);
        map.findViewById(R.id.button).performClick();   // at the pond
        TestSupport.settle();
        // The pond adds its 50 to the stored 30, so the score becomes 80 and both spots count as
        // visited.
        assertEquals(2, visits(uid).size());
        assertEquals(80L, (long) activityDoc(uid).getLong("score"));
        assertEquals("2 / 2", Screens.text(map, R.id.spots_label));
    }

    @Test
    public void farFromEverySpotNothingIsSaved() {
        String uid = signUpAs("Jiro");
        SustainedMapActivity map = openMapFromEvent();
        Steps.deviceAt(35.6804, 139.7600);   // about 44 m from the old oak: out of its 40 m range
        map.findViewById(R.id.button).performClick();
        TestSupport.settle();
        // 0.0004° of latitude is about 44.5 m, beyond the 40 m range, so not even the activity
        // document is created.
        assertTrue(Steps.latestDialogShows(map.getString(R.string.no_spot_to_get_points_nearby)));
        assertFalse(activityDoc(uid).exists());
    }

    @Test
    public void anonymousPlayerIsAskedToLogInAndNothingIsSaved() {
        // An anonymous sign-in plays the same way, but the punch asks for a login and writes
        // nothing.
        Steps.await(FirebaseAuth.getInstance().signInAnonymously());
        String anonymous = FirebaseAuth.getInstance().getUid();
        SustainedMapActivity map = openMapFromEvent();
        Steps.deviceAt(35.6800, 139.7600);
        map.findViewById(R.id.button).performClick();
        TestSupport.settle();
        assertTrue(Steps.latestDialogShows(map.getString(R.string.need_login_to_start)));
        assertFalse(activityDoc(anonymous).exists());
    }

    /**
     * Writes a finished activity straight into the store. displayName is set to the user string
     * itself, so each row shows the same text as the id passed.
     */
    private void result(String id, String user, String category, Object score) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("user", user);
        doc.put("event", "park");
        doc.put("category", category);
        doc.put("courseType", "free");
        doc.put("score", score);
        Steps.await(store.collection("sustainedActivities").document(id).set(doc));
        Map<String, Object> profile = new HashMap<>();
        profile.put("displayName", user);
        Steps.await(store.collection("users").document(user).set(profile));
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp")   // tall enough for every row
    public void leaderboardOfTheEventOrdersByScoreAndLeavesTiedRanksBlank() {
        // Bee's 80 tops the board, Ann and Cid tie at 50, and Dan has 20. Eve belongs to category
        // other and must not appear, which leaves 4 rows.
        result("four_ann", "Ann", "four", 50);
        result("four_bee", "Bee", "four", 80);
        result("four_cid", "Cid", "four", 50);
        result("four_dan", "Dan", "four", 20);
        result("other_eve", "Eve", "other", 99);   // another category of the event

        // A sustained event link opens SustainedEventActivity (UiUtils.handleDeeplink).
        DrawerActivity drawer = Robolectric.buildActivity(
                DrawerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "renrirex://event/view/park?type=sustained"))).setup().get();
        TestSupport.settle();
        // The drawer may start other screens before the event screen, so followAmong skips past
        // them.
        SustainedEventActivity event = Steps.followAmong(drawer, SustainedEventActivity.class);
        Steps.tapText(event, event.getString(R.string.leaderboard_no_time_limit));
        SustainedLeaderboardActivity board = Screens.follow(event, SustainedLeaderboardActivity.class);
        TestSupport.settle();   // each row loads its player's name

        RecyclerView list = board.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getItemCount());
        String[][] rows = new String[4][];
        for (int i = 0; i < 4; i++) {
            // findViewHolderForAdapterPosition only finds rows that are laid out, which is why the
            // screen is configured tall.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows[i] = new String[] {
                    ((TextView) row.findViewById(R.id.rank_text)).getText().toString(),
                    ((TextView) row.findViewById(R.id.name_text)).getText().toString(),
                    ((TextView) row.findViewById(R.id.score_text)).getText().toString()};
        }
        assertEquals("1 Bee 80 pt", String.join(" ", rows[0]));
        // Ranks skip after a tie: the two 50s share rank 2, the second row shows it blank, and Dan
        // is 4, not 3. Which of Ann and Cid comes first is not checked.
        assertEquals("2", rows[1][0]);
        assertEquals("", rows[2][0]);                   // tied with the row above
        assertEquals("50 pt", rows[1][2]);
        assertEquals("50 pt", rows[2][2]);
        assertEquals("4 Dan 20 pt", String.join(" ", rows[3]));
    }
}
