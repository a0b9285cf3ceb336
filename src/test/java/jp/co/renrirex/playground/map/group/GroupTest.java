/*
 * Drives the group screens end to end under Robolectric, acting as one of two signed-up accounts.
 * Each test seeds documents, opens the drawer, taps through GroupTopActivity, and then checks both
 * the stored Firestore documents and the rows shown. Seeded JSON uses $ORG and $PLAYER markers
 * that the load helper swaps for the uids returned by signUp, so the fragments below must be
 * joined inside one pair of braces before loading. Every action is followed by
 * TestSupport.settle() before anything is read. Switching accounts with signIn changes which user
 * the next opened screen acts for.
 */
package jp.co.renrirex.playground.map.group;

import static jp.co.renrirex.playground.map.entry.SocialTestSupport.chooseItem;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.doc;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.docs;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.drawerBadgeShown;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.findAll;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.findText;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.fresh;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.latest;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.layout;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.row;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.showsText;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.shownDialogText;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.signIn;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.signUp;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.tapDrawerRow;
import static jp.co.renrirex.playground.map.entry.SocialTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.comment.CommentListActivity;
import jp.co.renrirex.playground.map.entry.SocialTestSupport;

/**
 * Groups from the drawer: create a group, ask to join an approval-only group and be approved,
 * leave a group, and the unread badge of group comments.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /** An approval-only group owned by the organiser; more members come with each test. */
    private static final String HIKERS = "\"groups/hikers\": {\"name\": \"Hikers\", \"about\": \"Walks\","
            + " \"approvalOnly\": true, \"memberCount\": 1, \"country\": \"jp\"},"
            + "\"memberships/hikers_$ORG\": {\"groupId\": \"hikers\", \"userId\": \"$ORG\", \"role\": \"owner\","
            + " \"status\": \"active\", \"joinedAt\": {\"$timestamp\": \"2026-01-01T00:00:00Z\"}},"
            + "\"users/$ORG\": {\"displayName\": \"Oka\"},"
            + "\"users/$PLAYER\": {\"displayName\": \"Taro\"}";

    /**
     * An active plain-member membership of the player in the hikers group, keyed groupId_userId
     * like the owner's. HIKERS keeps memberCount at 1, so a test that needs the count to match
     * both memberships, as the leave test does, raises it by string replacement.
     */
    private static final String PLAYER_MEMBER = "\"memberships/hikers_$PLAYER\": {\"groupId\": \"hikers\","
            + " \"userId\": \"$PLAYER\", \"role\": \"member\", \"status\": \"active\","
            + " \"joinedAt\": {\"$timestamp\": \"2026-02-01T00:00:00Z\"}}";

    private Context mContext;
    /**
     * Uids returned by signUp in setUp. They replace the JSON markers and build membership
     * document ids such as memberships/hikers_<uid>.
     */
    private String mOrganiser;
    private String mPlayer;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        fresh();
        mOrganiser = signUp("oka@example.com");
        // The player signs up last, and the tests act as the player until signIn switches account;
        // the first test relies on this when it finds the new group's owner membership under
        // mPlayer.
        mPlayer = signUp("taro@example.com");
    }

    /**
     * Creating a group makes its creator the owner: one groups document with memberCount 1, and a
     * membership with id groupId_uid, role owner and status active. The screen then returns to the
     * list, which shows the new group.
     */
    @Test
    public void groupCreatedFromTheDrawerAppearsInMyGroups() {
        Activity top = openGroups();
        // Checked first, so a later row with this name can only come from the group created here.
        assertFalse(showsText(top.getWindow().getDecorView(), "Hill Runners"));

        shadowOf(top).clickMenuItem(R.id.item_create);
        TestSupport.settle();
        layout(top);
        // The create form is itself a list, so its fields are taken by position: the first
        // EditText is the name and the second the description.
        List<EditText> fields = findAll(top.findViewById(R.id.recyclerView), EditText.class);
        fields.get(0).setText("Hill Runners");
        fields.get(1).setText("Runs on Sundays");
        // Save is found by its visible string rather than by a view id.
        findText(top.findViewById(R.id.recyclerView), mContext.getString(R.string.save)).performClick();
        TestSupport.settle();

        List<DocumentSnapshot> groups = docs(FirebaseFirestore.getInstance().collection("groups"));
        // Exactly one document means that saving once wrote a single group.
        assertEquals(1, groups.size());
        DocumentSnapshot group = groups.get(0);
        assertEquals("Hill Runners", group.getString("name"));
        assertEquals("Runs on Sundays", group.getString("about"));
        assertEquals(Long.valueOf(1), group.getLong("memberCount"));
        // The membership id is the group's generated id, an underscore and the uid, so it is
        // fetched directly without a query.
        DocumentSnapshot membership = doc("memberships/" + group.getId() + "_" + mPlayer);
        assertEquals("owner", membership.getString("role"));
        assertEquals("active", membership.getString("status"));

        // Back on "My groups", which lists it.
        View row = row(top, R.id.list, 0);
        assertEquals("Hill Runners", text(row, R.id.title_text));
        // The subtitle is member_count_format filled with 1, the count just stored.
        assertEquals(String.format(mContext.getString(R.string.member_count_format), 1),
                text(row, R.id.subtitle_text));
    }

    /**
     * Walks the approval flow across both accounts. The player's join creates a pending
     * membership, and the owner sees badges in the drawer and on the members row. The owner
     * approves from the pending list, the membership turns active, and memberCount goes from 1 to
     * 2.
     */
    @Test
    public void requestedMembershipBecomesActiveOnceTheOwnerApprovesIt() throws IOException {
        load("{" + HIKERS + "}");

        // The player finds the group and asks to join.
        Activity top = openGroups();
        shadowOf(top).clickMenuItem(R.id.item_find_groups);
        TestSupport.settle();
        // Row 0 of the search results is the only seeded group. Clicking it shows the group in the
        // same activity, whose list then starts with the header row holding the join button.
        row(top, R.id.list, 0).performClick();
        TestSupport.settle();
        View header = row(top, R.id.list, 0);
        assertEquals(mContext.getString(R.string.join_group), text(header, R.id.button));
        header.findViewById(R.id.button).performClick();
        TestSupport.settle();
        // Because the group is approvalOnly, joining stores status pending rather than active, and
        // the button text switches to waiting_approval.
        assertEquals("pending", doc("memberships/hikers_" + mPlayer).getString("status"));
        assertEquals(mContext.getString(R.string.waiting_approval), text(row(top, R.id.list, 0), R.id.button));

        // The owner's drawer shows the request on "Groups", and so does the members row.
        signIn("oka@example.com");
        // A new drawer is built after signing in, so its badge reflects the owner. This same
        // drawer is checked again after approval, so its badge has to update without the drawer
        // being rebuilt.
        Activity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        assertTrue(drawerBadgeShown(drawer, R.string.groups));
        Activity ownerTop = Robolectric.buildActivity(GroupTopActivity.class,
                tapDrawerRow(drawer, R.string.groups)).setup().get();
        TestSupport.settle();
        row(ownerTop, R.id.list, 0).performClick();
        TestSupport.settle();
        // Row 1 of the group detail is the members row, which carries its own badge for the
        // pending request.
        View members = row(ownerTop, R.id.list, 1);
        assertEquals(View.VISIBLE, members.findViewById(R.id.badge).getVisibility());

        // Approving the request in the member list.
        members.performClick();
        TestSupport.settle();
        assertEquals(View.VISIBLE, ownerTop.findViewById(R.id.pendingList).getVisibility());
        row(ownerTop, R.id.pendingList, 0).performClick();
        TestSupport.settle();
        // chooseItem picks the Approve entry from the choices offered for the pending row.
        chooseItem(mContext.getString(R.string.approve));
        TestSupport.settle();

        DocumentSnapshot membership = doc("memberships/hikers_" + mPlayer);
        assertEquals("active", membership.getString("status"));
        // Approval must also stamp joinedAt and raise memberCount from the seeded 1 to 2.
        assertNotNull(membership.getDate("joinedAt"));
        assertEquals(Long.valueOf(2), doc("groups/hikers").getLong("memberCount"));
        // Laid out again before counting: the pending list is now empty, and the active list holds
        // both owner and player.
        layout(ownerTop);
        assertEquals(0, ((RecyclerView) ownerTop.findViewById(R.id.pendingList))
                .getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) ownerTop.findViewById(R.id.activeList))
                .getAdapter().getItemCount());
        // With no pending request left, the badge on the drawer built earlier goes off.
        assertFalse(drawerBadgeShown(drawer, R.string.groups));

        // The player's "My groups" now lists it.
        signIn("taro@example.com");
        Activity playerTop = openGroups();
        assertEquals("Hikers", text(row(playerTop, R.id.list, 0), R.id.title_text));
    }

    /**
     * Leaving deletes the member's membership document and lowers memberCount, here from 2 to 1.
     * The owner's attempt to leave is refused with a dialog, and nothing is deleted.
     */
    @Test
    public void aMemberLeavesButTheOwnerCannot() throws IOException {
        // memberCount is raised to 2 by text replacement so that it matches the two memberships
        // loaded with it.
        load("{" + HIKERS.replace("\"memberCount\": 1", "\"memberCount\": 2") + "," + PLAYER_MEMBER + "}");

        Activity top = openGroups();
        row(top, R.id.list, 0).performClick();
        TestSupport.settle();
        shadowOf(top).clickMenuItem(R.id.item_leave);
        // The positive button of the newest AlertDialog confirms the leave.
        latest(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();

        assertFalse(doc("memberships/hikers_" + mPlayer).exists());
        assertEquals(Long.valueOf(1), doc("groups/hikers").getLong("memberCount"));
        // Back on "My groups", now empty.
        assertEquals(View.VISIBLE, top.findViewById(R.id.emptyTextView).getVisibility());

        signIn("oka@example.com");
        Activity ownerTop = openGroups();
        row(ownerTop, R.id.list, 0).performClick();
        TestSupport.settle();
        shadowOf(ownerTop).clickMenuItem(R.id.item_leave);
        TestSupport.settle();
        // For the owner no confirmation is pressed: the dialog shown carries
        // group_owner_cannot_leave, and the owner membership is still there.
        assertTrue(shownDialogText().contains(mContext.getString(R.string.group_owner_cannot_leave)));
        assertTrue(doc("memberships/hikers_" + mOrganiser).exists());
    }

    /**
     * Only other users' comments count as unread. The player's own minute-old comment leaves the
     * badge off, and the owner's new comment turns it on. Tapping the comment icon clears both the
     * header badge and the drawer badge, although the CommentListActivity it starts is never built
     * here.
     */
    @Test
    public void othersCommentsRaiseTheUnreadBadgeAndOpeningTheCommentsClearsIt() throws IOException {
        load("{" + HIKERS + "," + PLAYER_MEMBER + "}");
        // Written straight into groups/hikers/comments by the player's own uid, sixty seconds
        // before now, so it must not count as unread.
        addComment("c1", mPlayer, new Date(System.currentTimeMillis() - 60000));
        Activity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        // One's own comment is not unread.
        assertFalse(drawerBadgeShown(drawer, R.string.groups));

        addComment("c2", mOrganiser, new Date());
        // No rebuild and no extra settle here: addComment has already settled, and the drawer
        // built before the comment must pick it up.
        assertTrue(drawerBadgeShown(drawer, R.string.groups));

        Activity top = Robolectric.buildActivity(GroupTopActivity.class,
                tapDrawerRow(drawer, R.string.groups)).setup().get();
        TestSupport.settle();
        row(top, R.id.list, 0).performClick();
        TestSupport.settle();
        View header = row(top, R.id.list, 0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.badge).getVisibility());

        header.findViewById(R.id.comment_image_view).performClick();
        TestSupport.settle();
        // The comment screen is checked only through its intent: its class, and the
        // key_parent_path extra naming the group document.
        Intent comments = shadowOf(top).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("groups/hikers", comments.getStringExtra("key_parent_path"));
        // The badge is cleared by the tap alone, since the comment activity is never created in
        // this test.
        assertEquals(View.GONE, row(top, R.id.list, 0).findViewById(R.id.badge).getVisibility());
        assertFalse(drawerBadgeShown(drawer, R.string.groups));
    }

    // ---- helpers ----

    private void load(String json) throws IOException {
        // Replaces the $ORG and $PLAYER markers with the two uids before loading. The string must
        // be a complete JSON object, so callers wrap the fragments in braces.
        SocialTestSupport.load(json, Map.of("$ORG", mOrganiser, "$PLAYER", mPlayer));
    }

    private static void addComment(String id, String user, Date date) {
        // Writes a comment with fixed text and the given author and date into the hikers group.
        FirebaseFirestore.getInstance().document("groups/hikers/comments/" + id)
                .set(Map.of("user", user, "comment", "Hello", "createdDate", date));
        // Settles before returning, which callers rely on when they check a badge right after.
        TestSupport.settle();
    }

    /** Opens the drawer's "Groups" (My groups) as the signed-in user. */
    private static Activity openGroups() {
        // A new drawer is built on every call, so it reflects whoever is signed in at that moment.
        Activity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        Intent intent = tapDrawerRow(drawer, R.string.groups);
        // Checks that the Groups row leads to GroupTopActivity, then builds that activity from the
        // very same intent so its extras carry over.
        assertEquals(GroupTopActivity.class.getName(), intent.getComponent().getClassName());
        Activity top = Robolectric.buildActivity(GroupTopActivity.class, intent).setup().get();
        TestSupport.settle();
        return top;
    }
}
