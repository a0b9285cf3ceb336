/*
 * Imports a GPX track that passes MapPlayTest's point course one minute per point, using the map's
 * import option and a chooser result that returns the file. The test then waits for the background
 * import to show its confirmation summary, confirms it, and checks the stored run, its ordered
 * visits, its location points and the launch of the result screen. The fixtures, the device setup
 * and the store helpers come from MapPlayTest.
 */
package jp.co.renrirex.playground.map;

import static jp.co.renrirex.playground.map.MapPlayTest.F;
import static jp.co.renrirex.playground.map.MapPlayTest.P1;
import static jp.co.renrirex.playground.map.MapPlayTest.P2;
import static jp.co.renrirex.playground.map.MapPlayTest.S;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.result.ResultActivity;

/** A GPX track imported from the map's options as a run of the course. */
@RunWith(RobolectricTestRunner.class)
public class GpxImportTest {

    /**
     * Reference time of the first track point; every expected time below is an offset in seconds
     * from it.
     */
    private static final Instant T0 = Instant.parse("2026-06-01T09:00:00Z");

    @Before
    public void setUp() {
        MapPlayTest.prepareDevice();
    }

    /** A track point every minute: start, half way, P1, half way, P2, half way, finish. */
    private static File writeTrack() throws Exception {
        // Seven points at 60 s steps: P1 at index 2 is 120 s, P2 at index 4 is 240 s, and the
        // finish at index 6 is 360 s.
        double[][] points = {S, mid(S, P1), P1, mid(P1, P2), P2, mid(P2, F), F};
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name>morning</name><trkseg>\n");
        for (int i = 0; i < points.length; i++) {
            // Each point carries its latitude and longitude as attributes, a constant elevation
            // and an ISO-8601 time from Instant.toString.
            gpx.append("<trkpt lat=\"").append(points[i][0]).append("\" lon=\"").append(points[i][1])
                    .append("\"><ele>12.0</ele><time>").append(T0.plusSeconds(60L * i))
                    .append("</time></trkpt>\n");
        }
        gpx.append("</trkseg></trk></gpx>\n");
        File file = File.createTempFile("track", ".gpx");
        Files.write(file.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        return file;
    }

    private static double[] mid(double[] a, double[] b) {
        // Averages the latitudes and the longitudes separately to give a point between the two.
        return new double[] {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
    }

    /** The import runs on a background thread: settle until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Settles up to 50 times and stops early once the condition holds.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            TestSupport.settle();
        }
        // The failure message includes the latest toast, to show what the app reported meanwhile.
        assertTrue("still waiting; last toast: " + ShadowToast.getTextOfLatestToast(),
                condition.getAsBoolean());
    }

    @Test
    public void importsGpxTrackAsRunWithItsPointsAndTimes() throws Exception {
        MapActivity map = MapPlayTest.openMap(MapPlayTest.POINT_COURSE);
        MapPlayTest.chooseOption(map, R.string.import_gpx);
        // Kept so waitFor can tell when a newer dialog replaces the options dialog.
        Dialog options = ShadowDialog.getLatestDialog();

        // the app asks for a file; the picker answers with the test's own track
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        // The picker's answer is a file URI to the track just written.
        shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(writeTrack())));

        // a dry run is summed up for confirmation (after the progress dialog): two controls passed
        waitFor(() -> ShadowDialog.getLatestDialog() != options
                && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        String summary = MapPlayTest.dialogText(ShadowDialog.getLatestDialog());
        assertTrue(summary, summary.contains("Controls: 2"));
        MapPlayTest.confirm();
        // The map activity finishing shows the import has completed.
        waitFor(map::isFinishing);

        List<DocumentSnapshot> runs = MapPlayTest.runs();
        assertEquals(1, runs.size());
        DocumentSnapshot run = runs.get(0);
        assertEquals("gpx", run.getString("source"));
        assertEquals("finished", run.getString("status"));
        assertEquals(T0.toEpochMilli(), run.getDate("startDate").getTime());
        // The end is the last point's time, so the duration is 6 × 60 = 360 s.
        assertEquals(T0.plusSeconds(360).toEpochMilli(), run.getDate("endDate").getTime());
        assertEquals(360L, (long) run.getLong("duration"));

        List<String> punched = new ArrayList<>();
        for (DocumentSnapshot visit : MapPlayTest.visitsInOrder(run)) {
            // Seconds since T0, so each entry reads type:spot@offset, matching the track's 0, 120,
            // 240 and 360 s.
            long secs = (visit.getDate("timestamp").getTime() - T0.toEpochMilli()) / 1000;
            punched.add(visit.getString("type") + ":" + visit.getString("spot") + "@" + secs);
        }
        assertEquals(Arrays.asList("start:s@0", "control:p1@120", "control:p2@240", "finish:f@360"),
                punched);
        // the track's points after the start are kept with their times
        List<DocumentSnapshot> points = MapPlayTest.docs(
                run.getReference().collection("locationPoints").orderBy("timestamp"));
        assertEquals(4, points.size());
        // The last kept point carries the finish time of 360 s.
        assertEquals(T0.plusSeconds(360).toEpochMilli(),
                points.get(3).getDate("timestamp").getTime());

        Intent result = shadowOf(map).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The result screen is started for the imported run's id.
        assertEquals(run.getId(), result.getStringExtra(ResultActivity.KEY_ACTIVITY_ID));
    }
}
