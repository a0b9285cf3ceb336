/*
 * Builds a lap-time XML export of an event's point-type classes from Firestore data and writes it
 * as a .lxm file in the app cache directory. The single entry point first checks the options and
 * builds the root, meta and event elements synchronously. It then chains promises that load point
 * courses, then public point categories, then finished and then cancelled activities per category
 * (filtered by an optional start-date range), then user documents, then each activity's visits.
 * Each stage fills final local collections captured by the anonymous pipes, and later stages read
 * them, so the stages must run in this order. The last done callback assembles classes, runners
 * with legs, and courses with control unit numbers, serializes the document and reports through
 * the Callback.
 */
package jp.co.renrirex.playground.export;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.util.CalendarUtils;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LapCenterExportUtils {

    private static final String TAG = "LapCenterExportUtils";

    /**
     * onProgress receives growing fractions: 0.05, 0.1, 0.2 and 0.3 after the fixed stages, up to
     * 0.6 across user loads, up to 0.9 across visit loads, then 1. onDone gets the file and
     * summary with a null exception on success, or null file and summary with an exception on
     * failure.
     */
    public interface Callback {
        void onProgress(float progress);
        void onDone(File file, String summary, Exception ex);
    }

    /**
     * Results arrive only through the callback, after the promise chain finishes. Options keys are
     * event-name and event-date (required), event-terrain and event-url (optional attributes), and
     * start-date and end-date (optional Date bounds on each activity's startDate). A value of the
     * wrong type throws ClassCastException synchronously from the casts.
     */
    public static void export(final Context context, DocumentReference eventRef, Map<String, Object> options, final Callback callback) {
        // Collects the human-readable summary handed to onDone on success: an event and date
        // header, then one "Class:" line per category with its activity count.
        final StringBuffer summary = new StringBuffer();

        // Load event.
        String eventName = (String)options.get("event-name");
        Date eventDate = (Date)options.get("event-date");
        // A missing name or date is reported as IllegalArgumentException before any Firestore
        // query is made.
        if (TextUtils.isEmpty(eventName) || eventDate == null) {
            if (callback != null) {
                callback.onDone(null, null, new IllegalArgumentException());
            }
            return;
        }
        String eventTerrain = (String)options.get("event-terrain");
        String eventHomepage = (String)options.get("event-url");
        Date startDate = (Date)options.get("start-date");
        Date endDate = (Date)options.get("end-date");
        // Only a start strictly after the end is rejected; equal dates pass.
        if (startDate != null && endDate != null && startDate.after(endDate)) {
            if (callback != null) {
                callback.onDone(null, null, new IllegalArgumentException());
            }
            return;
        }
        // Both bounds go through CalendarUtils before being copied into the final variables that
        // the activity filters capture.
        if (startDate != null) {
            startDate = CalendarUtils.getStartOfDay(startDate);
        }
        if (endDate != null) {
            endDate = CalendarUtils.getEndOfDay(endDate);
        }

        // Prepare.
        final CharSequence eventDateString = DateFormat.format("yyyy/MM/dd", eventDate);

        // The export time is used for both the root filedate attribute and the meta file date, so
        // the two always match.
        final CharSequence timestampString = DateFormat.format("yyyy/MM/dd HH:mm:ss", new Date());

        // Initialize XML.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return;
        }
        Document doc = builder.newDocument();

        // The root carries fixed version and type strings that identify the file format to readers
        // of the export.
        final Element rootElement = doc.createElement("lapcombat");
        rootElement.setAttribute("version", "2.26");
        rootElement.setAttribute("filedate", timestampString.toString());
        rootElement.setAttribute("type", "application/x-lapcombat2");
        doc.appendChild(rootElement);

        Element metaElement = doc.createElement("meta");
        rootElement.appendChild(metaElement);

        Element fileElement = doc.createElement("file");
        fileElement.setAttribute("type", "create");
        fileElement.setAttribute("application", Strings.getAppVersionString(context));
        fileElement.setAttribute("date", timestampString.toString());
        metaElement.appendChild(fileElement);

        Element eventElement = doc.createElement("event");
        eventElement.setAttribute("name", eventName);
        eventElement.setAttribute("date", eventDateString.toString());
        if (!TextUtils.isEmpty(eventTerrain)) {
            eventElement.setAttribute("terrain", eventTerrain);
        }
        if (!TextUtils.isEmpty(eventHomepage)) {
            eventElement.setAttribute("homepage", eventHomepage);
        }
        // This timestamp comes from a separate call from the one that names the output file.
        eventElement.setAttribute("filename", Strings.getTimestampString());
        rootElement.appendChild(eventElement);

        summary.append("Event: ").append(eventName).append("\nDate: ").append(eventDateString).append("\n\n");

        // Load courses.
        final Map<String,Course> courses = new HashMap<>();
        final List<Category> categories = new ArrayList<>();
        final Map<String,List<DocumentSnapshot>> allActivities = new HashMap<>();
        final Map<String,QuerySnapshot> allVisits = new HashMap<>();
        final Set<String> userIds = new HashSet<>();
        final Map<String,DocumentSnapshot> users = new HashMap<>();

        // Stage one fetches only courses whose type is "point". A category whose course is not
        // among them is skipped at output time.
        Promise promise = FirestoreUtils.getDocumentsPromise(
            eventRef.collection("courses").whereEqualTo("type", "point")
        ).then(new DonePipe<QuerySnapshot, QuerySnapshot, Exception, Void>() {
            @Override
            public Promise<QuerySnapshot, Exception, Void> pipeDone(QuerySnapshot result) {
                Log.d(TAG, "got courses: " + result.getDocuments().size());

                if (callback != null) {
                    callback.onProgress(0.05f);
                }

                for(DocumentSnapshot doc : result.getDocuments()) {
                    Course course = Course.toObject(doc);
                    courses.put(doc.getId(), course);
                }

                // Set sequence numbers.
                int seq = 1;
                // Sequence numbers follow HashMap iteration order, so they are unique, 1 to n, but
                // not in any defined order. Class elements and course elements both read the same
                // seq field, so the links between them stay consistent within one export.
                for (Course course : courses.values()) {
                    course.seq = seq++;
                }

                // Load categories.
                CollectionReference categoriesRef = eventRef.collection("categories");
                // The displayOrder ordering fixes the order of the categories list. Later stages
                // rely on that order, because result index i of each joined query is matched to
                // categories.get(i).
                return FirestoreUtils.getDocumentsPromise(
                    categoriesRef.whereEqualTo("type", "point").whereEqualTo("public", true).orderBy("displayOrder")
                );
            }
        }).then(new DonePipe<QuerySnapshot, MultipleResults, OneReject, MasterProgress>() {
            @Override
            public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(final QuerySnapshot result) {
                Log.d(TAG, "got categories: " + result.getDocuments().size());

                if (callback != null) {
                    callback.onProgress(0.1f);
                }

                for (DocumentSnapshot doc : result.getDocuments()) {
                    Category category = null;
                    // A document that throws during conversion or converts to null is skipped
                    // without being reported.
                    try {
                        category = Category.toObject(doc);
                    } catch (Exception ex) {}
                    if (category == null) {
                        continue;
                    }
                    category.setId(doc.getId());
                    categories.add(category);

                    // Each kept category gets an empty list up front, so later stages can append
                    // without null checks.
                    allActivities.put(doc.getId(), new ArrayList<DocumentSnapshot>());
                }

                // Give up if there are no categories.
                if (categories.size() == 0) {
                    // This rejects with a null reason. The fail callback then falls to its
                    // null-reason branch whenever getRejectReason yields null, and picks the "No
                    // point-o classes" message because categories is empty.
                    return new DeferredObject<MultipleResults, OneReject, MasterProgress>().reject(null);
                }

                // Load finished activities.
                List<Promise<QuerySnapshot,Exception,Void>> finishedPromises = new ArrayList<>();
                // One query per category, in categories order. Sorting by score descending and
                // then duration ascending gives the order that the rank computation relies on.
                for (Category category : categories) {
                    Query query = FirestoreUtils.getRootCollection("activities")
                            .whereEqualTo("event", eventRef.getId())
                            .whereEqualTo("category", category.getId())
                            .whereEqualTo("status", "finished")
                            .orderBy("score", Query.Direction.DESCENDING)
                            .orderBy("duration");
                    finishedPromises.add(FirestoreUtils.getDocumentsPromise(query));
                }
                Promise<QuerySnapshot,Exception,Void>[] promiseArray = finishedPromises.toArray(new Promise[0]);
                // The joined promise resolves once every query succeeds. If any single query
                // fails, it rejects with a OneReject.
                return new AndroidDeferredManager().when(promiseArray);
        }});

        // Final copies are needed because startDate and endDate were reassigned above, and the
        // anonymous classes below can capture only effectively final locals.
        final Date finalStartDate = startDate;
        final Date finalEndDate = endDate;
        promise = promise.then(new DonePipe<MultipleResults, MultipleResults, OneReject, MasterProgress>() {
            @Override
            public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(MultipleResults result) {
                if (callback != null) {
                    callback.onProgress(0.2f);
                }

                // result.get(i) belongs to categories.get(i) because the promises were added in
                // the same loop over categories.
                for (int i = 0; i < result.size(); i++) {
                    QuerySnapshot querySnapshot = (QuerySnapshot)result.get(i).getResult();

                    Category category = categories.get(i);
                    Log.d(TAG, "got finished activities " + category.getId() + " " + querySnapshot.getDocuments().size());
                    List<DocumentSnapshot> activities = allActivities.get(category.getId());

                    // Filter.
                    for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                        // An activity is kept only if its startDate lies within whichever bounds
                        // are set. For example, with only a start bound set, an activity that
                        // began before it is dropped, and any later one is kept.
                        Date someStartDate = doc.getDate("startDate");
                        if (finalStartDate != null && someStartDate.before(finalStartDate)) {
                            continue;
                        }
                        if (finalEndDate != null && someStartDate.after(finalEndDate)) {
                            continue;
                        }
                        // Being a Set, userIds fetches a runner with several activities only once.
                        activities.add(doc);
                        // Collect user IDs.
                        userIds.add(doc.getString("user"));
                    }
                }

                // Load cancelled activities.
                List<Promise<QuerySnapshot,Exception,Void>> cancelledPromises = new ArrayList<>();
                // Cancelled activities are appended after the finished ones in each category list,
                // so every finished runner comes before every DNF when the runners are written.
                for (Category category : categories) {
                    Query query = FirestoreUtils.getRootCollection("activities")
                            .whereEqualTo("event", eventRef.getId())
                            .whereEqualTo("category", category.getId())
                            .whereEqualTo("status", "cancelled")
                            .orderBy("score", Query.Direction.DESCENDING)
                            .orderBy("duration");
                    cancelledPromises.add(FirestoreUtils.getDocumentsPromise(query));
                }
                Promise<QuerySnapshot,Exception,Void>[] promiseArray = cancelledPromises.toArray(new Promise[0]);
                return new AndroidDeferredManager().when(promiseArray);
        }});

        promise = promise.then(new DonePipe<MultipleResults, DocumentSnapshot, Exception, Void>() {
            @Override
            public Promise<DocumentSnapshot, Exception, Void> pipeDone(MultipleResults result) {
                if (callback != null) {
                    callback.onProgress(0.3f);
                }

                for (int i = 0; i < result.size(); i++) {
                    QuerySnapshot querySnapshot = (QuerySnapshot)result.get(i).getResult();

                    Category category = categories.get(i);
                    Log.d(TAG, "got cancelled activities " + category.getId() + " " + querySnapshot.getDocuments().size());
                    List<DocumentSnapshot> activities = allActivities.get(category.getId());

                    // Filter.
                    for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                        Date someStartDate = doc.getDate("startDate");
                        if (finalStartDate != null && someStartDate.before(finalStartDate)) {
                            continue;
                        }
                        if (finalEndDate != null && someStartDate.after(finalEndDate)) {
                            continue;
                        }
                        activities.add(doc);
                        // Collect user IDs.
                        userIds.add(doc.getString("user"));
                    }
                }

                // Preload user info.
                if (userIds.size() == 0) {
                    return new DeferredObject<DocumentSnapshot,Exception,Void>().reject(new Exception("No results."));
                }

                // All user promises are created in this loop before any is awaited. The chain
                // below only handles their results one at a time.
                Map<String,Promise<DocumentSnapshot,Exception,Void>> promiseDict = new HashMap<>();
                for (String userId : userIds) {
                    DocumentReference userRef = FirestoreUtils.getRootCollection("users").document(userId);
                    Promise<DocumentSnapshot,Exception,Void> promise = FirestoreUtils.getDocumentPromise(userRef);
                    promiseDict.put(userId, promise);
                }

                // A one-element array lets the anonymous callbacks update the progress value. Each
                // user adds 0.3/n; with 4 users, progress goes 0.375, 0.45, 0.525, 0.6.
                final float[] p = { 0.3f };
                // The resolved seed starts the chain. Each link waits for the previous link and
                // then for its own user's promise, so one failed user load rejects the rest of the
                // chain and reaches the fail callback.
                Promise<DocumentSnapshot,Exception,Void> chainedPromise = new DeferredObject().resolve(null).promise();
                for (final String someUserId : promiseDict.keySet()) {
                    final Map<String,Promise<DocumentSnapshot,Exception,Void>> finalPromiseDict = promiseDict;
                    chainedPromise = chainedPromise
                        .then(new DonePipe<DocumentSnapshot, DocumentSnapshot, Exception, Void>() {
                            @Override
                            public Promise<DocumentSnapshot, Exception, Void> pipeDone(DocumentSnapshot doc2) {
                                return finalPromiseDict.get(someUserId).then(new DoneCallback<DocumentSnapshot>() {
                                    @Override
                                    public void onDone(DocumentSnapshot result) {
                                        Log.d(TAG, "got user " + someUserId);
                                        // Writes to users happen one after another here, because
                                        // each link runs only after the previous link has
                                        // resolved.
                                        users.put(someUserId, result);
                                        p[0] += 0.3f / finalPromiseDict.size();
                                        if (callback != null) {
                                            callback.onProgress(p[0]);
                                        }
                                    }
                                });
                            }
                        });
                }

                // The last link's snapshot becomes the next stage's input, which does not use it.
                return chainedPromise;
        }});

        promise = promise.then(new DonePipe<DocumentSnapshot, QuerySnapshot, Exception, Void>() {
            @Override
            public Promise<QuerySnapshot, Exception, Void> pipeDone(DocumentSnapshot result) {
                // Each visits query is ordered by timestamp ascending. The leg computation depends
                // on that order when it pairs consecutive visits.
                Map<String,Promise<QuerySnapshot,Exception,Void>> promiseDict = new HashMap<>();
                // Load visits of all activities.
                for (Category category : categories) {
                    List<DocumentSnapshot> activities = allActivities.get(category.getId());
                    for (DocumentSnapshot doc : activities) {
                        Query visitsQuery = doc.getReference().collection("visits").orderBy("timestamp");
                        Promise<QuerySnapshot,Exception,Void> promise =
                            FirestoreUtils.getDocumentsPromise(visitsQuery);
                        promiseDict.put(doc.getId(), promise);
                    }

                    // The count covers the activities kept after date filtering, both finished and
                    // cancelled; for example "Class: M21 (12)".
                    summary.append("Class: ").append(category.getName()).append(" (").append(activities.size()).append(")\n");
                }

                // Visit loading continues the progress from 0.6, adding 0.3/n per activity, so it
                // reaches 0.9 after the last one.
                final float[] p = { 0.6f };
                Promise<QuerySnapshot,Exception,Void> chainedPromise = new DeferredObject().resolve(null).promise();
                for (final String someDocId : promiseDict.keySet()) {
                    final Map<String,Promise<QuerySnapshot,Exception,Void>> finalPromiseDict = promiseDict;
                    chainedPromise = chainedPromise
                        .then(new DonePipe<QuerySnapshot, QuerySnapshot, Exception, Void>() {
                            @Override
                            public Promise<QuerySnapshot, Exception, Void> pipeDone(QuerySnapshot doc2) {
                                return finalPromiseDict.get(someDocId).then(new DoneCallback<QuerySnapshot>() {
                                    @Override
                                    public void onDone(QuerySnapshot result) {
                                        Log.d(TAG, "got visits " + result.getDocuments().size());
                                        // allVisits is keyed by activity document id, matching the
                                        // lookup done per runner when the legs are written.
                                        allVisits.put(someDocId, result);
                                        p[0] += 0.3f / finalPromiseDict.size();
                                        if (callback != null) {
                                            callback.onProgress(p[0]);
                                        }
                                    }
                                });
                            }
                        });
                }

                return chainedPromise;
        }});

        promise.done(new DoneCallback<QuerySnapshot>() {
            @Override
            public void onDone(QuerySnapshot result) {
                // Prepare finisher and cancelled results.
                if (categories.size() == 0) {
                    if (callback != null) {
                        callback.onDone(null, null, new Exception("No point-o classes found in the event."));
                    }
                    return;
                }

                Element classesElement = doc.createElement("classes");
                rootElement.appendChild(classesElement);

                // Classes follow categories order, and runners follow each category's list:
                // finished by score and duration, then cancelled.
                for (Category category : categories) {
                    // A category whose course is not one of the point-type courses loaded in the
                    // first step is skipped.
                    Course course = courses.get(category.getCourse());
                    if (course == null) {
                        continue;
                    }
                    Element classElement = doc.createElement("class");
                    classElement.setAttribute("name", category.getName());
                    // The controls attribute counts the control ids of the class's course; the
                    // course attribute points at that course's number in the courses section.
                    classElement.setAttribute("controls", "" + course.getSortedControlIds().size());
                    classElement.setAttribute("course", "" + course.seq);
                    classesElement.appendChild(classElement);

                    DocumentSnapshot prevActivityDoc = null;
                    // Ranking uses standard competition style: rank holds the tie group's rank,
                    // and nextRank is the 1-based position. With A(10, 300), B(10, 300) and C(8,
                    // 200) as (score, duration), A gets 1, B ties A and gets 1, and C gets 3.
                    // Objects.equals treats two missing scores or durations as equal.
                    int rank = 1;
                    int nextRank = 1;
                    for (DocumentSnapshot doc2 : allActivities.get(category.getId())) {
                        String rankString;
                        if (prevActivityDoc != null &&
                            Objects.equals(prevActivityDoc.getLong("score"), doc2.getLong("score")) &&
                            Objects.equals(prevActivityDoc.getLong("duration"), doc2.getLong("duration")))
                        {
                            rankString = "" + rank;
                        } else {
                            rankString = "" + nextRank;
                            rank = nextRank;
                        }

                        nextRank++;


                        Date startDate = doc2.getDate("startDate");
                        String resultString;
                        String status = doc2.getString("status");
                        // Only finished runners get a time and a rank. Any other status is written
                        // as DNF with no rank attribute, though nextRank still advances.
                        if ("finished".equals(status)) {
                            long duration = doc2.getLong("duration");
                            resultString = MathUtils.stringifySecondCount(duration);
                        } else {
                            resultString = "DNF";
                            rankString = null;
                        }

                        String userId = doc2.getString("user");
                        DocumentSnapshot userDoc = users.get(userId);
                        String userName = null;
                        // The display name comes from UserUtils, using the user data, the activity
                        // data and the event id. The assignment runs only when userDoc is
                        // non-null, because of short-circuiting. A missing user or an empty name
                        // becomes "(none)".
                        if (userDoc == null ||
                            TextUtils.isEmpty(userName = UserUtils.getDisplayName(userDoc.getData(), doc2.getData(), eventRef.getId())))
                        {
                            userName = "(none)";
                        }

                        // <runner name="..." id="..." start="11:30:00" result="49:13" rank="1">
                        Element runnerElement = doc.createElement("runner");
                        runnerElement.setAttribute("name", userName);
                        runnerElement.setAttribute("id", userId);
                        // The start attribute keeps only the time of day of the activity's
                        // startDate.
                        runnerElement.setAttribute("start", DateFormat.format("HH:mm:ss", startDate).toString());
                        runnerElement.setAttribute("result", resultString);
                        if (!TextUtils.isEmpty(rankString)) {
                            runnerElement.setAttribute("rank", rankString);
                        }
                        classElement.appendChild(runnerElement);

                        QuerySnapshot visits = allVisits.get(doc2.getId());
                        // Each pair of consecutive visits makes one leg, so n visits give n - 1
                        // legs, and zero or one visit gives none.
                        for (int i = 0; i < visits.getDocuments().size() - 1; i++) {
                            DocumentSnapshot curVisitDoc = visits.getDocuments().get(i);
                            DocumentSnapshot nextVisitDoc = visits.getDocuments().get(i + 1);

                            Date curTimestamp = curVisitDoc.getDate("timestamp");
                            Date nextTimestamp = nextVisitDoc.getDate("timestamp");
                            // Milliseconds are converted to rounded seconds, with a floor of 1.
                            // For example, 10:00:00.400 to 10:05:13.100 is 312.7 s, which becomes
                            // 313. Equal or reversed timestamps give 1.
                            long laptime = Math.round((nextTimestamp.getTime() - curTimestamp.getTime()) / 1000f);
                            if (laptime < 1) {
                                laptime = 1;
                            }

                            // <leg index="1" laptime="5:13"/>
                            Element legElement = doc.createElement("leg");
                            legElement.setAttribute("index", "" + (i + 1));
                            legElement.setAttribute("laptime", MathUtils.stringifySecondCount(laptime));
                            runnerElement.appendChild(legElement);
                        }

                        // The previous runner is remembered so the next iteration can detect a tie
                        // on score and duration.
                        prevActivityDoc = doc2;
                    }
                }

                Element coursesElement = doc.createElement("courses");
                rootElement.appendChild(coursesElement);

                // <course number="1" controls="3">
                Map<String,Integer> controlNumbersMap = new HashMap<>();
                // Courses are written in the same HashMap order that produced their seq numbers.
                for (Course course : courses.values()) {
                    Element courseElement = doc.createElement("course");
                    courseElement.setAttribute("number", "" + course.seq);
                    courseElement.setAttribute("controls", "" + course.getSortedControlIds().size());
                    coursesElement.appendChild(courseElement);

                    List<String> controlIds = course.getSortedControlIds();
                    for (int i = 0; i < controlIds.size(); i++) {
                        String controlId = controlIds.get(i);
                        Integer unitNumber = controlNumbersMap.get(controlId);
                        // Assign control number if not present.
                        if (unitNumber == null) {
                            // Unit numbers start at 101 and are assigned in order of first
                            // appearance across courses, so a control shared by several courses
                            // keeps one number. For example, course A with [x, y] and course B
                            // with [y, z] give x=101, y=102, z=103.
                            unitNumber = 101 + controlNumbersMap.size();
                            controlNumbersMap.put(controlId, unitNumber);
                        }

                        // <control index="1" unit-number="101" />
                        Element controlElement = doc.createElement("control");
                        // The index is the 1-based position of the control in the course's sorted
                        // list.
                        controlElement.setAttribute("index", "" + (i + 1));
                        controlElement.setAttribute("unit-number", unitNumber.toString());
                        courseElement.appendChild(controlElement);
                    }

                }

                boolean success = false;
                File file = null;
                try {
                    String fileName = "lap_" + Strings.getTimestampString() + ".lxm";
                    // The file goes into the app cache directory under a timestamped name, built
                    // by string concatenation with "/".
                    String fullPath = context.getCacheDir().toString() + "/" + fileName;
                    file = new File(fullPath);
                    file.createNewFile();

                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();
                    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    // This Apache-namespaced key sets a two-space indent on transformers that
                    // honor it.
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                    DOMSource source = new DOMSource(doc);
                    transformer.transform(source, new StreamResult(file));

                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onDone(null, null, ex);
                    }
                } catch (TransformerConfigurationException ex) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onDone(null, null, ex);
                    }
                } catch (TransformerException ex) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onDone(null, null, ex);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onDone(null, null, ex);
                    }
                }

                // Progress reaches 1 just before the success callback delivers the file and
                // summary.
                if (success && callback != null) {
                    callback.onProgress(1f);
                    callback.onDone(file, summary.toString(), null);
                }
        }}).fail(new FailCallback<Object>() {
                @Override
                public void onFail(Object reject) {
                    // Any rejection from any stage lands here. The reason extracted by
                    // FirestoreUtils.getRejectReason is cast to Exception and passed to onDone
                    // when it is non-null.
                    Exception result = (Exception) FirestoreUtils.getRejectReason(reject);
                    if (result != null) {
                        result.printStackTrace();
                        if (callback != null) {
                            callback.onDone(null, null, result);
                        }
                    } else {
                        if (callback != null) {
                            // With no usable reason, an empty categories list means the category
                            // stage gave up, and any other case is reported as a generic "Error".
                            String message = categories.size() == 0 ? "No point-o classes found in the event." : "Error";
                            callback.onDone(null, null, new Exception(message));
                        }
                    }
            }
        });
    }

}
