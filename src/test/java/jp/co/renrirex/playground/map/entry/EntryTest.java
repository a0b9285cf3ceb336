/*
 * Robolectric tests that drive the entry flow through the real activities: a player applies for a
 * category of an entry-required event, and the organiser sees a drawer badge, opens the entry
 * list, approves, filters and exports. Each test seeds the data with load, whose JSON uses the
 * $ORG and $PLAYER placeholders that setUp's account ids replace. Each test then builds activities
 * from intents and calls TestSupport.settle after each user action before checking Firestore
 * documents or on-screen text. The row, latest, findAll and chooseItem helpers reach into lists
 * and dialogs the way a user would tap them.
 */
package jp.co.renrirex.playground.map.entry;

import static jp.co.renrirex.playground.map.entry.SocialTestSupport.chooseItem;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.doc;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.docs;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.drawerBadgeShown;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.findAll;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.findText;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.fresh;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.latest;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.row;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.shownDialogText;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.signIn;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.signUp;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.event.EventActivity;

/**
 * Entries: a player applies to an entry-required event from the event screen, the organiser
 * sees the request (drawer badge, EntryListActivity opened from the organiser's event screen),
 * accepts it and exports the entries as CSV.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /**
     * Shared seed data without the outer braces, so tests wrap it in "{...}" and may append more
     * documents after a comma. It holds event "cup", owned and managed by $ORG, which needs and
     * accepts entries and has the paid feature unlocked, plus one category "open" and a display
     * name for each user. Two tests edit it with String.replace on the exact substrings
     * "\"entryOpen\": true," and "\"paidFeatureUnlocked\": true", so changing their spacing makes
     * the replace do nothing and those tests no longer check what they claim.
     */
    private static final String EVENT = "\"events/cup\": {\"name\": \"Spring Cup\", \"about\": \"A cup\", \"country\": \"jp\","
            + " \"owner\": \"$ORG\", \"managers\": {\"$ORG\": 1}, \"public\": true, \"entryRequired\": true,"
            + " \"entryOpen\": true, \"paidFeatureUnlocked\": true, \"ymdStart\": 20260101, \"ymdEnd\": 20271231},"
            + "\"events/cup/categories/open\": {\"name\": \"Open class\", \"public\": true, \"active\": true,"
            + " \"displayOrder\": 1, \"course\": \"c1\", \"type\": \"free\"},"
            + "\"users/$ORG\": {\"displayName\": \"Oka\"},"
            + "\"users/$PLAYER\": {\"displayName\": \"Taro\"}";

    /**
     * Application context used to build intents and to look up the string resources that the
     * screens are expected to show.
     */
    private Context mContext;
    /**
     * Account id that signUp returns for the organiser, which load substitutes for $ORG and the
     * assertions compare with hostUserId and the CSV uid column.
     */
    private String mOrganiser;
    /**
     * Account id returned for the player, which load substitutes for $PLAYER and which must appear
     * as userId on entries the player creates.
     */
    private String mPlayer;

    @Before
    public void setUp() throws IOException {
        // The application context stays the same for the whole test, so later getString calls
        // resolve against the same resources the activities use.
        mContext = RuntimeEnvironment.getApplication();
        // fresh runs before either signUp, so both accounts are created on reset state. The
        // player's steps in the first test run with no signIn after the second signUp, and
        // organiser steps always call signIn first.
        fresh();
        mOrganiser = signUp("oka@example.com");
        mPlayer = signUp("taro@example.com");
    }

    @Test
    public void playerAppliesAndOrganiserSeesAndAcceptsTheEntry() throws IOException {
        // Only the base event is seeded, so the collection holds no entry until the player's
        // request writes one.
        load("{" + EVENT + "}");

        // The player asks to take part from the event screen's category row.
        Activity event = Robolectric.buildActivity(EventActivity.class,
                new Intent(mContext, EventActivity.class).putExtra("key_event_id", "cup")).setup().get();
        // The event screen's category list has to load before row 1 exists to be read.
        TestSupport.settle();
        // Row 1 is the "open" category, because row 0 is the header.
        TextView entryButton = categoryRow(event).findViewById(R.id.entry_button);
        // Before any request, the button offers to submit one; after the request it must change to
        // the waiting label.
        assertEquals(mContext.getString(R.string.submit_request_short), entryButton.getText().toString());
        entryButton.performClick();
        AlertDialog request = latest(AlertDialog.class);
        // The request dialog's text fields are found in order: index 0 takes the name, index 1 the
        // message, and index 2 the event number that requestWithNumber fills.
        List<EditText> inputs = findAll(request.getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText("Taro");
        inputs.get(1).setText("Two of us");
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();

        // Exactly one entry must exist, holding the event and category ids, the player's uid,
        // status "pending" and the typed message.
        List<DocumentSnapshot> entries = docs(FirebaseFirestore.getInstance().collection("entries"));
        assertEquals(1, entries.size());
        DocumentSnapshot entry = entries.get(0);
        assertEquals("cup", entry.getString("eventId"));
        assertEquals("open", entry.getString("categoryId"));
        assertEquals(mPlayer, entry.getString("userId"));
        assertEquals("pending", entry.getString("status"));
        assertEquals("Two of us", entry.getString("requestMessage"));
        // The row is looked up again instead of reusing the old view, so the assertion sees the
        // label as it is after the write.
        entryButton = categoryRow(event).findViewById(R.id.entry_button);
        assertEquals(mContext.getString(R.string.waiting_approval_short), entryButton.getText().toString());

        // The organiser's drawer shows the pending request on "Manage events".
        signIn("oka@example.com");
        Activity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        // The badge on "Manage events" shows because the pending entry belongs to an event this
        // organiser manages.
        assertTrue(drawerBadgeShown(drawer, R.string.manage_events));

        // The organiser's event screen opens the entry list.
        Activity adminEvent = Robolectric.buildActivity(EventActivity.class,
                new Intent(mContext, EventActivity.class).putExtra("key_event_id", "cup")
                        .putExtra("key_is_admin", true)).setup().get();
        TestSupport.settle();
        View playerList = header(adminEvent).findViewById(R.id.player_list_button);
        assertEquals(View.VISIBLE, playerList.getVisibility());
        playerList.performClick();
        // The click only records the started intent, so the test checks its target and then builds
        // EntryListActivity from that same intent, keeping its extras.
        Intent listIntent = shadowOf(adminEvent).getNextStartedActivity();
        assertEquals(EntryListActivity.class.getName(), listIntent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(EntryListActivity.class, listIntent).setup().get();
        TestSupport.settle();
        // This first call makes the row exist and bind, which starts the read of its user name;
        // the settle and second call then see the loaded name.
        row(list, R.id.entryList, 0);
        TestSupport.settle(); // the row's user name is read when the row is bound
        View row = row(list, R.id.entryList, 0);
        assertEquals("Taro", text(row, R.id.name_text));
        assertEquals("Open class", text(row, R.id.category_text));
        assertEquals(mContext.getString(R.string.waiting_approval),
                text(row, R.id.status_text));

        // Accepting it from the row's menu.
        row.performClick();
        chooseItem(mContext.getString(R.string.approve));
        TestSupport.settle();

        // The entry is read back by the id it got when the player created it. Approval sets status
        // "accepted", presence "unknown" and the approving organiser's uid as hostUserId.
        DocumentSnapshot accepted = doc("entries/" + entry.getId());
        assertEquals("accepted", accepted.getString("status"));
        assertEquals("unknown", accepted.getString("presence"));
        assertEquals(mOrganiser, accepted.getString("hostUserId"));
        assertEquals(mContext.getString(R.string.approved),
                text(row(list, R.id.entryList, 0), R.id.status_text));
        // No request is pending any more, so the drawer's badge goes.
        assertFalse(drawerBadgeShown(drawer, R.string.manage_events));
    }

    @Test
    public void eventNumberApprovesAtOnceAndAWrongOneWritesNothing() throws IOException {
        // The replace inserts meetCode "4321" right after entryOpen, so the event accepts an event
        // number in the request dialog.
        load("{" + EVENT.replace("\"entryOpen\": true,", "\"entryOpen\": true, \"meetCode\": \"4321\",") + "}");
        Activity event = Robolectric.buildActivity(EventActivity.class,
                new Intent(mContext, EventActivity.class).putExtra("key_event_id", "cup")).setup().get();
        TestSupport.settle();

        // A wrong number: no entry, and after a while the player is told.
        requestWithNumber(event, "1111");
        // The incorrect-number message is only checked after the main looper's clock moves six
        // seconds, so a message that appears after a delay is still seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSupport.settle();
        // A wrong number must leave the entries collection empty and must not create a pending
        // request either.
        assertTrue(docs(FirebaseFirestore.getInstance().collection("entries")).isEmpty());
        assertTrue(shownDialogText().contains(mContext.getString(R.string.event_number_is_incorrect)));

        // The right number: accepted without the organiser.
        requestWithNumber(event, "4321");
        TestSupport.settle();
        List<DocumentSnapshot> entries = docs(FirebaseFirestore.getInstance().collection("entries"));
        assertEquals(1, entries.size());
        assertEquals("accepted", entries.get(0).getString("status"));
        TextView entryButton = categoryRow(event).findViewById(R.id.entry_button);
        assertEquals(mContext.getString(R.string.approved), entryButton.getText().toString());
    }

    @Test
    public void drawerBadgeCountsOnlyPendingEntriesOfManagedEntryEvents() throws IOException {
        // Worked case: e1 is accepted and e2 cancelled on "cup", and e3 is pending but on "other",
        // which "someone" owns. None is a pending entry on an event the organiser manages, so the
        // badge and the total count are both 0.
        load("{" + EVENT + ","
                + "\"events/other\": {\"name\": \"Other\", \"owner\": \"someone\", \"managers\": {\"someone\": 1},"
                + " \"public\": true, \"entryRequired\": true, \"entryOpen\": true},"
                + "\"entries/e1\": {\"eventId\": \"cup\", \"categoryId\": \"open\", \"userId\": \"$PLAYER\","
                + " \"status\": \"accepted\", \"requestDate\": {\"$timestamp\": \"2026-12-01T09:00:00Z\"}},"
                + "\"entries/e2\": {\"eventId\": \"cup\", \"categoryId\": \"open\", \"userId\": \"u3\","
                + " \"status\": \"cancelled\", \"requestDate\": {\"$timestamp\": \"2026-12-02T09:00:00Z\"}},"
                + "\"entries/e3\": {\"eventId\": \"other\", \"categoryId\": \"x\", \"userId\": \"u4\","
                + " \"status\": \"pending\", \"requestDate\": {\"$timestamp\": \"2026-12-03T09:00:00Z\"}}}");
        signIn("oka@example.com");
        Activity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        assertFalse(drawerBadgeShown(drawer, R.string.manage_events));
        // The no-argument count is the total over all managed events; the per-event overload below
        // gives one event's share.
        assertEquals(0, EntryListener.getInstance().getNumberOfPendingEntries());

        // A new pending request for the organiser's event raises it while the drawer is open.
        load("{\"entries/e5\": {\"eventId\": \"cup\", \"categoryId\": \"open\", \"userId\": \"u5\","
                + " \"status\": \"pending\", \"requestDate\": {\"$timestamp\": \"2026-12-04T09:00:00Z\"}}}");
        TestSupport.settle();
        assertTrue(drawerBadgeShown(drawer, R.string.manage_events));
        assertEquals(1, EntryListener.getInstance().getNumberOfPendingEntries("cup"));
        // "other" stays at 0 even though e3 is pending there, because the organiser does not
        // manage that event.
        assertEquals(0, EntryListener.getInstance().getNumberOfPendingEntries("other"));
    }

    @Test
    public void drawerBadgeCountsEntriesOfAnOrganiserWithMoreEventsThanOneQueryTakes() throws IOException {
        // The organiser manages 31 entry-required events: "cup" plus more1 to more30, which are
        // neither public nor open.
        StringBuilder data = new StringBuilder("{" + EVENT);
        for (int i = 1; i <= 30; i++) {
            data.append(",\"events/more").append(i).append("\": {\"name\": \"More ").append(i)
                    .append("\", \"owner\": \"$ORG\", \"managers\": {\"$ORG\": 1}, \"entryRequired\": true}");
        }
        // The only pending entry is on more30, the last event appended, so the badge shows only if
        // every managed event is counted, including ones beyond the first query's share.
        load(data + ",\"entries/e1\": {\"eventId\": \"more30\", \"categoryId\": \"x\", \"userId\": \"u4\","
                + " \"status\": \"pending\", \"requestDate\": {\"$timestamp\": \"2026-12-03T09:00:00Z\"}}}");
        signIn("oka@example.com");
        Activity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        assertTrue(drawerBadgeShown(drawer, R.string.manage_events));
        assertEquals(1, EntryListener.getInstance().getNumberOfPendingEntries("more30"));
    }

    @Test
    public void statusFilterSeparatesJoinedFromUnrecordedEntries() throws IOException {
        // "auto" was accepted with the event number, so it has no presence yet.
        load("{" + EVENT + ","
                + "\"entries/auto\": {\"eventId\": \"cup\", \"categoryId\": \"open\", \"userId\": \"$PLAYER\","
                + " \"status\": \"accepted\", \"requestDate\": {\"$timestamp\": \"2026-12-01T09:00:00Z\"}},"
                + "\"entries/came\": {\"eventId\": \"cup\", \"categoryId\": \"open\", \"userId\": \"$ORG\","
                + " \"status\": \"accepted\", \"presence\": \"present\","
                + " \"requestDate\": {\"$timestamp\": \"2026-12-02T09:00:00Z\"}},"
                + "\"entries/wait\": {\"eventId\": \"cup\", \"categoryId\": \"open\", \"userId\": \"u3\","
                + " \"status\": \"pending\", \"requestDate\": {\"$timestamp\": \"2026-12-03T09:00:00Z\"}}}");
        // The entry list is opened directly with key_event_id, skipping the event screen, because
        // this test checks only filtering.
        signIn("oka@example.com");
        Activity list = Robolectric.buildActivity(EntryListActivity.class,
                new Intent(mContext, EntryListActivity.class).putExtra("key_event_id", "cup")).setup().get();
        TestSupport.settle();
        // All three entries show at first: the accepted "auto" and "came" and the pending "wait".
        assertEquals(3, shownEntries(list));

        // Filtering by "present" keeps only "came", whose userId is the organiser, so the one row
        // shows "Oka".
        filterByStatus(list, EntryUtils.getStatusOrPresenceName(mContext, "present"));
        assertEquals(1, shownEntries(list));
        assertEquals("Oka", text(row(list, R.id.entryList, 0), R.id.name_text));

        // "unknown" matches "auto", which is accepted with no presence field, but not the pending
        // "wait". The one row is therefore the player's, "Taro".
        filterByStatus(list, EntryUtils.getStatusOrPresenceName(mContext, "unknown"));
        assertEquals(1, shownEntries(list));
        assertEquals("Taro", text(row(list, R.id.entryList, 0), R.id.name_text));

        // Choosing "all" clears the filter and brings back all three rows.
        filterByStatus(list, mContext.getString(R.string.all));
        assertEquals(3, shownEntries(list));
    }

    @Test
    public void exportWritesTheEntriesAsCsvOldestFirst() throws IOException {
        // Worked case: "early" is on "open", accepted with both messages, and its requestDate is
        // four days before that of "late", which is pending on "kids". "elsewhere" is on another
        // event and must not be exported, so the CSV has a header and two rows, oldest first.
        load("{" + EVENT + ","
                + "\"events/cup/categories/kids\": {\"name\": \"Kids\", \"public\": true, \"displayOrder\": 2, \"course\": \"c2\"},"
                + "\"entries/late\": {\"eventId\": \"cup\", \"categoryId\": \"kids\", \"userId\": \"$ORG\","
                + " \"status\": \"pending\", \"requestDate\": {\"$timestamp\": \"2026-12-05T09:00:00Z\"}},"
                + "\"entries/early\": {\"eventId\": \"cup\", \"categoryId\": \"open\", \"userId\": \"$PLAYER\","
                + " \"status\": \"accepted\", \"presence\": \"present\", \"requestMessage\": \"Hi, all\","
                + " \"responseMessage\": \"Welcome\", \"requestDate\": {\"$timestamp\": \"2026-12-01T09:00:00Z\"}},"
                + "\"entries/elsewhere\": {\"eventId\": \"other\", \"categoryId\": \"x\", \"userId\": \"$PLAYER\","
                + " \"status\": \"pending\", \"requestDate\": {\"$timestamp\": \"2026-12-02T09:00:00Z\"}}}");
        signIn("oka@example.com");
        Activity list = Robolectric.buildActivity(EntryListActivity.class,
                new Intent(mContext, EntryListActivity.class).putExtra("key_event_id", "cup")).setup().get();
        TestSupport.settle();

        // Export goes through the menu item and then a confirming dialog, so the positive button
        // must be pressed before anything is written.
        shadowOf(list).clickMenuItem(R.id.item_export);
        latest(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();

        // The export starts a chooser whose EXTRA_INTENT is the send intent; its stream URI's last
        // path segment names the CSV file in the app's cache directory.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String csv = read(new File(mContext.getCacheDir(), uri.getLastPathSegment()));
        // A leading byte order mark, trailing whitespace and CRLF or LF endings are all tolerated
        // before the file is split into lines.
        String[] lines = csv.replace("\uFEFF", "").trim().split("\r?\n");
        assertEquals(3, lines.length);
        assertEquals("request,uid,name,category,status,presence,req_msg,resp_msg", lines[0]);
        // endsWith skips the request column, whose date format this test does not fix. "Hi, all"
        // must be quoted because it contains the comma that separates fields.
        assertTrue(lines[1], lines[1].endsWith("," + mPlayer + ",Taro,Open class,accepted,present,\"Hi, all\",Welcome"));
        // The pending "late" entry has no presence and no messages, so its last three fields are
        // empty and the line ends in ",,,".
        assertTrue(lines[2], lines[2].endsWith("," + mOrganiser + ",Oka,Kids,pending,,,"));
    }

    @Test
    public void exportWithoutPaidFeatureAsksForTheSubscription() throws IOException {
        // Identical to the export test except that paidFeatureUnlocked is false, so the same menu
        // path must stop before sharing.
        load("{" + EVENT.replace("\"paidFeatureUnlocked\": true", "\"paidFeatureUnlocked\": false") + ","
                + "\"entries/e1\": {\"eventId\": \"cup\", \"categoryId\": \"open\", \"userId\": \"$PLAYER\","
                + " \"status\": \"pending\", \"requestDate\": {\"$timestamp\": \"2026-12-01T09:00:00Z\"}}}");
        signIn("oka@example.com");
        Activity list = Robolectric.buildActivity(EntryListActivity.class,
                new Intent(mContext, EntryListActivity.class).putExtra("key_event_id", "cup")).setup().get();
        TestSupport.settle();

        shadowOf(list).clickMenuItem(R.id.item_export);
        latest(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();

        // No chooser is started; instead a dialog asks for the organiser subscription.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(shownDialogText().contains(mContext.getString(R.string.organizer_subscription_is_necessary)));
    }

    // ---- helpers ----

    private void load(String json) throws IOException {
        // The placeholders are replaced with the ids from setUp, so load only works after setUp
        // has run.
        SocialTestSupport.load(json, Map.of("$ORG", mOrganiser, "$PLAYER", mPlayer));
    }

    /**
     * Fills the name at index 0 and the event number at index 2 and leaves the message empty. It
     * does not settle, so each caller decides how long to let the request run before checking.
     */
    private void requestWithNumber(Activity event, String number) {
        categoryRow(event).findViewById(R.id.entry_button).performClick();
        AlertDialog request = latest(AlertDialog.class);
        List<EditText> inputs = findAll(request.getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText("Taro");
        inputs.get(2).setText(number);
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks a status in the dialog of the entry list's "Status" header row (row 4). */
    private static void filterByStatus(Activity list, String label) {
        // Header row 4 opens the status picker, and findText taps the entry whose text equals the
        // label in the newest dialog.
        row(list, R.id.headerList, 4).performClick();
        findText(latest(Dialog.class).getWindow().getDecorView(), label).performClick();
        TestSupport.settle();
    }

    private static int shownEntries(Activity list) {
        // Asking for row 0 lays out the header list and triggers binding; settle then lets the
        // rows' name reads finish.
        row(list, R.id.headerList, 0);
        TestSupport.settle(); // rows read their user names when bound
        // The count comes from the adapter, so it includes every filtered entry even if fewer rows
        // fit on screen.
        return ((RecyclerView) list.findViewById(R.id.entryList)).getAdapter().getItemCount();
    }

    /** The event screen's list: the header at 0, then the categories. */
    private static View categoryRow(Activity event) {
        // The first category row; EVENT defines only "open", so this is always that category.
        return row(event, R.id.categoryList, 1);
    }

    private static View header(Activity event) {
        return row(event, R.id.categoryList, 0);
    }

    private static String read(File file) throws IOException {
        // Reads the whole file as UTF-8; any byte order mark is kept here and stripped by the
        // caller.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
