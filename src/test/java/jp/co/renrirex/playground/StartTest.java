/*
 * Covers DrawerActivity's start: anonymous sign-in with its users document, the licence agreement
 * when the terms are newer, the NEW! list in the top header, and the drawer items with the screens
 * they open. EVENTS seeds the store here and is reused by NoticesTest and PushTest, and signUp is
 * reused by PushTest. Every test resets CurrentUserInfo, seeds the store with freshStore, and then
 * starts the activity through start(), which settles and lays out.
 */
package jp.co.renrirex.playground;

import static jp.co.renrirex.playground.Screens.clickDrawerItem;
import static jp.co.renrirex.playground.Screens.document;
import static jp.co.renrirex.playground.Screens.drainStarted;
import static jp.co.renrirex.playground.Screens.layout;
import static jp.co.renrirex.playground.Screens.nextStarted;
import static jp.co.renrirex.playground.Screens.texts;
import static jp.co.renrirex.playground.TestSupport.freshStore;
import static jp.co.renrirex.playground.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.announcement.AnnouncementTopActivity;
import jp.co.renrirex.playground.map.editor.AdminActivity;
import jp.co.renrirex.playground.map.group.GroupTopActivity;
import jp.co.renrirex.playground.map.messaging.PrivatePostEventListActivity;
import jp.co.renrirex.playground.map.result.UserResultListActivity;
import jp.co.renrirex.playground.settings.MainPreferenceActivity;
import jp.co.renrirex.playground.stats.PlayStatsTopActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start (DrawerActivity): sign-in, licence agreement, top event list and drawer menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Maps document paths to fields, with $timestamp and $geopoint wrapping timestamp and geopoint
     * values. Riverside is published later than hills, and draft has public set to false and no
     * displayOrder. The eventCount document's allRegion total of 2 equals the sum of its two
     * subdivision counts.
     */
    static final String EVENTS = "{"
            + "\"events/hills\": {\"name\": \"Green Hills Score-O\", \"about\": \"A score orienteering in the park.\","
            + "  \"country\": \"jp\", \"subdivision\": \"13\", \"owner\": \"organizer1\", \"managers\": {\"organizer1\": 1},"
            + "  \"public\": true, \"displayOrder\": 1, \"numLikes\": 3, \"numPlays\": 12, \"tags\": [\"park\"],"
            + "  \"ymdStart\": 20260401, \"ymdEnd\": 20261231,"
            + "  \"publishedDate\": {\"$timestamp\": \"2026-04-01T09:00:00Z\"}, \"location\": {\"$geopoint\": [35.6586, 139.7454]}},"
            + "\"events/riverside\": {\"name\": \"Riverside Sprint\", \"about\": \"A sprint along the river.\","
            + "  \"country\": \"jp\", \"subdivision\": \"27\", \"owner\": \"organizer1\", \"managers\": {\"organizer1\": 1},"
            + "  \"public\": true, \"displayOrder\": 2, \"numLikes\": 1, \"numPlays\": 5, \"tags\": [\"sprint\"],"
            + "  \"ymdStart\": 20260501, \"ymdEnd\": 20261130,"
            + "  \"publishedDate\": {\"$timestamp\": \"2026-05-01T09:00:00Z\"}, \"location\": {\"$geopoint\": [34.6937, 135.5023]}},"
            + "\"events/draft\": {\"name\": \"Unpublished Draft\", \"country\": \"jp\", \"subdivision\": \"13\","
            + "  \"owner\": \"organizer1\", \"public\": false,"
            + "  \"publishedDate\": {\"$timestamp\": \"2026-06-01T09:00:00Z\"}},"
            + "\"eventCount/2026-12-01\": {\"createdDate\": {\"$timestamp\": \"2026-12-01T00:00:00Z\"},"
            + "  \"public\": {\"jp\": {\"allRegion\": 2, \"13\": 1, \"27\": 1}}}"
            + "}";

    @Before
    public void setUp() {
        CurrentUserInfo.getInstance().clear();
    }

    private static DrawerActivity start() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();
        layout(activity);
        return activity;
    }

    /** Signs up an e-mail user and writes its users/<uid> document before the app starts. */
    static String signUp(String email, Map<String, Object> userDocument) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123");
        settle();
        // Read after settle so that it is the uid of the user just created, which is also the
        // signed-in user when the app starts.
        String uid = FirebaseAuth.getInstance().getUid();
        // Written before the app starts, so the start finds the user's agreedVersion and other
        // fields already in place.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(userDocument);
        settle();
        return uid;
    }

    @Test
    public void startSignsInAnonymouslyAndShowsTheNewEventsAndTheDrawerMenu() throws Exception {
        freshStore(EVENTS);

        DrawerActivity activity = start();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        assertTrue(user.isAnonymous());
        // The start itself must have created this document with the anonymous flag and a lastLogin
        // value.
        DocumentSnapshot userDocument = document("users/" + user.getUid());
        assertEquals(Boolean.TRUE, userDocument.getBoolean("anonymous"));
        assertNotNull(userDocument.get("lastLogin"));

        // TopHeaderView's NEW! list: the public events, newest first; the unpublished one is left out.
        RecyclerView recent = activity.findViewById(R.id.recentList);
        List<String> shown = texts(recent);
        // Checks presence first, because a missing title gives indexOf -1, which would pass the
        // ordering check on the next line.
        assertTrue(shown.toString(), shown.indexOf("Riverside Sprint") >= 0);
        assertTrue(shown.toString(), shown.indexOf("Riverside Sprint") < shown.indexOf("Green Hills Score-O"));
        assertTrue(shown.toString(), !shown.contains("Unpublished Draft"));
        // The adapter count rather than the texts, so the draft's absence is proved even for rows
        // not laid out.
        assertEquals(2, recent.getAdapter().getItemCount());

        List<String> menu = texts(activity.mDrawer.getRecyclerView());
        assertTrue(menu.toString(), menu.containsAll(List.of("Events", "History", "Groups", "Statistics",
                "Manage events", "Notices from app support", "Notices from event organizers", "Settings")));
        assertTrue(menu.toString(), menu.contains("Playground 12.10.3.402"));
    }

    @Test
    public void licenceAgreementOpensForNewerTermsAndAgreeingRecordsIt() throws Exception {
        freshStore(EVENTS);
        Map<String, Object> doc = new HashMap<>();
        doc.put("email", "runner@example.com");
        doc.put("displayName", "Runner");
        doc.put("agreedVersion", 1);
        String uid = signUp("runner@example.com", doc);
        Map<String, Object> config = new HashMap<>();
        // terms_version 2 is above the user's agreedVersion of 1, which is what makes the start
        // open the agreement screen.
        config.put("terms_version", 2);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);

        DrawerActivity drawer = start();

        Intent intent = nextStarted(drawer);
        assertNotNull(intent);
        assertEquals(LicenseAgreementActivity.class.getName(), intent.getComponent().getClassName());
        LicenseAgreementActivity agreement =
                Robolectric.buildActivity(LicenseAgreementActivity.class, intent).setup().get();
        TextView text = agreement.findViewById(R.id.license_text);
        assertTrue(text.getText().toString().startsWith("Please read these terms"));

        agreement.findViewById(R.id.agree_button).performClick();
        settle();

        assertTrue(agreement.isFinishing());
        DocumentSnapshot userDocument = document("users/" + uid);
        // Firestore reads back the stored number as a Long, so the value is compared with
        // Long.valueOf(2).
        assertEquals(Long.valueOf(2), userDocument.getLong("agreedVersion"));
        assertNotNull(userDocument.get("agreedDate"));

        // The next start does not ask again.
        DrawerActivity again = start();
        // Consumes every remaining started intent. nextStarted returns only intents with a
        // component, so getComponent is never null here.
        Intent next;
        while ((next = nextStarted(again)) != null) {
            assertTrue(!LicenseAgreementActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        freshStore(EVENTS);
        Map<String, Object> doc = new HashMap<>();
        doc.put("email", "organizer@example.com");
        doc.put("agreedVersion", 1);
        String uid = signUp("organizer@example.com", doc);
        DrawerActivity activity = start();
        // Drops the intents from the start so each nextStarted below belongs to its click.
        drainStarted(activity);

        // HashMap gives no fixed order, so each item must open its screen whatever was clicked
        // before. The drawer stays the current screen because the built activities are never
        // finished.
        Map<Long, Class<?>> screens = new HashMap<>();
        screens.put(2L, UserResultListActivity.class);
        screens.put(3L, GroupTopActivity.class);
        screens.put(4L, PlayStatsTopActivity.class);
        screens.put(5L, AdminActivity.class);
        screens.put(6L, AnnouncementTopActivity.class);
        screens.put(7L, PrivatePostEventListActivity.class);
        screens.put(8L, MainPreferenceActivity.class);
        for (Map.Entry<Long, Class<?>> entry : screens.entrySet()) {
            clickDrawerItem(activity, entry.getKey());
            Intent intent = nextStarted(activity);
            assertNotNull("item " + entry.getKey(), intent);
            assertEquals("item " + entry.getKey(), entry.getValue().getName(),
                    intent.getComponent().getClassName());
            if (entry.getKey() == 2L) {
                // Only the History item is checked for an extra: the signed-in uid under
                // key_user_id.
                assertEquals(uid, intent.getStringExtra("key_user_id"));
            }
            // Building each target with the received intent shows the screen can be created from
            // exactly what the drawer sends.
            Robolectric.buildActivity(entry.getValue().asSubclass(android.app.Activity.class), intent).setup();
            settle();
        }

        // "Events" is the screen already shown.
        clickDrawerItem(activity, 1L);
        assertNull(nextStarted(activity));
    }

    @Test
    public void manageEventsRefusesAnAnonymousUser() throws Exception {
        freshStore(EVENTS);
        DrawerActivity activity = start();
        drainStarted(activity);

        // With only the anonymous user from the start, item 5 must start nothing and show the
        // log-in dialog instead.
        clickDrawerItem(activity, 5L);

        assertNull(nextStarted(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("You need to log in."));
    }
}
