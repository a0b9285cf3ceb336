/*
 * Drives the app's settings screens under Robolectric and checks that a chosen map rotation bar
 * position reaches the map. Each test seeds the store with a one-event point course and a
 * signed-in user. It then opens each screen by taking the intent the previous screen started and
 * building the next activity from it. The helpers read Robolectric's global latest dialog and
 * started intents, so every click is followed by settle before either is read. The second test
 * also relies on the map applying the setting only when the settings screen's result is delivered
 * to it.
 */
package jp.co.renrirex.playground.settings;

import static jp.co.renrirex.playground.Screens.clickDrawerItem;
import static jp.co.renrirex.playground.Screens.clickRowWithText;
import static jp.co.renrirex.playground.Screens.drainStarted;
import static jp.co.renrirex.playground.Screens.layout;
import static jp.co.renrirex.playground.Screens.nextStarted;
import static jp.co.renrirex.playground.Screens.texts;
import static jp.co.renrirex.playground.TestSupport.freshStore;
import static jp.co.renrirex.playground.TestSupport.resetPreferences;
import static jp.co.renrirex.playground.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapActivity;
import jp.co.renrirex.playground.map.event.CategoryActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the drawer and from the map, read back by the play code through RenriRexPreferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A point course of one event, as the map plays it. */
    static final String COURSE = "{"
            + "\"events/e1\": {\"name\": \"Park Run\", \"country\": \"jp\", \"public\": true, \"map\": \"none\"},"
            + "\"events/e1/categories/k1\": {\"name\": \"Long\", \"type\": \"point\", \"course\": \"c1\","
            + "  \"punchType\": \"manual\", \"punchRange\": 40, \"durationMinutes\": 90},"
            + "\"events/e1/courses/c1\": {\"name\": \"C1\", \"type\": \"point\", \"start\": \"s\","
            + "  \"finish\": \"f\", \"controlList\": [\"p1\"]},"
            + "\"events/e1/spots/s\": {\"name\": \"Start\", \"location\": {\"$geopoint\": [35.6580, 139.7450]}},"
            + "\"events/e1/spots/p1\": {\"name\": \"Bridge\", \"location\": {\"$geopoint\": [35.6600, 139.7450]}},"
            + "\"events/e1/spots/f\": {\"name\": \"Finish\", \"location\": {\"$geopoint\": [35.6580, 139.7475]}}"
            + "}";

    /**
     * Runs before each test so preferences, the cached user and the store carry nothing over from
     * earlier tests.
     */
    @Before
    public void setUp() throws Exception {
        resetPreferences();
        CurrentUserInfo.getInstance().clear();
        // All three location permissions are granted up front, so the map is opened with location
        // access already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        freshStore(COURSE);
        // Creating the account also signs it in, which is why getUid below is read only after
        // settle has let the call complete.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("runner@example.com", "secret123");
        settle();
        Map<String, Object> user = new HashMap<>();
        user.put("displayName", "Runner");
        user.put("agreedVersion", 1);
        // The document path uses the uid, so this write must follow the settle above, and it is
        // settled before any activity is built.
        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getUid()).set(user);
        settle();
    }

    private static DrawerActivity start() {
        // setup() takes the drawer through create, start and resume; settle then lets its pending
        // asynchronous work finish.
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();
        // Intents started while the drawer opened are drained here, so a later nextStarted returns
        // the intent of the test's own click.
        drainStarted(drawer);
        return drawer;
    }

    /** CategoryActivity's play item opens the map with the intent it sends. */
    private static MapActivity openMap() {
        // The extras name event e1 and category k1 from COURSE and allow play.
        Intent categoryIntent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra(CategoryActivity.KEY_EVENT_ID, "e1")
                .putExtra(CategoryActivity.KEY_CATEGORY_ID, "k1")
                .putExtra(CategoryActivity.KEY_PLAY_ENABLED, true);
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, categoryIntent).setup().get();
        settle();
        // Clicking the row labelled with the play string starts the map; building MapActivity from
        // that exact intent gives it the extras the category screen sends.
        clickRowWithText(category, category.findViewById(R.id.list), category.getString(R.string.play));
        settle();
        Intent mapIntent = nextStarted(category);
        // A null intent here means the click started nothing.
        assertNotNull("the play item opens the map", mapIntent);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
        settle();
        return map;
    }

    /** Where the map shows its rotation bar: a Gravity side, or NO_GRAVITY when hidden. */
    private static int rotationBarSide(MapActivity map) {
        View bar = map.findViewById(R.id.rotate_bar);
        if (bar.getVisibility() != View.VISIBLE) {
            // NO_GRAVITY differs from LEFT and RIGHT, so a hidden bar never passes as either side.
            return Gravity.NO_GRAVITY;
        }
        // The cast expects the bar to sit in a FrameLayout; its layout gravity is the side, e.g.
        // Gravity.RIGHT after the change.
        return ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity;
    }

    /** The preference list of the fragment shown in the activity's content frame. */
    private static RecyclerView preferenceList(androidx.appcompat.app.AppCompatActivity activity) {
        // Settles first so a fragment swapped in by the previous click is the one found in the
        // content frame.
        settle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Throws ClassCastException if the frame holds anything other than a preference screen.
        return ((PreferenceFragmentCompat) shown).getListView();
    }

    /** Taps a list preference's row, then the entry with the label in its dialog. */
    private static void choose(androidx.appcompat.app.AppCompatActivity activity, String title, String label) {
        clickRowWithText(activity, preferenceList(activity), title);
        settle();
        // The latest dialog is global, so a row tap that opened no dialog would leave an earlier
        // dialog here.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter entries = list.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // String.valueOf lets entries that are CharSequence rather than String compare with
            // the label.
            if (label.equals(String.valueOf(entries.getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        // Reached when no entry equals the label, so a renamed entry fails the test instead of
        // silently picking nothing.
        throw new AssertionError("no entry " + label);
    }

    /** Opens the map's option list and picks the item with that label. */
    private static void chooseOption(MapActivity map, String label) {
        map.findViewById(R.id.list_button).performClick();
        settle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                // A null view is passed; only the position and id select the option.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void aPlaySettingChangedFromTheDrawersSettingsIsReadByTheMap() throws Exception {
        DrawerActivity drawer = start();
        // Drawer item 8 is the one expected to start MainPreferenceActivity, as the next assertion
        // checks.
        clickDrawerItem(drawer, 8);
        Intent intent = nextStarted(drawer);
        assertEquals(MainPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        MainPreferenceActivity settings = Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get();
        settle();

        // Opens the app settings sub-screen in the same content frame, so choose reads the list of
        // that new fragment.
        clickRowWithText(settings, preferenceList(settings), settings.getString(R.string.app_settings));
        choose(settings, "Map rotation bar position", "Right");

        // Lays out the screen so the rows, including the summary now showing Right, are bound
        // before their texts are read.
        layout(settings);
        assertTrue(texts(preferenceList(settings)).contains("Right"));
        // Checks the stored value as the play code reads it, before the map exists, so the map
        // below picks it up at creation.
        assertEquals(Gravity.RIGHT, RenriRexPreferences.getInstance().getMapRotationBarPosition());
        MapActivity map = openMap();
        assertEquals(Gravity.RIGHT, rotationBarSide(map));
    }

    @Test
    public void theMapsSettingsReturnOkOnlyWhenAValueChangedAndTheMapAppliesIt() throws Exception {
        start();
        MapActivity map = openMap();
        // LEFT is the position before any change.
        assertEquals(Gravity.LEFT, rotationBarSide(map));
        // Drains what the map started while opening so nextStarted below returns the settings
        // intent.
        drainStarted(map);

        // Opened and closed without a change: the defaults the screen stores are no change.
        chooseOption(map, map.getString(R.string.app_settings));
        Intent toSettings = nextStarted(map);
        assertEquals(PlaySettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        PlaySettingsActivity unchanged = Robolectric.buildActivity(PlaySettingsActivity.class, toSettings).setup().get();
        settle();
        // Navigating up finishes the screen; with nothing changed the result must stay
        // RESULT_CANCELED.
        unchanged.onSupportNavigateUp();
        settle();
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        chooseOption(map, map.getString(R.string.app_settings));
        toSettings = nextStarted(map);
        ActivityController<PlaySettingsActivity> controller =
                Robolectric.buildActivity(PlaySettingsActivity.class, toSettings).setup();
        settle();
        choose(controller.get(), "Map rotation bar position", "Right");
        // Turned after the change: the screen made anew still reports it.
        PlaySettingsActivity playSettings = controller.recreate().get();
        // recreate() replaces the activity as a configuration change would; the new instance must
        // still report the change for RESULT_OK below.
        settle();
        playSettings.onSupportNavigateUp();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(playSettings).getResultCode());

        // The stored value is already RIGHT, but the running map keeps LEFT until the result
        // reaches it.
        assertEquals(Gravity.LEFT, rotationBarSide(map));
        // Delivers the settings screen's result code to the map for the intent it started, as
        // onActivityResult would.
        shadowOf(map).receiveResult(toSettings, shadowOf(playSettings).getResultCode(), null);
        settle();
        // With RESULT_OK the map applies the new position and the bar moves to the right.
        assertEquals(Gravity.RIGHT, rotationBarSide(map));
    }
}
