/*
 * Exports the point-type results of one event as an IOF XML 3.0 ResultList file in the app cache
 * directory, reporting progress and the outcome through a Callback. export validates the filter,
 * builds the root and Event elements, then runs a chain of promise stages: courses, public point
 * categories, finished activities, cancelled activities, users, and the visits of each kept
 * activity. Each stage fills maps shared by the anonymous handlers, so the stages must run in this
 * order. The final done handler turns those maps into ClassResult and PersonResult elements with
 * ranks, times and splits, writes the file and hands it over with a plain-text summary. Any
 * rejection along the chain skips to the fail handler, which reports an exception instead.
 */
package jp.co.renrirex.playground.export;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

/**
 * Holds only the static export entry point and its callback type; every piece of working state
 * lives in local variables captured by the promise handlers.
 */
public class IofXmlResultListExportUtils {

    /**
     * Log tag for the per-stage debug messages.
     */
    private static final String TAG = "IofXmlResultList";

    /**
     * Progress values run from 0.05 up to 1.0 as the stages complete, and onDone carries either a
     * file and summary with a null exception, or null file and summary with an exception.
     */
    public interface Callback {
        /**
         * Called at fixed stage marks 0.05, 0.1, 0.2 and 0.3, then in small steps while users and
         * visits load (up to about 0.9), and with 1.0 just before a successful onDone.
         */
        void onProgress(float progress);
        /**
         * On success the file holds the XML and summary holds the event, date and per-class
         * counts; on failure both are null and e explains why.
         */
        void onDone(File file, String summary, Exception e);
    }

    /**
     * The filter must carry "event-name" and "event-date", and may carry "start-date" and
     * "end-date" to limit activities by their start date; callback may be null, in which case the
     * export runs silently.
     */
    public static void export(final Context context,
                              final DocumentReference eventRef,
                              final Map<String, Object> filter,
                              final IofXmlResultListExportUtils.Callback callback) {
        // Grows as stages run: the event header here, then one "Class" line per category once the
        // activity lists are final; it is delivered only on success.
        final StringBuffer summary = new StringBuffer();
        // Keyed by course document id, which categories reference through getCourse when their
        // ClassResult is built.
        final Map<String, Course> coursesById = new HashMap<>();
        final List<Category> categories = new ArrayList<>();  // need indexed access
        // Each list is created when its category is parsed, so a lookup by any id in categories
        // never returns null; finished activities come first, then cancelled ones.
        final Map<String, List<DocumentSnapshot>> activitiesByCategoryId = new HashMap<>();
        // Keyed by activity document id; each entry holds that activity's visits ordered by
        // timestamp and is read when splits are written.
        final Map<String, QuerySnapshot> visitsByActivityId = new HashMap<>();
        // A set, so a user with several activities in the event is fetched only once.
        final Set<String> userIds = new HashSet<>();
        // Filled as each user document arrives; activities whose user is absent here are exported
        // under the name "(none)".
        final Map<String, DocumentSnapshot> usersById = new HashMap<>();

        // scrape filter params
        String title = (String) filter.get("event-name");
        // The event date supplies both the summary date and the StartTime and EndTime of the Event
        // element, independent of the optional range below.
        Date kidsStartTime = (Date) filter.get("event-date");
        // A missing or empty title or a missing event date stops the export before any query,
        // reporting an IllegalArgumentException.
        if (TextUtils.isEmpty(title) || kidsStartTime == null) {
            if (callback != null) {
                callback.onDone(null, null, new IllegalArgumentException());
            }
            return;
        }

        final Date fStartDate = (Date) filter.get("start-date");
        final Date fEndDate = (Date) filter.get("end-date");
        // A range whose start falls after its end is rejected the same way; if only one bound is
        // given, the range is open on the other side.
        if (fStartDate != null && fEndDate != null && fStartDate.after(fEndDate)) {
            if (callback != null) {
                callback.onDone(null, null, new IllegalArgumentException());
            }
            return;
        }

        // The bounds are widened to whole days through CalendarUtils, so a range from one date to
        // the same date keeps activities started on that date; a null bound stays null and
        // disables its side of the filter.
        final Date startDate = fStartDate == null ? null
                : CalendarUtils.getStartOfDay(fStartDate);
        final Date endDate = fEndDate == null ? null
                : CalendarUtils.getEndOfDay(fEndDate);

        // XXX writes the offset with a colon, for example +09:00, in the default time zone.
        final SimpleDateFormat ymdhms_timezone = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        // Formats dates alone for the summary and the Event Date elements.
        final SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formats the time and offset for the Event Time elements.
        final SimpleDateFormat hms_timezone = new SimpleDateFormat("HH:mm:ssXXX", Locale.US);

        String kidsStartDateString = ymd.format(kidsStartTime);
        // The creation stamp is taken once at call time, before any query runs.
        String createTime = ymdhms_timezone.format(new Date());

        // build base xml tree
        DocumentBuilderFactory documentBuilderFactory =
                DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        // On a parser configuration failure the stack trace is printed and export returns at once.
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return;
        }
        final Document document = documentBuilder.newDocument();

        // root element
        final Element root = document.createElement("ResultList");
        // The namespace and schema-instance declarations are set as plain attributes on the root
        // so that they appear in the serialized output.
        root.setAttribute("xmlns", "http://www.orienteering.org/datastandard/3.0");
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("iofVersion", "3.0");
        root.setAttribute("createTime", createTime);
        // The creator attribute takes its text from Strings.getAppVersionString for the given
        // context.
        root.setAttribute("creator", Strings.getAppVersionString(context));
        root.setAttribute("status", "Complete");
        document.appendChild(root);

        // xml stubs
        Element eventElement = document.createElement("Event");
        root.appendChild(eventElement);
        Element eventNameElement = document.createElement("Name");
        eventNameElement.setTextContent(title);
        eventElement.appendChild(eventNameElement);
        Element eventStartDateElement = document.createElement("StartTime");
        eventElement.appendChild(eventStartDateElement);
        // The Event StartTime and EndTime are the day bounds of the event date from CalendarUtils,
        // each written as a Date child plus a Time child with offset.
        Date iofStartDate = CalendarUtils.getStartOfDay(kidsStartTime);
        Element eventStartDateValueElement = document.createElement("Date");
        eventStartDateValueElement.setTextContent(ymd.format(iofStartDate));
        eventStartDateElement.appendChild(eventStartDateValueElement);
        Element eventStartTimeValueElement = document.createElement("Time");
        eventStartTimeValueElement.setTextContent(hms_timezone.format(iofStartDate));
        eventStartDateElement.appendChild(eventStartTimeValueElement);
        Element eventEndDateElement = document.createElement("EndTime");
        eventElement.appendChild(eventEndDateElement);
        Date iofEndDate = CalendarUtils.getEndOfDay(kidsStartTime);
        Element eventEndDateValueElement = document.createElement("Date");
        eventEndDateValueElement.setTextContent(ymd.format(iofEndDate));
        eventEndDateElement.appendChild(eventEndDateValueElement);
        Element eventEndTimeValueElement = document.createElement("Time");
        eventEndTimeValueElement.setTextContent(hms_timezone.format(iofEndDate));
        eventEndDateElement.appendChild(eventEndTimeValueElement);

        // With title "Spring Cup" and event date in March, this line adds "Event: Spring Cup",
        // then "Date: " and the yyyy-MM-dd form, then a blank line.
        summary.append("Event: ").append(title).append("\nDate: ").append(kidsStartDateString).append("\n\n");

        // get courses
        FirestoreUtils.getDocumentsPromise(eventRef
                .collection("courses")
                .whereEqualTo("type", "point"))
                .then(new DonePipe<QuerySnapshot, QuerySnapshot, Exception, Void>() {
                    @Override
                    public Promise<QuerySnapshot, Exception, Void> pipeDone(QuerySnapshot result) {
                        // Only courses whose type is "point" are fetched, so classes that refer to
                        // any other course are dropped later.
                        Log.d(TAG, "got courses: " + result.getDocuments().size());
                        if (callback != null) callback.onProgress(0.05f);

                        // Every course is kept by its document id; no course is filtered out at
                        // this stage.
                        for (DocumentSnapshot doc : result.getDocuments()) {
                            Course course = Course.toObject(doc);
                            coursesById.put(doc.getId(), course);
                        }

                        // add sequence index to each course
                        int index = 1;
                        // Numbers start at 1 and follow the HashMap iteration order of the values,
                        // not the order of the query.
                        for (Course course : coursesById.values()) {
                            course.seq = index++;
                        }

                        // get categories
                        return FirestoreUtils.getDocumentsPromise(eventRef
                                .collection("categories")
                                .whereEqualTo("type", "point")
                                .whereEqualTo("public", true)
                                .orderBy("displayOrder"));
                    }
                })
                .then(new DonePipe<QuerySnapshot, MultipleResults, OneReject, MasterProgress>() {
                    @Override
                    public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(QuerySnapshot result) {
                        // Only categories that are of type "point" and public are fetched, ordered
                        // by displayOrder, which sets the order of the ClassResult elements.
                        Log.d(TAG, "got categories: " + result.getDocuments().size());
                        if (callback != null) callback.onProgress(0.1f);

                        // A document that Category.toObject cannot convert, whether it throws or
                        // returns null, is skipped, so categories and activitiesByCategoryId
                        // always contain the same ids.
                        for (DocumentSnapshot doc : result.getDocuments()) {
                            Category category = null;
                            try {
                                category = Category.toObject(doc);
                            } catch (Exception e) {
                            }
                            if (category == null) {
                                continue;
                            }
                            // The id is set from the document so later queries and map lookups use
                            // the Firestore document id.
                            category.setId(doc.getId());
                            categories.add(category);

                            // prep for activities
                            activitiesByCategoryId.put(doc.getId(), new ArrayList<DocumentSnapshot>());
                        }

                        // With no usable category the chain is rejected with a null reason, which
                        // skips every later stage and leaves the fail handler to word the message.
                        if (categories.size() == 0) {
                            return new DeferredObject<MultipleResults, OneReject, MasterProgress>()
                                    .reject(null);
                        }

                        // get finished activities
                        List<Promise<QuerySnapshot, Exception, Void>> promises = new ArrayList<>();
                        // One query per category in the same order as categories, sorted by score
                        // descending then duration ascending, so each result list is already in
                        // rank order.
                        for (final Category category : categories) {
                            promises.add(FirestoreUtils.getDocumentsPromise(FirestoreUtils.getRootCollection("activities")
                                    .whereEqualTo("event", eventRef.getId())
                                    .whereEqualTo("category", category.getId())
                                    .whereEqualTo("status", "finished")
                                    .orderBy("score", Query.Direction.DESCENDING)
                                    .orderBy("duration")));
                        }
                        Promise[] promisesArray = promises.toArray(new Promise[0]);
                        // when resolves once every query succeeds, with results in the order the
                        // promises were passed, and rejects with a OneReject on the first failure.
                        return new AndroidDeferredManager().when(promisesArray);
                    }
                })
                .then(new DonePipe<MultipleResults, MultipleResults, OneReject, MasterProgress>() {
                    @Override
                    public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(MultipleResults result) {
                        if (callback != null) callback.onProgress(0.2f);

                        // put activities
                        for (int i = 0; i < result.size(); i++) {
                            // MultipleResults holds untyped results, so each one is cast back to
                            // the QuerySnapshot its query produced.
                            QuerySnapshot snapshot = (QuerySnapshot) result.get(i).getResult();
                            Category category = categories.get(i);
                            Log.d(TAG, "got finished activities " + category.getId() + " " + snapshot.getDocuments().size());

                            List<DocumentSnapshot> list = activitiesByCategoryId.get(category.getId());
                            for (DocumentSnapshot doc : snapshot.getDocuments()) {
                                Date date = doc.getDate("startDate");
                                // Activities are kept only when their startDate lies within the
                                // widened range; for example with a range of one day, an activity
                                // started the day before is skipped.
                                if (startDate != null && date.before(startDate)) {
                                    continue;
                                }
                                if (endDate != null && date.after(endDate)) {
                                    continue;
                                }
                                list.add(doc);
                                // Only users of kept activities are collected, so filtered-out
                                // activities cause no user fetch.
                                userIds.add(doc.getString("user"));
                            }
                        }

                        // get cancelled activities
                        List<Promise<QuerySnapshot, Exception, Void>> promises = new ArrayList<>();
                        // The same queries with status "cancelled" run second, so each category
                        // list ends up with all finished activities ahead of all cancelled ones.
                        for (final Category category : categories) {
                            promises.add(FirestoreUtils.getDocumentsPromise(FirestoreUtils.getRootCollection("activities")
                                    .whereEqualTo("event", eventRef.getId())
                                    .whereEqualTo("category", category.getId())
                                    .whereEqualTo("status", "cancelled")
                                    .orderBy("score", Query.Direction.DESCENDING)
                                    .orderBy("duration")));
                        }
                        Promise[] promisesArray = promises.toArray(new Promise[0]);
                        return new AndroidDeferredManager().when(promisesArray);
                    }
                })
                .then(new DonePipe<MultipleResults, DocumentSnapshot, Exception, Void>() {
                    @Override
                    public Promise<DocumentSnapshot, Exception, Void> pipeDone(MultipleResults result) {
                        if (callback != null) callback.onProgress(0.3f);

                        // put activities
                        for (int i = 0; i < result.size(); i++) {
                            // Pairs results with categories by index exactly as the finished stage
                            // does.
                            QuerySnapshot snapshot = (QuerySnapshot) result.get(i).getResult();
                            Category category = categories.get(i);
                            Log.d(TAG, "got cancelled activities " + category.getId() + " " + snapshot.getDocuments().size());

                            List<DocumentSnapshot> list = activitiesByCategoryId.get(category.getId());
                            for (DocumentSnapshot doc : snapshot.getDocuments()) {
                                Date date = doc.getDate("startDate");
                                if (startDate != null && date.before(startDate)) {
                                    continue;
                                }
                                if (endDate != null && date.after(endDate)) {
                                    continue;
                                }
                                // The same date filter applies, so a cancelled activity counts
                                // only when it started inside the range.
                                list.add(doc);
                                userIds.add(doc.getString("user"));
                            }
                        }

                        // When no activity survives the filter in any category, the chain is
                        // rejected with "No results." and no users or visits are fetched.
                        if (userIds.size() == 0) {
                            return new DeferredObject<DocumentSnapshot, Exception, Void>()
                                    .reject(new Exception("No results."));
                        }

                        // get users
                        final Map<String, Promise<DocumentSnapshot, Exception, Void>> promiseDict = new HashMap<>();
                        // Every user request is created here in one pass; the chain below only
                        // waits for them one after another.
                        for (final String userId : userIds) {
                            promiseDict.put(userId, FirestoreUtils.getDocumentPromise(
                                    FirestoreUtils.getRootCollection("users").document(userId)));
                        }

                        // A one-element array lets the anonymous handlers update the running
                        // progress value, which starts from the 0.3 reached above.
                        final float[] progress = new float[] { 0.3f };
                        // An already resolved promise seeds the chain, so the first link runs at
                        // once and each later link starts after the previous one resolves.
                        Promise<DocumentSnapshot, Exception, Void> promise =
                                new DeferredObject<DocumentSnapshot, Exception, Void>().resolve(null).promise();
                        // The links follow the key order of the HashMap; a failed user fetch
                        // rejects the chain and the remaining links and stages are skipped.
                        for (final String userId : promiseDict.keySet()) {
                            promise = promise.then(new DonePipe<DocumentSnapshot, DocumentSnapshot, Exception, Void>() {
                                @Override
                                public Promise<DocumentSnapshot, Exception, Void> pipeDone(DocumentSnapshot result) {
                                    // The returned promise resolves after the snapshot has been
                                    // stored, which is what makes the next link wait for this
                                    // user.
                                    return promiseDict.get(userId).then(new DoneCallback<DocumentSnapshot>() {
                                        @Override
                                        public void onDone(DocumentSnapshot result) {
                                            Log.d(TAG, "got user " + userId);
                                            usersById.put(userId, result);
                                            // The user stage adds 0.3 in total, split evenly; with
                                            // four users each arrival adds 0.075, ending at 0.6.
                                            progress[0] += 0.3f / promiseDict.size();
                                            if (callback != null) callback.onProgress(progress[0]);

                                        }
                                    });
                                }
                            });
                        }
                        // Resolves with the last user snapshot, which the next stage does not use;
                        // it only needs every user to be stored.
                        return promise;
                    }
                })
                .then(new DonePipe<DocumentSnapshot, QuerySnapshot, Exception, Void>() {
                    @Override
                    public Promise<QuerySnapshot, Exception, Void> pipeDone(DocumentSnapshot result) {

                        // Keyed by activity id so each activity's visits land under the key that
                        // the split-time code reads.
                        final Map<String, Promise<QuerySnapshot, Exception, Void>> promiseDict = new HashMap<>();
                        for (final Category category : categories) {
                            List<DocumentSnapshot> list = activitiesByCategoryId.get(category.getId());
                            for (final DocumentSnapshot doc : list) {
                                // Visits are ordered by timestamp, which the forward-only split
                                // search below relies on.
                                Query query = doc.getReference().collection("visits")
                                        .orderBy("timestamp");
                                promiseDict.put(doc.getId(),
                                        FirestoreUtils.getDocumentsPromise(query));
                            }
                            // Written here because the lists are final; a class with 3 finished
                            // and 2 cancelled kept activities shows "(5)".
                            summary.append("Class: ").append(category.getName()).append(" (").append(list.size()).append(")\n");
                        }

                        // Continues from 0.6 and adds up to 0.3 more, split evenly across the
                        // activities, leaving about 0.9 before the file is written.
                        final float[] progress = new float[] { 0.6f };
                        Promise<QuerySnapshot, Exception, Void> promise =
                                new DeferredObject<QuerySnapshot, Exception, Void>().resolve(null).promise();
                        // Visit fetches are awaited one at a time in key order through the same
                        // seeded-chain pattern as the users, and any failure skips to the fail
                        // handler.
                        for (final String activityId : promiseDict.keySet()) {
                            promise = promise.then(new DonePipe<QuerySnapshot, QuerySnapshot, Exception, Void>() {
                                @Override
                                public Promise<QuerySnapshot, Exception, Void> pipeDone(QuerySnapshot result) {
                                    return promiseDict.get(activityId).then(new DoneCallback<QuerySnapshot>() {
                                        @Override
                                        public void onDone(QuerySnapshot result) {
                                            Log.d(TAG, "got visits " + result.getDocuments().size());
                                            // Stored only on success; a missing entry would break
                                            // the split lookup later, which is why every activity
                                            // in the lists gets a request.
                                            visitsByActivityId.put(activityId, result);
                                            progress[0] += 0.3f / promiseDict.size();
                                            if (callback != null) callback.onProgress(progress[0]);

                                        }
                                    });
                                }
                            });
                        }
                        return promise;
                    }
                })
                .done(new DoneCallback<QuerySnapshot>() {
                    @Override
                    public void onDone(QuerySnapshot result) {
                        if (categories.size() == 0) {
                            if (callback != null) {
                                callback.onDone(null, null,
                                        new Exception("No point-o classes found in the event."));
                            }
                            return;
                        }

                        // put courses (controls)
                        Map<String, Integer> controlSeqDict = new HashMap<>();
                        // Control codes get shared numbers across all courses, each new code
                        // taking 101 plus the number already assigned; for courses [a, b] then [b,
                        // c], a is 101, b is 102 and c is 103.
                        for (Course course : coursesById.values()) {
                            List<String> codes = course.getSortedControlIds();
                            for (int i = 0; i < codes.size(); i++) {
                                String code = codes.get(i);
                                Integer seq = controlSeqDict.get(code);
                                if (seq == null) {
                                    seq = controlSeqDict.size() + 101;
                                    controlSeqDict.put(code, seq);
                                }
                            }
                        }

                        // put classes
                        for (Category category : categories) {
                            // class result
                            Element classResultElement = document.createElement("ClassResult");
                            // ClassResult elements are appended in the displayOrder of the
                            // categories.
                            root.appendChild(classResultElement);

                            // class
                            Element classElement = document.createElement("Class");
                            classResultElement.appendChild(classElement);
                            Element classIdElement = document.createElement("Id");
                            classIdElement.setTextContent(category.getId());
                            classElement.appendChild(classIdElement);
                            Element classNameElement = document.createElement("Name");
                            classNameElement.setTextContent(category.getName());
                            classElement.appendChild(classNameElement);

                            // course
                            Course course = coursesById.get(category.getCourse());
                            // A class whose course is not among the fetched point courses is
                            // removed again after being appended, so it leaves no trace in the
                            // XML.
                            if (course == null) {
                                root.removeChild(classResultElement);
                                continue;
                            }
                            Element courseElement = document.createElement("Course");
                            classResultElement.appendChild(courseElement);
                            Element courseIdElement = document.createElement("Id");
                            // The Course Id and Name come from the course object through getId and
                            // getName rather than from the map key.
                            courseIdElement.setTextContent(course.getId());
                            courseElement.appendChild(courseIdElement);
                            Element courseNameElement = document.createElement("Name");
                            courseNameElement.setTextContent(course.getName());
                            courseElement.appendChild(courseNameElement);

                            // get activities
                            DocumentSnapshot prevActivity = null;
                            // The list is already in rank order for finished entries, followed by
                            // cancelled ones.
                            List<DocumentSnapshot> list = activitiesByCategoryId.get(category.getId());
                            // personIndex counts every entry, including cancelled ones, while rank
                            // holds the position given to the last entry that did not tie.
                            int personIndex = 1;
                            int rank = 1;
                            // Set from the first entry in the list and used as the base for every
                            // TimeBehind in this class.
                            long winningTime = -1L;
                            for (DocumentSnapshot activity : list) {
                                boolean ties = false;
                                if (prevActivity != null) {
                                    Long prevScore = prevActivity.getLong("score");
                                    Long score = activity.getLong("score");
                                    Long prevDuration = prevActivity.getLong("duration");
                                    Long duration = activity.getLong("duration");
                                    // Two entries tie when both score and duration are equal, with
                                    // two nulls counting as equal; only the immediately preceding
                                    // entry is compared.
                                    if ((prevScore == null ? score == null : prevScore.equals(score))
                                            && (prevDuration == null ? duration == null : prevDuration.equals(duration))) {
                                        ties = true;
                                    }
                                }

                                prevActivity = activity;
                                // With scores and durations 100/600, 100/600 and 90/500, positions
                                // come out 1, 1 and 3, because a non-tying entry takes its running
                                // index.
                                String rankString = ties ? "" + rank : "" + (rank = personIndex);
                                personIndex++;

                                Date startTime = activity.getDate("startDate");
                                Date finishTime = activity.getDate("endDate");
                                // An activity without an endDate is given the value
                                // CalendarUtils.getEndOfDay returns for its start date, so the
                                // elapsed time is measured to that point.
                                if (finishTime == null) {
                                    finishTime = CalendarUtils.getEndOfDay(startTime);
                                }

                                // fail conditions
                                String className = "OK";
                                // Any status other than "finished" becomes Disqualified and loses
                                // its position, though it still advanced personIndex above.
                                if (!"finished".equals(activity.getString("status"))) {
                                    className = "Disqualified";
                                    rankString = null;
                                }

                                // get user data
                                String userId = activity.getString("user");
                                // Users whose fetch returned nothing or whose display name is
                                // empty are written as "(none)".
                                DocumentSnapshot user = usersById.get(userId);
                                String name = "(none)";
                                if (user != null) {
                                    // The display name is worked out by UserUtils from the user
                                    // data, the activity data and the event id, and used only when
                                    // non-empty.
                                    String n = UserUtils.getDisplayName(user.getData(),
                                            activity.getData(), eventRef.getId());
                                    if (!TextUtils.isEmpty(n)) {
                                        name = n;
                                    }
                                }

                                // person
                                Element personResultElement = document.createElement("PersonResult");
                                classResultElement.appendChild(personResultElement);
                                Element personElement = document.createElement("Person");
                                personResultElement.appendChild(personElement);
                                Element personIdElement = document.createElement("Id");
                                // The Person Id is the user id from the activity, not the activity
                                // id.
                                personIdElement.setTextContent(userId);
                                personElement.appendChild(personIdElement);
                                Element personNameElement = document.createElement("Name");
                                personElement.appendChild(personNameElement);
                                // The whole display name goes into Family, and Given is left as an
                                // empty element.
                                Element personFamilyElement = document.createElement("Family");
                                personFamilyElement.setTextContent(name);
                                personNameElement.appendChild(personFamilyElement);
                                Element personGivenElement = document.createElement("Given");
                                personNameElement.appendChild(personGivenElement);

                                // result times
                                Element resultElement = document.createElement("Result");
                                personResultElement.appendChild(resultElement);
                                Element startTimeElement = document.createElement("StartTime");
                                // Start and finish are written with the full date, time and offset
                                // format built at the top.
                                startTimeElement.setTextContent(ymdhms_timezone.format(startTime));
                                resultElement.appendChild(startTimeElement);
                                Element finishTimeElement = document.createElement("FinishTime");
                                finishTimeElement.setTextContent(ymdhms_timezone.format(finishTime));
                                resultElement.appendChild(finishTimeElement);

                                // Elapsed time is in whole seconds with the remainder dropped; a
                                // run of 1799.9 seconds is written as 1799.
                                long elapsedTime = (finishTime.getTime() - startTime.getTime()) / 1000;
                                Element timeElement = document.createElement("Time");
                                timeElement.setTextContent(String.valueOf(elapsedTime));
                                resultElement.appendChild(timeElement);
                                // The first entry of the class, which is the leader when it
                                // finished, sets the winning time.
                                if (winningTime < 0) {
                                    winningTime = elapsedTime;
                                }
                                // With a winning time of 1800 and an entry at 1950, TimeBehind is
                                // 150; a later entry that is faster than the first gets a negative
                                // value.
                                long timeBehind = elapsedTime - winningTime;
                                Element timeBehindElement = document.createElement("TimeBehind");
                                timeBehindElement.setTextContent(String.valueOf(timeBehind));
                                resultElement.appendChild(timeBehindElement);

                                // position
                                if (!TextUtils.isEmpty(rankString)) {
                                    Element positionElement = document.createElement("Position");
                                    positionElement.setTextContent(rankString);
                                    resultElement.appendChild(positionElement);
                                }

                                Element statusElement = document.createElement("Status");
                                statusElement.setTextContent(className);
                                resultElement.appendChild(statusElement);

                                // get visits
                                List<DocumentSnapshot> visits = visitsByActivityId.get(activity.getId()).getDocuments();
                                // index marks where the search for the next control begins, so a
                                // visit already matched to an earlier control is not matched
                                // again.
                                int index = 0;
                                for (String code : course.getSortedControlIds()) {
                                    DocumentSnapshot visit = null;
                                    // The scan runs to the end of the remaining visits and keeps
                                    // the last one matching this control, moving index past it;
                                    // with visits for spots b, a, b and controls [a, b], a matches
                                    // position 2 and b matches position 3.
                                    for (int i = index; i < visits.size(); i++) {
                                        DocumentSnapshot d = visits.get(i);
                                        if (code.equals(d.getString("spot"))) {
                                            visit = d;
                                            index = i + 1;
                                        }
                                    }

                                    // split time even for skipped beacons
                                    Element splitTimeElement = document.createElement("SplitTime");
                                    // A control with no matching visit still gets a SplitTime,
                                    // marked Missing and carrying no Time.
                                    if (visit == null) {
                                        splitTimeElement.setAttribute("status", "Missing");
                                    }
                                    resultElement.appendChild(splitTimeElement);

                                    Element controlCodeElement = document.createElement("ControlCode");
                                    Integer seq = controlSeqDict.get(code);
                                    // Writes the shared number from controlSeqDict, or "999" when
                                    // the code has no entry.
                                    controlCodeElement.setTextContent(seq != null ? seq.toString() : "999");
                                    splitTimeElement.appendChild(controlCodeElement);

                                    if (visit != null) {
                                        Date timestamp = visit.getDate("timestamp");
                                        if (timestamp != null) {
                                            // Split time is in whole seconds from the activity
                                            // start; a visit without a timestamp keeps its
                                            // SplitTime but gets no Time child.
                                            long visitTime = (timestamp.getTime() - startTime.getTime()) / 1000;
                                            Element splitElapsedTimeElement = document.createElement("Time");
                                            splitElapsedTimeElement.setTextContent(String.valueOf(visitTime));
                                            splitTimeElement.appendChild(splitElapsedTimeElement);
                                        }
                                    }
                                }
                            }
                        }

                        // output to xml
                        File file = null;
                        boolean success = false;
                        try {
                            // The file goes into the app cache directory under a name built from
                            // "lap_" and Strings.getTimestampString.
                            String filename = "lap_" + Strings.getTimestampString() + ".xml";
                            String path = context.getCacheDir().toString() + "/" + filename;
                            file = new File(path);
                            // The file is created empty first; the transform below then writes the
                            // XML into it.
                            file.createNewFile();

                            Transformer transformer = TransformerFactory.newInstance().newTransformer();
                            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                            // The standard INDENT property alone does not set a width, so this
                            // processor-specific key asks for two spaces per level.
                            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

                            DOMSource domSource = new DOMSource(document);
                            StreamResult streamResult = new StreamResult(file);
                            transformer.transform(domSource, streamResult);
                            // success is set only after the transform returns, so any failure
                            // above reports through its catch and never reaches the file delivery
                            // below.
                            success = true;
                        } catch (IOException e) {
                            // Each catch reports the exception with null file and summary; the
                            // file may already exist in the cache directory at that point.
                            e.printStackTrace();
                            if (callback != null) callback.onDone(null, null, e);
                        } catch (TransformerConfigurationException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onDone(null, null, e);
                        } catch (TransformerException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onDone(null, null, e);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) callback.onDone(null, null, e);
                        }
                        // Progress jumps to 1.0 and the file is handed over with the summary only
                        // after a clean write.
                        if (success && callback != null) {
                            callback.onProgress(1.0f);
                            callback.onDone(file, summary.toString(), null);
                        }
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object reject) {
                        // The reject value is turned into an exception by
                        // FirestoreUtils.getRejectReason; when one is obtained it is passed on to
                        // the callback.
                        Exception e = (Exception) FirestoreUtils.getRejectReason(reject);
                        if (e != null) {
                            e.printStackTrace();
                            if (callback != null) callback.onDone(null, null, e);
                        } else if (callback != null) {
                            // Without an exception the message depends on the shared category
                            // list: empty means the category stage found nothing, otherwise a
                            // generic "Error" is reported.
                            String errorMessage = "Error";
                            if (categories.size() == 0) {
                                errorMessage = "No point-o classes found in the event.";
                            }
                            callback.onDone(null, null, new Exception(errorMessage));
                        }
                    }
                });
    }
}
