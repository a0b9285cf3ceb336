/*
 * Builds CSV exports of team activity results for one event category, reading from Firestore and
 * writing the file to the app cache directory. Both export methods run the same query, keep only
 * finished or cancelled activities, sort them, turn each into a row with getCsvString and write a
 * UTF-8 file that starts with a byte order mark. The results export orders rows by start date, and
 * the leaderboard orders them by score and then duration. The callback receives 0.25 progress
 * after the fetch, then either 1.0 and the file, or a null file with the exception.
 */
package jp.co.renrirex.playground.export;

import android.content.Context;
import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.TeamActivityUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class TeamResultExportUtils {

    private static final String TAG = "ResultExportUtils";


    /**
     * Returns at once; all work runs later in the promise's done handler. The callback may be
     * null, and a categoryType of "point" drops the score breakdown columns.
     */
    public static void exportResultCsv(final Context context, String eventId, String categoryId, String categoryType, final ResultExportCallback callback) {

        // Filled inside the anonymous handler, so it must be final to be captured there.
        final List<DocumentSnapshot> activities = new ArrayList<>();

        // The createdAt order is only the starting order, because the list is re-sorted by start
        // date below.
        Query query = FirestoreUtils.getTeamActivitiesCollection(false).whereEqualTo("categoryId", categoryId).
                whereEqualTo("eventId", eventId).orderBy("createdAt", Query.Direction.DESCENDING);

        FirestoreUtils.getDocumentsPromise(query).done(new DoneCallback<QuerySnapshot>() {
            @Override
            public void onDone(QuerySnapshot result) {

                Log.d(TAG, "got activities: " + result.getDocuments().size());

                // Progress is reported as soon as the fetch succeeds, before any filtering or
                // writing.
                if (callback != null) {
                    callback.onProgress(0.25f);
                }
                for (DocumentSnapshot doc : result.getDocuments()) {
                    String status = TeamActivityUtils.getTeamPlayStatus(doc);

                    // Any other status, including null, is skipped, so teams still playing never
                    // appear in the file.
                    if (!"finished".equals(status) && !"cancelled".equals(status)) {
                        continue;
                    }
                    activities.add(doc);
                }

                // descending order of start date
                activities.sort((a1, a2) -> {
                    Date t1 = TeamActivityUtils.getTeamStartDate(a1);
                    Date t2 = TeamActivityUtils.getTeamStartDate(a2);
                    // A missing start date on either side is treated as a tie rather than an
                    // error.
                    if (t1 == null || t2 == null) {
                        return 0;
                    }
                    // The arguments are reversed so the latest start comes first.
                    return t2.compareTo(t1);
                });

                StringBuilder buf = new StringBuilder();
                // categoryType must be non-null here; this branch and the flag on the row call
                // must agree so that the header and rows have the same columns.
                if (categoryType.equals("point")) {
                    buf.append("id,team,time,start,finish,spots,splits");
                } else {
                    buf.append("id,team,total,visit,quiz,penalty,adjustment,time,start,finish,spots,splits");
                }
                buf.append("\n");
                for (DocumentSnapshot activity : activities) {
                    buf.append(getCsvString(activity, !"point".equals(categoryType)));
                    buf.append("\n");
                }

                boolean success = false;
                File file = null;
                try {
                    // If a file with this name already exists, createNewFile leaves it in place
                    // and FileOutputStream truncates it, so it is overwritten.
                    String fileName = "results_" + Strings.getTimestampString() + ".csv";
                    String path = context.getCacheDir().toString() + "/" + fileName;

                    file = new File(path);
                    file.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(file);
                    // UTF-8 byte order mark
                    fOut.write(0xEF);
                    fOut.write(0xBB);
                    fOut.write(0xBF);
                    // The writer emits no byte order mark itself, so the three bytes have to go
                    // onto the raw stream before any text.
                    OutputStreamWriter oWriter = new OutputStreamWriter(fOut, StandardCharsets.UTF_8);
                    BufferedWriter writer = new BufferedWriter(oWriter);
                    writer.write(buf.toString());
                    writer.flush();
                    oWriter.flush();
                    fOut.flush();
                    writer.close();
                    oWriter.close();
                    fOut.close();
                    // Set only after every write and close has completed without throwing.
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                    if (callback != null) {
                        callback.onDone(null, e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                    if (callback != null) {
                        callback.onDone(null, e);
                    }
                }

                // Failures already called onDone in a catch, so each write attempt produces a
                // single onDone.
                if (success && callback != null) {
                    callback.onProgress(1.0f);
                    callback.onDone(file, null);
                }
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                // A failed query reports no progress, only a null file and the exception.
                if (callback != null) {
                    callback.onDone(null, e);
                }
            }
        });
    }

    /**
     * Same flow as exportResultCsv except for the ranking order and the "leaderboard_" file
     * prefix.
     */
    public static void exportLeaderboardCsv(final Context context, String eventId, String categoryId, String categoryType, final ResultExportCallback callback) {

        final List<DocumentSnapshot> activities = new ArrayList<>();

        Query query = FirestoreUtils.getTeamActivitiesCollection(false).whereEqualTo("categoryId", categoryId).
                whereEqualTo("eventId", eventId).orderBy("createdAt", Query.Direction.DESCENDING);

        FirestoreUtils.getDocumentsPromise(query).done(new DoneCallback<QuerySnapshot>() {
            @Override
            public void onDone(QuerySnapshot result) {

                Log.d(TAG, "got activities: " + result.getDocuments().size());

                if (callback != null) {
                    callback.onProgress(0.25f);
                }
                for (DocumentSnapshot doc : result.getDocuments()) {
                    String status = TeamActivityUtils.getTeamPlayStatus(doc);

                    if (!"finished".equals(status) && !"cancelled".equals(status)) {
                        continue;
                    }
                    activities.add(doc);
                }

                // Higher score ranks first, and ties go to the shorter duration.
                activities.sort((a1, a2) -> {

                    int s1 = TeamActivityUtils.getTeamScore(a1);
                    int s2 = TeamActivityUtils.getTeamScore(a2);

                    String status1 = TeamActivityUtils.getTeamPlayStatus(a1);
                    String status2 = TeamActivityUtils.getTeamPlayStatus(a2);

                    if (!"finished".equals(status1)) {
                        // The offset pushes cancelled teams below finished ones whenever scores
                        // differ by less than it, e.g. finished 50 against cancelled 900 becomes
                        // 50 against -99999100, so the finished team ranks first.
                        s1 -= 100000000;
                    }
                    if (!"finished".equals(status2)) {
                        s2 -= 100000000;
                    }

                    if (s1 != s2) {
                        // Reversed subtraction gives descending score.
                        return s2 - s1;
                    }

                    // sort by duration -> that is, faster rank higher
                    int t1 = TeamActivityUtils.getTeamDurationSecs(a1);
                    int t2 = TeamActivityUtils.getTeamDurationSecs(a2);

                    // Ascending duration, e.g. equal scores with 3600 s and 3500 s give 100, so
                    // the 3500 s team is placed first.
                    return t1 - t2;
                });

                StringBuilder buf = new StringBuilder();
                if (categoryType.equals("point")) {
                    buf.append("id,team,time,start,finish,spots,splits");
                } else {
                    buf.append("id,team,total,visit,quiz,penalty,adjustment,time,start,finish,spots,splits");
                }
                buf.append("\n");
                for (DocumentSnapshot activity : activities) {
                    buf.append(getCsvString(activity, !"point".equals(categoryType)));
                    buf.append("\n");
                }

                boolean success = false;
                File file = null;
                try {
                    String fileName = "leaderboard_" + Strings.getTimestampString() + ".csv";
                    String path = context.getCacheDir().toString() + "/" + fileName;

                    file = new File(path);
                    file.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(file);
                    // UTF-8 byte order mark
                    fOut.write(0xEF);
                    fOut.write(0xBB);
                    fOut.write(0xBF);
                    OutputStreamWriter oWriter = new OutputStreamWriter(fOut, StandardCharsets.UTF_8);
                    BufferedWriter writer = new BufferedWriter(oWriter);
                    writer.write(buf.toString());
                    writer.flush();
                    oWriter.flush();
                    fOut.flush();
                    writer.close();
                    oWriter.close();
                    fOut.close();
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                    if (callback != null) {
                        callback.onDone(null, e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                    if (callback != null) {
                        callback.onDone(null, e);
                    }
                }

                if (success && callback != null) {
                    callback.onProgress(1.0f);
                    callback.onDone(file, null);
                }
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                if (callback != null) {
                    callback.onDone(null, e);
                }
            }
        });
    }

    /**
     * Builds one row with no trailing newline, in the order id, team, optional breakdown, time,
     * start, finish, spots and splits. Each split time takes its own comma-separated cell, so a
     * row can run past the header's last column.
     */
    public static String getCsvString(DocumentSnapshot activity, boolean showBreakdown) {
        StringBuilder buf = new StringBuilder();

        String status = TeamActivityUtils.getTeamPlayStatus(activity);
        Date startDate = TeamActivityUtils.getTeamStartDate(activity);
        Date finishDate = TeamActivityUtils.getTeamFinishDate(activity);

        // Cancelled teams show DNF instead of a time.
        String duration = "DNF";
        if ("finished".equals(status)) {
            duration = MathUtils.stringifySecondCount(TeamActivityUtils.getTeamDurationSecs(activity));
        }

        buf.append(activity.getId()).append(",");
        String teamIdAndName = TeamActivityUtils.getTeamIdAndName(activity);
        // A null team value becomes an empty cell so the columns stay aligned.
        buf.append(teamIdAndName == null ? "" : teamIdAndName).append(",");

        if (showBreakdown) {
            int total = TeamActivityUtils.getTeamScore(activity);
            int visit = TeamActivityUtils.getTeamVisitScore(activity);
            int quiz = TeamActivityUtils.getTeamQuizScore(activity);
            int penalty = TeamActivityUtils.getTeamPenaltyScore(activity);

            // For total 150, visit 100, quiz 40 and penalty 0, the adjustment cell is 10.
            buf.append(total).append(",").
                    append(visit).append(",").
                    append(quiz).append(",").
                    append(penalty).append(",").
                    // adjustment: the part of the total not covered by the breakdown
                    append(total - visit - quiz - penalty).append(",");
        }

        buf.append(duration).append(",");

        // Dates are formatted in the device's default locale and time zone; a new formatter is
        // built for each row.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (startDate != null) {
            buf.append(sdf.format(startDate));
        }
        // Separators are appended even when a date is missing, leaving an empty cell.
        buf.append(",");
        if (finishDate != null) {
            buf.append(sdf.format(finishDate));
        }
        buf.append(",");

        List<Map<String, Object>> visits = TeamActivityUtils.getTeamVisits(activity);
        List<Map<String, Object>> controlVisits = new ArrayList<>();

        Set<String> idSet = new HashSet<>();

        if (visits != null) { // team may have no check-ins

            for (Map<String, Object> visit : visits) {

                // Only visits whose type is "control" count toward spots and splits.
                String type = (String) visit.get("type");

                if (!"control".equals(type)) {
                    continue;
                }

                String spotId = (String) visit.get("spot");
                // Only the first visit to each spot, in list order, is kept, so later revisits add
                // neither a score nor a split.
                if (idSet.contains(spotId)) {
                    continue;
                }
                idSet.add(spotId);
                controlVisits.add(visit);
            }
        }

        // first loop for scores
        for (int visitIndex = 0; visitIndex < controlVisits.size(); visitIndex++) {
            // Scores are joined with dashes, e.g. 10, 20 and a missing score give "10-20-?".
            if (visitIndex > 0) {
                buf.append("-");
            }

            Map<String, Object> visit = controlVisits.get(visitIndex);
            // visitScore must be a Long or absent; absent shows as "?".
            Object score = (Long) visit.get("visitScore");
            if (score == null) {
                score = "?";
            }
            buf.append(score);
        }
        // Closes the spots cell, which stays empty when there are no control visits.
        buf.append(",");

        // second loop for split times
        for (int visitIndex = 0; visitIndex < controlVisits.size(); visitIndex++) {

            // Splits are comma-separated, so each one lands in its own CSV cell.
            if (visitIndex > 0) {
                buf.append(",");
            }

            Map<String, Object> visit = controlVisits.get(visitIndex);
            Timestamp timestamp = (Timestamp) visit.get("timestamp");
            if (timestamp == null) {
                buf.append("?");
            } else {
                Date date = timestamp.toDate();
                // Without a start date there is no reference point, so the split is unknown.
                if (startDate == null) {
                    buf.append("?");
                } else {
                    // Integer division truncates, e.g. start 10:00:00 and visit 10:12:34.900 give
                    // 754900 ms, which becomes 754 s.
                    long duration2 = (date.getTime() - startDate.getTime()) / 1000l;
                    buf.append(MathUtils.stringifySecondCount(duration2));
                }
            }
        }

        // No trailing separator is added; the export methods append the newline.
        return buf.toString();
    }

}
