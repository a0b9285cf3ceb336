package jp.co.renrirex.playground.map.firestore;

import com.google.firebase.firestore.DocumentReference;

import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.util.BooleanCallback;

/**
 * Manages uploading activity, location point and visit data to Firestore.
 */
public class UploadManager {

    /**
     * Eager singleton. The DataUploader is looked up once at construction and used for every call.
     */
    private static final UploadManager sInstance = new UploadManager();

    private final DataUploader mUploader;

    private UploadManager() {
        mUploader = DataUploader.getInstance();
    }

    public static UploadManager getInstance() {
        return sInstance;
    }

    public void setCurrentActivityId(String activityId, boolean forLocalTest) {
        mUploader.setCurrentActivityId(activityId, forLocalTest);
    }

    public String getCurrentActivityId() {
        return mUploader.getCurrentActivityId();
    }

    public DocumentReference getCurrentActivityRef() {
        return mUploader.getCurrentActivityRef();
    }

    /**
     * Prepare uploading a new activity data to Firestore.
     */
    public String prepareNewAcvitity(boolean forLocalTest) {
        return mUploader.prepareUploadingNewActivity(forLocalTest);
    }

    /**
     * Check if activity to be updated exists on the server
     *
     * @param activity Activity
     * @param booleanCallback Receives the result
     */
    public void isActivityRunningOnServer(final Activity activity, final BooleanCallback booleanCallback) {
        // The wrapper lets callers pass a null callback, in which case the result and error are
        // discarded.
        mUploader.isActivityRunningOnServer(activity, new BooleanCallback() {
            @Override
            public void done(boolean result, Exception e) {
                if (booleanCallback != null) {
                    booleanCallback.done(result, e);
                }
            }
        });
    }

    /**
     * Fire-and-forget form: the outcome is not reported to the caller.
     */
    public void updateActivity(final Activity activity, final boolean forLocalTest) {
        updateActivity(activity, forLocalTest, null);
    }

    /**
     * Uploads additional information as fields to Firestore document for activity.
     */
    public void updateActivity(final Activity activity, final boolean forLocalTest, final BooleanCallback booleanCallback) {
        // set activity data to server
        mUploader.uploadAdditionalInformationsToActivity(activity, forLocalTest, new BooleanCallback() {
            @Override
            public void done(boolean result, Exception e) {
                if (booleanCallback != null) {
                    booleanCallback.done(result, e);
                }
            }
        });
    }

    public void uploadLocationPoint(LocationPoint point, boolean forLocalTest) {
        mUploader.uploadLocationPoint(point, forLocalTest);
    }

    public void uploadVisit(Visit visit) {
        mUploader.uploadVisit(visit);
    }

    /**
     * Uploads date information of pause during the activity to server.
     *
     * @param punch Corresponding checkpoint to assign pause dates to.
     */
    public void updatePauseDate(Punch punch) {
        // The punch must be non-null. Its stored visit reference decides which visit document gets
        // the pause dates.
        mUploader.updatePauseDateForVisit(punch.getVisitRef(), punch.getPause(),
                punch.getPauseStartDate(), punch.getPauseEndDate());
    }

    public void updateImageUrl(Visit visit) {
        mUploader.updateImageForVisit(visit);
    }

    public void updateImageUrl(final Punch punch) {
        // Uses the visit reference recorded on the punch when it was first uploaded.
        mUploader.updateImageForVisit(punch.getVisitRef(), punch.getImageUrl());
    }

    /**
     * Uploads quiz answer
     * @param punch Corresponding checkpoint to assign quiz answer for
     */
    public void updateQuizAnswer(Punch punch) {
        // Sends the answer, correctness and point together, so they stay consistent in one update.
        mUploader.updateQuizAnswerForVisit(punch.getVisitRef(), punch.getQuizAnswer(), punch.isQuizCorrect(), punch.getQuizPoint());
    }

    /**
     * Delete activity document from Firestore.
     * @param activity Activity
     */
    public void deleteActivity(Activity activity) {
        mUploader.deleteActivity(activity);
    }
}
