/*
 * Exercises event messaging through EventActivity, PostListActivity and the two private-post list
 * screens, acting as either the organiser or the player. Posts live in events/river/posts with a
 * type of public or private, a senderType, and a targetUserId. That target is Post.ALL for public
 * posts and the participant's uid for a private thread in either direction. Tests seed the event,
 * optionally add posts directly, and click the event header's buttons, building each next activity
 * from the intent it started. They check stored fields and the unread badges on drawers that stay
 * alive across the steps.
 */
package jp.co.renrirex.playground.map.messaging;

import static jp.co.renrirex.playground.map.entry.SocialTestSupport.docs;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.drawerBadgeShown;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.fresh;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.row;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.shownDialogText;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.signIn;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.signInOnOtherDevice;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.signUp;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.tapDrawerRow;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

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

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.entry.SocialTestSupport;
import jp.co.renrirex.playground.map.event.EventActivity;

/**
 * Messages: a post in an event's public list, and private posts between a participant and
 * the organisers with their unread state (drawer badges, thread lists).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * The river event: the organiser is owner and manager, the event is public with organiser
     * messaging enabled, and it has one public category, plus the two users' display names. The
     * last test copies the part before the category to make a second event.
     */
    private static final String EVENT = "\"events/river\": {\"name\": \"Riverside Sprint\", \"about\": \"Sprint\","
            + " \"country\": \"jp\", \"owner\": \"$ORG\", \"managers\": {\"$ORG\": 1}, \"public\": true,"
            + " \"organizerMessagingEnabled\": true, \"ymdStart\": 20260101, \"ymdEnd\": 20271231},"
            + "\"events/river/categories/open\": {\"name\": \"Open\", \"public\": true, \"displayOrder\": 1,"
            + " \"course\": \"c1\", \"type\": \"free\"},"
            + "\"users/$ORG\": {\"displayName\": \"Oka\"},"
            + "\"users/$PLAYER\": {\"displayName\": \"Taro\"}";

    private Context mContext;
    /**
     * Uids from signUp, used for the JSON markers, for the sender and target fields of posts, and
     * for senderId queries.
     */
    private String mOrganiser;
    private String mPlayer;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        fresh();
        mOrganiser = signUp("oka@example.com");
        // The player signs up last and is the account the tests act as until signIn or
        // signInOnOtherDevice switches.
        mPlayer = signUp("taro@example.com");
    }

    /**
     * A participant's public post gets type public, senderType spectator, and Post.ALL as both
     * target and category. The list then shows only the public posts, newest first.
     */
    @Test
    public void participantPostsInTheEventsList() throws IOException {
        load("{" + EVENT + "}");
        // Seeded posts: a public one an hour old and a private one to the player half an hour old,
        // so that ordering and filtering can both be checked.
        addPost("old", "public", mOrganiser, "organizer", Post.ALL, "Start moved to 10:00", 3600);
        addPost("secret", "private", mOrganiser, "organizer", mPlayer, "Only for Taro", 1800);

        // Opened without admin rights, as a participant.
        Activity event = eventScreen(false);
        header(event).findViewById(R.id.public_message_button).performClick();
        Intent intent = shadowOf(event).getNextStartedActivity();
        assertEquals(PostListActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a built activity, since getNextStartedActivity only
        // records what was started.
        Activity posts = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        TestSupport.settle();

        EditText edit = posts.findViewById(R.id.messageEdit);
        edit.setText("See you at the start");
        posts.findViewById(R.id.sendButton).performClick();
        TestSupport.settle();

        List<DocumentSnapshot> sent = docs(posts().whereEqualTo("senderId", mPlayer));
        assertEquals(1, sent.size());
        DocumentSnapshot post = sent.get(0);
        assertEquals("public", post.getString("type"));
        assertEquals("river", post.getString("eventId"));
        assertEquals("Riverside Sprint", post.getString("eventName"));
        assertEquals("spectator", post.getString("senderType"));
        assertEquals(Post.ALL, post.getString("targetUserId"));
        assertEquals(Post.ALL, post.getString("categoryId"));
        // The input field is emptied after a successful send.
        assertEquals("", edit.getText().toString());

        // The list shows the public posts, newest first; the private one is not among them.
        assertEquals(2, ((RecyclerView) posts.findViewById(R.id.messagesList)).getAdapter().getItemCount());
        // The new post is at row 0, above the hour-old one. The private post is left out even
        // though it is newer than the old public one.
        assertEquals("See you at the start", text(row(posts, R.id.messagesList, 0), R.id.message_text));
        View old = row(posts, R.id.messagesList, 1);
        assertEquals("Start moved to 10:00", text(old, R.id.message_text));
        // An organiser post to everyone is labelled organizer_to_all instead of with the sender's
        // name.
        assertEquals(mContext.getString(R.string.organizer_to_all), text(old, R.id.name_text));
    }

    /**
     * On the admin screen the organiser can address a public post to one category. The category
     * spinner is shown, the chosen category's id and name are stored, and targetUserId stays
     * Post.ALL.
     */
    @Test
    public void organiserAddressesAPublicPostToOneCategory() throws IOException {
        load("{" + EVENT + "}");
        signIn("oka@example.com");

        Activity event = eventScreen(true);
        header(event).findViewById(R.id.public_message_button).performClick();
        Activity posts = Robolectric.buildActivity(PostListActivity.class,
                shadowOf(event).getNextStartedActivity()).setup().get();
        TestSupport.settle();
        Spinner categories = posts.findViewById(R.id.category_spinner);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // Index 1 is the seeded category; that is the one selected.
        assertEquals("Open", categories.getAdapter().getItem(1));
        categories.setSelection(1);
        ((EditText) posts.findViewById(R.id.messageEdit)).setText("Open class starts first");
        posts.findViewById(R.id.sendButton).performClick();
        TestSupport.settle();

        // This is the only post in the collection, so index 0 is the one just sent.
        DocumentSnapshot post = docs(posts()).get(0);
        assertEquals("organizer", post.getString("senderType"));
        assertEquals("open", post.getString("categoryId"));
        assertEquals("Open", post.getString("categoryName"));
        assertEquals(Post.ALL, post.getString("targetUserId"));
        // A category post is labelled with organizer_to_format filled with the category name.
        assertEquals(String.format(mContext.getString(R.string.organizer_to_format), "Open"),
                text(row(posts, R.id.messagesList, 0), R.id.name_text));
    }

    /**
     * A private organiser post to the player lights the notices badge in the drawer and a badge on
     * the event's list row. Opening the thread marks the post read.
     */
    @Test
    public void organisersPrivatePostIsUnreadUntilTheParticipantReadsIt() throws IOException {
        load("{" + EVENT + "}");
        // Sixty seconds old, from the organiser, targeted at the player.
        addPost("p1", "private", mOrganiser, "organizer", mPlayer, "Your bib is 12", 60);

        Activity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        assertTrue(drawerBadgeShown(drawer, R.string.notices_from_event_organizers));

        Intent listIntent = tapDrawerRow(drawer, R.string.notices_from_event_organizers);
        assertEquals(PrivatePostEventListActivity.class.getName(), listIntent.getComponent().getClassName());
        // The controller is kept so the list can be paused and resumed later, before its row is
        // checked again.
        ActivityController<PrivatePostEventListActivity> controller =
                Robolectric.buildActivity(PrivatePostEventListActivity.class, listIntent).setup();
        Activity list = controller.get();
        TestSupport.settle();
        View row = row(list, R.id.list, 0);
        assertEquals("Riverside Sprint", text(row, R.id.name_text));
        assertEquals("Your bib is 12", text(row, R.id.message_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.badge).getVisibility());

        // Opening the thread reads it.
        row.performClick();
        TestSupport.settle();
        Intent threadIntent = shadowOf(list).getNextStartedActivity();
        Activity thread = Robolectric.buildActivity(PostListActivity.class, threadIntent).setup().get();
        TestSupport.settle();
        View post = row(thread, R.id.messagesList, 0);
        assertEquals("Your bib is 12", text(post, R.id.message_text));
        // Inside the thread, organiser posts are named with the organizer string followed by the
        // event name in brackets.
        assertEquals(mContext.getString(R.string.organizer) + " (Riverside Sprint)", text(post, R.id.name_text));
        // Opening the thread alone clears the badge on the drawer built before it.
        assertFalse(drawerBadgeShown(drawer, R.string.notices_from_event_organizers));

        // Back on the list, the mark is gone.
        controller.pause().resume();
        TestSupport.settle();
        assertEquals(View.GONE, row(list, R.id.list, 0).findViewById(R.id.badge).getVisibility());
    }

    /**
     * A participant's private message is stored with the participant's own uid as targetUserId,
     * which keys the thread. The organiser sees it as unread in the manage_events drawer badge, on
     * the event header and in the user list. Answering in that thread clears the drawer badge.
     */
    @Test
    public void participantsPrivateMessageReachesTheOrganiserWhoAnswers() throws IOException {
        load("{" + EVENT + "}");

        // The participant writes to the organisers from the event screen.
        Activity event = eventScreen(false);
        header(event).findViewById(R.id.private_message_button).performClick();
        Activity own = Robolectric.buildActivity(PostListActivity.class,
                shadowOf(event).getNextStartedActivity()).setup().get();
        TestSupport.settle();
        ((EditText) own.findViewById(R.id.messageEdit)).setText("Can I bring my dog?");
        own.findViewById(R.id.sendButton).performClick();
        TestSupport.settle();
        DocumentSnapshot question = docs(posts().whereEqualTo("senderId", mPlayer)).get(0);
        assertEquals("private", question.getString("type"));
        // The target is the sender, not an organiser, so both sides of the exchange share one
        // targetUserId.
        assertEquals(mPlayer, question.getString("targetUserId"));

        // The organiser sees it as unread: drawer and event screen.
        signInOnOtherDevice("oka@example.com");
        Activity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        assertTrue(drawerBadgeShown(drawer, R.string.manage_events));
        // Opened as admin, so the private button leads to the user list rather than straight to a
        // thread.
        Activity adminEvent = eventScreen(true);
        View header = header(adminEvent);
        assertEquals(View.VISIBLE, header.findViewById(R.id.private_message_badge).getVisibility());

        header.findViewById(R.id.private_message_button).performClick();
        Intent usersIntent = shadowOf(adminEvent).getNextStartedActivity();
        assertEquals(PrivatePostUserListActivity.class.getName(), usersIntent.getComponent().getClassName());
        Activity users = Robolectric.buildActivity(PrivatePostUserListActivity.class, usersIntent).setup().get();
        TestSupport.settle();
        // The first lookup only brings the row into being; the lookup after the next settle reads
        // the filled row.
        row(users, R.id.list, 0);
        TestSupport.settle(); // the row's user name is read when the row is bound
        View row = row(users, R.id.list, 0);
        // The name comes from the seeded users/$PLAYER document.
        assertEquals("Taro", text(row, R.id.name_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.badge).getVisibility());

        // The organiser answers in the participant's thread.
        row.performClick();
        Activity thread = Robolectric.buildActivity(PostListActivity.class,
                shadowOf(users).getNextStartedActivity()).setup().get();
        TestSupport.settle();
        assertEquals("Can I bring my dog?", text(row(thread, R.id.messagesList, 0), R.id.message_text));
        ((EditText) thread.findViewById(R.id.messageEdit)).setText("Yes, on a lead");
        thread.findViewById(R.id.sendButton).performClick();
        TestSupport.settle();

        // The answer has the organiser as sender but keeps the participant as target, so it lands
        // in the same thread.
        DocumentSnapshot answer = docs(posts().whereEqualTo("senderId", mOrganiser)).get(0);
        assertEquals("private", answer.getString("type"));
        assertEquals("organizer", answer.getString("senderType"));
        assertEquals(mPlayer, answer.getString("targetUserId"));
        // Replying clears the badge on the organiser's drawer built earlier.
        assertFalse(drawerBadgeShown(drawer, R.string.manage_events));
    }

    /**
     * The message buttons refuse to start a screen in three cases: a participant whose entry is
     * still pending, private messages to organisers turned off, and an anonymous user. Each case
     * shows a dialog and starts no activity.
     */
    @Test
    public void messageButtonsTurnAwayAnonymousUsersUnapprovedEntrantsAndClosedMessaging() throws IOException {
        // The second event, cup, is EVENT cut before its category, renamed, with organiser
        // messaging off and entries required and open. The cut keeps EVENT's trailing comma, so
        // the entries/e1 document follows directly; it is the player's pending entry for cup.
        load("{" + EVENT + ","
                + EVENT.substring(0, EVENT.indexOf("\"events/river/categories"))
                        .replace("events/river", "events/cup").replace("Riverside Sprint", "Entry Cup")
                        .replace("\"organizerMessagingEnabled\": true", "\"organizerMessagingEnabled\": false,"
                                + " \"entryRequired\": true, \"entryOpen\": true")
                + "\"entries/e1\": {\"eventId\": \"cup\", \"categoryId\": \"open\", \"userId\": \"$PLAYER\","
                + " \"status\": \"pending\", \"requestDate\": {\"$timestamp\": \"2026-12-01T09:00:00Z\"}}}");

        // A participant whose entry is not approved yet cannot read the posts.
        Activity cup = eventScreen("cup", false);
        header(cup).findViewById(R.id.public_message_button).performClick();
        TestSupport.settle();
        // Null means the click started no activity.
        assertNull(shadowOf(cup).getNextStartedActivity());
        assertTrue(shownDialogText().contains(mContext.getString(R.string.your_request_not_approved)));
        // Nor write to organisers who turned private messages off.
        header(cup).findViewById(R.id.private_message_button).performClick();
        TestSupport.settle();
        assertNull(shadowOf(cup).getNextStartedActivity());
        assertTrue(shownDialogText().contains(
                mContext.getString(R.string.direct_contact_with_organizer_not_available)));

        // Someone not logged in is asked to log in first.
        FirebaseAuth.getInstance().signOut();
        // An anonymous session is what counts as not logged in for this check.
        FirebaseAuth.getInstance().signInAnonymously();
        TestSupport.settle();
        Activity river = eventScreen(false);
        header(river).findViewById(R.id.public_message_button).performClick();
        // Both buttons are pressed before a single settle and a single check of the dialog text.
        header(river).findViewById(R.id.private_message_button).performClick();
        TestSupport.settle();
        assertNull(shadowOf(river).getNextStartedActivity());
        assertTrue(shownDialogText().contains(mContext.getString(R.string.login_to_proceed)));
    }

    // ---- helpers ----

    private void load(String json) throws IOException {
        // Maps the $ORG and $PLAYER markers to the uids before loading the full JSON object.
        SocialTestSupport.load(json, Map.of("$ORG", mOrganiser, "$PLAYER", mPlayer));
    }

    private static Query posts() {
        // All posts of the river event, returned as a Query so that callers can add whereEqualTo.
        return FirebaseFirestore.getInstance().collection("events/river/posts");
    }

    /** A post of the event "river" as PostListActivity writes it, sent secondsAgo before now. */
    private static void addPost(String id, String type, String sender, String senderType, String target,
                                String message, int secondsAgo) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", type);
        data.put("eventId", "river");
        data.put("eventName", "Riverside Sprint");
        // categoryId is always Post.ALL here, so seeded posts are never tied to a category.
        data.put("categoryId", Post.ALL);
        data.put("senderId", sender);
        data.put("senderType", senderType);
        data.put("targetUserId", target);
        data.put("message", message);
        // The product is taken in long, so 3600 gives 3,600,000 ms before now; these offsets set
        // the newest-first order of the list.
        data.put("sendDate", new Date(System.currentTimeMillis() - secondsAgo * 1000L));
        FirebaseFirestore.getInstance().document("events/river/posts/" + id).set(data);
        // Settles so that the write is stored before the caller opens any screen.
        TestSupport.settle();
    }

    private Activity eventScreen(boolean admin) {
        return eventScreen("river", admin);
    }

    private Activity eventScreen(String eventId, boolean admin) {
        // The event id and admin flag travel as the key_event_id and key_is_admin extras. Passing
        // true opens the organiser's view of the same screen.
        Activity event = Robolectric.buildActivity(EventActivity.class,
                new Intent(mContext, EventActivity.class).putExtra("key_event_id", eventId)
                        .putExtra("key_is_admin", admin)).setup().get();
        TestSupport.settle();
        return event;
    }

    /** The event screen's header, which holds the message buttons. */
    private static View header(Activity event) {
        // Row 0 of categoryList is the header, which holds the message buttons and the private
        // message badge.
        return row(event, R.id.categoryList, 0);
    }
}
