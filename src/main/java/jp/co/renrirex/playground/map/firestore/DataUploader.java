/*
 * Keeps a reference to the current activity's Firestore document and writes to it and to its
 * "locationPoints" and "visits" subcollections. prepareUploadingNewActivity or
 * setCurrentActivityId must set that reference first. Every write method silently returns when no
 * Firebase user is signed in or the reference is null. Writes are fire-and-forget except where a
 * BooleanCallback reports the outcome. Visits get their document path assigned synchronously so
 * later updates can address them.
 */
package jp.co.renrirex.playground.map.firestore;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.util.ActivityUtils;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class DataUploader {
    private static final DataUploader sInstance = new DataUploader();

    /**
     * Shared target of all writes. It is replaced by prepareUploadingNewActivity or
     * setCurrentActivityId and cleared only after a successful delete of the same reference.
     */
    private DocumentReference mCurrentActivityRef;

    private DataUploader() {
    }

    public static DataUploader getInstance() {
        return sInstance;
    }

    /**
     * Generates an auto-id document reference locally in the activities collection chosen by
     * isTest; nothing is written yet. With no signed-in user it returns null and keeps the
     * previous reference.
     */
    public String prepareUploadingNewActivity(boolean isTest) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return null;
        }

        CollectionReference collection = FirestoreUtils.getActivitiesCollection(isTest);
        mCurrentActivityRef = collection.document();
        return mCurrentActivityRef.getId();
    }

    /**
     * Unlike prepareUploadingNewActivity, this sets the reference without checking for a signed-in
     * user.
     */
    public void setCurrentActivityId(String activityId, boolean isTest) {
        mCurrentActivityRef = FirestoreUtils.getActivitiesCollection(isTest).document(activityId);
    }

    public String getCurrentActivityId() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return null;
        }
        if (mCurrentActivityRef == null) {
            return null;
        }

        return mCurrentActivityRef.getId();
    }

    public DocumentReference getCurrentActivityRef() {
        return mCurrentActivityRef;
    }

    /**
     * Reads the current activity document from the server, bypassing the local cache. It reports
     * true only when the status field is exactly "running"; a missing document or status gives
     * false with no error. With no user or no reference it reports false with a generic exception.
     */
    public void isActivityRunningOnServer(
            Activity activity, final BooleanCallback booleanCallback) {

        if (getCurrentActivityId() == null) {
            if (booleanCallback != null) {
                booleanCallback.done(false, new Exception());
            }
            return;
        }

        mCurrentActivityRef.get(Source.SERVER)
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        String status = documentSnapshot.getString("status");
                        boolean b = "running".equals(status);
                        if (booleanCallback != null) {
                            booleanCallback.done(b, null);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (booleanCallback != null) {
                    booleanCallback.done(false, e);
                }
            }
        });
    }

    /**
     * Merges the activity's map into the current document, so fields missing from the map keep
     * their server values. Without updateEntryNumber, entryNumber is removed so any stored entry
     * number is not overwritten. The early returns never invoke the callback.
     */
    public void uploadAdditionalInformationsToActivity(
            Activity activity, boolean updateEntryNumber,
            final BooleanCallback booleanCallback) {

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        if (mCurrentActivityRef == null) {
            return;
        }

        Map<String, Object> map = activity.toMap();
        if (!updateEntryNumber) {
            map.remove("entryNumber");
        }
        mCurrentActivityRef.set(map, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (booleanCallback != null) {
                            booleanCallback.done(true, null);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (booleanCallback != null) {
                            booleanCallback.done(false, e);
                        }
                    }
        });
    }

    /**
     * Adds the point to "locationPoints". Only after that add succeeds, and only when publishLive
     * is true, are lastLocation, timestamp and battery level written onto the activity document
     * itself. The reference is captured first so a later change of mCurrentActivityRef cannot
     * redirect the live update. Failures are not reported.
     */
    public void uploadLocationPoint(final LocationPoint locationPoint, final boolean publishLive) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        if (mCurrentActivityRef == null) {
            return;
        }

        final DocumentReference activityRef = mCurrentActivityRef;
        activityRef.collection("locationPoints").add(locationPoint.toMap())
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        if (!publishLive) {
                            return;
                        }
                        GeoPoint g = new GeoPoint(locationPoint.latitude.doubleValue(), locationPoint.longitude.doubleValue());
                        Map<String, Object> map = new HashMap<>();
                        map.put("lastLocation", g);
                        map.put("timestamp", locationPoint.timestamp);
                        map.put("batteryLevel", DeviceUtils.getBatteryLevel(RenriRexApplication.getInstance().getApplicationContext()));
                        activityRef.update(map);
                    }
                });

    }

    /**
     * The document id is created locally, and its full path is stored in visitId before the
     * asynchronous set completes, so callers can reference the visit at once.
     */
    public void uploadVisit(Visit visit) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        if (mCurrentActivityRef == null) {
            return;
        }

        DocumentReference ref = mCurrentActivityRef.collection("visits").document();
        ref.set(visit.toMap());
        visit.visitId = ref.getPath();
    }

    /**
     * A visit with no visitId has never been uploaded, so it is uploaded whole instead; otherwise
     * only imageUrl is updated at the stored path.
     */
    public void updateImageForVisit(Visit visit) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        if (mCurrentActivityRef == null) {
            return;
        }

        if (visit.visitId == null) {
            uploadVisit(visit);
            return;
        }

        DocumentReference ref = FirebaseFirestore.getInstance().document(visit.visitId);
        updateImageForVisit(ref, visit.imageUrl);
    }

    /**
     * Only non-null arguments become fields; if all three are null, update gets an empty map.
     */
    public void updatePauseDateForVisit(
            DocumentReference ref, String pause, Date pauseStartDate, Date pauseEndDate) {

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        if (mCurrentActivityRef == null) {
            return;
        }
        if (ref == null) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        if (pause != null) {
            map.put("pause", pause);
        }
        if (pauseStartDate != null) {
            map.put("pauseStartDate", pauseStartDate);
        }
        if (pauseEndDate != null) {
            map.put("pauseEndDate", pauseEndDate);
        }
        ref.update(map);
    }

    /**
     * A null URL or reference is skipped, so this never clears an existing imageUrl.
     */
    public void updateImageForVisit(DocumentReference ref, String imageUrl) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        if (mCurrentActivityRef == null) {
            return;
        }
        if (imageUrl == null) {
            return;
        }
        if (ref == null) {
            return;
        }

        ref.update("imageUrl", imageUrl);
    }

    /**
     * Writes the answer, correctness and points together in a single update; a null answer or
     * reference sends nothing.
     */
    public void updateQuizAnswerForVisit(
            DocumentReference ref, String quizAnswer, boolean quizCorrect, int quizPoint) {

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        if (mCurrentActivityRef == null) {
            return;
        }
        if (quizAnswer == null) {
            return;
        }
        if (ref == null) {
            return;
        }

        ref.update(
                "quizAnswer", quizAnswer,
                "quizCorrect", quizCorrect,
                "quizPoint", quizPoint
        );
    }

    /**
     * Deletes only when the activity's id matches the current reference's id, so passing a stale
     * activity cannot remove whatever is current now. On success the reference is cleared only if
     * it still points at the deleted document; if it was replaced in the meantime, it stays.
     */
    public void deleteActivity(Activity activity) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        if (mCurrentActivityRef == null) {
            return;
        }
        if (activity == null) {
            return;
        }
        if (!mCurrentActivityRef.getId().equals(activity.activityId)) {
            return;
        }

        final DocumentReference deletingRef = mCurrentActivityRef;
        ActivityUtils.deleteActivity(deletingRef, new BooleanCallback() {
            @Override
            public void done(boolean b, Exception e) {
                if (b) {
                    if (mCurrentActivityRef == deletingRef) {
                        mCurrentActivityRef = null;
                    }
                } else {
                    Log.e("DataUploader", "Failed to delete activity", e);
                }
            }
        });
    }
}
