/*
 * Drives the event editor end to end under Robolectric. Each test seeds event, category, spot or
 * user documents with put, opens AdminActivity, DrawerActivity or ManagerListActivity, taps
 * through lists, menus, forms and dialogs, and reads the written documents back. Before every test
 * setUp gives a fresh store and a newly created signed-in organiser, whose uid the seeded "owner"
 * and "managers" fields refer to. The helpers find views by walking view trees for a type or a
 * text, find started activities from the recorded intents, and answer file pickers with files
 * written to the cache directory. Each acting helper settles before returning, so assertions see
 * what the screens wrote.
 */
package jp.co.renrirex.playground.map.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.organizer.ManagerListActivity;
import jp.co.renrirex.playground.map.symbol.GenericSpot;

/**
 * Managing events: from the drawer's "Manage events" through the editor's screens, on
 * events of a signed-in organiser that each test puts into the Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that every row of the long editor forms is laid out and can be tapped.
@Config(qualifiers = "w400dp-h4000dp")
public class EditorTest {

    /** The drawer item "Manage events". */
    private static final long MANAGE_EVENTS = 5;

    /**
     * The store that freshStore returned; put and docs read and write it directly, bypassing the
     * screens.
     */
    private FirebaseFirestore mStore;
    /**
     * Uid of the organiser created in setUp; seeded events use it as the owner or as a key of
     * their managers map.
     */
    private String mUid;

    @Before
    public void setUp() throws Exception {
        // freshStore gets no JSON seed here; each test adds its own documents with put.
        mStore = TestSupport.freshStore(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Creating the account also signs it in; mUid is read only after settling, once sign-in
        // has completed.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("organizer@example.com", "secret123");
        TestSupport.settle();
        mUid = FirebaseAuth.getInstance().getUid();
    }

    @Test
    public void manageEventsListsTheEventsTheUserManages() {
        // The four events cover the list's rule. An event is listed when the uid is a key of
        // managers, with a positive value as owner or 0 as operator. It is hidden when the uid is
        // absent or the event is archived.
        put("events/mine", map("name", "My Score-O", "country", "jp", "owner", mUid,
                "managers", map(mUid, 1700000000000L)));
        put("events/operated", map("name", "Operated Sprint", "country", "jp", "owner", "someone",
                "managers", map("someone", 1L, mUid, 0L)));
        put("events/others", map("name", "Someone Else's Walk", "country", "jp", "owner", "someone",
                "managers", map("someone", 1L)));
        put("events/old", map("name", "Archived Relay", "country", "jp", "owner", mUid,
                "managers", map(mUid, 1L), "archived", true));

        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        Screens.clickDrawerItem(drawer, MANAGE_EVENTS);
        // startNext goes through the drawer's recorded intents until it finds one for
        // AdminActivity.
        AdminActivity admin = startNext(drawer, AdminActivity.class);

        List<String> texts = Screens.texts(admin.findViewById(R.id.eventList));
        assertTrue(texts.toString(), texts.contains("My Score-O"));
        assertTrue(texts.toString(), texts.contains("Operated Sprint"));
        assertFalse(texts.toString(), texts.contains("Someone Else's Walk"));
        assertFalse(texts.toString(), texts.contains("Archived Relay"));
    }

    @Test
    public void anAnonymousUserAndAnOperatorAreRefused() {
        put("events/operated", map("name", "Operated Sprint", "country", "jp", "owner", "someone",
                "managers", map("someone", 1L, mUid, 0L)));
        AdminActivity admin = openAdmin();

        // An operator (managers.<uid> = 0) sees the event but may not edit it.
        clickEvent(admin, "Operated Sprint");
        // Picks Edit from the list dialog that the click on the event opened.
        chooseItem(admin.getString(R.string.edit));
        // List.contains needs a TextView whose whole text equals the message.
        assertTrue(dialogTexts().contains(admin.getString(R.string.no_permission_to_manage_event)));

        // The drawer does not open the editor for an anonymous user.
        FirebaseAuth.getInstance().signOut();
        // The signed-in organiser is signed out first, so the drawer built next sees only the
        // anonymous user.
        FirebaseAuth.getInstance().signInAnonymously();
        TestSupport.settle();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        Screens.clickDrawerItem(drawer, MANAGE_EVENTS);
        assertTrue(dialogTexts().contains(drawer.getString(R.string.login_required)));
        // started goes through the drawer's remaining recorded intents; null means none of them
        // targets AdminActivity.
        assertNull(started(drawer, AdminActivity.class));
    }

    @Test
    public void creatingAnEventWritesWhatWasEntered() {
        AdminActivity admin = openAdmin();
        // The add menu item shows the new-event form in R.id.recyclerView.
        menu(admin, R.id.add_button);

        View form = admin.findViewById(R.id.recyclerView);
        // The spaces around the name are dropped when the event is saved: "Spring Rogaine" is what
        // is asserted.
        firstOf(form, EditText.class).setText("  Spring Rogaine ");
        // Required rows show " *" after their title, so that suffix is part of the text
        // spinnerTitled looks for.
        select(spinnerTitled(form, admin.getString(R.string.country) + " *"), "Japan");
        select(spinnerTitled(form, admin.getString(R.string.subdivision) + " *"), "Tokyo");
        clickButton(admin, admin.getString(R.string.create));

        List<DocumentSnapshot> events = docs("events");
        assertEquals(1, events.size());
        DocumentSnapshot event = events.get(0);
        assertEquals("Spring Rogaine", event.getString("name"));
        assertEquals("jp", event.getString("country"));
        // The Tokyo entry is stored as the code string asserted here, not as its label.
        assertEquals("13", event.getString("subdivision"));
        assertEquals(mUid, event.getString("owner"));
        // The dot path reads the creator's own entry in the managers map; any positive value
        // passes.
        assertTrue(event.getLong("managers." + mUid) > 0);
        // A new event is stored as not public.
        assertEquals(Boolean.FALSE, event.getBoolean("public"));
        // The editor goes on to the new event's settings.
        assertTrue(admin.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof EditEventFragment);
    }

    @Test
    public void anEventWithoutANameIsRefused() {
        AdminActivity admin = openAdmin();
        menu(admin, R.id.add_button);

        // Create is pressed with the name field left empty.
        clickButton(admin, admin.getString(R.string.create));

        // The Validator's message, one line per refused field.
        assertTrue(dialogTexts().contains(admin.getString(R.string.event_name_required_msg) + "\n"));
        // Nothing is written when validation refuses the form.
        assertTrue(docs("events").isEmpty());
    }

    @Test
    public void categoryVisibilityAndMassStartAreSaved() {
        // The event has paidFeatureUnlocked set, and the mass-start switch is checked to be
        // enabled before it is tapped.
        put("events/mine", map("name", "My Score-O", "country", "jp", "owner", mUid,
                "managers", map(mUid, 1L), "paidFeatureUnlocked", true));
        put("events/mine/categories/long", map("name", "Long course", "type", "score",
                "displayOrder", 1L, "public", false, "durationMinutes", 90L, "penaltyPerMinute", 1L));
        AdminActivity admin = openAdmin();
        openEditMenu(admin, "My Score-O", R.string.category_setup);
        Screens.clickRowWithText(admin, admin.findViewById(R.id.list), "Long course");
        TestSupport.settle();

        View form = admin.findViewById(R.id.recyclerView);
        // View-only visibility is saved as public true together with options.inactive true.
        select(spinnerTitled(form, admin.getString(R.string.category_visibility)),
                admin.getString(R.string.category_visibility_view_only));
        // The first SwitchCompat in the form is taken to be mass start.
        SwitchCompat massStart = firstOf(form, SwitchCompat.class);
        assertTrue(massStart.isEnabled());
        massStart.performClick();
        TestSupport.settle();
        clickButton(admin, admin.getString(R.string.save));

        DocumentSnapshot category = Screens.document("events/mine/categories/long");
        assertEquals(Boolean.TRUE, category.getBoolean("public"));
        assertEquals(Boolean.TRUE, category.getBoolean("options.inactive"));
        // startTime is set once mass start is switched on, while durationMinutes, untouched in the
        // form, keeps its 90.
        assertNotNull(category.getDate("startTime"));
        assertEquals(90L, (long) category.getLong("durationMinutes"));
        // Saving returns the content frame to the category list.
        assertTrue(admin.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof AdminCategoryListFragment);
    }

    @Test
    public void sortingCategoriesSavesTheirOrder() {
        put("events/mine", map("name", "My Score-O", "country", "jp", "owner", mUid,
                "managers", map(mUid, 1L)));
        put("events/mine/categories/a", map("name", "Course A", "type", "score", "displayOrder", 1L));
        put("events/mine/categories/b", map("name", "Course B", "type", "score", "displayOrder", 2L));
        put("events/mine/categories/c", map("name", "Course C", "type", "score", "displayOrder", 3L));
        AdminActivity admin = openAdmin();
        openEditMenu(admin, "My Score-O", R.string.category_setup);
        // Sort mode shows the DragListView.
        menu(admin, R.id.sort_button);

        DragListView list = admin.findViewById(R.id.drag_list_view);
        // Moves the item at index 2 (Course C) to index 0, giving C, A, B. Saving numbers
        // displayOrder from 1 in that order, so C is 1, A is 2 and B is 3.
        list.getAdapter().changeItemPosition(2, 0);
        menu(admin, R.id.save_button);

        assertEquals(1L, (long) Screens.document("events/mine/categories/c").getLong("displayOrder"));
        assertEquals(2L, (long) Screens.document("events/mine/categories/a").getLong("displayOrder"));
        assertEquals(3L, (long) Screens.document("events/mine/categories/b").getLong("displayOrder"));
        List<String> shown = Screens.texts(admin.findViewById(R.id.list));
        // The list shown after saving follows the new order.
        assertTrue(shown.toString(), shown.indexOf("Course C") < shown.indexOf("Course A"));
    }

    @Test
    public void aSpotAddedOnTheMapAndMovedIsSavedWithItsPosition() {
        put("events/mine", map("name", "My Score-O", "country", "jp", "owner", mUid,
                "managers", map(mUid, 1L)));
        // A spot named "5" exists beforehand, and the one added below is saved as "6".
        put("events/mine/spots/s5", map("name", "5", "location", new GeoPoint(35.6580, 139.7450)));
        AdminActivity admin = openAdmin();
        openEditMenu(admin, "My Score-O", R.string.all_spots);

        // The camera target set here is where the add button puts the new spot, as the saved
        // location below shows.
        map(admin).performCameraMove(CameraUpdateFactory.newLatLng(new LatLng(35.6600, 139.7500)));
        admin.findViewById(R.id.add_button).performClick();
        TestSupport.settle();
        // Confirms the dialog that the add button opened; the spot is stored only after the save
        // button is pressed.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        clickButton(admin, admin.getString(R.string.save));

        DocumentSnapshot added = spotNamed("mine", "6");
        // GeoPoint equality is exact, so the saved position must equal the camera target.
        assertEquals(new GeoPoint(35.6600, 139.7500), added.getGeoPoint("location"));

        GoogleMap map = map(admin);
        Marker marker = null;
        // Marker tags hold GenericSpot objects; the last marker whose spot is named "6" is kept.
        for (Marker m : map.getMarkers()) {
            if (m.getTag() instanceof GenericSpot && "6".equals(((GenericSpot) m.getTag()).getName())) {
                marker = m;
            }
        }
        assertNotNull(marker);
        // Tapping the marker's info window opens the item list that contains move_position.
        map.performInfoWindowClick(marker);
        chooseItem(admin.getString(R.string.move_position));
        // In move mode the camera target again gives the new position. R.id.button confirms it,
        // and the spot's document changes without a separate save.
        map(admin).performCameraMove(CameraUpdateFactory.newLatLng(new LatLng(35.6610, 139.7520)));
        admin.findViewById(R.id.button).performClick();
        TestSupport.settle();

        assertEquals(new GeoPoint(35.6610, 139.7520),
                Screens.document(added.getReference().getPath()).getGeoPoint("location"));
    }

    @Test
    public void anIofXmlFileCreatesAnEventWithItsSpotsAndCourses() throws IOException {
        AdminActivity admin = openAdmin();
        menu(admin, R.id.add_button);
        firstOf(admin.findViewById(R.id.recyclerView), EditText.class).setText("Forest Middle");
        // The import button starts a file picker for a result, which pickFile then answers.
        clickButton(admin, admin.getString(R.string.import_iof_xml));
        // With this finish control the course reads S1, 31, 32, F1.
        pickFile(admin, "course.xml",
                iofXml("<CourseControl type=\"Finish\"><Control>F1</Control></CourseControl>\n"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        List<DocumentSnapshot> events = docs("events");
        assertEquals(1, events.size());
        DocumentSnapshot event = events.get(0);
        assertEquals("Forest Middle", event.getString("name"));
        assertEquals(mUid, event.getString("owner"));
        // 35.615 is both the mean and the midpoint of the four control latitudes 35.60, 35.61,
        // 35.62 and 35.63.
        assertEquals(35.615, event.getGeoPoint("location").getLatitude(), 1e-9);
        String path = event.getReference().getPath();
        // Spot document ids come from the XML control ids, so control 32 becomes "spots/32" at lat
        // 35.62, lng 139.72.
        assertEquals(new GeoPoint(35.62, 139.72),
                Screens.document(path + "/spots/32").getGeoPoint("location"));
        // All four controls become spots, the start and the finish included.
        assertEquals(4, docs(path + "/spots").size());
        DocumentSnapshot category = docs(path + "/categories").get(0);
        assertEquals("Middle A", category.getString("name"));
        assertEquals("point", category.getString("type"));
        DocumentSnapshot course = Screens.document(path + "/courses/" + category.getString("course"));
        assertEquals("S1", course.getString("start"));
        assertEquals("F1", course.getString("finish"));
        // Only the "Control"-type course controls go into controlList; the start and the finish
        // are stored in fields of their own.
        assertEquals(List.of("31", "32"), course.get("controlList"));
    }

    @Test
    public void anIofXmlPointCourseWithoutFinishIsRefused() throws IOException {
        AdminActivity admin = openAdmin();
        menu(admin, R.id.add_button);
        firstOf(admin.findViewById(R.id.recyclerView), EditText.class).setText("Forest Middle");
        clickButton(admin, admin.getString(R.string.import_iof_xml));
        // With an empty finish argument, the course has a start and two controls but no Finish.
        pickFile(admin, "course.xml", iofXml(""));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The message is matched as a literal string, so it must equal a TextView's whole text.
        assertTrue(dialogTexts().contains("There is no Finish on a point course."));
        assertTrue(docs("events").isEmpty());
    }

    @Test
    public void aSpotCsvImportAddsTheValidRows() throws IOException {
        put("events/mine", map("name", "My Score-O", "country", "jp", "owner", mUid,
                "managers", map(mUid, 1L), "paidFeatureUnlocked", true));
        AdminActivity admin = openAdmin();
        openEditMenu(admin, "My Score-O", R.string.all_spots);
        // The steps are the file menu, import_spots, and then the positive button of the dialog
        // that follows, after which the picker opens.
        menu(admin, R.id.file_button);
        chooseItem(admin.getString(R.string.import_spots));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Four rows in the name, about, lat, lng order the assertions read: one with latitude 95,
        // beyond ±90; one with only two fields; and two valid rows, the second with an empty
        // about.
        pickFile(admin, "spots.csv", "far,Off the globe,95.0,139.0\n"
                + "1,Big tree,35.60,139.70\n"
                + "short,row\n"
                + "2,,35.61,139.71\n");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        List<DocumentSnapshot> spots = docs("events/mine/spots");
        // Only rows "1" and "2" are saved; the other two are dropped while the import still goes
        // ahead.
        assertEquals(2, spots.size());
        DocumentSnapshot first = spotNamed("mine", "1");
        assertEquals("Big tree", first.getString("about"));
        assertEquals(new GeoPoint(35.60, 139.70), first.getGeoPoint("location"));
        // An empty about column leaves no about string, so getString gives null.
        assertNull(spotNamed("mine", "2").getString("about"));
    }

    @Test
    public void aManagerIsAddedByTheOwnerAndRefusedToAnOperator() {
        // A user document the search can find by its email; its id "helper" becomes the key in
        // managers.
        put("users/helper", map("displayName", "Helper", "email", "helper@example.com"));
        put("events/mine", map("name", "My Score-O", "country", "jp", "owner", mUid,
                "managers", map(mUid, 1L), "paidFeatureUnlocked", true));
        AdminActivity admin = openAdmin();
        clickEvent(admin, "My Score-O");
        chooseItem(admin.getString(R.string.add_event_managers));
        ManagerListActivity managers = startNext(admin, ManagerListActivity.class);

        menu(managers, R.id.add_button);
        chooseItem(managers.getString(R.string.add_manager));
        chooseItem(managers.getString(R.string.search_user));
        // The search dialog's decor view; its first EditText takes the email and its OK button
        // starts the search.
        View search = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        firstOf(search, EditText.class).setText("helper@example.com");
        // buttonWithText matches the OK label without regard to case.
        buttonWithText(search, managers.getString(android.R.string.ok)).performClick();
        TestSupport.settle();

        // The user found is added under their user id, with a positive (manager) value.
        assertTrue(Screens.document("events/mine").getLong("managers.helper") > 0);
        // Laid out before the header and list texts are read.
        Screens.layout(managers);
        // The header text is asserted exactly, counts included.
        assertEquals(managers.getString(R.string.managers) + " (1/3)",
                ((TextView) managers.findViewById(R.id.managerListHeader)).getText().toString());
        assertTrue(Screens.texts(managers.findViewById(R.id.managerList)).contains("Helper"));

        // An operator of another event may not add anyone.
        put("events/operated", map("name", "Operated Sprint", "country", "jp", "owner", "someone",
                "managers", map("someone", 1L, mUid, 0L), "paidFeatureUnlocked", true));
        // Built directly with the event id extra, not reached through the admin list.
        ManagerListActivity operated = Robolectric.buildActivity(ManagerListActivity.class,
                new Intent().putExtra(ManagerListActivity.KEY_EVENT_ID, "operated")).setup().get();
        TestSupport.settle();
        menu(operated, R.id.add_button);
        chooseItem(operated.getString(R.string.add_manager));
        assertTrue(dialogTexts().contains(operated.getString(R.string.no_permission_to_manage_event)));
        // The managers map still holds only "someone" and the uid, so no manager was added.
        assertEquals(2, ((Map<?, ?>) Screens.document("events/operated").get("managers")).size());
    }

    // ---- helpers ----

    private AdminActivity openAdmin() {
        // Built and settled so the event list reflects the seeded store before anything is
        // clicked.
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        TestSupport.settle();
        return admin;
    }

    /** Taps the event in the admin list, then "Edit", then the given setup entry. */
    private void openEditMenu(AdminActivity admin, String eventName, int entry) {
        // Three taps in order: the event row, Edit in the dialog it opens, then the setup entry in
        // the next list dialog.
        clickEvent(admin, eventName);
        chooseItem(admin.getString(R.string.edit));
        chooseItem(admin.getString(entry));
    }

    private void put(String path, Map<String, Object> data) {
        // set replaces the whole document at the path; settling makes it readable before a screen
        // is built.
        mStore.document(path).set(data);
        TestSupport.settle();
    }

    private List<DocumentSnapshot> docs(String collectionPath) {
        // Starts the read, settles, then calls getResult, which throws if the task is still
        // pending or has failed.
        Task<QuerySnapshot> task = mStore.collection(collectionPath).get();
        TestSupport.settle();
        return task.getResult().getDocuments();
    }

    private DocumentSnapshot spotNamed(String eventId, String name) {
        // Searches by the "name" field and returns the first match, or throws an AssertionError if
        // none has that name.
        for (DocumentSnapshot spot : docs("events/" + eventId + "/spots")) {
            if (name.equals(spot.getString("name"))) {
                return spot;
            }
        }
        throw new AssertionError("no spot named " + name);
    }

    /**
     * Takes alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Builds an IOF XML 3.0 CourseData document with four controls and one course, "Middle A". The
     * finish argument goes in as the course's last course-control, so "" gives a course without a
     * finish.
     */
    private static String iofXml(String finish) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<CourseData xmlns=\"http://www.orienteering.org/datastandard/3.0\" iofVersion=\"3.0\">\n"
                + "<RaceCourseData>\n"
                + "<Control><Id>S1</Id><Position lng=\"139.70\" lat=\"35.60\"/></Control>\n"
                + "<Control><Id>31</Id><Position lng=\"139.71\" lat=\"35.61\"/></Control>\n"
                + "<Control><Id>32</Id><Position lng=\"139.72\" lat=\"35.62\"/></Control>\n"
                + "<Control><Id>F1</Id><Position lng=\"139.73\" lat=\"35.63\"/></Control>\n"
                + "<Course><Name>Middle A</Name><Length>2500</Length>\n"
                + "<CourseControl type=\"Start\"><Control>S1</Control></CourseControl>\n"
                + "<CourseControl type=\"Control\"><Control>31</Control></CourseControl>\n"
                + "<CourseControl type=\"Control\"><Control>32</Control></CourseControl>\n"
                + finish
                + "</Course>\n"
                + "</RaceCourseData>\n"
                + "</CourseData>\n";
    }

    /** Answers the file picker that the screen started with a file of the given content. */
    private static void pickFile(Activity activity, String name, String content) throws IOException {
        // The screen must already have started an activity for a result; that request's intent is
        // reused when the answer is delivered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        // The content is written as UTF-8 into the app's cache directory and handed back as a file
        // Uri with RESULT_OK.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        TestSupport.settle();
    }

    private static GoogleMap map(Activity activity) {
        MapView view = activity.findViewById(R.id.mapView);
        // A one-element array because the lambda cannot assign a local variable; the result is
        // null if getMapAsync's callback has not run when settle returns.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        TestSupport.settle();
        return map[0];
    }

    /** Builds the activity of the type that the screen started. */
    private static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = started(from, type);
        assertNotNull("not started: " + type.getSimpleName(), intent);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    /** The intent with which the screen started an activity of the type, or null. */
    private static Intent started(Activity from, Class<?> type) {
        Intent intent;
        // The loop ends when nextStarted returns null and returns the first intent whose component
        // class name matches the type.
        while ((intent = Screens.nextStarted(from)) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static void menu(Activity activity, int itemId) {
        // clickMenuItem returns false when the activity has no such item, which fails the test.
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        TestSupport.settle();
    }

    /** Taps the event's row in the admin list. */
    private static void clickEvent(AdminActivity admin, String name) {
        Screens.clickRowWithText(admin, admin.findViewById(R.id.eventList), name);
        TestSupport.settle();
    }

    private static void clickButton(Activity activity, String text) {
        buttonWithText(activity.getWindow().getDecorView(), text).performClick();
        TestSupport.settle();
    }

    private static Button buttonWithText(View root, String text) {
        for (Button button : all(root, Button.class)) {
            // Compared without regard to case, so a label shown in capitals still matches its
            // resource string.
            if (text.equalsIgnoreCase(button.getText().toString())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The spinner of the form row with the title. */
    private static Spinner spinnerTitled(View form, String title) {
        // The title must be a shown TextView with exactly this text. The spinner is searched under
        // that view's parent, so the title and the spinner must share a parent.
        View titleView = findText(form, title);
        assertNotNull("no row " + title, titleView);
        return firstOf((View) titleView.getParent(), Spinner.class);
    }

    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Entries are matched by toString, and the first match is selected.
            if (label.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
                TestSupport.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Picks the entry with the label in the list dialog on screen. */
    private static void chooseItem(String label) {
        // The latest dialog must be an AppCompat AlertDialog that shows a list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                TestSupport.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        TestSupport.settle();
    }

    /** The texts of the dialog on screen. */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing, so a dismissed dialog is never read.
        assertTrue(dialog.isShowing());
        return Screens.texts(dialog.getWindow().getDecorView());
    }

    /**
     * Returns the first match in pre-order, with the root itself included.
     */
    private static <T extends View> T firstOf(View root, Class<T> type) {
        List<T> found = all(root, type);
        assertFalse("no " + type.getSimpleName(), found.isEmpty());
        return found.get(0);
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // The root counts too when it is of the type, so a search can return the view it started
        // from.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    private static View findText(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            // isShown skips views that are hidden or have a hidden ancestor, and contentEquals
            // compares with any CharSequence, styled text included.
            if (view.isShown() && text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }
}
