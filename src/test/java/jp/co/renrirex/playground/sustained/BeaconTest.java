/*
 * Robolectric tests for Eddystone beacon ranging, both on the beacon test screen and on the map
 * while playing an event. Beacons never come from a radio here: each test calls ranged, which
 * hands Beacon objects straight to every RangeNotifier the app has registered with the
 * BeaconManager. setUp rebuilds that manager singleton and installs a fixed distance formula, so
 * each rssi maps to a known distance; tearDown undoes both. The map tests share one Firestore
 * store seeded with DATA, and read punched visits back from it.
 */
package jp.co.renrirex.playground.sustained;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.beacon.TestBeaconActivity;
import jp.co.renrirex.playground.map.SustainedMapActivity;

/** Beacons ranged by the radio, on the beacon test screen and while playing. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Written with a 0x prefix; the test screen is expected to echo these exact strings, and the
     * map dialog to show them lowercased without the prefix.
     */
    static final String NAMESPACE = "0xedd1ebeac04e5defa017";
    static final String INSTANCE = "0x0bdb87539b67";

    /** The SustainedEventTest event with a third spot, the gate, punched by its beacon only (no GPS). */
    static final String DATA = withGate(SustainedEventTest.DATA);

    /**
     * Adds a gate value of 70 next to pond's 50, which rangedBeaconOfTheSpotPunchesIt reads back
     * as the visit number. It then drops the data's final brace, appends the gate spot document
     * and closes the data again. If the pond text is not found, replace changes nothing and no
     * error is raised.
     */
    private static String withGate(String data) {
        String withControl = data.replace("\"pond\": 50}", "\"pond\": 50, \"gate\": 70}");
        return withControl.substring(0, withControl.lastIndexOf('}'))
                + ",\"events/park/spots/gate\": {\"name\": \"Gate\","
                + "  \"location\": {\"$geopoint\": [35.6900, 139.7700]},"
                + "  \"beacon\": {\"enabled\": true, \"namespaceId\": \"EDD1EBEAC04E5DEFA017\","
                + "    \"instanceIds\": [\"0BDB87539B67\"], \"range\": 5, \"useGps\": false}}"
                + "}";
    }

    /**
     * Seeded in setUp and queried by visits.
     */
    private FirebaseFirestore store;

    /** Each test is a fresh app process: no beacon manager left over from an earlier one. */
    static void forgetBeaconManager() throws Exception {
        // The singleton sits in a private static field, so it is read and cleared by reflection.
        java.lang.reflect.Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        BeaconManager old = (BeaconManager) instance.get(null);
        if (old != null) {
            // Iterates over a copy, because stopping a region may change the manager's own
            // collection of ranged regions.
            for (Region region : new ArrayList<>(old.getRangedRegions())) {
                old.stopRangingBeacons(region);
            }
            old.removeAllRangeNotifiers();
        }
        // With the field null, the next getInstanceForApplication builds a new manager.
        instance.set(null, null);
    }

    /**
     * The parser list is copied before the old manager is dropped, so the parsers can be carried
     * over. The copy is then written into the new manager's own list, replacing whatever it starts
     * with.
     */
    @Before
    public void setUp() throws Exception {
        // The fresh manager keeps the beacon layouts that this test's application registered.
        List<BeaconParser> parsers = new ArrayList<>(
                BeaconManager.getInstanceForApplication(Steps.app()).getBeaconParsers());
        forgetBeaconManager();
        List<BeaconParser> fresh = BeaconManager.getInstanceForApplication(Steps.app()).getBeaconParsers();
        fresh.clear();
        fresh.addAll(parsers);
        store = TestSupport.freshStore(DATA);
        Steps.grantLocation();
        org.robolectric.Shadows.shadowOf(Steps.app()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        // The device has a Bluetooth LE radio.
        org.robolectric.Shadows.shadowOf(Steps.app().getPackageManager()).setSystemFeature(
                android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The radio's distance estimate: free-space path loss from the beacon's 1 m power.
        Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));
    }

    @After
    public void tearDown() throws Exception {
        forgetBeaconManager();
        // Resets the calculator so no later test inherits this formula.
        Beacon.setDistanceCalculator(null);
    }

    /** An Eddystone-UID frame as the radio reports it; rssi -59 is 1 m away, -79 is 10 m. */
    static Beacon eddystone(String namespace, String instance, int rssi) {
        // The fixed tx power of -59 is what makes the rssi values map to the distances above.
        return new Beacon.Builder()
                .setId1(namespace).setId2(instance)
                .setServiceUuid(0xfeaa).setBeaconTypeCode(0x00)
                .setTxPower(-59).setRssi(rssi)
                .setBluetoothAddress("00:11:22:33:44:55")
                .build();
    }

    /** What the app's beacon parsers read from an advertisement, or null when none reads it. */
    static Beacon parsed(byte[] advertisement) {
        for (BeaconParser parser : BeaconManager.getInstanceForApplication(Steps.app()).getBeaconParsers()) {
            // The first parser that returns a beacon wins; later parsers are not tried.
            Beacon beacon = parser.fromScanData(advertisement, -59, null, 0L);
            if (beacon != null) {
                return beacon;
            }
        }
        return null;
    }

    /** The radio ranged these beacons: every notifier registered with the beacon manager hears it. */
    static void ranged(Beacon... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(Steps.app());
        // Copied, so a notifier that unregisters while handling the call cannot disturb this loop.
        List<RangeNotifier> notifiers = new ArrayList<>(manager.getRangingNotifiers());
        assertFalse("nobody listens for ranged beacons", notifiers.isEmpty());
        // A region with all identifiers null, so it does not narrow the beacons handed over.
        Region region = new Region("allRegion", null, null, null);
        for (RangeNotifier notifier : notifiers) {
            // Each notifier gets its own list, so one that changes its list cannot affect the
            // others.
            notifier.didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(beacons)), region);
        }
        TestSupport.settle();
    }

    @Test
    public void testScreenListsRangedEddystoneBeaconsWhileRanging() {
        TestBeaconActivity screen = Robolectric.buildActivity(TestBeaconActivity.class).setup().get();
        Button ranging = screen.findViewById(R.id.rangingButton);
        // Ranging starts only after this click; before it, ranged would find no notifier and fail
        // its assertion.
        ranging.performClick();
        assertEquals("Stop Ranging", ranging.getText().toString());

        // An iBeacon ranged together with the Eddystone frame; the screen must leave it out, which
        // the contains check below confirms.
        Beacon iBeacon = new Beacon.Builder()
                .setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2")
                .setManufacturer(0x004c).setBeaconTypeCode(0x0215).setTxPower(-59).setRssi(-60)
                .build();
        // An Eddystone-UID advertisement as the radio receives it: flags, service UUID 0xfeaa, then
        // its service data (frame type 0x00, power at 0 m -18 dBm, namespace, instance, reserved).
        Beacon received = parsed(HexFormat.of().parseHex("0201060303aafe" + "1716aafe00ee"
                + NAMESPACE.substring(2) + INSTANCE.substring(2) + "0000"));
        // Fails here rather than later if the parsers copied in setUp do not include an
        // Eddystone-UID layout.
        assertNotNull("no beacon layout reads an Eddystone-UID frame", received);
        ranged(received, iBeacon);
        String shown = ((EditText) screen.findViewById(R.id.rangingText)).getText().toString();
        assertTrue(shown, shown.startsWith(
                "namespaceId:" + NAMESPACE + " instanceId:" + INSTANCE + " meters:1.00\n"));
        assertFalse(shown, shown.contains("2f234454"));

        // The second click stops ranging, which must also unregister every notifier.
        ranging.performClick();
        assertEquals("Start Ranging", ranging.getText().toString());
        assertTrue(BeaconManager.getInstanceForApplication(Steps.app()).getRangingNotifiers().isEmpty());
    }

    @Test
    public void rationaleOkOfTheTestScreenAsksForBluetoothScanToo() {
        // Location and Bluetooth scan were denied before, so the screen explains first.
        org.robolectric.Shadows.shadowOf(Steps.app()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN);
        // The rationale flag is set only for fine location; the test checks that accepting it
        // still requests Bluetooth scan as well.
        org.robolectric.Shadows.shadowOf(Steps.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        TestBeaconActivity screen = Robolectric.buildActivity(TestBeaconActivity.class).setup().get();
        TestSupport.settle();

        DialogFragment rationale = (DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull("no rationale shown", rationale);
        ((AlertDialog) rationale.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();

        // Reads the permissions in the screen's most recent permission request.
        List<String> asked = Arrays.asList(org.robolectric.Shadows.shadowOf(screen)
                .getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.toString(), asked.contains(Manifest.permission.BLUETOOTH_SCAN));
    }

    private SustainedMapActivity playAwayFromEverySpot() {
        // Event park in category four; visits reads the activity document "four_" + uid, which
        // must match this category.
        SustainedMapActivity map = Robolectric.buildActivity(SustainedMapActivity.class, new Intent()
                .putExtra("key_event_id", "park").putExtra("key_category_id", "four")).setup().get();
        TestSupport.settle();
        // Starts the location service, which takes a later location fix.
        Steps.runStartedLocationService();
        // No spot can be punched by GPS from here, so any punch must come from a beacon.
        Steps.deviceAt(35.7000, 139.8000);   // kilometres from every spot
        return map;
    }

    /**
     * Waits for the query on the signed-up user's visits subcollection to finish.
     */
    private QuerySnapshot visits(String uid) {
        return Steps.await(store.collection("sustainedActivities").document("four_" + uid)
                .collection("visits").get());
    }

    @Test
    public void rangedBeaconOfTheSpotPunchesIt() {
        String uid = Steps.signUp("ken@example.org");
        SustainedMapActivity map = playAwayFromEverySpot();

        // Trace: tx -59 and rssi -65 give about 2 m, which is inside the gate's 5 m range, so
        // pressing the button punches the gate.
        ranged(eddystone(NAMESPACE, INSTANCE, -65));   // 2 m from the gate's beacon
        map.findViewById(R.id.button).performClick();
        TestSupport.settle();

        QuerySnapshot visits = visits(uid);
        assertEquals(1, visits.size());
        assertEquals("gate", visits.getDocuments().get(0).getString("spot"));
        assertEquals(70L, (long) visits.getDocuments().get(0).getLong("number"));
    }

    @Test
    public void beaconOutOfTheSpotsRangeOrOfAnotherNamespaceDoesNotPunch() {
        String uid = Steps.signUp("yuki@example.org");
        SustainedMapActivity map = playAwayFromEverySpot();

        // Both beacons must be rejected, the first by distance and the second by namespace, so the
        // button finds no spot.
        ranged(eddystone(NAMESPACE, INSTANCE, -79),                   // 10 m: beyond the 5 m range
                eddystone("0x00000000000000000001", INSTANCE, -59));  // 1 m, another namespace
        map.findViewById(R.id.button).performClick();
        TestSupport.settle();

        assertTrue(Steps.latestDialogShows(map.getString(R.string.no_spot_to_get_points_nearby)));
        assertEquals(0, visits(uid).size());
    }

    @Test
    public void detectionDialogOfTheMapListsRangedBeacons() {
        Steps.signUp("emi@example.org");
        SustainedMapActivity map = playAwayFromEverySpot();
        map.findViewById(R.id.list_button).performClick();
        TestSupport.settle();
        AlertDialog options = (AlertDialog)
                ShadowDialog.getLatestDialog();
        ListView items = options.getListView();
        String beaconTest = map.getString(R.string.test_detection_nearby_beacons);
        // Finds the option by its text rather than by a fixed index; the last match wins, and -1
        // means the option is missing.
        int position = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (beaconTest.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                position = i;
            }
        }
        assertTrue("the options offer the beacon test", position >= 0);
        // The view argument is null; only the position and id are used.
        items.performItemClick(null, position, position);
        TestSupport.settle();

        // Ranged only after the dialog is open, so the dialog's own notifier receives the beacon.
        ranged(eddystone(NAMESPACE, INSTANCE, -59));
        DialogFragment dialog = (DialogFragment)
                map.getSupportFragmentManager().findFragmentByTag("Beacons");
        ListView list = dialog.getDialog().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // rssi -59 equals the built power, so the distance is 1.00 m.
        assertEquals("Namespace ID: edd1ebeac04e5defa017\nInstance ID: 0bdb87539b67\nDistance: 1.00 m",
                ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }
}
