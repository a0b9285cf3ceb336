/*
 * Checks model rules on real documents: a run scored through DataManager, a point-course run that
 * is cancelled, an Event's roles and player limit, Quiz validation, and CommentAdapter tracking a
 * live query. Seed JSON goes through a temporary file into FirebaseFirestore.loadJson. Its
 * timestamps are built relative to now by at(), so the date windows hold whenever the tests run.
 * Reads go through await(), which settles pending work before taking the Task's result.
 */
package jp.co.renrirex.playground.map.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.comment.CommentAdapter;
import jp.co.renrirex.playground.map.firestore.DataManager;
import jp.co.renrirex.playground.map.symbol.ControlSpot;
import jp.co.renrirex.playground.map.symbol.FinishSpot;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.map.symbol.StartSpot;
import jp.co.renrirex.playground.util.PurchaseUtils;

/**
 * The rules the model classes hold, on documents written through the app's own code
 * (DataManager for a run) or put into the Firestore stand-in, and FirestoreAdapter following its
 * query.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * The store from TestSupport.freshStore, used for reads. setUp also creates a signed-in
     * account, whose uid becomes a run's userId.
     */
    private FirebaseFirestore mStore;

    @Before
    public void setUp() throws Exception {
        mStore = TestSupport.freshStore(null);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("runner@example.com", "secret12");
        TestSupport.settle();
    }

    private static void load(String json) throws Exception {
        // Written to a temp file because loadJson takes a File. The UTF-8 bytes keep non-ASCII
        // text intact, and the file is deleted after loading.
        File file = File.createTempFile("seed", ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        FirebaseFirestore.getInstance().loadJson(file);
        file.delete();
    }

    private static String at(long secondsFromNow) {
        // Instant.toString gives ISO-8601 UTC text, wrapped as a $timestamp object; for example,
        // at(-3600) is one hour ago.
        return "{\"$timestamp\": \"" + Instant.now().plusSeconds(secondsFromNow) + "\"}";
    }

    private static <T> T await(Task<T> task) {
        // Task.getResult throws if the task has not completed, so settling must come first.
        TestSupport.settle();
        return task.getResult();
    }

    private static SpotData spotData(String name, double lat, double lng) {
        SpotData data = new SpotData();
        data.setName(name);
        data.setLocation(new GeoPoint(lat, lng));
        return data;
    }

    /**
     * Makes a punch at the spot's own coordinates, timed secs after start, with the split secs set
     * to the same value. For example, secs 600 gives a timestamp ten minutes after start.
     */
    private static Punch punch(Spot spot, Date start, long secs, boolean skipped) {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(spot.getLatitude());
        at.setLongitude(spot.getLongitude());
        Punch punch = new Punch(spot, spot.getNumber(), at, 100.0 * secs, new Date(start.getTime() + secs * 1000), skipped);
        punch.setSplitSecs((int) secs);
        return punch;
    }

    /**
     * Scores a score-course run that has an 1800 s limit and loses 10 points per started minute
     * over it. The bridge (30) counts once although punched twice, and the tower (20) counts
     * although punched by hand. The quiz adds 10, and five paused minutes are not timed.
     */
    @Test
    public void runSavedThroughDataManagerCountsEachSpotOnceAddsQuizPointsAndLosesPointsPerStartedMinuteOver() {
        Spot start = new StartSpot("s", spotData("Gate", 35.658, 139.745));
        Spot bridge = new ControlSpot("p1", 30, null, new HashMap<>(), spotData("Bridge", 35.660, 139.745));
        Spot tower = new ControlSpot("p2", 20, null, new HashMap<>(), spotData("Tower", 35.660, 139.7475));
        Spot finish = new FinishSpot("f", spotData("Pond", 35.658, 139.7475));
        // Started 3000 s ago, so even the finish punch at 2161 s lies 839 s in the past.
        Date startDate = new Date(System.currentTimeMillis() - 3000 * 1000L);

        Run run = new Run();
        run.setUserId(FirebaseAuth.getInstance().getUid());
        run.setEventId("e1");
        run.setCategoryId("k1");
        run.setCourseId("c1");
        run.setCourseType(Course.TYPE_SCORE);
        run.setNumControlSpots(2);
        run.setCourseDurationSecs(1800);
        run.setPenaltyPerMinute(10);
        run.setStartDate(startDate);
        DataManager data = DataManager.getInstance();
        // saveNewRun comes before any punch is saved; later reads find the run under
        // activities/<run.getActivityId()>.
        data.saveNewRun(run);

        List<Punch> punches = new ArrayList<>();
        punches.add(punch(start, startDate, 0, false));
        Punch first = punch(bridge, startDate, 600, false);
        first.setQuizAnswer("B");
        first.setQuizCorrect(true);
        first.setQuizPoint(10);
        punches.add(first);
        // Paused at the tower for five minutes: that time does not count.
        Punch paused = punch(tower, startDate, 900, true);
        paused.setPauseStartDate(new Date(startDate.getTime() + 900 * 1000L));
        punches.add(paused);
        for (Punch punch : punches) {
            run.addPunch(punch);
            data.savePunch(punch);
        }
        data.updateRun(run, false);
        assertTrue(run.isPaused());
        // While the pause is open, the run is stored with isPaused true.
        assertEquals(Boolean.TRUE, await(activityRef(run).get()).getBoolean("isPaused"));

        // The pause runs from 900 s to 1200 s: 300 s that the duration leaves out.
        paused.setPauseEndDate(new Date(startDate.getTime() + 1200 * 1000L));
        // The bridge again: no second 30 points.
        Punch again = punch(bridge, startDate, 1500, false);
        Punch last = punch(finish, startDate, 2161, false);
        for (Punch punch : Arrays.asList(again, last)) {
            run.addPunch(punch);
            data.savePunch(punch);
        }
        run.setFinishDate(last.getTimestamp());
        data.finishRun(run, null);

        DocumentSnapshot stored = await(activityRef(run).get());
        assertEquals("finished", stored.getString("status"));
        // 2161 s less the 300 s pause: 1861 s, 61 s over the limit, 2 started minutes.
        assertEquals(1861L, (long) stored.getLong("duration"));
        // Gross is 30 + 20 = 50, with no second 30 for the bridge. The score is 50 + 10 for the
        // quiz - 2 × 10 penalty = 40.
        assertEquals(50L, (long) stored.getLong("grossScore"));
        assertEquals(10L, (long) stored.getLong("quizScore"));
        assertEquals(50L + 10L - 20L, (long) stored.getLong("score"));
        // The tower was punched by hand: it scores but is not an actual punch, and marks the run.
        assertEquals(2L, (long) stored.getLong("numActualPunches"));
        assertEquals(Boolean.TRUE, stored.getBoolean("skipped"));
        assertEquals(Boolean.FALSE, stored.getBoolean("isPaused"));
        // Every saved punch is a visit, the repeated bridge included: start, bridge, tower,
        // bridge, finish makes 5. They are ordered by time, so index 1 is the first bridge with
        // its quiz answer.
        QuerySnapshot visits = await(activityRef(run).collection("visits").orderBy("timestamp").get());
        assertEquals(5, visits.size());
        DocumentSnapshot quizVisit = visits.getDocuments().get(1);
        assertEquals("B", quizVisit.getString("quizAnswer"));
        // quizCorrect is stored as the number 1 rather than as a boolean.
        assertEquals(1L, (long) quizVisit.getLong("quizCorrect"));
        assertEquals(10L, (long) quizVisit.getLong("quizPoint"));
    }

    private static com.google.firebase.firestore.DocumentReference activityRef(Run run) {
        // Runs are stored in the activities collection under the run's activity id.
        return FirebaseFirestore.getInstance().collection("activities").document(run.getActivityId());
    }

    /**
     * A point course gets neither points nor a penalty. Cancelled 3000 s after start against a 600
     * s limit, the run still scores 0. Setting a cancel date makes the status cancelled, with the
     * duration measured up to that date.
     */
    @Test
    public void pointCourseRunHasNoPointsNorPenaltyAndAGivenUpRunIsCancelled() {
        Date startDate = new Date(System.currentTimeMillis() - 4000 * 1000L);
        Run run = new Run();
        run.setCourseType(Course.TYPE_POINT);
        run.setCourseDurationSecs(600);
        run.setPenaltyPerMinute(10);
        // With no start date set, the run is READY.
        assertEquals(Run.Status.READY, run.getStatus());
        run.setStartDate(startDate);
        run.addPunch(punch(new ControlSpot("p1", 1, null, new HashMap<>(), spotData("Bridge", 35.66, 139.745)),
                startDate, 300, false));
        run.setCancelDate(new Date(startDate.getTime() + 3000 * 1000L));

        assertEquals("cancelled", run.getStatusName());
        // 3000 s from start to cancel, well over the 600 s limit, yet no penalty is taken.
        assertEquals(3000, run.getDurationSecsInt());
        assertEquals(0, run.getScore());
    }

    /**
     * An Event read back from a document knows its owner, managers and operators and its entry
     * permission. Its player limit adds up only the payments in effect now.
     */
    @Test
    public void eventReadBackKnowsItsRolesAndItsPlayerLimitFromThePaymentsInEffect() throws Exception {
        // The windows are relative to now. plan runs from a day ago to 30 days ahead (limit 50),
        // and extra1 from an hour ago to 5 days ahead (+5). extra2 has no start and ends in 9 days
        // (+20), expired ended a day ago (its 100 is left out), and future starts tomorrow (its
        // 500 is left out).
        load("""
                {"events/e1": {"name": "Park Run", "public": true, "owner": "own",
                  "managers": {"man": 1, "op": 0}, "entryRequired": true, "entryPermission": "view",
                  "paymentInfo": {
                    "plan": {"startDate": %s, "endDate": %s, "playLimit": 50},
                    "extra1": {"startDate": %s, "endDate": %s, "extraPlays": 5},
                    "extra2": {"endDate": %s, "extraPlays": 20},
                    "expired": {"startDate": %s, "endDate": %s, "extraPlays": 100},
                    "future": {"startDate": %s, "endDate": %s, "playLimit": 500}}}}
                """.formatted(at(-86400), at(30 * 86400), at(-3600), at(5 * 86400), at(9 * 86400),
                at(-9 * 86400), at(-86400), at(86400), at(60 * 86400)));

        Event event = Event.toObject(await(mStore.document("events/e1").get()));

        assertEquals("e1", event.getId());
        assertTrue(event.isPublic());
        // The owner has manager permission without being listed in managers. A managers value of 1
        // grants manager permission, while op's 0 grants only operator permission.
        assertTrue(event.hasManagerPermission("own"));
        assertTrue(event.hasManagerPermission("man"));
        assertFalse(event.hasManagerPermission("op"));
        assertTrue(event.hasOperatorPermission("op"));
        assertFalse(event.hasOperatorPermission("someone"));
        // Entrants may view but not play.
        assertFalse(event.isEntryPermissionPlayEnabled());
        assertTrue(event.isEntryPermissionViewEnabled());
        // The plan's 50 plus the extras in effect (5 + 20).
        assertEquals(75, event.getCurrentPlayerLimit());
        // Of the extras in effect, extra1 ends first (5 days against 9), so its endDate is the
        // earliest.
        assertEquals(((com.google.firebase.Timestamp) event.getPaymentInfo().get("extra1").get("endDate")).toDate(),
                event.getEarliestExpireDateForCurrentExtraPlays());

        load("{\"events/e2\": {\"name\": \"Open\", \"unlimitedUsers\": true}}");
        Event unlimited = Event.toObject(await(mStore.document("events/e2").get()));
        // unlimitedUsers gives the PurchaseUtils unlimited value and no extra-play expiry. Play
        // permission holds because no entryPermission is set.
        assertEquals(PurchaseUtils.DEFAULT_INT_FOR_UNLIMITED, unlimited.getCurrentPlayerLimit());
        assertNull(unlimited.getEarliestExpireDateForCurrentExtraPlays());
        assertTrue(unlimited.isEntryPermissionPlayEnabled());
    }

    /**
     * Quiz reads its choices from the raw document map, and only a stored boolean true marks a
     * choice correct. Two correct choices, or a correct choice without answer text, make the quiz
     * invalid.
     */
    @Test
    public void quizKnowsItsOneCorrectChoiceAndRejectsAmbiguousOrIncompleteOnes() throws Exception {
        load("""
                {"events/e1/quizzes/q1": {"question": "Oldest bridge?", "point": 5, "choices": [
                   {"id": "A", "answer": "Stone", "correct": false},
                   {"id": "B", "answer": "Iron", "correct": true},
                   {"id": "C", "answer": "Wood", "correct": "true"}]},
                 "events/e1/quizzes/q2": {"question": "Two right?", "choices": [
                   {"id": "A", "answer": "Yes", "correct": true},
                   {"id": "B", "answer": "Also yes", "correct": true}]},
                 "events/e1/quizzes/q3": {"question": "No answer text", "choices": [
                   {"id": "A", "correct": true}]}}
                """);
        Map<String, Quiz> quizzes = new HashMap<>();
        for (DocumentSnapshot snapshot : await(mStore.collection("events/e1/quizzes").get()).getDocuments()) {
            // Each Quiz is built from the document id and its raw data map, and keyed by that id
            // for lookup below.
            quizzes.put(snapshot.getId(), new Quiz(snapshot.getId(), snapshot.getData()));
        }

        Quiz quiz = quizzes.get("q1");
        assertFalse(quiz.isCorrect(0));
        assertTrue(quiz.isCorrect(1));
        // Only a stored true is correct, not the text "true"; out of range is never correct.
        assertFalse(quiz.isCorrect(2));
        assertFalse(quiz.isCorrect(3));
        // The correct choice id and answer text both come from the choice at index 1.
        assertEquals("B", quiz.getCorrectChoiceId());
        assertEquals("Iron", quiz.getCorrectAnswer());
        assertTrue(quiz.isValid());
        assertEquals(5, quiz.getPoint());

        assertFalse(quizzes.get("q2").isValid());
        assertFalse(quizzes.get("q3").isValid());
        // A quiz with null data returns null for its correct choice instead of failing.
        assertNull(new Quiz("q4", null).getCorrectChoiceId());
    }

    /**
     * The adapter's list tracks an ordered comments query live, one observer event per change, and
     * empties when stopped.
     */
    @Test
    public void adapterFollowsItsQueryThroughLaterInsertsMovesAndDeletes() throws Exception {
        // c1 at -300 s and c2 at -200 s belong to a1; the comment under a2 is outside the query
        // even though its time falls between them.
        load("""
                {"activities/a1/comments/c1": {"user": "u1", "comment": "first", "createdDate": %s},
                 "activities/a1/comments/c2": {"user": "u2", "comment": "second", "createdDate": %s},
                 "activities/a2/comments/x": {"user": "u3", "comment": "elsewhere", "createdDate": %s}}
                """.formatted(at(-300), at(-200), at(-250)));
        androidx.appcompat.app.AppCompatActivity activity =
                Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // Only comments under activities/a1, oldest first by createdDate.
        CommentAdapter adapter = new CommentAdapter(activity,
                mStore.document("activities/a1").collection("comments").orderBy("createdDate"), null);
        List<String> events = new ArrayList<>();
        // The observer is registered before startListening, so the initial load is recorded too,
        // one insert per document: +0 then +1.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                events.add("+" + positionStart);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                events.add("-" + positionStart);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                events.add(fromPosition + ">" + toPosition);
            }
        });
        adapter.startListening();
        TestSupport.settle();
        assertEquals(Arrays.asList("c1", "c2"), ids(adapter));

        // A comment dated between the two goes between them.
        Map<String, Object> late = new HashMap<>();
        late.put("user", "u4");
        late.put("comment", "in between");
        late.put("createdDate", new Date(System.currentTimeMillis() - 250 * 1000L));
        // c3 at -250 s sorts between c1 (-300) and c2 (-200), giving one insert at index 1.
        mStore.document("activities/a1/comments/c3").set(late);
        TestSupport.settle();
        assertEquals(Arrays.asList("c1", "c3", "c2"), ids(adapter));

        // Redated to now, the first one moves to the end.
        mStore.document("activities/a1/comments/c1").update("createdDate", new Date());
        TestSupport.settle();
        assertEquals(Arrays.asList("c3", "c2", "c1"), ids(adapter));

        // After the move, c2 sits at index 1, so its removal is recorded as -1.
        mStore.document("activities/a1/comments/c2").delete();
        TestSupport.settle();
        assertEquals(Arrays.asList("c3", "c1"), ids(adapter));
        assertEquals(Arrays.asList("+0", "+1", "+1", "0>2", "-1"), events);

        // Once stopped, it is empty and hears nothing more.
        adapter.stopListening();
        // A write after stopListening: the item count stays 0, and no further event is recorded.
        mStore.document("activities/a1/comments/c4").set(late);
        TestSupport.settle();
        assertEquals(0, adapter.getItemCount());
    }

    private static List<String> ids(CommentAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (DocumentSnapshot snapshot : adapter.getSnapshots()) {
            ids.add(snapshot.getId());
        }
        // The snapshot list and getItemCount must agree, so every read of the ids also checks the
        // count.
        assertEquals(ids.size(), adapter.getItemCount());
        return ids;
    }
}
