/*
 * Robolectric tests of the event and category live maps. Each test loads documents through Ui.load
 * with ResultsTest's course, user and run builders, opens the event or category screen, and
 * follows it to the live map. It then takes that map's GoogleMap through mapOf and runs the
 * screen's timer with tick before reading markers and list rows. setUp grants location
 * permissions, resets the store and signs in a new user whose uid, mUid, owns the event in the
 * organizer test. The organizer test accepts the sharing dialog, starts LocationService by hand
 * from the intent the app asked for, and feeds a GPS fix with moveDeviceTo.
 */
package jp.co.renrirex.playground.map.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.location.LocationService;
import jp.co.renrirex.playground.map.event.CategoryActivity;
import jp.co.renrirex.playground.map.event.EventActivity;
import jp.co.renrirex.playground.map.live.CategoryLiveMapActivity;
import jp.co.renrirex.playground.map.live.EventLiveMapActivity;
import jp.co.renrirex.playground.map.live.UserLocationReporter;

/**
 * The live maps of an event and of a category: an organizer's shared location (written by
 * UserLocationReporter) and the players' last locations appear on the map and in its lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class LiveMapTest {

    private Application mApp;
    /**
     * Set after sign-in; the organizer test makes it the event's owner and a manager and expects
     * it as the marker id.
     */
    private String mUid;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so location requests made by the screens are not
        // refused.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each test loads its own documents afterwards through Ui.load.
        TestSupport.freshStore(null);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("org@example.com", "secret12");
        // Lets the account creation finish so getUid below is not null.
        TestSupport.settle();
        mUid = FirebaseAuth.getInstance().getUid();
    }

    @After
    public void tearDown() {
        // The reporter is one per process: leave it stopped for the next test.
        UserLocationReporter.getInstance().stopLocationUpdates();
    }

    /** The live map's GoogleMap, as its map fragment hands it over. */
    private static GoogleMap mapOf(FragmentActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // A one-element array lets the lambda store the map; it stays null if the callback has not
        // run by the time settle returns.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        TestSupport.settle();
        return map[0];
    }

    /** Lets the live map's one-second timer apply the latest snapshot to its lists. */
    private static void tick() {
        // Each of the three rounds moves the clock past one second and then settles, 3.3 s in all,
        // so the timer fires after store listeners have delivered.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            TestSupport.settle();
        }
    }

    private static List<String> markerIds(GoogleMap map) {
        List<String> ids = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Only markers tagged with a DocumentSnapshot are counted; markers with any other tag,
            // or none, are skipped.
            if (marker.getTag() instanceof DocumentSnapshot) {
                // The id is the tagged document's id, which the tests expect to be the organizer's
                // uid on the event map and the run id (r1) on the category map.
                ids.add(((DocumentSnapshot) marker.getTag()).getId());
            }
        }
        return ids;
    }

    private void moveDeviceTo(double latitude, double longitude) {
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        // The clock is moved on by two seconds first, so the fix's wall time and elapsed realtime
        // are both stamped after that move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands this fix to the listeners registered with it.
        shadowOf(manager).simulateLocation(location);
        TestSupport.settle();
    }

    @Test
    public void organizersSharedLocationAppearsOnTheEventLiveMapAndInItsList() throws Exception {
        // The replace inserts owner and managers right after the course's "map" field, making mUid
        // the owner and one of two managers. The user entry names mUid "Oscar" for the marker
        // title.
        Ui.load("{" + ResultsTest.COURSE.replace("\"map\": \"none\"",
                "\"map\": \"none\", \"owner\": \"" + mUid + "\", \"managers\": {\"" + mUid + "\": 1, \"org2\": 1}")
                + ResultsTest.user(mUid, "Oscar") + "}");

        // The event in organizer mode, as its switch-mode button opens it.
        Intent intent = new Intent(mApp, EventActivity.class)
                .putExtra("key_event_id", "e1").putExtra("key_is_admin", true);
        // key_is_admin true opens the event in organizer mode.
        EventActivity event = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        TestSupport.settle();
        Screens.layout(event);

        event.findViewById(R.id.locationSharingTextView).performClick();
        TestSupport.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(event.getString(R.string.you_are_sharing_location_with_organizers),
                Screens.text(event, R.id.locationSharingTextView));

        // The reporter starts the location service with its intent; the device then moves.
        Intent serviceIntent = shadowOf(mApp).getNextStartedService();
        assertNotNull(serviceIntent);
        Robolectric.buildService(LocationService.class, serviceIntent).create().startCommand(0, 1);
        TestSupport.settle();
        // The marker position below is checked against these coordinates to within 1e-6 degrees.
        moveDeviceTo(35.6590, 139.7460);

        event.findViewById(R.id.live_map_button).performClick();
        EventLiveMapActivity live = Screens.follow(event, EventLiveMapActivity.class);
        GoogleMap map = mapOf(live);
        tick();

        // Exactly one snapshot-tagged marker, keyed by the organizer's uid.
        assertEquals(Arrays.asList(mUid), markerIds(map));
        Marker marker = map.getMarkers().get(0);
        assertEquals(35.6590, marker.getPosition().latitude, 1e-6);
        assertEquals(139.7460, marker.getPosition().longitude, 1e-6);
        assertEquals("Oscar", marker.getTitle());

        RecyclerView organizers = live.findViewById(R.id.organizer_list);
        List<List<String>> rows = Screens.rows(live, organizers);
        assertEquals(1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("Oscar"));

        // The app's top list tells of the sharing too.
        DrawerActivity top = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        assertEquals(event.getString(R.string.you_are_sharing_location_with_organizers),
                Screens.text(top, R.id.locationSharingTextView));
    }

    /** Category k1 of event e1, and its live map opened from the category's list. */
    private CategoryLiveMapActivity openCategoryLiveMap() {
        CategoryActivity category = ResultsTest.openCategory("k1");
        // The category list's row labelled with the live_watching string opens the category live
        // map.
        Screens.clickRow(category, category.findViewById(R.id.list), category.getString(R.string.live_watching));
        return Screens.follow(category, CategoryLiveMapActivity.class);
    }

    @Test
    public void categoryLiveMapShowsPlayersSharingWithEveryoneThatStartedInTheLast12Hours() throws Exception {
        // All three runs share this one timestamp, so only their start times and privacy differ.
        String now = Ui.at(-60);
        // run's fifth argument is 1800 s for Ann and Bea but 13 × 3600 = 46800 s, thirteen hours,
        // for Cai; the seventh, 30, shows up as "30 pt".
        Ui.load("{" + ResultsTest.COURSE
                + ResultsTest.user("ann", "Ann") + ResultsTest.user("bea", "Bea") + ResultsTest.user("cai", "Cai")
                + ResultsTest.run("r1", "ann", "k1", "running", 1800, null, 30,
                        ", \"lastLocation\": {\"$geopoint\": [35.6595, 139.7455]}, \"timestamp\": " + now)
                // Shares with nobody.
                + ResultsTest.run("r2", "bea", "k1", "running", 1800, null, 20,
                        ", \"livePrivacy\": \"private\", \"lastLocation\": {\"$geopoint\": [35.6596, 139.7456]},"
                                + " \"timestamp\": " + now)
                // Started yesterday.
                + ResultsTest.run("r3", "cai", "k1", "running", 13 * 3600, null, 10,
                        ", \"lastLocation\": {\"$geopoint\": [35.6597, 139.7457]}, \"timestamp\": " + now)
                + "}");

        CategoryLiveMapActivity live = openCategoryLiveMap();
        GoogleMap map = mapOf(live);
        tick();

        // Only r1 is left: r2 has livePrivacy private and r3 is past the 12-hour window.
        assertEquals(Arrays.asList("r1"), markerIds(map));
        RecyclerView players = live.findViewById(R.id.player_list);
        List<String> shown = new ArrayList<>();
        for (List<String> row : Screens.rows(live, players)) {
            shown.addAll(row);
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Ann", "30 pt")));
        // Neither left-out player may appear by name in the list either.
        assertTrue(shown.toString(), !shown.contains("Bea") && !shown.contains("Cai"));
    }

    @Test
    public void playerWhoStopsSharingWithEveryoneIsTakenOffTheCategoryLiveMap() throws Exception {
        Ui.load("{" + ResultsTest.COURSE + ResultsTest.user("ann", "Ann")
                + ResultsTest.run("r1", "ann", "k1", "running", 1800, null, 30,
                        ", \"lastLocation\": {\"$geopoint\": [35.6595, 139.7455]}, \"timestamp\": " + Ui.at(-60))
                + "}");

        CategoryLiveMapActivity live = openCategoryLiveMap();
        GoogleMap map = mapOf(live);
        tick();
        assertEquals(Arrays.asList("r1"), markerIds(map));

        // The player turns live sharing to private while the map is open.
        FirebaseFirestore.getInstance().document("activities/r1").update("livePrivacy", "private");
        tick();

        // After the next ticks the private run's marker is gone.
        assertEquals(Collections.emptyList(), markerIds(map));
    }
}
