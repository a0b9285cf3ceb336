/*
 * Drives the course and event export screens end to end, the way a user would. Tests load JSON
 * documents into Firestore with the signed-in user's uid substituted, tap views found by their
 * text and pick items in the latest dialog. They then wait for the next started activity and read
 * the file it hands on: a PDF path for the preview, or a FileProvider content URI inside a share
 * chooser. The bytes are checked as PDF text with PDFBox, as CSV lines, or as IOF and lap center
 * XML parsed with DOM. setUp must run first, because load needs mUid.
 */
package jp.co.renrirex.playground.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.export.pdfmap.ExportCoursePdfMapActivity;
import jp.co.renrirex.playground.export.pdfmap.PreviewPdfActivity;
import jp.co.renrirex.playground.export.pdfspotsheet.ExportCoursePdfSpotSheetActivity;
import jp.co.renrirex.playground.map.editor.AdminActivity;
import jp.co.renrirex.playground.map.event.CategoryActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;

/** PDF maps and spot sheets of a course, spot CSV, and the lap files of an event. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /** A score course of three controls (30, 40, 50 points) in a park, with its own tile map. */
    private static final String PARK = """
            {
              "events/park": {"name": "Park Score", "country": "jp", "owner": "$UID", "managers": {"$UID": 1},
                              "public": true, "map": "tiles"},
              "maps/tiles": {"type": "tms", "name": "Park tiles", "copyright": "Park Office",
                             "tileUrl": "$TILES/{z}/{x}/{y}.png", "zoomMin": 2, "zoomMax": 12},
              "events/park/categories/open": {"name": "Open", "type": "score", "course": "c1",
                                              "public": true, "displayOrder": 1},
              "events/park/courses/c1": {"name": "Course A", "type": "score", "start": "s",
                                         "finish": "f", "controls": {"k1": 30, "k2": 40, "k3": 50}},
              "events/park/spots/s": {"name": "Gate", "location": {"$geopoint": [35.6500, 139.7000]}},
              "events/park/spots/f": {"name": "Lawn", "location": {"$geopoint": [35.6502, 139.7004]}},
              "events/park/spots/k1": {"name": "Fountain", "about": "East side",
                                       "location": {"$geopoint": [35.6520, 139.7010]}},
              "events/park/spots/k2": {"name": "Old Oak", "location": {"$geopoint": [35.6480, 139.7030]}},
              "events/park/spots/k3": {"name": "Pond", "location": {"$geopoint": [35.6510, 139.6980]}}
            }
            """;

    /**
     * A point course raced by Bob, then Cy and Eve in the same time (finished), and Dee (gave up);
     * plus a quiet event that nobody ran.
     */
    private static final String RACE = """
            {
              "events/race": {"name": "River Race", "country": "jp", "owner": "$UID", "managers": {"$UID": 1}},
              "events/race/categories/men": {"name": "Men", "type": "point", "course": "c2",
                                             "public": true, "displayOrder": 1},
              "events/race/courses/c2": {"name": "Long", "type": "point", "start": "s", "finish": "f",
                                         "controlList": ["k1", "k2", "k3"]},
              "users/u1": {"displayName": "Bob"},
              "users/u2": {"displayName": "Cy"},
              "users/u3": {"displayName": "Dee"},
              "users/u4": {"displayName": "Eve"},
              "activities/a1": {"event": "race", "category": "men", "user": "u1", "status": "finished",
                                "score": 0, "duration": 1500,
                                "startDate": {"$timestamp": "2026-06-01T01:00:00Z"},
                                "endDate": {"$timestamp": "2026-06-01T01:25:00Z"}},
              "activities/a1/visits/v1": {"spot": "k1", "timestamp": {"$timestamp": "2026-06-01T01:05:00Z"}},
              "activities/a1/visits/v2": {"spot": "k2", "timestamp": {"$timestamp": "2026-06-01T01:13:00Z"}},
              "activities/a1/visits/v3": {"spot": "k3", "timestamp": {"$timestamp": "2026-06-01T01:20:00Z"}},
              "activities/a2": {"event": "race", "category": "men", "user": "u2", "status": "finished",
                                "score": 0, "duration": 1800,
                                "startDate": {"$timestamp": "2026-06-01T02:00:00Z"},
                                "endDate": {"$timestamp": "2026-06-01T02:30:00Z"}},
              "activities/a2/visits/v1": {"spot": "k1", "timestamp": {"$timestamp": "2026-06-01T02:06:40Z"}},
              "activities/a2/visits/v2": {"spot": "k3", "timestamp": {"$timestamp": "2026-06-01T02:20:00Z"}},
              "activities/a4": {"event": "race", "category": "men", "user": "u4", "status": "finished",
                                "score": 0, "duration": 1800,
                                "startDate": {"$timestamp": "2026-06-01T04:00:00Z"},
                                "endDate": {"$timestamp": "2026-06-01T04:30:00Z"}},
              "activities/a3": {"event": "race", "category": "men", "user": "u3", "status": "cancelled",
                                "score": 0, "duration": 600,
                                "startDate": {"$timestamp": "2026-06-01T03:00:00Z"}},
              "activities/a3/visits/v1": {"spot": "k1", "timestamp": {"$timestamp": "2026-06-01T03:04:00Z"}},
              "events/quiet": {"name": "Quiet Run", "country": "jp", "owner": "$UID", "managers": {"$UID": 1}},
              "events/quiet/categories/all": {"name": "All", "type": "point", "course": "c3",
                                              "public": true, "displayOrder": 1},
              "events/quiet/courses/c3": {"name": "Short", "type": "point", "start": "s", "finish": "f",
                                          "controlList": ["k1"]}
            }
            """;

    /**
     * The test application, used for string resources, the cache folder and the ContentResolver.
     */
    private Context mContext;
    private FirebaseFirestore mStore;
    /**
     * The uid of the account created in setUp. load substitutes it for $UID, which makes this
     * account the owner and manager of the events.
     */
    private String mUid;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        mStore = TestSupport.freshStore(null);
        // Creating the account also signs it in, and the settle that follows lets that finish
        // before getUid is read.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        TestSupport.settle();
        mUid = FirebaseAuth.getInstance().getUid();
    }

    @Test
    public void unpaidPlayerPreviewsTheCourseMapWithItsNumbersMarkedSample() throws Exception {
        load(PARK);
        signedInUser("{\"displayName\": \"Ann\"}");

        // Item 0 of the PDF menu opens the map export.
        Activity pdfActivity = openCourseExport(0, ExportCoursePdfMapActivity.class);
        // An unpaid player is told that the plan is needed and gets only the preview.
        assertTrue(dialogText().contains(mContext.getString(R.string.player_subscription_is_necessary_for_pdf_map)));
        shadowOf(pdfActivity).clickMenuItem(R.id.preview_button);
        Intent preview = waitForStarted(pdfActivity, PreviewPdfActivity.class);

        // The preview receives the PDF as a file path in an extra, not as a content URI.
        File pdf = new File(preview.getStringExtra(PreviewPdfActivity.KEY_PDF_PATH));
        List<String> words = words(pdf);
        assertEquals(1, pageCount(pdf));
        assertTrue(words.toString(), words.containsAll(List.of("30", "40", "50", "SAMPLE", "Office")));

        Activity previewActivity = Robolectric.buildActivity(PreviewPdfActivity.class, preview).setup().get();
        PDFView pdfView = previewActivity.findViewById(R.id.pdfView);
        // The PDF viewer inside PreviewPdfActivity must load the same single page.
        assertEquals(1, pdfView.getPageCount());
    }

    @Test
    public void subscriberSharesTheSpotSheetWithNumbersAndNamesAndNoSampleMark() throws Exception {
        load(PARK);
        // The lite entitlement expires far in the future, so the export is not limited to the
        // preview.
        signedInUser("{\"displayName\": \"Ann\", \"entitlements\": {\"lite\": {\"$timestamp\": \"2999-01-01T00:00:00Z\"}}}");

        Activity sheetActivity = openCourseExport(1, ExportCoursePdfSpotSheetActivity.class);
        shadowOf(sheetActivity).clickMenuItem(R.id.export_button);
        // The target is null because the started intent is a share chooser, not an activity of the
        // app.
        Intent chooser = waitForStarted(sheetActivity, null);

        // PDDocument.load takes a File here, so the shared bytes are copied into a temporary file
        // first.
        File pdf = File.createTempFile("sheet", ".pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(sharedBytes(chooser));
        }
        List<String> words = words(pdf);
        assertEquals(1, pageCount(pdf));
        // PDFTextStripper splits on whitespace, so "Old Oak" becomes two words and "Oak" alone is
        // checked.
        assertTrue(words.toString(), words.containsAll(List.of("30", "40", "50", "Fountain", "Oak", "Pond")));
        assertFalse(words.contains("SAMPLE"));
    }

    @Test
    public void organizerExportsSpotsAsCsvLeavingOutSpotsWithoutLocation() throws Exception {
        load(PARK);
        // k4's name contains a comma, to exercise CSV quoting. k5 has no location, so it must be
        // missing from the output.
        load("{\"events/park/spots/k4\": {\"name\": \"Shed, north\", \"about\": \"Tools\","
                + " \"location\": {\"$geopoint\": [35.25, 139.5]}},"
                + " \"events/park/spots/k5\": {\"name\": \"Nowhere\"}}");
        signedInUser("{\"displayName\": \"Ann\", \"entitlements\": {\"pro\": {\"$timestamp\": \"2999-01-01T00:00:00Z\"}}}");

        Activity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        TestSupport.settle();
        click(admin, "Park Score");
        chooseItem(mContext.getString(R.string.edit));
        chooseItem(mContext.getString(R.string.all_spots));
        shadowOf(admin).clickMenuItem(R.id.file_button);
        // Picks the second entry in the format list offered by the file menu.
        chooseItem(1);
        Intent chooser = waitForStarted(admin, null);

        // Any byte order mark is removed before comparing, so the check holds whether or not the
        // file starts with one.
        String csv = new String(sharedBytes(chooser), StandardCharsets.UTF_8).replace("\uFEFF", "");
        // Rows are sorted by name and coordinates have eight decimals. "Shed, north" is quoted
        // because of its comma, and k5 (no location) is absent.
        assertEquals(List.of(
                "name,description,latitude,longitude",
                "Fountain,East side,35.65200000,139.70100000",
                "Gate,,35.65000000,139.70000000",
                "Lawn,,35.65020000,139.70040000",
                "Old Oak,,35.64800000,139.70300000",
                "Pond,,35.65100000,139.69800000",
                "\"Shed, north\",Tools,35.25000000,139.50000000"),
                Arrays.asList(csv.trim().split("\r?\n")));
    }

    @Test
    public void iofXmlResultListRanksFinishersWithSplitsAndDisqualifiesWhoGaveUp() throws Exception {
        load(RACE);
        signedInUser("{\"displayName\": \"Ann\"}");

        // Format 0 of the lap data export is read as IOF XML.
        Document xml = parse(exportLaps("River Race", 0));

        assertEquals("River Race", text(first(xml.getDocumentElement(), "Event"), "Name"));
        // An XML Schema dateTime: the offset has a colon, or is Z.
        assertTrue(xml.getDocumentElement().getAttribute("createTime"),
                xml.getDocumentElement().getAttribute("createTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d([+-]\\d\\d:\\d\\d|Z)"));
        // Results are keyed by the Family element, which holds each user's display name.
        Map<String, Element> results = new HashMap<>();
        for (Element person : children(xml.getDocumentElement(), "PersonResult")) {
            results.put(text(person, "Family"), first(person, "Result"));
        }
        assertEquals(Set.of("Bob", "Cy", "Eve", "Dee"), results.keySet());
        Element bob = results.get("Bob");
        // Bob is the fastest finisher at 1500 s, so he is placed first with a TimeBehind of 0.
        assertEquals(List.of("1500", "0", "1", "OK"),
                List.of(text(bob, "Time"), text(bob, "TimeBehind"), text(bob, "Position"), text(bob, "Status")));
        // Each split is measured in seconds from the start. For example, Bob's k2 visit 13 minutes
        // in gives 780, and the codes expected for the three controls are 101, 102 and 103.
        assertEquals(List.of("101:300", "102:780", "103:1200"), splits(bob));
        Element cy = results.get("Cy");
        assertEquals(List.of("1800", "300", "2"), List.of(text(cy, "Time"), text(cy, "TimeBehind"), text(cy, "Position")));
        // Cy has no k2 visit, so that split is marked Missing. The TimeBehind of 300 is 1800 -
        // 1500.
        assertEquals(List.of("101:400", "102:Missing", "103:1200"), splits(cy));
        // A tie shares the place.
        assertEquals("2", text(results.get("Eve"), "Position"));
        Element dee = results.get("Dee");
        // Dee's activity is cancelled and has no end date, so the result is Disqualified and has
        // no Position element.
        assertEquals("Disqualified", text(dee, "Status"));
        assertEquals(0, children(dee, "Position").size());
    }

    @Test
    public void lapCenterFileHoldsResultTimesRanksAndLegTimes() throws Exception {
        load(RACE);
        signedInUser("{\"displayName\": \"Ann\"}");

        // Format 1 of the same export is the lap center XML.
        Document xml = parse(exportLaps("River Race", 1));

        Map<String, List<String>> runners = new HashMap<>();
        for (Element runner : children(xml.getDocumentElement(), "runner")) {
            runners.put(runner.getAttribute("name"), runner(runner));
        }
        // Leg times run between consecutive visits. For Bob, 780 - 300 = 480 s gives 0:08:00 and
        // 1200 - 780 = 420 s gives 0:07:00. Cy's only leg is 1200 - 400 = 800 s, so 0:13:20. Eve
        // has no visits, so her leg list is empty.
        assertEquals(Map.of(
                "Bob", List.of("0:25:00", "1", "0:08:00 0:07:00"),
                "Cy", List.of("0:30:00", "2", "0:13:20"),
                "Eve", List.of("0:30:00", "2", ""),
                "Dee", List.of("DNF", "", "")), runners);
        // The course element's controls attribute must give the three controls in controlList.
        assertEquals("3", first(xml.getDocumentElement(), "course").getAttribute("controls"));
    }

    @Test
    public void aPublicClassWhoseCourseIsGoneIsLeftOutOfTheLapFiles() throws Exception {
        // The string replace inserts a public "ghost" category, whose course "gone" does not
        // exist, just before the "events/quiet" key of RACE.
        load(RACE.replace("\"events/quiet\":", "\"events/race/categories/ghost\": {\"name\": \"Ghost\","
                + " \"type\": \"point\", \"course\": \"gone\", \"public\": true, \"displayOrder\": 2},"
                + " \"events/quiet\":"));
        signedInUser("{\"displayName\": \"Ann\"}");

        // Both formats must still list only the four runs in Men.
        assertEquals(4, children(parse(exportLaps("River Race", 0)).getDocumentElement(), "PersonResult").size());
        assertEquals(4, children(parse(exportLaps("River Race", 1)).getDocumentElement(), "runner").size());
    }

    @Test
    public void exportOfAnEventWithoutResultsReportsNoResults() throws Exception {
        load(RACE);
        signedInUser("{\"displayName\": \"Ann\"}");

        Activity admin = startLapExport("Quiet Run", 0);
        // Quiet Run has no activities, so the export ends with the "No results." dialog instead of
        // a share intent.
        waitFor(() -> dialogText().contains("No results."));
        // No share chooser may have been started at all.
        assertNull(shadowOf(admin).getNextStartedActivity());
    }

    // ---- helpers ----

    /** From the editor's event list: the event's export options, the lap data, the format, Export. */
    private Activity startLapExport(String eventName, int format) {
        // Starts the editor screen and settles so that the event list is shown before any row is
        // tapped.
        Activity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        TestSupport.settle();
        click(admin, eventName);
        chooseItem(mContext.getString(R.string.export_options));
        chooseItem(mContext.getString(R.string.export_lap_data));
        // The format is a position in the format list: 0 is read as IOF XML and 1 as lap center
        // XML in the tests above.
        chooseItem(format);
        click(admin, mContext.getString(R.string.export));
        return admin;
    }

    private byte[] exportLaps(String eventName, int format) throws IOException {
        Activity admin = startLapExport(eventName, format);
        // Waits for the share chooser that the export starts, then returns the bytes of the file
        // it carries.
        return sharedBytes(waitForStarted(admin, null));
    }

    /** The file that a share chooser hands on, read through the app's FileProvider. */
    private byte[] sharedBytes(Intent chooser) throws IOException {
        // The chooser wraps the send intent in EXTRA_INTENT, and the file's content URI is that
        // intent's EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole stream before closing it, so the bytes are complete even if the close
        // below throws.
        in.transferTo(out);
        try {
            in.close();
        } catch (RuntimeException e) {
            // Robolectric cannot close a provider's descriptor on this JVM (java.io not opened to it).
        }
        return out.toByteArray();
    }

    private static Document parse(byte[] bytes) throws Exception {
        // Builds a default DOM parser, which is not namespace-aware, so plain tag names are enough
        // for the lookups below.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        // getElementsByTagName searches every descendant in document order, not only direct
        // children. That is why PersonResult and runner are found under the root at any depth.
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Element first(Element parent, String tag) {
        // Throws IndexOutOfBoundsException when no such element exists, which fails the calling
        // test.
        return children(parent, tag).get(0);
    }

    private static String text(Element parent, String tag) {
        return first(parent, tag).getTextContent();
    }

    /** "code:seconds" per SplitTime, or "code:Missing". */
    private static List<String> splits(Element result) {
        List<String> list = new ArrayList<>();
        for (Element split : children(result, "SplitTime")) {
            // A split with status Missing is recorded by its status, without reading a Time
            // element.
            String time = "Missing".equals(split.getAttribute("status")) ? "Missing" : text(split, "Time");
            list.add(text(split, "ControlCode") + ":" + time);
        }
        return list;
    }

    /** Result, rank and the leg times of a lap center runner. */
    private static List<String> runner(Element runner) {
        List<String> legs = new ArrayList<>();
        for (Element leg : children(runner, "leg")) {
            legs.add(leg.getAttribute("laptime"));
        }
        // Eve has no leg elements, so her joined leg string is empty.
        return List.of(runner.getAttribute("result"), runner.getAttribute("rank"), String.join(" ", legs));
    }

    /** CategoryActivity of the park's category: taps its PDF row and picks the export item. */
    private Activity openCourseExport(int item, Class<? extends Activity> expected) {
        Intent intent = new Intent(mContext, CategoryActivity.class)
                .putExtra(CategoryActivity.KEY_EVENT_ID, "park")
                .putExtra(CategoryActivity.KEY_CATEGORY_ID, "open")
                .putExtra(CategoryActivity.KEY_PLAY_ENABLED, true);
        // Builds CategoryActivity for the park's "open" category with playing enabled, then
        // settles so its rows are shown.
        Activity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        TestSupport.settle();
        click(category, mContext.getString(R.string.export_pdf_map));
        chooseItem(item);
        // The chosen item must have started the expected export activity, and that intent is used
        // to build it.
        Intent next = shadowOf(category).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity export = Robolectric.buildActivity(expected, next).setup().get();
        // Five settles add at least two seconds of sleeps and idles after the export screen is
        // built, before the test uses it.
        for (int i = 0; i < 5; i++) {
            TestSupport.settle();
        }
        return export;
    }

    private void load(String json) throws IOException {
        // $TILES becomes a file URL of a folder named no-tiles under the cache folder. The test
        // writes no tiles there.
        File tiles = new File(mContext.getCacheDir(), "no-tiles");
        File file = File.createTempFile("store", ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Both $UID and $TILES are replaced before the JSON is written to the temporary file
            // that loadJson reads.
            out.write(json.replace("$UID", mUid).replace("$TILES", "file://" + tiles.getAbsolutePath())
                    .getBytes(StandardCharsets.UTF_8));
        }
        mStore.loadJson(file);
        file.delete();
    }

    private void signedInUser(String json) throws IOException {
        // Writes the profile under users/<uid>, including any entitlements, before refreshing the
        // current user info.
        load("{\"users/$UID\": " + json + "}");
        // Refreshes the user info so that it reads the profile written just above.
        CurrentUserInfo.getInstance().refresh(null);
        TestSupport.settle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Allows up to 300 settles, each at least 400 ms, so it can wait about two minutes before
        // failing.
        for (int i = 0; i < 300; i++) {
            TestSupport.settle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // On failure, the message includes the latest dialog's text if that dialog is still
        // showing.
        fail("gave up waiting" + (dialog != null && dialog.isShowing() ? "; the screen shows: " + dialogText() : ""));
    }

    private static Intent waitForStarted(Activity activity, Class<?> target) {
        // A one-element array lets the lambda keep the first intent, since getNextStartedActivity
        // removes each intent it returns.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && started[0] == null) {
                started[0] = next;
            }
            return started[0] != null;
        });
        if (target != null) {
            // The target is checked only when one is given. Share choosers are passed null.
            assertEquals(target.getName(), started[0].getComponent().getClassName());
        }
        return started[0];
    }

    /** Lays the screen out and clicks the row or button that shows this text. */
    private static void click(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // Lays out the window at an exact 1080 by 2400 size, so lists create their rows before the
        // text search runs.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        // Walks up from the view showing the text to the first clickable ancestor, such as a list
        // row around a label.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        TestSupport.settle();
    }

    private static View find(View view, String text) {
        // Searches depth first and returns the first TextView whose text equals the given string
        // exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the entry with this label in the item list of the latest dialog. */
    private static void chooseItem(String label) {
        // Works only when the latest dialog is an AlertDialog with an item list.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares the label with the string form of each adapter item, then clicks by
            // position.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                chooseItem(i);
                return;
            }
        }
        fail("no item " + label);
    }

    /** Picks an entry of the item list that the latest dialog shows. */
    private static void chooseItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Builds a fresh row view from the adapter and passes the position as both the position
        // and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupport.settle();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder builder = new StringBuilder();
        // Gathers the text of every TextView in the latest dialog, one per line, so that callers
        // can use contains checks.
        collect(dialog.getWindow().getDecorView(), builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view instanceof TextView) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    private static int pageCount(File pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }

    private static List<String> words(File pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            // Extracts all the page text and splits it on runs of whitespace, so checks match
            // single words.
            return Arrays.asList(new PDFTextStripper().getText(document).split("\\s+"));
        }
    }
}
