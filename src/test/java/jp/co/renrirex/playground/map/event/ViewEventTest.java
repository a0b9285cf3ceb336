/*
 * Opens events the way a user does and checks what they show and what they refuse. Each test
 * reseeds Firestore from DATA, signs in an anonymous or e-mail user with a users document, builds
 * the park event list straight from an intent, then taps rows and follows the activity started.
 * Changes are checked in the UI and in the store, through stored and done, which settle the main
 * looper before reading. Some tests also change documents while a screen is open, to check that
 * the screen follows.
 */
package jp.co.renrirex.playground.map.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.like.LikeButton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.like.EventLikeUserListActivity;

/**
 * An event opened from its row shows itself and its categories, a category opens, liking adds
 * the user to the likers, and the ways an event does not open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class ViewEventTest {

    /**
     * The draft category is not public and has displayOrder 0, so it would come first if it were
     * shown. The members event has permissions enabled for the club group, and that group's users
     * map does not hold the test's user until one test adds it.
     */
    private static final String DATA = """
            {
              "events/hills": {
                "name": "Green Hills Score-O", "about": "Visit as many spots as you can in 60 minutes.",
                "country": "jp", "subdivision": "13", "owner": "organizer1", "public": true,
                "displayOrder": 1, "numLikes": 3, "numPlays": 12, "tags": ["park"],
                "ymdStart": 20260401, "ymdEnd": 20261231,
                "publishedDate": {"$timestamp": "2026-04-01T09:00:00Z"}
              },
              "events/hills/categories/short": {
                "name": "Short course", "about": "Ten spots", "displayOrder": 1, "public": true,
                "course": "c1", "type": "free"
              },
              "events/hills/categories/long": {
                "name": "Long course", "about": "Twenty spots in order", "displayOrder": 2,
                "public": true, "course": "c2", "type": "point"
              },
              "events/hills/categories/draft": {
                "name": "Draft course", "displayOrder": 0, "public": false, "course": "c3", "type": "free"
              },
              "events/members": {
                "name": "Club Members Night", "about": "For the club", "country": "jp", "subdivision": "13",
                "owner": "organizer1", "public": true, "displayOrder": 2, "numLikes": 1, "tags": ["park"],
                "publishedDate": {"$timestamp": "2026-04-02T09:00:00Z"},
                "permissionsEnabled": true, "permissions": {"club": "view"}
              },
              "groups/club": {"name": "Night club", "users": {"member1": true}}
            }""";

    private FirebaseFirestore mStore;

    @Before
    public void setUp() throws Exception {
        // Reseeded every test, so likes and group changes never carry over.
        mStore = TestSupport.freshStore(DATA);
    }

    /** Signs a user in through the Auth stand-in and gives them a user document. */
    private String signIn(boolean anonymous, String displayName) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (anonymous) {
            // Anonymous is enough for viewing; an e-mail account is needed only where liking must
            // succeed.
            auth.signInAnonymously();
        } else {
            auth.createUserWithEmailAndPassword("runner@example.org", "secret-pass-1");
        }
        TestSupport.settle();
        String uid = auth.getUid();
        // The likers list shows displayName from this document; anonymous users get a null value,
        // which singletonMap allows.
        mStore.collection("users").document(uid)
                .set(Collections.singletonMap("displayName", displayName));
        TestSupport.settle();
        return uid;
    }

    /** The event list of the tag "park", as the top list's tag opens it. */
    private EventListActivity parkEvents() {
        // The same extras the top list's tag would send, so the list opens without going through
        // DrawerActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                EventListActivity.class);
        intent.putExtra("key_tag", "park");
        intent.putExtra("key_title", "park");
        EventListActivity list = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        TestSupport.settle();
        return list;
    }

    /** Opens the event from its row in the park list. */
    private EventActivity openEvent(String name) {
        EventListActivity list = parkEvents();
        // clickRow finds the row by its text and taps it; follow then opens the EventActivity that
        // tap started.
        Screens.clickRow(list, list.findViewById(R.id.eventList), name);
        return Screens.follow(list, EventActivity.class);
    }

    private static List<String> latestDialogTexts() {
        // getLatestDialog is null when no dialog was shown; the assertion then fails with its
        // message instead of an NPE.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is showing", dialog != null && dialog.isShowing());
        return Screens.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void eventRowOpensTheEventWithItsCategoriesAndACategoryOpens() throws Exception {
        signIn(true, null);
        EventActivity event = openEvent("Green Hills Score-O");
        RecyclerView categories = event.findViewById(R.id.categoryList);

        // allTexts reads every text in the list, including the header's description; titles below
        // gives one title per row.
        List<String> shown = Screens.allTexts(event, categories);
        assertTrue(shown.toString(), shown.contains("Visit as many spots as you can in 60 minutes."));
        // The header's title, then the public categories by displayOrder; the draft is left out.
        assertEquals(Arrays.asList("Green Hills Score-O", "Short course", "Long course"),
                Screens.titles(event, categories));

        Screens.clickRow(event, categories, "Long course");
        CategoryActivity category = Screens.follow(event, CategoryActivity.class);
        // Row 0 of the category screen's list is the header holding the name and description.
        List<String> header = Screens.texts(Screens.row(category.findViewById(R.id.list), 0));
        assertTrue(header.toString(), header.containsAll(Arrays.asList("Long course", "Twenty spots in order")));
    }

    @Test
    public void categoryHeaderFollowsLaterChangesOfTheCategory() throws Exception {
        signIn(true, null);
        EventActivity event = openEvent("Green Hills Score-O");
        Screens.clickRow(event, event.findViewById(R.id.categoryList), "Long course");
        CategoryActivity category = Screens.follow(event, CategoryActivity.class);
        RecyclerView list = category.findViewById(R.id.list);
        // The long course has type point and shows the in-order tag; it must not yet show the
        // reference-only one.
        String inOrder = category.getString(R.string.straight_ordered);
        String referenceOnly = category.getString(R.string.reference_only);
        List<String> tags = headerTags(list);
        assertTrue(tags.toString(), tags.contains(inOrder) && !tags.contains(referenceOnly));

        // The organiser makes the category reference-only while the screen is open.
        done(mStore.document("events/hills/categories/long").update("options.inactive", true));
        // After the update, the in-order tag is gone and only reference-only remains.
        assertEquals(Collections.singletonList(referenceOnly), headerTags(list));
    }

    private static List<String> headerTags(RecyclerView list) {
        // Settles first, so a Firestore change waiting in the looper reaches the header before its
        // tags are read.
        TestSupport.settle();
        return ((co.lujun.androidtagview.TagContainerLayout) Screens.row(list, 0)
                .findViewById(R.id.tagcontainerLayout)).getTags();
    }

    @Test
    public void likingAddsTheUserToTheLikersAndUnlikingTakesThemOut() throws Exception {
        // An e-mail account, because an anonymous one cannot like, as the next test shows.
        String uid = signIn(false, "Alice Runner");
        EventActivity event = openEvent("Green Hills Score-O");
        View header = Screens.row(event.findViewById(R.id.categoryList), 0);
        LikeButton likeButton = header.findViewById(R.id.like_button);
        TextView likeCount = header.findViewById(R.id.num_likes_text);
        // Starts from DATA's numLikes of 3.
        assertEquals("3", likeCount.getText().toString());

        // The click must change the label, the event's numLikes and the like document, all after
        // one settle.
        likeButton.performClick();
        TestSupport.settle();
        assertEquals("4", likeCount.getText().toString());
        assertEquals(4L, (long) stored("events/hills").getLong("numLikes"));
        assertEquals("hills", stored("eventLikes/hills_" + uid).getString("event"));

        // Tapping the count opens the likers list, which should hold only this user's row, showing
        // the display name set in signIn.
        likeCount.performClick();
        EventLikeUserListActivity likers = Screens.follow(event, EventLikeUserListActivity.class);
        List<List<String>> likerRows = Screens.rows(likers, likers.findViewById(R.id.list));
        assertEquals(likerRows.toString(), 1, likerRows.size());
        assertTrue(likerRows.toString(), likerRows.get(0).contains("Alice Runner"));

        // A second tap undoes the like: the count and numLikes fall back to 3, and the like
        // document is deleted.
        likeButton.performClick();
        TestSupport.settle();
        assertEquals("3", likeCount.getText().toString());
        assertEquals(3L, (long) stored("events/hills").getLong("numLikes"));
        assertFalse(stored("eventLikes/hills_" + uid).exists());
    }

    @Test
    public void anAnonymousUserCannotLike() throws Exception {
        String uid = signIn(true, null);
        EventActivity event = openEvent("Green Hills Score-O");
        LikeButton likeButton = Screens.row(event.findViewById(R.id.categoryList), 0).findViewById(R.id.like_button);

        // An anonymous tap shows the login-required dialog; the button stays unliked and neither
        // the like document nor numLikes changes.
        likeButton.performClick();
        TestSupport.settle();

        assertTrue(latestDialogTexts().contains(event.getString(R.string.login_required)));
        assertFalse(likeButton.isLiked());
        assertFalse(stored("eventLikes/hills_" + uid).exists());
        assertEquals(3L, (long) stored("events/hills").getLong("numLikes"));
    }

    @Test
    public void anEventLimitedToAGroupOpensOnlyForItsMembers() throws Exception {
        String uid = signIn(true, null);
        EventListActivity list = parkEvents();
        RecyclerView rows = list.findViewById(R.id.eventList);

        // The user is not in groups/club, so the tap shows the limited-event dialog and starts no
        // activity.
        Screens.clickRow(list, rows, "Club Members Night");
        assertTrue(latestDialogTexts().contains(list.getString(R.string.participant_limited_event)));
        assertNull(shadowOf(list).getNextStartedActivity());

        // The dotted path adds the uid as a key inside the users map. The same tap then opens the
        // event, whose header title is checked in row 0.
        done(mStore.document("groups/club").update("users." + uid, true));
        Screens.clickRow(list, rows, "Club Members Night");
        EventActivity event = Screens.follow(list, EventActivity.class);
        assertEquals("Club Members Night",
                ((TextView) Screens.row(event.findViewById(R.id.categoryList), 0)
                        .findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void anUnknownEventIdShowsAnErrorAndClosesTheScreen() throws Exception {
        signIn(true, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                EventActivity.class);
        // An id with no document behind it, given to the screen directly.
        intent.putExtra("key_event_id", "no-such-event");
        EventActivity event = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        TestSupport.settle();

        // A missing event shows the unpublished message; pressing its positive button must close
        // the screen.
        assertTrue(latestDialogTexts().contains(event.getString(R.string.event_is_currently_unpublished)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settles after the tap so the finish requested from the button has run before isFinishing
        // is checked.
        TestSupport.settle();
        assertTrue(event.isFinishing());
    }

    private DocumentSnapshot stored(String path) throws Exception {
        // A missing document comes back with exists() false, which the like tests check.
        return done(mStore.document(path).get());
    }

    /** The result of a stand-in task, once the main looper has run it. */
    private static <T> T done(Task<T> task) {
        // getResult throws if the task has not finished or has failed, so settle has to run first.
        TestSupport.settle();
        return task.getResult();
    }
}
