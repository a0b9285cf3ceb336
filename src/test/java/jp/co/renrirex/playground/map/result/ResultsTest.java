/*
 * Robolectric tests of the result screens. Each test seeds Firestore documents as one JSON object
 * through Ui.load, drives the real activities from the drawer or from CategoryActivity, and
 * asserts on the texts their rows and views show. COURSE, run and user return document fragments
 * that each end in a comma, so a test joins them between braces and Ui.load drops the last comma.
 * setUp must run first: it resets the store and signs an account in, whose id mUid owns the runs
 * treated as one's own. Times come from Ui.at relative to now, so every span shown is exact.
 */
package jp.co.renrirex.playground.map.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.event.CategoryActivity;

/**
 * One's history from the drawer, a finished run's result, and a category's results and
 * leaderboard from CategoryActivity, on runs put into the Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class ResultsTest {

    /** A score course: start, Bridge (30 pt), Tower (20 pt), finish. */
    static final String COURSE = """
            "events/e1": {"name": "Park Run", "country": "jp", "public": true, "map": "none"},
            "events/e1/categories/k1": {"name": "Long", "type": "score", "course": "c1",
              "punchType": "manual", "durationMinutes": 60, "public": true},
            "events/e1/categories/k2": {"name": "Short", "type": "score", "course": "c1",
              "punchType": "manual", "durationMinutes": 30, "public": true},
            "events/e1/courses/c1": {"name": "C1", "type": "score", "start": "s", "finish": "f",
              "controls": {"p1": 30, "p2": 20}},
            "events/e1/spots/s": {"name": "Gate", "location": {"$geopoint": [35.6580, 139.7450]}},
            "events/e1/spots/p1": {"name": "Bridge", "location": {"$geopoint": [35.6600, 139.7450]}},
            "events/e1/spots/p2": {"name": "Tower", "location": {"$geopoint": [35.6600, 139.7475]}},
            "events/e1/spots/f": {"name": "Pond", "location": {"$geopoint": [35.6580, 139.7475]}},
            """;

    /** An activity document with the fields the result screens read (map/firestore/Activity's names). */
    static String run(String id, String user, String category, String status, long startSecsAgo,
                      Long durationSecs, int score, String extra) {
        // The end fields are left out when durationSecs is null, which is how a run still in
        // progress is written. Otherwise endDate is the start plus the duration: startSecsAgo 7200
        // and durationSecs 3725 give Ui.at(-3475), the same instant as the finish visit in the
        // history test.
        String end = durationSecs == null ? "" : "\"endDate\": " + Ui.at(-startSecsAgo + durationSecs) + ", "
                + "\"duration\": " + durationSecs + ", ";
        // extra is placed right after score inside the braces, so a non-empty extra must begin
        // with a comma; with an empty extra, score is the last field. categoryName is always Long,
        // even for runs placed in category k2.
        return """
                "activities/%s": {"user": "%s", "event": "e1", "category": "%s", "course": "c1",
                  "courseType": "score", "eventName": "Park Run", "categoryName": "Long",
                  "status": "%s", "startDate": %s, %s "score": %d %s},
                """.formatted(id, user, category, status, Ui.at(-startSecsAgo), end, score, extra);
    }

    /**
     * A users document holding only a displayName, the name the result screens show for that id;
     * like run, it ends with a comma.
     */
    static String user(String id, String name) {
        return "\"users/" + id + "\": {\"displayName\": \"" + name + "\"},";
    }

    /**
     * Id of the account created in setUp. The history test uses it as the user of the runs it
     * counts as one's own.
     */
    private String mUid;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a store reset by TestSupport.freshStore with no seed. Documents
        // are added afterwards with Ui.load, which keeps what is there and who is signed in.
        TestSupport.freshStore(null);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("runner@example.com", "secret12");
        // The sign-up completes asynchronously, so settle must run before getUid is read, or mUid
        // could still be null.
        TestSupport.settle();
        mUid = FirebaseAuth.getInstance().getUid();
    }

    /**
     * Starts CategoryActivity for event e1 and the given category with play enabled. setup takes
     * it through create, start and resume, and settle lets its reads finish before the caller taps
     * its rows. TeamResultsTest reuses this for the team category.
     */
    static CategoryActivity openCategory(String categoryId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra(CategoryActivity.KEY_EVENT_ID, "e1")
                .putExtra(CategoryActivity.KEY_CATEGORY_ID, categoryId)
                .putExtra(CategoryActivity.KEY_PLAY_ENABLED, true);
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        TestSupport.settle();
        return category;
    }

    /** Taps the drawer item with the given name, as a user would with the drawer open. */
    private static void tapDrawerItem(DrawerActivity app, String name) {
        // Laying the window out first gives the drawer's RecyclerView bound rows, so clickRow can
        // find the item by name.
        Screens.layout(app);
        RecyclerView drawerList = app.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        Screens.clickRow(app, drawerList, name);
    }

    @Test
    public void historyListsFinishedRunsAndOpensTheResultWithTimePointsAndPunches() throws Exception {
        // Visit times follow the run's start 7200 s ago. Bridge at -6600 is 600 s in, matching its
        // split; Tower at -5400 is 1800 s in; the finish at -3475 is 3725 s in, the run's
        // duration.
        String visits = """
                "activities/a1/visits/v0": {"type": "start", "spot": "s", "timestamp": %s},
                "activities/a1/visits/v1": {"type": "control", "spot": "p1", "number": 30, "split": 600,
                  "timestamp": %s, "quizAnswer": "B", "quizCorrect": 1, "quizPoint": 10},
                "activities/a1/visits/v2": {"type": "control", "spot": "p2", "number": 20, "split": 1800,
                  "timestamp": %s},
                "activities/a1/visits/v3": {"type": "finish", "spot": "f", "split": 3725, "timestamp": %s}
                """.formatted(Ui.at(-7200), Ui.at(-6600), Ui.at(-5400), Ui.at(-3475));
        Ui.load("{" + COURSE + user(mUid, "Runner") + user("other", "Olga")
                // Finished 1:02:05 run: 50 visit points and 10 quiz points, 8 lost to the time limit.
                + run("a1", mUid, "k1", "finished", 7200, 3725L, 52,
                        ", \"grossScore\": 50, \"quizScore\": 10, \"numActualPunches\": 2,"
                                + " \"numControlSpots\": 2, \"distance\": 2500")
                // Still running: no end date, so not in the history yet.
                + run("a2", mUid, "k1", "running", 600, null, 0, "")
                // Someone else's run.
                + run("a3", "other", "k1", "finished", 9000, 1000L, 50, "")
                + visits + "}");

        DrawerActivity app = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        Screens.drainStarted(app);
        tapDrawerItem(app, app.getString(R.string.history));
        UserResultListActivity history = Screens.follow(app, UserResultListActivity.class);

        RecyclerView list = history.findViewById(R.id.list);
        List<List<String>> rows = Screens.rows(history, list);
        // Exactly one row: a2 has no endDate and a3 belongs to other, so only a1 is listed.
        assertEquals(1, rows.size());
        // 1:02:05 is the 3725 s duration in h:mm:ss form: 3600 + 120 + 5.
        assertTrue(rows.toString(), rows.get(0).containsAll(Arrays.asList("Park Run Long", "52 pt", "1:02:05")));

        Screens.clickRow(history, list, "Park Run Long");
        ResultActivity result = Screens.follow(history, ResultActivity.class);
        Screens.layout(result);

        assertEquals("Runner", Screens.text(result, R.id.name_text));
        assertEquals("52 pt", Screens.text(result, R.id.score_text));
        assertEquals("1:02:05", Screens.text(result, R.id.time_text));
        // The control count comes from numActualPunches and numControlSpots, both 2. The distance
        // 2500 is shown as 2.50 km, that is, read as metres and shown with two decimals.
        assertEquals("2 / 2 cp", Screens.text(result, R.id.spots_text));
        assertEquals("2.50 km", Screens.text(result, R.id.distance_text));
        // The breakdown: visit + quiz + penalty = total.
        assertEquals(Arrays.asList("50", "10", "-8", "52"), Arrays.asList(
                Screens.text(result, R.id.visit_point_text), Screens.text(result, R.id.quiz_point_text),
                Screens.text(result, R.id.penalty_point_text), Screens.text(result, R.id.total_point_text)));
        // The quiz points view is shown for this run; the rotation test taps the same view to open
        // the quiz results.
        assertEquals(View.VISIBLE, result.findViewById(R.id.quiz_point_view).getVisibility());

        // The punches in time order, each control with its split and leg time.
        List<List<String>> punches = Ui.rows((ListView) result.findViewById(R.id.list));
        // Four rows, one for each visit v0 to v3, in timestamp order.
        assertEquals(4, punches.size());
        assertEquals("Start", punches.get(0).get(0));
        assertEquals(Arrays.asList("30 • Bridge", "0:10:00 (+0:10:00)"), punches.get(1).subList(0, 2));
        // Tower's leg time is its split less Bridge's: 1800 - 600 = 1200 s, shown as +0:20:00.
        // Bridge is the first control, so its leg time equals its split.
        assertEquals(Arrays.asList("20 • Tower", "0:30:00 (+0:20:00)"), punches.get(2).subList(0, 2));
        assertEquals("Finish", punches.get(3).get(0));
    }

    @Test
    public void quizResultsRecreatedByRotationClose() throws Exception {
        // Adds a quizzes map that ties Bridge to quiz q1, worth 10 points. The replace must match
        // COURSE's controls text exactly; if that text changes, nothing is replaced and the course
        // has no quiz.
        String quizCourse = COURSE.replace("\"controls\": {\"p1\": 30, \"p2\": 20}}",
                "\"controls\": {\"p1\": 30, \"p2\": 20}, \"quizzes\": {\"p1\": {\"quiz\": \"q1\", \"point\": 10}}}");
        // A score of 40 is the 30 for Bridge plus the 10-point quiz.
        Ui.load("{" + quizCourse + user(mUid, "Runner")
                + run("a1", mUid, "k1", "finished", 7200, 3725L, 40, ", \"grossScore\": 30, \"quizScore\": 10")
                + """
                "events/e1/quizzes/q1": {"question": "Which river?", "choices": [
                  {"id": "A", "answer": "Tama", "correct": true}]},
                "activities/a1/visits/v1": {"type": "control", "spot": "p1", "number": 30, "split": 600,
                  "timestamp": %s, "quizAnswer": "A", "quizCorrect": 1, "quizPoint": 10}
                }""".formatted(Ui.at(-6600)));

        DrawerActivity app = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        Screens.drainStarted(app);
        tapDrawerItem(app, app.getString(R.string.history));
        UserResultListActivity history = Screens.follow(app, UserResultListActivity.class);
        Screens.clickRow(history, history.findViewById(R.id.list), "Park Run Long");
        // The ResultActivity is built from the intent the history screen started. It is kept in a
        // controller so the test can recreate it later.
        ActivityController<ResultActivity> controller =
                Robolectric.buildActivity(ResultActivity.class, Screens.nextStarted(history)).setup();
        TestSupport.settle();
        // Tapping the quiz points view adds the quiz results fragment under the tag QuizResult.
        controller.get().findViewById(R.id.quiz_point_view).performClick();
        TestSupport.settle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("QuizResult"));

        // recreate destroys and rebuilds the activity as a rotation does, and the fragment must
        // not come back with it.
        ResultActivity rotated = controller.recreate().get();
        TestSupport.settle();
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("QuizResult"));
    }

    @Test
    public void leaderboardRanksByScoreThenTimeWithCancelledRunsLastAndEachPlayerOnce() throws Exception {
        // Expected order, by score then time. Cai is first with 80 (r3; r4's 30 is dropped). Bea
        // and Eve both have 50 in 2400 s and share rank 2. Ann has 50 in 3000 s and is rank 4,
        // since two runs share rank 2. Dan is last although his 90 is the highest. Fay's r7
        // carries Bea's entry number 7 and only Bea's 50 is kept over its 40, so Fay is not
        // listed. r8 is in category k2.
        Ui.load("{" + COURSE
                + user("ann", "Ann") + user("bea", "Bea") + user("cai", "Cai") + user("dan", "Dan")
                + user("eve", "Eve") + user("fay", "Fay")
                + run("r1", "ann", "k1", "finished", 9000, 3000L, 50, "")
                + run("r2", "bea", "k1", "finished", 9000, 2400L, 50, ", \"entryNumber\": 7")
                + run("r3", "cai", "k1", "finished", 9000, 4000L, 80, "")
                // Cai's weaker second run is not listed again.
                + run("r4", "cai", "k1", "finished", 5000, 1000L, 30, "")
                // Gave up with the most points: still below every finished run.
                + run("r5", "dan", "k1", "cancelled", 9000, 500L, 90, "")
                // Same score and time as Bea: shares her rank.
                + run("r6", "eve", "k1", "finished", 9000, 2400L, 50, "")
                // Entry number 7 is Bea's: only her better run counts.
                + run("r7", "fay", "k1", "finished", 9000, 3500L, 40, ", \"entryNumber\": 7")
                // Another category's run.
                + run("r8", "ann", "k2", "finished", 9000, 100L, 99, "")
                + "}");

        CategoryActivity category = openCategory("k1");
        Screens.clickRow(category, category.findViewById(R.id.list), category.getString(R.string.leaderboard));
        CategoryLeaderboardActivity board = Screens.follow(category, CategoryLeaderboardActivity.class);

        RecyclerView list = board.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        // settledRows waits for each row's lookups, so the displayNames from the users documents
        // are filled in before the texts are read.
        for (View row : Ui.settledRows(board, list)) {
            shown.add(((TextView) row.findViewById(R.id.rank_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.name_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.score_text)).getText());
        }
        // Each entry is rank, name and score joined by spaces. The shared rank leaves Eve's rank
        // text empty, hence the leading space. Bea's entry number shows as [7] before her name,
        // and the cancelled run shows DNF in place of points.
        assertEquals(Arrays.asList("1 Cai 80 pt", "2 [7] Bea 50 pt", " Eve 50 pt", "4 Ann 50 pt", "5 Dan DNF"),
                shown);
    }

    @Test
    public void categoryResultsListNewestFinishedFirstAndOldOnesNeedAPlan() throws Exception {
        // Finished k1 runs started 3 h, 2 h and 40 days ago, one k1 run still going, and one k2
        // run; only the three finished k1 runs should be listed.
        Ui.load("{" + COURSE + user("ann", "Ann") + user("bea", "Bea") + user("cai", "Cai")
                + run("r1", "ann", "k1", "finished", 3 * 3600, 1200L, 40, "")
                + run("r2", "bea", "k1", "finished", 2 * 3600, 1800L, 50, "")
                + run("r3", "cai", "k1", "running", 600, null, 0, "")
                + run("r4", "cai", "k2", "finished", 3600, 1000L, 60, "")
                // Forty days old.
                + run("r5", "cai", "k1", "finished", 40 * 86400, 1500L, 30, "")
                + "}");

        CategoryActivity category = openCategory("k1");
        Screens.clickRow(category, category.findViewById(R.id.list), category.getString(R.string.results));
        CategoryResultListActivity results = Screens.follow(category, CategoryResultListActivity.class);

        RecyclerView list = results.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // Each row's texts are searched for whichever of the three names it holds, so the check
        // does not depend on where the name text sits in the row.
        for (List<String> row : Screens.rows(results, list)) {
            names.add(row.get(row.indexOf("Ann") >= 0 ? row.indexOf("Ann")
                    : row.indexOf("Bea") >= 0 ? row.indexOf("Bea") : row.indexOf("Cai")));
        }
        // Bea's run started 2 h ago, Ann's 3 h ago and Cai's 40 days ago, so newest first gives
        // this order.
        assertEquals(Arrays.asList("Bea", "Ann", "Cai"), names);

        // A result older than 30 days opens only with a plan; the billing stand-in has none.
        Screens.drainStarted(results);
        // Row 2 is Cai's 40-day-old result, the last one in newest-first order.
        Screens.row(list, 2).performClick();
        TestSupport.settle();
        // No screen may open; a dialog with the subscription message is shown instead.
        assertNull(shadowOf(results).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains(
                results.getString(R.string.subscription_is_necessary_to_access_activity_detail)));
    }
}
