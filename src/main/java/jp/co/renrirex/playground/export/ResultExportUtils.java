/*
 * Builds two CSV exports of activity results for one event and category from Firestore: a plain
 * result list and a ranked leaderboard. Each export writes its file into the app cache directory
 * with a UTF-8 byte order mark. Each export runs a chain of promises: query activities, fetch
 * their users in parallel, fetch each activity's visits in parallel, then format the rows with
 * getCsvString and write the file. The lists, sets and maps declared at the top of each method are
 * filled by earlier stages and read by later ones, because each pipe only receives the previous
 * stage's result. Progress fractions and the final file or error reach the caller through
 * ResultExportCallback, and every call to it is skipped when it is null.
 */
package jp.co.renrirex.playground.export;

import android.content.Context;
import android.util.Log;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UserUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class ResultExportUtils {

    private final static String TAG = "ResultExportUtils";

    /**
     * Exports every activity of the category whose end date is after the epoch, newest end first,
     * with one row per activity, so a user with several activities gets several rows. Progress is
     * reported at 0.25, 0.5, 0.75 and 1.0. onDone receives the file on success, or null and an
     * exception on failure. categoryType "point" drops the score columns, and any other value
     * includes them.
     */
    public static void exportResultCsv(Context context,
                                       String eventId,
                                       String categoryId,
                                       String categoryType,
                                       ResultExportCallback callback) {
        // These are shared across the pipe stages below. activities keeps query order and is the
        // list that visit results are matched against by index. userIds collapses repeated users,
        // so each user document is fetched once.
        List<DocumentSnapshot> activities = new ArrayList<>();
        Set<String> userIds = new HashSet<>();
        Map<String, DocumentSnapshot> users = new HashMap<>();
        // Filled only in the final stage, keyed by activity document ID.
        Map<String, QuerySnapshot> visitsByActivityId = new HashMap<>();

        // The endDate filter keeps only activities whose end date is set to a time after the
        // epoch.
        FirestoreUtils.getDocumentsPromise(FirestoreUtils.getRootCollection("activities")
                .whereEqualTo("event", eventId)
                .whereEqualTo("category", categoryId)
                .whereGreaterThan("endDate", new Date(0))
                .orderBy("endDate", Query.Direction.DESCENDING))
        .then(new DonePipe<QuerySnapshot, MultipleResults, OneReject, MasterProgress>() {
            @Override
            public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(QuerySnapshot result) {
                Log.d(TAG, "got finished activities: " + result.getDocuments().size());

                // Each stage reports a fixed step of progress, whatever the number of documents it
                // handles.
                if (callback != null) callback.onProgress(0.25f);

                // Activities without a user field are left out entirely, so they get no row and
                // trigger no user fetch.
                for (DocumentSnapshot activity : result.getDocuments()) {
                    String userId = activity.getString("user");
                    if (userId == null) continue;
                    activities.add(activity);
                    userIds.add(userId);
                }

                // With no users there is nothing to fetch. Resolving an empty MultipleResults
                // keeps the chain going instead of failing, and it then ends with a header-only
                // file.
                if (userIds.size() == 0) {
                    return new DeferredObject<MultipleResults, OneReject, MasterProgress>().resolve(
                            new MultipleResults(0));
                }

                List<Promise<DocumentSnapshot, Exception, Void>> promises = new ArrayList<>();
                for (String userId : userIds) {
                    // Fetches run in HashSet iteration order, so the next stage matches users by
                    // document ID, not by position.
                    promises.add(FirestoreUtils.getDocumentPromise(FirestoreUtils.getRootCollection("users")
                            .document(userId)));
                }

                // when() joins all user fetches; if any one rejects, the chain skips to fail()
                // with a OneReject.
                return new AndroidDeferredManager().when(promises.toArray(new Promise[0]));
            }
        })
        .then(new DonePipe<MultipleResults, MultipleResults, OneReject, MasterProgress>() {
            @Override
            public Promise<MultipleResults, OneReject, MasterProgress>
            pipeDone(MultipleResults result) {
                Log.d(TAG, "got users: " + result.size());

                if (callback != null) callback.onProgress(0.5f);

                for (int i = 0; i < result.size(); i++) {
                    // Each result is the snapshot produced by a user fetch; keying it by ID lets
                    // rows look users up regardless of fetch order.
                    DocumentSnapshot user = (DocumentSnapshot) result.get(i).getResult();
                    users.put(user.getId(), user);
                }

                // Every kept activity adds its user, so activities is empty only when the previous
                // stage already resolved empty; this keeps the chain resolving with zero visit
                // results.
                if (activities.size() == 0) {
                    return new DeferredObject<MultipleResults, OneReject, MasterProgress>().resolve(
                            new MultipleResults(0));
                }

                List<Promise<QuerySnapshot, Exception, Void>> promises = new ArrayList<>();
                for (DocumentSnapshot activity : activities) {
                    // One visits query per activity, in the same order as the activities list.
                    // Ordering by timestamp gives the spot sequence and splits in the order the
                    // visits happened.
                    promises.add(FirestoreUtils.getDocumentsPromise(activity
                            .getReference()
                            .collection("visits")
                            .orderBy("timestamp")));
                }

                return new AndroidDeferredManager().when(promises.toArray(new Promise[0]));
            }
        })
        .done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                // Visits
                if (callback != null) callback.onProgress(0.75f);

                // Pairs result i with activities.get(i), which holds because when() keeps results
                // at the index of the promise that produced them.
                for (int i = 0; i < multipleResults.size(); i++) {
                    QuerySnapshot snapshot = (QuerySnapshot) multipleResults.get(i).getResult();
                    DocumentSnapshot activity = activities.get(i);
                    visitsByActivityId.put(activity.getId(), snapshot);
                }

                StringBuilder sb = new StringBuilder();

                // categoryType must be non-null, since equals is called on it.
                if (categoryType.equals("point")) {
                    sb.append("uid,name,time,start,finish,distance,spots,splits");
                } else {
                    sb.append("uid,name,total,visit,quiz,penalty,adjustment,time,start,finish," +
                            "distance,spots,splits");
                }
                sb.append("\n");

                // Create entries
                for (DocumentSnapshot activity : activities) {
                    String userId = activity.getString("user");
                    // Each activity's user was fetched in the previous stage, because every kept
                    // activity added its user to userIds.
                    DocumentSnapshot user = users.get(userId);

                    // The last argument turns on the five score fields for any type other than
                    // point, matching the header chosen above. Every activity has a visits entry,
                    // because the pairing loop filled one per activity.
                    sb.append(getCsvString(
                            activity,
                            user,
                            visitsByActivityId.get(activity.getId()).getDocuments(),
                            eventId,
                            !"point".equals(categoryType)
                    ));
                    sb.append("\n");
                }

                File file = null;

                boolean completed = false;

                try {
                    // The timestamp in the name keeps successive exports apart in the cache
                    // directory.
                    String fileName = "results_" + Strings.getTimestampString() + ".csv";
                    String path = context.getCacheDir().toString() + "/" + fileName;

                    file = new File(path);
                    file.createNewFile();

                    // The three marker bytes go to the raw stream before the UTF-8 writer is
                    // created, so they sit at the very start of the file, ahead of any text.
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // BOM
                    fileOutputStream.write(0xef);
                    fileOutputStream.write(0xbb);
                    fileOutputStream.write(0xbf);

                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream,
                            StandardCharsets.UTF_8);
                    BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
                    // Closing the BufferedWriter also closes the streams under it; closing a
                    // stream that is already closed has no effect, so the later close calls change
                    // nothing.
                    bufferedWriter.write(sb.toString());
                    bufferedWriter.flush();
                    outputStreamWriter.flush();
                    fileOutputStream.flush();
                    bufferedWriter.close();
                    outputStreamWriter.close();
                    fileOutputStream.close();

                    // Set only after every write succeeds, so the success callback below never
                    // follows an error callback and the caller gets exactly one onDone.
                    completed = true;
                } catch (IOException e) {
                    // On an error, onDone gets a null file.
                    e.printStackTrace();
                    if (callback != null) callback.onDone(null, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) callback.onDone(null, e);
                }

                if (completed && callback != null) {
                    // Progress reaches 1.0 only on success, just before the file is handed over.
                    callback.onProgress(1.0f);
                    callback.onDone(file, null);
                }
            }
        })
        .fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                // getRejectReason unwraps the rejection. If the result is not an Exception, a
                // generic message is used instead; it says the category had no activities when the
                // activities list is still empty at failure time.
                Object reject = FirestoreUtils.getRejectReason(rejection);
                if (reject instanceof Exception) {
                    if (callback != null) callback.onDone(null, (Exception) reject);
                } else {
                    if (callback != null) {
                        String message = "Error";
                        if (activities.size() == 0) {
                            message = "No activities found in the category.";
                        }
                        callback.onDone(null, new Exception(message));
                    }
                }
            }
        });
    }

    /**
     * Builds a ranked export with at most one row per user. Finished activities come first, ranked
     * by higher score and then shorter duration, followed by cancelled activities marked DNF.
     * Progress is reported at 0.2, 0.4, 0.6, 0.8 and 1.0, and completion and errors reach onDone
     * as in the result export.
     */
    public static void exportLeaderboardCsv(Context context,
                                            String eventId,
                                            String categoryId,
                                            String categoryType,
                                            ResultExportCallback callback) {
        List<DocumentSnapshot> activities = new ArrayList<>();
        Set<String> userIds = new HashSet<>();
        // Entry numbers already claimed by a kept row. An activity whose positive entry number is
        // already in this set is left out.
        Set<Long> entryNumbers = new HashSet<>();
        Map<String, DocumentSnapshot> users = new HashMap<>();
        Map<String, QuerySnapshot> visitsByActivityId = new HashMap<>();

        // Sorting by score descending and then duration ascending means the first activity met for
        // each user is that user's best finished run. It also means kept rows come out in
        // leaderboard order.
        FirestoreUtils
            .getDocumentsPromise(FirestoreUtils.getRootCollection("activities")
                    .whereEqualTo("event", eventId)
                    .whereEqualTo("category", categoryId)
                    .whereEqualTo("status", "finished")
                    .orderBy("score", Query.Direction.DESCENDING)
                    .orderBy("duration", Query.Direction.ASCENDING))
            .then(new DonePipe<QuerySnapshot, QuerySnapshot, Exception, Void>() {
                @Override
                public Promise<QuerySnapshot, Exception, Void> pipeDone(QuerySnapshot result) {
                    Log.d(TAG, "got finished activities: " + result.getDocuments().size());

                    if (callback != null) callback.onProgress(0.2f);

                    for (DocumentSnapshot activity : result.getDocuments()) {
                        String userId = activity.getString("user");
                        if (userId == null) continue;
                        // A user seen before is skipped, so only their first, best-ranked activity
                        // is kept.
                        if (userIds.contains(userId)) continue;

                        // The user is recorded before the entry-number check. So if this activity
                        // is dropped for a taken number, that user's later activities, finished or
                        // cancelled, are skipped too, yet their user document is still fetched.
                        userIds.add(userId);

                        // Skip activities whose entry number was already taken
                        Long entryNumber = activity.getLong("entryNumber");
                        // Missing or non-positive entry numbers are never checked for clashes.
                        // Example: entry 7 is kept for user A, so user B's activity with entry 7
                        // is then dropped.
                        if (entryNumber != null && entryNumber > 0) {
                            if (entryNumbers.contains(entryNumber)) continue;
                            entryNumbers.add(entryNumber);
                        }

                        activities.add(activity);
                    }

                    // Cancelled activities are queried only after the finished pass, so their rows
                    // follow all finished rows.
                    return FirestoreUtils.getDocumentsPromise(FirestoreUtils.getRootCollection("activities")
                            .whereEqualTo("event", eventId)
                            .whereEqualTo("category", categoryId)
                            .whereEqualTo("status", "cancelled")
                            .orderBy("score", Query.Direction.DESCENDING)
                            .orderBy("duration", Query.Direction.ASCENDING));
                }
            })
            .then(new DonePipe<QuerySnapshot, MultipleResults, OneReject, MasterProgress>() {
                @Override
                public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(QuerySnapshot result) {
                    Log.d(TAG, "got cancelled activities: " + result.getDocuments().size());

                    if (callback != null) callback.onProgress(0.4f);

                    // Same filtering as the finished pass, sharing userIds and entryNumbers. A
                    // cancelled activity therefore cannot take a user or entry number already used
                    // by a finished one.
                    for (DocumentSnapshot activity : result.getDocuments()) {
                        String userId = activity.getString("user");
                        if (userId == null) continue;
                        if (userIds.contains(userId)) continue;

                        userIds.add(userId);

                        // Skip activities whose entry number was already taken
                        Long entryNumber = activity.getLong("entryNumber");
                        if (entryNumber != null && entryNumber > 0) {
                            if (entryNumbers.contains(entryNumber)) continue;
                            entryNumbers.add(entryNumber);
                        }

                        activities.add(activity);
                    }

                    // Empty only when neither query gave an activity with a user, which leads to a
                    // header-only file.
                    if (userIds.size() == 0) {
                        return new DeferredObject<MultipleResults, OneReject, MasterProgress>().resolve(
                                new MultipleResults(0));
                    }

                    List<Promise<DocumentSnapshot, Exception, Void>> promises = new ArrayList<>();
                    for (String userId : userIds) {
                        promises.add(FirestoreUtils.getDocumentPromise(FirestoreUtils.getRootCollection("users")
                                .document(userId)));
                    }

                    return new AndroidDeferredManager().when(promises.toArray(new Promise[0]));
                }
            })
            .then(new DonePipe<MultipleResults, MultipleResults, OneReject, MasterProgress>() {
                @Override
                public Promise<MultipleResults, OneReject, MasterProgress>
                pipeDone(MultipleResults result) {
                    Log.d(TAG, "got users: " + result.size());

                    if (callback != null) callback.onProgress(0.6f);

                    for (int i = 0; i < result.size(); i++) {
                        DocumentSnapshot user = (DocumentSnapshot) result.get(i).getResult();
                        users.put(user.getId(), user);
                    }

                    if (activities.size() == 0) {
                        return new DeferredObject<MultipleResults, OneReject, MasterProgress>().resolve(
                                new MultipleResults(0));
                    }

                    List<Promise<QuerySnapshot, Exception, Void>> promises = new ArrayList<>();
                    for (DocumentSnapshot activity : activities) {
                        promises.add(FirestoreUtils.getDocumentsPromise(activity
                                .getReference()
                                .collection("visits")
                                .orderBy("timestamp")));
                    }

                    return new AndroidDeferredManager().when(promises.toArray(new Promise[0]));
                }
            })
            .done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults multipleResults) {
                    // Visits
                    if (callback != null) callback.onProgress(0.8f);

                    // Visit result i again belongs to activities.get(i), since the visit queries
                    // were issued in list order.
                    for (int i = 0; i < multipleResults.size(); i++) {
                        QuerySnapshot snapshot = (QuerySnapshot) multipleResults.get(i).getResult();
                        DocumentSnapshot activity = activities.get(i);
                        visitsByActivityId.put(activity.getId(), snapshot);
                    }

                    StringBuilder sb = new StringBuilder();

                    if (categoryType.equals("point")) {
                        sb.append("place,uid,name,time,start,finish,distance,spots,splits");
                    } else {
                        sb.append("place,uid,name,total,visit,quiz,penalty,adjustment,time,start,finish," +
                                "distance,spots,splits");
                    }
                    sb.append("\n");

                    // place counts rows from 1, and rank is the number printed. rank moves up to
                    // place only when a row differs from the previous one in score or duration.
                    // Example: score/duration 100/600, 90/500, 90/500, 80/400 gives 1, 2, 2, 4.
                    int place = 1;
                    int rank = 1;
                    DocumentSnapshot last = null;

                    // Create entries
                    for (DocumentSnapshot activity : activities) {
                        String placeStr = "";

                        // Objects.equals treats two missing values as equal, so rows that both
                        // lack a score or duration can tie.
                        if (last != null &&
                                Objects.equals(last.getLong("score"), activity.getLong("score")) &&
                                Objects.equals(last.getLong("duration"), activity.getLong("duration"))) {
                            placeStr = String.valueOf(rank);
                        } else {
                            rank = place;
                            placeStr = String.valueOf(rank);
                        }

                        // A row whose status is not finished prints DNF but still advances place
                        // and becomes last.
                        if (!"finished".equals(activity.getString("status"))) {
                            placeStr = "DNF";
                        }

                        sb.append(placeStr);
                        sb.append(",");

                        last = activity;
                        place++;

                        String userId = activity.getString("user");
                        DocumentSnapshot user = users.get(userId);

                        sb.append(getCsvString(
                                activity,
                                user,
                                visitsByActivityId.get(activity.getId()).getDocuments(),
                                eventId,
                                !"point".equals(categoryType)
                        ));
                        sb.append("\n");
                    }

                    File file = null;

                    boolean completed = false;

                    try {
                        String fileName = "leaderboard_" + Strings.getTimestampString() + ".csv";
                        String path = context.getCacheDir().toString() + "/" + fileName;

                        file = new File(path);
                        file.createNewFile();

                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        // BOM
                        fileOutputStream.write(0xef);
                        fileOutputStream.write(0xbb);
                        fileOutputStream.write(0xbf);

                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream,
                                StandardCharsets.UTF_8);
                        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
                        bufferedWriter.write(sb.toString());
                        bufferedWriter.flush();
                        outputStreamWriter.flush();
                        fileOutputStream.flush();
                        bufferedWriter.close();
                        outputStreamWriter.close();
                        fileOutputStream.close();

                        completed = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (callback != null) callback.onDone(null, e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) callback.onDone(null, e);
                    }

                    if (completed && callback != null) {
                        callback.onProgress(1.0f);
                        callback.onDone(file, null);
                    }
                }
            })
            .fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    Object reject = FirestoreUtils.getRejectReason(rejection);
                    if (reject instanceof Exception) {
                        if (callback != null) callback.onDone(null, (Exception) reject);
                    } else {
                        if (callback != null) {
                            String message = "Error";
                            if (activities.size() == 0) {
                                message = "No activities found in the category.";
                            }
                            callback.onDone(null, new Exception(message));
                        }
                    }
                }
            });
    }

    /**
     * Formats one activity as a CSV line without a trailing newline. Fields in order: user ID,
     * display name, optional score fields, elapsed time, start, finish, distance, spot codes, then
     * one split column per visit. The column count therefore grows with the number of visits. user
     * must be non-null because its ID is read directly.
     */
    public static String getCsvString(DocumentSnapshot activity,
                                      DocumentSnapshot user,
                                      List<DocumentSnapshot> visits,
                                      String eventId,
                                      boolean hasScores
    ) {
        StringBuilder sb = new StringBuilder();

        Date startDate = activity.getDate("startDate");
        Date endDate = activity.getDate("endDate");
        // Stays DNF unless the status is finished. A finished activity must have a duration,
        // because getLong's result is unboxed to long.
        String elapsedString = "DNF";

        if ("finished".equals(activity.getString("status"))) {
            long elapsed = activity.getLong("duration");
            // duration goes through the same formatter as the split seconds below, so it is read
            // as a count of seconds.
            elapsedString = MathUtils.stringifySecondCount(elapsed);
        }

        sb.append(user.getId()).append(",");

        // The name is resolved from the user data, the activity data and the event; a null result
        // becomes an empty field.
        String displayName = UserUtils.getDisplayName(user.getData(), activity.getData(),
                eventId);
        sb.append(displayName != null ? displayName : "").append(",");

        if (hasScores) {
            Long score = activity.getLong("score");
            Long grossScore = activity.getLong("grossScore");
            Long quizScore = activity.getLong("quizScore");
            Long adjustmentScore = activity.getLong("adjustmentScore");

            // Missing score fields count as 0, and the values are narrowed to int.
            int sc = score != null ? score.intValue() : 0;
            int grossSc = grossScore != null ? grossScore.intValue() : 0;
            int quizSc = quizScore != null ? quizScore.intValue() : 0;
            int adjustmentSc = adjustmentScore != null ? adjustmentScore.intValue() : 0;
            // The visit score is what remains of the total after removing the other three parts.
            // Example: score 100, grossScore 60, quizScore 20 and adjustmentScore 5 give 100 - 60
            // - 20 - 5 = 15.
            int visitSc = sc - grossSc - quizSc - adjustmentSc;

            // Written in the order total, grossScore, quizScore, derived visit score, adjustment.
            sb.append(sc).append(",");
            sb.append(grossSc).append(",");
            sb.append(quizSc).append(",");
            sb.append(visitSc).append(",");
            sb.append(adjustmentSc).append(",");
        }

        sb.append(elapsedString).append(",");

        // Start and finish use the device's default locale and time zone. A missing date leaves an
        // empty field but keeps its comma.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (startDate != null) {
            sb.append(dateFormat.format(startDate));
        }
        sb.append(",");
        if (endDate != null) {
            sb.append(dateFormat.format(endDate));
        }
        sb.append(",");

        Double distanceRaw = activity.getDouble("distance");
        // The stored distance is divided by 1000 and printed with three decimals in the US locale,
        // so the decimal separator is always a dot and never a comma. Example: 12345.6 becomes
        // 12.346, and a missing value becomes 0.000.
        double distance = distanceRaw != null ? distanceRaw / 1000.0 : 0.0;
        sb.append(String.format(Locale.US, "%.03f", distance));

        sb.append(",");

        // Spot codes
        for (int i = 0; i < visits.size(); i++) {
            // Codes are joined with hyphens into one field, so a run might read S-3-5*-F. A
            // control without a number appends the text null.
            if (i > 0) sb.append("-");
            DocumentSnapshot visit = visits.get(i);
            String type = visit.getString("type");
            if ("start".equals(type)) {
                // start
                sb.append("S");
            } else if ("finish".equals(type)) {
                // finish
                sb.append("F");
            } else if ("control".equals(type)) {
                // control
                sb.append(visit.getLong("number"));
            } else {
                // Any other or missing type prints a question mark.
                sb.append("?");
            }

            // Only an explicit true marks the visit skipped; a missing flag counts as not skipped.
            Boolean skipped = visit.getBoolean("skipped");
            if (skipped != null && skipped) {
                // skipped
                sb.append("*");
            }
        }

        sb.append(",");

        // Spot split times
        for (int i = 0; i < visits.size(); i++) {
            // Unlike the spot codes, each split gets its own column, one per visit in timestamp
            // order.
            if (i > 0) sb.append(",");
            Date visitDate = visits.get(i).getDate("timestamp");
            // A visit without a timestamp prints a question mark in its column.
            if (visitDate == null) {
                sb.append("?");
            } else {
                // Seconds since the activity start, truncated by integer division. Example: a
                // start at 10:00:00.000 and a visit at 10:12:30.700 give 750700 ms, which becomes
                // 750 seconds.
                long elapsedMs = visitDate.getTime() - startDate.getTime();
                sb.append(MathUtils.stringifySecondCount(elapsedMs / 1000));
            }
        }

        return sb.toString();
    }
}
