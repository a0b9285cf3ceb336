/*
 * Checks the "Notices from app support" flow: the drawer's unread badge on item 6, the banner in
 * the top header, the notices list and the read state that persists across starts. Each test seeds
 * the store through freshStore with StartTest's events plus announcement documents built by
 * announcement() and spliced in by withEvents(). It then starts DrawerActivity through start() and
 * inspects it with the Screens helpers. The CurrentUserInfo singleton is cleared before every
 * test, so no user state carries over from the previous test.
 */
package jp.co.renrirex.playground;

import static jp.co.renrirex.playground.Screens.clickDrawerItem;
import static jp.co.renrirex.playground.Screens.clickRowWithText;
import static jp.co.renrirex.playground.Screens.drawerBadgeShown;
import static jp.co.renrirex.playground.Screens.layout;
import static jp.co.renrirex.playground.Screens.nextStarted;
import static jp.co.renrirex.playground.Screens.texts;
import static jp.co.renrirex.playground.TestSupport.freshStore;
import static jp.co.renrirex.playground.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import jp.co.renrirex.playground.announcement.AnnouncementTopActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Notices from app support, with the drawer's unread badge. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    /** An announcement document in example-data.json's format; extra is more fields, or "". */
    static String announcement(String id, Instant releaseDate, String actionType, boolean active,
            String extra) {
        // extra is inserted just before the closing brace, so it must begin with a comma or be
        // empty; for example, extra ", \"maxVersionCode\": 401" ends the object as ...},
        // "maxVersionCode": 401}. Instant.toString gives the ISO-8601 form that $timestamp
        // carries.
        return "\"announcements/" + id + "\": {\"active\": " + active + ", \"priority\": 1,"
                + " \"actionType\": \"" + actionType + "\", \"showTitleOnImage\": true,"
                + " \"releaseDate\": {\"$timestamp\": \"" + releaseDate + "\"},"
                + " \"titles\": {\"en\": \"Title " + id + "\"},"
                + " \"messages\": {\"en\": \"Message " + id + "\"}" + extra + "}";
    }

    /** The events of StartTest (the top list needs them) with the given documents. */
    static String withEvents(String documents) {
        // Drops EVENTS' final brace and appends "," + documents + "}", so "{A}" with documents "B"
        // becomes "{A,B}". documents must therefore be one or more comma-separated "key": {...}
        // pairs.
        return StartTest.EVENTS.substring(0, StartTest.EVENTS.lastIndexOf('}')) + "," + documents + "}";
    }

    @Before
    public void setUp() {
        // CurrentUserInfo is reached through getInstance(), so it outlives a single activity and
        // is reset here to keep one test's user out of the next.
        CurrentUserInfo.getInstance().clear();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; settle() follows it,
     * and layout() then gives the drawer list real view holders, which drawerBadgeShown needs.
     */
    private static DrawerActivity start() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();
        layout(activity);
        return activity;
    }

    @Test
    public void newAnnouncementRaisesTheBadgeAndReadingItClearsIt() throws Exception {
        // One hour in the past, so the announcement counts as already released; truncating to
        // seconds keeps the fraction out of the timestamp string.
        Instant released = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        freshStore(withEvents(announcement("maintenance", released, "detail", true, "")));

        DrawerActivity drawer = start();
        // Identifier 6 is the drawer item that opens AnnouncementTopActivity, as the assertion
        // after the click confirms.
        assertTrue(drawerBadgeShown(drawer, 6));
        // TopHeaderView's banner shows it too.
        RecyclerView banner = drawer.findViewById(R.id.announcementList);
        assertTrue(texts(banner).toString(), texts(banner).contains("Title maintenance"));

        // nextStarted skips and discards started intents that have no component.
        clickDrawerItem(drawer, 6);
        Intent intent = nextStarted(drawer);
        assertNotNull(intent);
        assertEquals(AnnouncementTopActivity.class.getName(), intent.getComponent().getClassName());
        AnnouncementTopActivity notices =
                Robolectric.buildActivity(AnnouncementTopActivity.class, intent).setup().get();
        settle();
        // Tapping the row is the step that marks the announcement read; the activity root then
        // shows both its title and its message.
        clickRowWithText(notices, notices.findViewById(R.id.recyclerView), "Title maintenance");
        settle();
        layout(notices);
        View root = notices.findViewById(R.id.activity_root);
        assertTrue(texts(root).toString(), texts(root).containsAll(List.of("Title maintenance", "Message maintenance")));

        // The same drawer instance, without a restart, must already have lost its badge.
        assertFalse(drawerBadgeShown(drawer, 6));
        // Read stays read on the next start.
        assertFalse(drawerBadgeShown(start(), 6));
    }

    @Test
    public void onlyAReleasedActiveDetailAnnouncementForThisVersionRaisesTheBadge() throws Exception {
        // past is one hour ago and future is one day ahead; each document below fails exactly one
        // condition for the badge.
        Instant past = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        Instant future = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        // In order: a url action instead of detail, inactive, released in the future, and two
        // version bounds (max 401, min 403) that the test expects the running app to fall outside
        // of.
        freshStore(withEvents(""
                + announcement("link", past, "url", true, ", \"actionValues\": {\"en\": \"https://webapp.example/\"}") + ","
                + announcement("inactive", past, "detail", false, "") + ","
                + announcement("later", future, "detail", true, "") + ","
                + announcement("old-app-only", past, "detail", true, ", \"maxVersionCode\": 401") + ","
                + announcement("newer-app-only", past, "detail", true, ", \"minVersionCode\": 403")));

        DrawerActivity drawer = start();

        assertFalse(drawerBadgeShown(drawer, 6));
    }

    @Test
    public void anAnnouncementWithColoursThatCannotBeReadIsStillShown() throws Exception {
        Instant past = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        // Neither colour string is a readable colour value; the test requires only that the title
        // still reaches the screen.
        freshStore(withEvents(announcement("odd", past, "detail", true,
                ", \"titleColor\": \"#12345\", \"backgroundColor\": \"blue-ish\"")));

        DrawerActivity drawer = start();

        // Searches the whole window, not just the banner list, for the title.
        assertTrue(texts(drawer.getWindow().getDecorView()).contains("Title odd"));
    }
}
