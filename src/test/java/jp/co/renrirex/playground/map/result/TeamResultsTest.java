/*
 * Robolectric tests of a team category's results list, team result and team leaderboard, all
 * reached from CategoryActivity through ResultsTest.openCategory. Each test seeds
 * ResultsTest.COURSE, the three-member category kt, and teamActivities documents that team builds
 * from member and visit fragments. Every time is an offset from T0, so the order of starts, ends
 * and punches is fixed and each span is exact. setUp resets the store and signs an account in
 * before each test.
 */
package jp.co.renrirex.playground.map.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.event.CategoryActivity;
import jp.co.renrirex.playground.map.result.team.TeamLeaderboardActivity;
import jp.co.renrirex.playground.map.result.team.TeamResultActivity;
import jp.co.renrirex.playground.map.result.team.TeamResultListActivity;

/**
 * A team category's results and leaderboard from CategoryActivity. A team's result is summed
 * from its members' starts, finishes and visits (util/TeamActivityUtils).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class TeamResultsTest {

    /**
     * Three hours before now, in seconds. member and visit add their offsets to it before calling
     * Ui.at, so offset 3700 is 3700 s after the team document's createdAt.
     */
    private static final long T0 = -3 * 3600;

    /**
     * The category the team documents belong to: course c1 from ResultsTest.COURSE and a team size
     * of 3. It ends in a comma like the other fragments.
     */
    private static final String TEAM_CATEGORY = """
            "events/e1/categories/kt": {"name": "Teams", "type": "score", "course": "c1",
              "punchType": "manual", "durationMinutes": 60, "teamSize": 3, "public": true},
            """;

    /** A member of a team document: joined, started at T0 + start and, when end is set, ended then. */
    private static String member(String id, String name, String status, long start, Long end, String playStatus) {
        // With end null, endDate and playStatus are left out, which marks a member still on the
        // course, like the Foxes' Flo. There is no trailing comma, so callers join members with
        // ",".
        return "\"%s\": {\"memberStatus\": \"%s\", \"displayName\": \"%s\", \"startDate\": %s%s}".formatted(
                id, status, name, Ui.at(T0 + start),
                end == null ? "" : ", \"endDate\": " + Ui.at(T0 + end) + ", \"playStatus\": \"" + playStatus + "\"");
    }

    /**
     * A control punch that credits visitScore and quizScore to the member id in user, at T0 + at.
     */
    private static String visit(String id, String spot, int visitScore, int quizScore, String user, long at) {
        return "\"%s\": {\"type\": \"control\", \"spot\": \"%s\", \"visitScore\": %d, \"quizScore\": %d, \"user\": \"%s\", \"timestamp\": %s}"
                .formatted(id, spot, visitScore, quizScore, user, Ui.at(T0 + at));
    }

    /** A team activity document with a one-hour limit and 5 points lost per started minute over it. */
    private static String team(String id, String teamId, String name, String members, String visits) {
        // members and visits are placed inside braces as object bodies, so each must be a
        // comma-joined list of member or visit fragments. createdAt is T0.
        return """
                "teamActivities/%s": {"eventId": "e1", "categoryId": "kt", "courseId": "c1",
                  "courseType": "score", "eventName": "Park Run", "categoryName": "Teams",
                  "teamId": "%s", "teamName": "%s", "createdAt": %s,
                  "timeLimitSecs": 3600, "penaltyPerMin": 5,
                  "members": {%s}, "visits": {%s}},
                """.formatted(id, teamId, name, Ui.at(T0), members, visits);
    }

    /**
     * The Otters: Mia finished 1:01:40 after the first start, Max earlier; Max's second punch of
     * the bridge and Mia's punch after the team's finish do not count; Leo left the team.
     */
    private static final String OTTERS = team("t1", "12", "Otters",
            member("m1", "Mia", "joined", 0, 3700L, "finished") + ","
                    + member("m2", "Max", "joined", 60, 3600L, "finished") + ","
                    + member("m3", "Leo", "left", 0, 100L, "finished"),
            visit("v1", "p1", 30, 10, "m1", 600) + ","
                    + visit("v2", "p1", 30, 0, "m2", 900) + ","
                    + visit("v3", "p2", 20, 0, "m2", 1200) + ","
                    + visit("v4", "p3", 40, 0, "m1", 3800));

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStore(null);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("mia@example.com", "secret12");
        TestSupport.settle();
    }

    @Test
    public void teamResultAddsUpItsMembersVisitsLessTheTimePenalty() throws Exception {
        Ui.load("{" + ResultsTest.COURSE + TEAM_CATEGORY + OTTERS + "}");

        CategoryActivity category = ResultsTest.openCategory("kt");
        Screens.clickRow(category, category.findViewById(R.id.list), category.getString(R.string.results));
        TeamResultListActivity results = Screens.follow(category, TeamResultListActivity.class);

        RecyclerView list = results.findViewById(R.id.list);
        List<List<String>> rows = Screens.rows(results, list);
        // One row, because the only team document is the Otters'.
        assertEquals(1, rows.size());
        // 30 + 10 (Mia) + 20 (Max) = 60, less 2 started minutes over the hour at 5 each.
        assertTrue(rows.toString(), rows.get(0).containsAll(Arrays.asList("Otters", "50 pt", "1:01:40")));

        Screens.clickRow(results, list, "Otters");
        TeamResultActivity team = Screens.follow(results, TeamResultActivity.class);
        Screens.layout(team);

        // teamId 12 is shown before the team name.
        assertEquals("12 Otters", Screens.text(team, R.id.name_text));
        assertEquals("50 pt", Screens.text(team, R.id.score_text));
        // The time is Mia's end at 3700 s, the last end among joined members: 1:01:40. That is 100
        // s over the 3600 s limit, two started minutes, so the penalty is 2 × 5 = 10.
        assertEquals("1:01:40", Screens.text(team, R.id.time_text));
        // Both course controls count: Bridge from Mia at 600 s and Tower from Max at 1200 s. Max's
        // Bridge at 900 s repeats a control, and Mia's p3 at 3800 s comes after her end at 3700 s.
        assertEquals("2 / 2 cp", Screens.text(team, R.id.spots_text));
        assertEquals(Arrays.asList("50", "10", "-10", "50"), Arrays.asList(
                Screens.text(team, R.id.visit_point_text), Screens.text(team, R.id.quiz_point_text),
                Screens.text(team, R.id.penalty_point_text), Screens.text(team, R.id.total_point_text)));

        // The joined members, each with the points they scored first for the team.
        List<String> members = new ArrayList<>();
        // Leo has left, so there are two rows. Mia has 30 + 10 for Bridge and its quiz; Max has 20
        // for Tower, because his Bridge punch came second.
        for (List<String> row : Ui.rows((ListView) team.findViewById(R.id.member_list))) {
            members.add(row.get(0) + " " + row.get(1));
        }
        // Sorted, because the test does not depend on the order of the member rows.
        members.sort(null);
        assertEquals(Arrays.asList("Max 20 pt", "Mia 40 pt"), members);
    }

    @Test
    public void teamLeaderboardRanksFinishedTeamsByScoreThenTimeAndCancelledTeamsLast() throws Exception {
        // Lynx and the Otters both score 50, and Lou's 3000 s beats the Otters' 3700 s, so Lynx
        // ranks first. The Bears' 30 + 40 + 20 = 90 still ranks after both as DNF. The Foxes have
        // no member who has ended, so they are absent.
        Ui.load("{" + ResultsTest.COURSE + TEAM_CATEGORY + OTTERS
                // Same 50 points as the Otters, in 0:50:00.
                + team("t2", "7", "Lynx",
                        member("l1", "Lou", "joined", 0, 3000L, "finished"),
                        visit("w1", "p1", 30, 0, "l1", 600) + "," + visit("w2", "p2", 20, 0, "l1", 1200))
                // Every member gave up: cancelled, below the finished teams whatever its points.
                + team("t3", "3", "Bears",
                        member("b1", "Ben", "joined", 0, 1800L, "cancelled"),
                        visit("x1", "p1", 30, 40, "b1", 600) + "," + visit("x2", "p2", 20, 0, "b1", 900))
                // Still out on the course: not ranked.
                + team("t4", "4", "Foxes",
                        member("f1", "Flo", "joined", 0, null, null),
                        visit("y1", "p1", 30, 0, "f1", 600))
                + "}");

        CategoryActivity category = ResultsTest.openCategory("kt");
        Screens.clickRow(category, category.findViewById(R.id.list), category.getString(R.string.leaderboard));
        TeamLeaderboardActivity board = Screens.follow(category, TeamLeaderboardActivity.class);

        RecyclerView list = board.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        // settledRows lets names and scores load before the texts are read.
        for (View row : Ui.settledRows(board, list)) {
            shown.add(((TextView) row.findViewById(R.id.name_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.score_text)).getText());
        }
        assertEquals(Arrays.asList("Lynx 50 pt", "Otters 50 pt", "Bears DNF"), shown);
    }
}
