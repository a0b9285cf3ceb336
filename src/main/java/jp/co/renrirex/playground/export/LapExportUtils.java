/*
 * Builds an XML lap-results export for one event from Firestore data and hands the written file to
 * a caller-supplied callback. exportLapCenter first checks the event map and starts a DOM document
 * with root, meta and event elements. It then runs one jdeferred promise chain that loads point
 * courses, public point categories, finished and then cancelled activities per category, the users
 * who ran them, and each activity's visits. Each stage fills final local collections that later
 * stages and the done handler read, and reports progress upward from 0.05. The done handler writes
 * classes, runners, legs and courses, saves the document to the cache directory and calls onDone;
 * a rejection at any stage goes to the fail handler instead.
 */
package jp.co.renrirex.playground.export;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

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

public class LapExportUtils {

  /**
   * Receives progress and the final outcome of exportLapCenter; onProgress values run from 0.05 up
   * to 1.0.
   */
  public interface Callback {
    void onProgress(float progress);
    /**
     * On success this gets the written file, the summary text and a null exception; each failure
     * path that calls it passes null file and summary with an exception.
     */
    void onDone(File file, String summary, Exception exception);
  }

  private static final String TAG = "LapExportUtils";

  /**
   * Runs asynchronously: the method returns once the first Firestore query is started, and results
   * arrive later through callback, which may be null. The event map must hold a non-empty
   * "event-name" string and an "event-date" Date; "start-date" and "end-date" are optional bounds
   * on activity start times.
   */
  public static void exportLapCenter(Context applicationContext,
                                     final DocumentReference eventRef,
                                     Map<String, Object> event, final Callback callback){
    // Collects the plain-text summary passed to onDone: event name, date, then one "Class:" line
    // per category, appended from inside the promise chain.
    final StringBuffer summary = new StringBuffer();
    String eventName = (String) event.get("event-name");
    Date eventDate = (Date) event.get("event-date");

    // A missing name or date ends the export at once with an IllegalArgumentException and does no
    // Firestore work.
    if (TextUtils.isEmpty(eventName) || eventDate == null){
      if (callback != null){
        callback.onDone(null, null, new IllegalArgumentException());
      }
      return;
    }

    String terrain = (String) event.get("event-terrain");
    String url = (String) event.get("event-url");
    Date startDate = (Date) event.get("start-date");
    Date endDate = (Date) event.get("end-date");
    // The order check runs only when both bounds are present; a single bound is accepted as an
    // open-ended range.
    if (startDate != null && endDate != null){
      if (startDate.after(endDate)){
        if (callback != null){
          callback.onDone(null, null, new IllegalArgumentException());
        }
        return;
      }
    }

    // Widens the bounds to whole days so the filters below keep every activity started on the
    // first or last day, whatever the clock time of the stored dates.
    final Date startDate2 = startDate != null ? CalendarUtils.getStartOfDay(startDate) : startDate;
    final Date endDate2 = endDate != null ? CalendarUtils.getEndOfDay(endDate) : endDate;

    // The event date is written date-only, while fileDate is the current moment and goes into both
    // the root and meta/file attributes.
    final CharSequence eventDateStr = DateFormat.format("yyyy/MM/dd", eventDate);
    final CharSequence fileDate = DateFormat.format("yyyy/MM/dd HH:mm:ss", new Date());

    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder documentBuilder = null;
    try {
      documentBuilder = documentBuilderFactory.newDocumentBuilder();
    } catch (ParserConfigurationException e){
      e.printStackTrace();
      return;
    }
    final Document document = documentBuilder.newDocument();

    // Root element of the export; the classes and courses elements are appended to it later in the
    // done handler, after the event element added here.
    final Element rootElem = document.createElement("lapcombat");
    rootElem.setAttribute("version", "2.26");
    rootElem.setAttribute("filedate", fileDate.toString());
    rootElem.setAttribute("type", "application/x-lapcombat2");
    document.appendChild(rootElem);

    Element metaElem = document.createElement("meta");
    rootElem.appendChild(metaElem);

    Element fileElem = document.createElement("file");
    fileElem.setAttribute("type", "create");
    String version = Strings.getAppVersionString(applicationContext);
    fileElem.setAttribute("application", version);
    fileElem.setAttribute("date", fileDate.toString());
    metaElem.appendChild(fileElem);

    Element eventElem = document.createElement("event");
    eventElem.setAttribute("name", eventName);
    eventElem.setAttribute("date", eventDateStr.toString());
    if (!TextUtils.isEmpty(terrain)){
      eventElem.setAttribute("terrain", terrain);
    }
    if (!TextUtils.isEmpty(url)){
      eventElem.setAttribute("homepage", url);
    }

    // This timestamp only labels the event element; the file on disk gets its own name from a
    // second getTimestampString call when it is written.
    String filename = Strings.getTimestampString();

    eventElem.setAttribute("filename", filename);
    rootElem.appendChild(eventElem);

    summary.append("Event: ");
    summary.append(eventName);
    summary.append("\n");
    summary.append("Date: ");
    summary.append(eventDateStr);
    summary.append("\n\n");

    // State shared by the promise stages: courses and categories come first, activities is keyed
    // by category id, visitsList by activity id, users by user id, and userIds collects distinct
    // runner ids.
    final Map<String, Course> courses = new HashMap<>();
    final List<Category> categories = new ArrayList<>();
    final Map<String, List<DocumentSnapshot>> activities = new HashMap<>();
    final Map<String, QuerySnapshot> visitsList = new HashMap<>();
    final Set<String> userIds = new HashSet<>();
    final Map<String, DocumentSnapshot> users = new HashMap<>();

    // Stage one loads the event's courses of type "point"; its result feeds the categories query
    // returned below.
    FirestoreUtils.getDocumentsPromise(
        eventRef.collection("courses")
            .whereEqualTo("type", "point")
    )
        .then(new DonePipe<QuerySnapshot, QuerySnapshot, Exception, Void>() {
          @Override
          public Promise<QuerySnapshot, Exception, Void> pipeDone(QuerySnapshot result) {
            Log.d(TAG, "got courses: " + result.getDocuments().size());

            if (callback != null){
              callback.onProgress(0.05f);
            }

            // Every course is stored under its document id, which is how categories reference it
            // later through getCourse.
            for (DocumentSnapshot cs : result.getDocuments()) {
              Course course = cs.toObject(Course.class);
              course.setId(cs.getId());
              courses.put(cs.getId(), course);
            }
            // add sequence
            int sequence = 1;
            // Numbers courses 1, 2, 3 in HashMap iteration order; the same seq links a class
            // element's course attribute to the matching course element's number.
            for (Course course : courses.values()){
              course.seq = sequence;
              sequence ++;
            }


            return FirestoreUtils.getDocumentsPromise(
                eventRef.collection("categories")
                    .whereEqualTo("type", "point")
                    .whereEqualTo("public", true)
                    .orderBy("displayOrder")
            );
          }
        })
        .then(new DonePipe<QuerySnapshot, MultipleResults, OneReject, MasterProgress>() {
          @Override
          public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(QuerySnapshot result) {
            Log.d(TAG, "got categories: " + result.getDocuments().size());
            if (callback != null){
              callback.onProgress(0.1f);
            }

            // Categories that fail to convert or convert to null are skipped silently; each kept
            // category gets an empty activity list so later stages can add to it without null
            // checks.
            for (DocumentSnapshot ds : result.getDocuments()) {
              Category category = null;
              try {
                category = Category.toObject(ds);
              } catch (Exception e){
                continue;
              }
              if (category == null) continue;
              category.setId(ds.getId());
              categories.add(category);

              activities.put(ds.getId(), new ArrayList<DocumentSnapshot>());
            }

            // With no usable category the chain is rejected with null, which the fail handler
            // turns into the "No point-o classes" message.
            if (categories.size() == 0){
              return new DeferredObject<MultipleResults, OneReject, MasterProgress>()
                  .reject(null);
            }

            // One query per category for finished activities, best score first and shorter
            // duration breaking ties; this order is what the ranking in the done handler relies
            // on.
            List<Promise<QuerySnapshot, Exception, Void>> activityPromises = new ArrayList<>();
            for (Category category : categories) {
              Query query = FirestoreUtils.getRootCollection("activities")
                  .whereEqualTo("event", eventRef.getId())
                  .whereEqualTo("category", category.getId())
                  .whereEqualTo("status", "finished")
                  .orderBy("score", Query.Direction.DESCENDING)
                  .orderBy("duration");

              activityPromises.add(FirestoreUtils.getDocumentsPromise(query));
            }
            Promise[] ps = activityPromises.toArray(new Promise[]{});

            // Waits for all category queries together; the results come back indexed in the same
            // order the promises were added.
            return new AndroidDeferredManager()
                .when(ps);
          }
        }).then(new DonePipe<MultipleResults, MultipleResults, OneReject, MasterProgress>() {
          @Override
          public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(MultipleResults resultH) {

            if (callback != null){
              callback.onProgress(0.2f);
            }

            // Index i of the combined results lines up with categories.get(i) because both lists
            // were built in the same loop order.
            for (int i = 0; i < resultH.size(); i++) {
              QuerySnapshot result =
                  (QuerySnapshot) resultH.get(i).getResult();
              Category category = categories.get(i);
              Log.d(TAG, "got finished activities " + category.getId() + " " + result.getDocuments().size());
              List<DocumentSnapshot> activityList = activities.get(category.getId());
              for (DocumentSnapshot ds : result.getDocuments()) {
                Date started = ds.getDate("startDate");
                // Activities started before startDate2 or after endDate2 are dropped; with a null
                // bound that side is not filtered.
                if (startDate2 != null && started.before(startDate2)){
                  continue;
                }
                if (endDate2 != null && started.after(endDate2)){
                  continue;
                }

                activityList.add(ds);
                // userIds is a set, so a runner with activities in several categories is fetched
                // only once.
                userIds.add(ds.getString("user"));
              }
            }

            // Cancelled activities are queried separately and appended after the finished ones, so
            // within each category every DNF entry comes after the ranked runners.
            List<Promise<QuerySnapshot, Exception, Void>> activityPromises = new ArrayList<>();
            for (Category category : categories) {
              Query query = FirestoreUtils.getRootCollection("activities")
                  .whereEqualTo("event", eventRef.getId())
                  .whereEqualTo("category", category.getId())
                  .whereEqualTo("status", "cancelled")
                  .orderBy("score", Query.Direction.DESCENDING)
                  .orderBy("duration");

              activityPromises.add(FirestoreUtils.getDocumentsPromise(query));
            }
            Promise[] ps = activityPromises.toArray(new Promise[]{});

            return new AndroidDeferredManager().when(ps);
          }
        })
        .then(new DonePipe<MultipleResults, DocumentSnapshot, Exception, Void>() {
          @Override
          public Promise<DocumentSnapshot, Exception, Void> pipeDone(MultipleResults resultH) {

            if (callback != null){
              callback.onProgress(0.3f);
            }

            for (int i = 0; i < resultH.size(); i++) {
              QuerySnapshot result =
                  (QuerySnapshot) resultH.get(i).getResult();
              Category category = categories.get(i);
              Log.d(TAG, "got cancelled activities " + category.getId() + " "
                  + result.getDocuments().size());
              List<DocumentSnapshot> activityList = activities.get(category.getId());
              for (DocumentSnapshot ds : result.getDocuments()) {
                Date started = ds.getDate("startDate");
                if (startDate2 != null && started.before(startDate2)){
                  continue;
                }
                if (endDate2 != null && started.after(endDate2)){
                  continue;
                }
                activityList.add(ds);
                userIds.add(ds.getString("user"));
              }
            }

            // No runner left after filtering rejects the chain with a "No results." exception.
            if (userIds.size() == 0){
              return new DeferredObject<DocumentSnapshot, Exception, Void>()
                  .reject(new Exception("No results."));
            }

            final Map<String, Promise<DocumentSnapshot, Exception, Void>> promiseMap =
                new HashMap<>();
            for (String userId : userIds){
              DocumentReference ref =
                  FirestoreUtils.getRootCollection("users").document(userId);
              promiseMap.put(userId, FirestoreUtils.getDocumentPromise(ref));
            }

            final float[] progress = new float[]{0.3f};

            // Starts from an already-resolved promise and chains one step per user, so users are
            // stored and progress is reported one after another rather than all at once.
            Promise<DocumentSnapshot, Exception, Void> p =
                new DeferredObject<DocumentSnapshot, Exception, Void>().resolve(null).promise();
            for (final String userId : promiseMap.keySet()){
              p = p.then(new DonePipe<DocumentSnapshot, DocumentSnapshot, Exception, Void>() {
                @Override
                public Promise<DocumentSnapshot, Exception, Void> pipeDone(DocumentSnapshot result) {
                  return promiseMap.get(userId).then(new DoneCallback<DocumentSnapshot>() {
                    @Override
                    public void onDone(DocumentSnapshot result) {
                      Log.d(TAG, "got user " + userId);
                      users.put(userId, result);

                      // Each user adds an equal share of 0.3, taking progress from 0.3 to 0.6;
                      // with 4 users each step adds 0.075.
                      progress[0] += 0.3f / (float)promiseMap.size();
                      if (callback != null){
                        callback.onProgress(progress[0]);
                      }
                    }
                  });
                }
              });
            }

            return p;
          }
        })
        .then(new DonePipe<DocumentSnapshot, QuerySnapshot, Exception, Void>() {
          @Override
          public Promise<QuerySnapshot, Exception, Void> pipeDone(DocumentSnapshot result) {

            final Map<String, Promise<QuerySnapshot, Exception, Void>> promiseMap =
                new HashMap<>();

            // Collects one visits query per kept activity, keyed by activity id, so visitsList can
            // be looked up per runner when the XML is written.
            for (Category category : categories) {
              List<DocumentSnapshot> activityList = activities.get(category.getId());
              for (DocumentSnapshot ds : activityList) {
                Query query = ds.getReference().collection("visits")
                    .orderBy("timestamp");
                promiseMap.put(ds.getId(),
                    FirestoreUtils.getDocumentsPromise(query));
              }

              // The count in each class line includes both finished and cancelled activities that
              // passed the date filter.
              summary.append("Class: ")
                  .append(category.getName())
                  .append(" (")
                  .append(activityList.size())
                  .append(")")
                  .append("\n");
            }

            // Same sequential chaining as for users; progress moves from 0.6 to 0.9 over all
            // activities.
            final float[] progress = new float[]{0.6f};

            Promise<QuerySnapshot, Exception, Void> p =
                new DeferredObject<QuerySnapshot, Exception, Void>().resolve(null).promise();
            for (final String activityId : promiseMap.keySet()){
              p = p.then(new DonePipe<QuerySnapshot, QuerySnapshot, Exception, Void>() {
                @Override
                public Promise<QuerySnapshot, Exception, Void> pipeDone(QuerySnapshot result) {
                  return promiseMap.get(activityId).then(new DoneCallback<QuerySnapshot>() {
                    @Override
                    public void onDone(QuerySnapshot result) {
                      Log.d(TAG, "got visits " + result.getDocuments().size());
                      visitsList.put(activityId, result);

                      progress[0] += 0.3f / (float)promiseMap.size();
                      if (callback != null){
                        callback.onProgress(progress[0]);
                      }
                    }
                  });
                }
              });
            }

            return p;
          }
        })
        .done(new DoneCallback<QuerySnapshot>() {
          @Override
          public void onDone(QuerySnapshot result) {

            // Reports the same "No point-o classes" message as the fail handler when no category
            // was loaded.
            if (categories.size() == 0){
              if (callback != null) {
                callback.onDone(null, null, new Exception("No point-o classes found in the event."));
              }
              return;
            }

            Element classesElem = document.createElement("classes");
            rootElem.appendChild(classesElem);
            for (Category category : categories) {
              // A category whose course was not among the point courses loaded earlier gets no
              // class element, and its runners are left out of the file.
              Course course = courses.get(category.getCourse());
              if (course == null) continue;
              Element classElem = document.createElement("class");
              classElem.setAttribute("name", category.getName());
              classElem.setAttribute("controls", "" + course.getSortedControlIds().size());
              classElem.setAttribute("course", "" + course.seq);
              classesElem.appendChild(classElem);

              // count is each runner's position, and rank holds the last rank given. For
              // score/duration pairs (10,300), (10,300), (8,200) the ranks are 1, 1, 3: the tie
              // reuses rank, and the next runner takes count.
              int rank = 1;
              int count = 1;
              DocumentSnapshot lastActivity = null;

              List<DocumentSnapshot> activityList =
                  activities.get(category.getId());
              for (DocumentSnapshot ds : activityList) {
                String rankStr;
                // ties in score and duration share the same rank
                if (lastActivity != null &&
                    Objects.equals(lastActivity.getLong("score"), ds.getLong("score")) &&
                    Objects.equals(lastActivity.getLong("duration"), ds.getLong("duration"))) {
                  rankStr = "" + rank;
                } else {
                  rankStr = "" + count;
                  rank = count;
                }
                count ++;

                Date started = ds.getDate("startDate");

                String resultStr;
                // Finished runners get their duration as the result; cancelled ones get "DNF" and
                // no rank attribute, although count and lastActivity still move on.
                if ("finished".equals(ds.getString("status"))) {
                  resultStr = MathUtils.stringifySecondCount(ds.getLong("duration"));
                } else {
                  resultStr = "DNF";
                  rankStr = null;
                }

                String userId = ds.getString("user");
                DocumentSnapshot user = users.get(userId);
                String userName = null;
                if (user != null) {
                  // A missing user document or an empty display name both become "(none)".
                  userName = UserUtils.getDisplayName(user.getData(), eventRef.getId());
                }
                if (TextUtils.isEmpty(userName)) {
                  userName = "(none)";
                }

                Element comp01Elem = document.createElement("runner");
                comp01Elem.setAttribute("name", userName);
                comp01Elem.setAttribute("id", userId);
                comp01Elem.setAttribute("start",
                    DateFormat.format("HH:mm:ss", started).toString());
                comp01Elem.setAttribute("result", resultStr);

                if (!TextUtils.isEmpty(rankStr)) {
                  comp01Elem.setAttribute("rank", rankStr);
                }
                classElem.appendChild(comp01Elem);

                QuerySnapshot visits = visitsList.get(ds.getId());
                // n visits, ordered by timestamp, give n - 1 legs numbered from 1; zero or one
                // visit gives no leg.
                for (int i = 0; i < visits.getDocuments().size() - 1; i ++) {
                  DocumentSnapshot from = visits.getDocuments().get(i);
                  DocumentSnapshot to = visits.getDocuments().get(i + 1);
                  Date fromDate = from.getDate("timestamp");
                  Date toDate = to.getDate("timestamp");
                  // Leg time is the gap in seconds, rounded, and at least 1; 2500 ms gives 3 and
                  // 400 ms gives 1.
                  long laptime = Math.max(1, Math.round((toDate.getTime() - fromDate.getTime()) / 1000f));

                  Element lapElem = document.createElement("leg");
                  lapElem.setAttribute("index", "" + (i + 1));
                  lapElem.setAttribute("laptime", MathUtils.stringifySecondCount(laptime));
                  comp01Elem.appendChild(lapElem);
                }

                lastActivity = ds;
              }
            }

            Element coursesElem = document.createElement("courses");
            rootElem.appendChild(coursesElem);

            // Unit numbers start at 101 and are given per distinct control id across all courses,
            // so a shared control keeps one number: course A with x, y gets 101, 102, and course B
            // with y, z gets 102, 103.
            int unitCount = 101;
            Map<String, Integer> controlUnitMap = new HashMap<>();
            for (Course course : courses.values()) {
              Element courseElem = document.createElement("course");
              courseElem.setAttribute("number", "" + course.seq);
              courseElem.setAttribute("controls", "" + course.getSortedControlIds().size());
              coursesElem.appendChild(courseElem);

              int i = 0;
              for (String controlId : course.getSortedControlIds()) {
                i ++;
                Integer unitNumber = controlUnitMap.get(controlId);
                if (unitNumber == null) {
                  unitNumber = unitCount ++;
                  controlUnitMap.put(controlId, unitNumber);
                }

                Element controlElem = document.createElement("control");
                controlElem.setAttribute("index", "" + i);
                controlElem.setAttribute("unit-number", "" + unitNumber);
                courseElem.appendChild(controlElem);
              }
            }

            // success decides whether the final onDone with the file is sent; each catch branch
            // has already reported its own error.
            boolean success = false;
            File file = null;
            try {
              // The file goes to the app cache directory as lap_<timestamp>.lxm, and the
              // Transformer writes the whole DOM document into it.
              String filename = "lap_" + Strings.getTimestampString() + ".lxm";
              String fullPath = applicationContext.getCacheDir().toString() + "/" + filename;
              file = new File(fullPath);
              file.createNewFile();

              TransformerFactory transformerFactory = TransformerFactory.newInstance();
              Transformer transformer = transformerFactory.newTransformer();
              DOMSource source = new DOMSource(document);
              transformer.transform(source, new StreamResult(file));
              success = true;
            } catch (IOException e) {
              e.printStackTrace();
              if (callback != null) {
                callback.onDone(null, null, e);
              }
            } catch (TransformerConfigurationException e) {
              e.printStackTrace();
              if (callback != null) {
                callback.onDone(null, null, e);
              }
            } catch (TransformerException e) {
              e.printStackTrace();
              if (callback != null) {
                callback.onDone(null, null, e);
              }
            } catch (Exception e) {
              e.printStackTrace();
              if (callback != null) {
                callback.onDone(null, null, e);
              }
            }

            // Progress ends at 1.0 only on a successful write, just before the file and summary
            // are delivered.
            if (success){
              if (callback != null){
                callback.onProgress(1.0f);
                callback.onDone(file, summary.toString(), null);
              }
            }
          }
        })
        .fail((FailCallback) new FailCallback<Object>() {
          @Override
          public void onFail(Object reject) {
            // The rejection reason is used as-is when it is an Exception, wrapped in a new
            // Exception using its string form otherwise, and treated as absent when null.
            Object rejected = FirestoreUtils.getRejectReason(reject);
            Exception result = rejected instanceof Exception ? (Exception) rejected
                : rejected == null ? null : new Exception(String.valueOf(rejected));
            if (result != null) {
              result.printStackTrace();
              if (callback != null) {
                callback.onDone(null, null, result);
              }
            } else {
              if (callback != null) {
                // A null reason comes from the empty-categories rejection above, so this message
                // matches that case; any other null reason is reported as "Error".
                String message = categories.size() == 0 ? "No point-o classes found in the event." : "Error";
                callback.onDone(null, null, new Exception(message));
              }
            }
          }
        });
  }

}
