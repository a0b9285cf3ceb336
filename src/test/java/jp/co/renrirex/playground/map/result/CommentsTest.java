/*
 * Robolectric tests of commenting on a run. Each test signs a user up and seeds the store through
 * Ui.load, with that uid as the run's owner. It then opens ResultActivity and follows its comment
 * icon into CommentListActivity. Comments are checked both in the list rows and in the activity
 * document's numComments, read back from Firestore. TestSupport.settle() follows every
 * asynchronous step so tasks and started screens finish before anything is asserted, and signUp
 * must run before Ui.load because the seeded documents embed mUid.
 */
package jp.co.renrirex.playground.map.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.comment.CommentListActivity;

/** Comments on a run, from its result screen to CommentListActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class CommentsTest {

    /**
     * Uid of the account signUp created; it stays null until signUp runs.
     */
    private String mUid;

    @Before
    public void setUp() throws Exception {
        // Starts each test from an empty store, so comments and counts left by an earlier test
        // cannot appear in this one's rows.
        TestSupport.freshStore(null);
    }

    private void signUp(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12");
        // createUserWithEmailAndPassword only returns a task; settling first lets sign-in
        // complete, otherwise getUid could still be null.
        TestSupport.settle();
        mUid = FirebaseAuth.getInstance().getUid();
    }

    /** The run's result screen, opened with the extras UiUtils gives it, then its comments. */
    private static CommentListActivity openComments(String activityId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra(ResultActivity.KEY_ACTIVITY_ID, activityId);
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        TestSupport.settle();
        // The comment icon starts CommentListActivity by intent, and Screens.follow builds that
        // activity from the started intent.
        result.findViewById(R.id.comment_image_view).performClick();
        return Screens.follow(result, CommentListActivity.class);
    }

    private static String run(String id, String user) {
        // A finished k1 run that started 7200 s ago and lasted 3725 s (1:02:05) with 52 points;
        // only its id and owner vary.
        return ResultsTest.run(id, user, "k1", "finished", 7200, 3725L, 52, "");
    }

    private static DocumentSnapshot read(String path) {
        // get() only hands back a task, and getResult on an unfinished task throws, so the task is
        // settled first.
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(path).get();
        TestSupport.settle();
        return task.getResult();
    }

    private static void write(CommentListActivity comments, String text) {
        ((EditText) comments.findViewById(R.id.messageEdit)).setText(text);
        comments.findViewById(R.id.sendButton).performClick();
        // Lets the write and the list update finish before the caller reads rows or counts.
        TestSupport.settle();
    }

    @Test
    public void commentWrittenAppearsInTheListUnderItsWriter() throws Exception {
        signUp("runner@example.com");
        // The seeded comment is dated 600 s ago, so it is older than the one written below and
        // belongs in the first row.
        Ui.load("{" + ResultsTest.COURSE + ResultsTest.user(mUid, "Runner") + ResultsTest.user("olga", "Olga")
                + run("a1", mUid)
                + "\"activities/a1/comments/c0\": {\"user\": \"olga\", \"comment\": \"Fast one!\","
                + " \"createdDate\": " + Ui.at(-600) + "}}");

        CommentListActivity comments = openComments("a1");
        RecyclerView list = comments.findViewById(R.id.messagesList);
        // The surrounding spaces check that the text is trimmed before it is stored and shown.
        write(comments, "  Thanks, the bridge was muddy  ");

        List<List<String>> rows = Screens.rows(comments, list);
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.get(0).containsAll(Arrays.asList("Olga", "Fast one!")));
        // The newest comment comes last, trimmed, under the writer's name.
        assertTrue(rows.toString(), rows.get(1).containsAll(Arrays.asList("Runner", "Thanks, the bridge was muddy")));
        assertEquals("", ((EditText) comments.findViewById(R.id.messageEdit)).getText().toString());
        // The seeded run has no numComments field, so 2 shows that both the seeded comment and the
        // new one are counted.
        assertEquals(2L, (long) read("activities/a1").getLong("numComments"));
    }

    @Test
    public void onlyTheWriterDeletesACommentAndAnonymousUsersCannotWrite() throws Exception {
        signUp("runner@example.com");
        Ui.load("{" + ResultsTest.COURSE + ResultsTest.user(mUid, "Runner") + ResultsTest.user("olga", "Olga")
                + run("a1", mUid)
                + "\"activities/a1/comments/c0\": {\"user\": \"olga\", \"comment\": \"Fast one!\","
                + " \"createdDate\": " + Ui.at(-600) + "}}");
        CommentListActivity comments = openComments("a1");
        RecyclerView list = comments.findViewById(R.id.messagesList);
        write(comments, "Mine");

        // Someone else's comment offers nothing.
        Screens.clickRow(comments, list, "Fast one!");
        // getLatestDialog is null if no dialog was shown in this test, so either no dialog or a
        // hidden one passes.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(before == null || !before.isShowing());

        // One's own comment can be deleted.
        Screens.clickRow(comments, list, "Mine");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        List<List<String>> rows = Screens.rows(comments, list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("Fast one!"));
        assertEquals(1L, (long) read("activities/a1").getLong("numComments"));

        // A guest (anonymous) sees the comments but cannot write.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInAnonymously();
        TestSupport.settle();
        CommentListActivity guest = openComments("a1");
        assertEquals(1, Screens.rows(guest, guest.findViewById(R.id.messagesList)).size());
        assertFalse(((Button) guest.findViewById(R.id.sendButton)).isEnabled());
        assertFalse(guest.findViewById(R.id.messageEdit).isEnabled());
        // A guest gets the login_required toast while the list itself stays visible.
        assertEquals(guest.getString(R.string.login_required), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, guest.findViewById(R.id.messagesList).getVisibility());
    }
}
