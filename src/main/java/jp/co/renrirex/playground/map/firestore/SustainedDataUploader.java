/*
 * Writes a run's summary, its checkpoint visits and its GPS samples as Firestore documents under
 * the "sustainedActivities" collection, keyed by the run's activity id. save writes the activity
 * document and can also write one visit, storing that visit's reference on the Punch.
 * updateImageForPunch and updateQuizAnswerForPunch then patch that visit in place, or fall back to
 * uploadPunch, which writes a whole new visit document when the punch holds no reference. Location
 * samples go to a "locationPoints" subcollection, and no Firestore task result is ever read.
 */
package jp.co.renrirex.playground.map.firestore;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;

/**
 * Uploads activity data to an independent activity collection.
 */
public class SustainedDataUploader {

    /**
     * Root collection name used both by save, through FirestoreUtils, and by uploadPunch and
     * uploadLocation, which build the path from FirebaseFirestore directly.
     */
    public static final String COLLECTION_ACTIVITIES = "sustainedActivities";

    /**
     * Eagerly created singleton; the class has no instance fields, so all per-visit state lives on
     * the Punch objects passed in.
     */
    private static final SustainedDataUploader sInstance = new SustainedDataUploader();

    private SustainedDataUploader() {
    }

    public static SustainedDataUploader getInstance() {
        return sInstance;
    }

    public void save(final Run result) {
        save(result, null);
    }

    /**
     * Writes nothing when no user is signed in or the run has no activity id, since that id is the
     * document key.
     */
    public void save(final Run result, final Punch punch) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // No user
            return;
        }
        if (result == null || result.getActivityId() == null) return;

        // Null or empty strings become "", so those keys are always present in the document; ids
        // such as startDate and user are written as returned.
        Map<String, Object> map = new HashMap<>();
        map.put("startDate", result.getStartDate());
        map.put("user", result.getUserId());
        // non-null fields
        map.put("course", stringOrEmpty(result.getCourseId()));
        map.put("courseType", stringOrEmpty(result.getCourseType()));
        map.put("category", stringOrEmpty(result.getCategoryId()));
        map.put("event", stringOrEmpty(result.getEventId()));
        map.put("categoryName", stringOrEmpty(result.getCategoryName()));
        map.put("eventName", stringOrEmpty(result.getEventName()));
        map.put("country", stringOrEmpty(result.getCountry()));
        map.put("subdivision", stringOrEmpty(result.getSubdivision()));
        map.put("lv2division", stringOrEmpty(result.getLv2division()));
        map.put("grossScore", result.getGrossScore());
        map.put("score", result.getScore());
        map.put("quizScore", result.getQuizScore());
        map.put("appVersion", Strings.getAppVersionString(RenriRexApplication.getInstance()));
        map.put("deviceId", RenriRexPreferences.getInstance().getOrCreateDeviceId());
        map.put("deviceInfo", DeviceUtils.getDeviceInfo());

        // set() without merge options replaces the whole document, so calling save again for the
        // same activity id overwrites every field from this map.
        CollectionReference activityColRef = FirestoreUtils.getRootCollection(COLLECTION_ACTIVITIES);
        DocumentReference activityRef = activityColRef.document(result.getActivityId());
        activityRef.set(map); // set document for activity

        // Without a punch only the activity document is written.
        if (punch == null) return;

        // upload visit document
        DocumentReference visitRef = activityRef.collection("visits").document();
        // Storing the new reference on the punch lets later image or quiz updates patch this same
        // visit instead of creating another.
        punch.setVisitRef(visitRef);
        Location userLocation = punch.getUserLocation();
        // The punch must carry a user location and a spot, as both are dereferenced without
        // checks.
        GeoPoint gp = new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude());
        Map<String, Object> visitMap = new HashMap<>();
        visitMap.put("location", gp);
        visitMap.put("timestamp", punch.getTimestamp());
        visitMap.put("userDistance", punch.getUserDistance());
        visitMap.put("spot", punch.getSpot().getSpotId());
        visitMap.put("type", punch.getSpot().getTypeName());
        visitMap.put("number", punch.getSpot().getNumber());
        visitMap.put("batteryLevel", DeviceUtils.getBatteryLevel(RenriRexApplication.getInstance()));
        if (punch.getImageUrl() != null) {
            visitMap.put("imageUrl", punch.getImageUrl());
        }
        if (punch.getQuizAnswer() != null) {
            visitMap.put("quizAnswer", punch.getQuizAnswer());
            // The boolean is stored as 1 or 0, matching the update path below and the int
            // quizCorrect field written for visits elsewhere.
            visitMap.put("quizCorrect", punch.isQuizCorrect() ? 1 : 0);
            visitMap.put("quizPoint", punch.getQuizPoint());
        }

        visitRef.set(visitMap);
    }

    /**
     * Update image URL for punch
     * @param punch Punch object
     * @param activityId Activity ID on server
     */
    public void updateImageForPunch(final Punch punch, final String activityId) {
        // Same sign-in guard as save; the punch itself must be non-null because it is dereferenced
        // next.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // No user
            return;
        }

        if (punch.getImageUrl() == null) {
            // No image url stored
            return;
        }

        // A stored reference means save already created the visit, so only imageUrl is changed;
        // the listener ignores the outcome.
        if (punch.getVisitRef() != null) {
            // update visit document
            punch.getVisitRef().update("imageUrl", punch.getImageUrl())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // nothing left to do
                        }
                    });
            return;
        } else {
            // upload whole punch data since there is no reference to punch
            uploadPunch(punch, activityId);
        }
    }

    /**
     * Update answer for quiz checkpoint
     * @param punch Punch object
     * @param activityId Activity ID on server
     */
    public void updateQuizAnswerForPunch(final Punch punch, final String activityId) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // No user
            return;
        }

        // The answer, correctness and point are written together, so a visit never holds an answer
        // without its score fields.
        if (punch.getQuizAnswer() == null) {
            // No quiz answer stored
            return;
        }

        if (punch.getVisitRef() != null) {
            // update visit document
            Map<String, Object> updates = new HashMap<>();
            updates.put("quizAnswer", punch.getQuizAnswer());
            updates.put("quizCorrect", punch.isQuizCorrect() ? 1 : 0);
            updates.put("quizPoint", punch.getQuizPoint());
            // update() patches only these three keys and keeps the other visit fields.
            punch.getVisitRef().update(updates);
            return;
        } else {
            // upload whole punch data since there is no reference to punch
            uploadPunch(punch, activityId);
        }
    }

    /**
     * Upload a checkpoint as visit
     * @param punch Punch object
     * @param activityId Activity ID on server
     */
    public void uploadPunch(final Punch punch, final String activityId) {
        // Unlike the other public methods, this one has no sign-in check, and activityId must be
        // non-null to form the path.
        final CollectionReference visitColRef = FirebaseFirestore.getInstance()
                .collection(COLLECTION_ACTIVITIES).document(activityId).collection("visits");

        // document() with no argument generates a new id, so each call adds a separate visit; the
        // punch is not given this reference, so a later update with no reference writes yet
        // another document.
        final DocumentReference visitRef = visitColRef.document();

        Location userLocation = punch.getUserLocation();
        GeoPoint gp = new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude());

        Map<String, Object> visitMap = new HashMap<>();
        visitMap.put("location", gp);
        visitMap.put("timestamp", punch.getTimestamp());
        visitMap.put("userDistance", punch.getUserDistance());
        visitMap.put("spot", punch.getSpot().getSpotId());
        visitMap.put("type", punch.getSpot().getTypeName());
        visitMap.put("number", punch.getSpot().getNumber());
        visitMap.put("batteryLevel", DeviceUtils.getBatteryLevel(RenriRexApplication.getInstance()));
        if (punch.getImageUrl() != null) {
            visitMap.put("imageUrl", punch.getImageUrl());
        }
        // Quiz fields are included only once an answer exists; a later updateQuizAnswerForPunch
        // supplies them when a reference is held.
        if (punch.getQuizAnswer() != null) {
            visitMap.put("quizAnswer", punch.getQuizAnswer());
            visitMap.put("quizCorrect", punch.isQuizCorrect() ? 1 : 0);
            visitMap.put("quizPoint", punch.getQuizPoint());
        }

        visitRef.set(visitMap);
    }

    /**
     * Upload a location point.
     *
     * @param location GPS location
     * @param activityId Activity ID on server
     */
    public void uploadLocation(final Location location, final String activityId) {
        final CollectionReference locationColRef = FirebaseFirestore.getInstance()
                .collection(COLLECTION_ACTIVITIES).document(activityId).collection("locationPoints");

        // Latitude and longitude must lie in the ranges GeoPoint accepts, from -90 to 90 and from
        // -180 to 180.
        GeoPoint gp = new GeoPoint(location.getLatitude(), location.getLongitude());
        Map<String, Object> updates = new HashMap<>();
        updates.put("location", gp);
        updates.put("speed", location.getSpeed());
        updates.put("altitude", location.getAltitude());
        // getTime() is epoch milliseconds, so 1000 becomes a Date one second after the epoch.
        updates.put("timestamp", new Date(location.getTime()));

        // add() assigns a generated id, so each sample becomes its own document and duplicate
        // calls store duplicate points.
        locationColRef.add(updates);
    }

    /**
     * Convert null or empty string to ""
     * @param str string
     * @return "" if str is null or empty, otherwise str
     */
    private String stringOrEmpty(String str) {
        // TextUtils.isEmpty is true for both null and length zero, so null gives "" and "abc"
        // gives "abc".
        if (TextUtils.isEmpty(str)) return "";

        return str;
    }
}
