/*
 * Mirrors a Run and its Punches into one in-memory Activity and its Visit records. Each change is
 * written first to local preferences through RenriRexPreferences and then handed to UploadManager.
 * saveNewRun or setCurrentActivity must run first to set the current activity. updateRun,
 * savePunch, the three update methods, deleteCurrentActivity and checkRunningStatusAndFinishRun
 * return early while it is null. finishRun and checkRunningStatusAndFinishRun clear the saved
 * activity from preferences once the upload succeeds or the server says the run is no longer
 * running.
 */
package jp.co.renrirex.playground.map.firestore;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Date;

import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.BooleanCallback;

public class DataManager {
    private static final String TAG = "DataManager";
    /**
     * Eagerly created singleton, so every caller shares the one mCurrentActivity below.
     */
    private static final DataManager sInstance = new DataManager();

    /**
     * The activity being recorded. It is mutated in place by the later methods, so each save and
     * upload carries the cumulative state rather than a delta.
     */
    private Activity mCurrentActivity = null;

    private DataManager() {
    }

    public static DataManager getInstance() {
        return sInstance;
    }

    /**
     * Builds a fresh Activity from the run's course and event fields and zeroes the counters that
     * updateRun and finishRun later overwrite. It then saves locally, uploads with the wait flag
     * set to true, and finally writes the new id back into the run. The id is fetched before
     * anything else so the same id reaches preferences, the upload and the run.
     */
    public void saveNewRun(Run run) {
        boolean isTest = run.getIsTest();
        String activityId = UploadManager.getInstance().prepareNewAcvitity(isTest);
        Activity activity = new Activity();
        // Becomes current before its fields are filled; because this is the same object, the saves
        // below still see every filled value.
        mCurrentActivity = activity;
        activity.activityId = activityId;
        activity.startTime = run.getStartDate();
        activity.courseId = run.getCourseId();
        activity.courseType = run.getCourseType();
        activity.numControlSpots = run.getNumControlSpots();
        activity.categoryId = run.getCategoryId();
        activity.eventId = run.getEventId();
        activity.userId = run.getUserId();
        activity.categoryName = run.getCategoryName();
        activity.eventName = run.getEventName();
        activity.country = run.getCountry();
        activity.subdivision = run.getSubdivision();
        activity.lv2division = run.getLv2division();
        activity.status = run.getStatusName();
        activity.livePrivacy = run.getLivePrivacyName();
        activity.autoCheckEnabled = run.isAutoPhotoCheckEnabled();
        activity.entryNumber = run.getEntryNumber();
        activity.teamSize = run.getTeamSize();
        activity.locationTrackingMode = run.getLocationTrackingMode();
        activity.paceReferenceActivityId = run.getPaceReferenceActivityId();
        activity.duration = 0;
        activity.distance = 0.0;
        activity.score = 0;
        activity.grossScore = 0;
        activity.quizScore = 0;
        activity.numActualPunches = 0;
        activity.courseDurationSecs = run.getCourseDurationSecs();
        activity.penaltyPerMinute = run.getPenaltyPerMinute();
        // source and importTime are set only for runs with a non-empty source; for other runs both
        // stay unset.
        if (!TextUtils.isEmpty(run.getSource())) {
            activity.source = run.getSource();
            activity.importTime = new Date();
        }
        activity.isPublic = run.getIsPublic();
        activity.isPaid = run.getIsPaid();
        activity.isTest = isTest;
        RenriRexPreferences.getInstance().saveActivity(activity);
        // The true argument is the shouldWaitForServer flag that updateRun takes as a parameter.
        UploadManager.getInstance().updateActivity(activity, true);

        run.setActivityId(activityId);
    }

    /**
     * Adopts an existing Activity as current and points UploadManager at the same id and test
     * flag, so later uploads target that activity.
     */
    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
        UploadManager.getInstance().setCurrentActivityId(activity.activityId, activity.isTest);
    }

    /**
     * Copies the run's progress fields onto the current activity, saves locally, then uploads,
     * passing shouldWaitForServer through unchanged.
     */
    public void updateRun(Run run, boolean shouldWaitForServer) {
        if (mCurrentActivity == null) {
            Log.e(TAG, "current activity is null");
            return;
        }

        mCurrentActivity.endTime = run.getFinishDate();
        mCurrentActivity.duration = run.getDurationSecsInt();
        mCurrentActivity.isPaused = run.isPaused();
        mCurrentActivity.distance = run.getDistanceMeters();
        mCurrentActivity.score = run.getScore();
        mCurrentActivity.grossScore = run.getGrossScore();
        mCurrentActivity.quizScore = run.getQuizScore();
        mCurrentActivity.numActualPunches = run.getNumActualPunches();
        mCurrentActivity.status = run.getStatusName();
        mCurrentActivity.entryNumber = run.getEntryNumber();
        mCurrentActivity.skipped = run.isSkipped();
        // durationAt records when duration was sampled. If the run starts in the future, the start
        // date is used instead of now: a run starting at 10:05 that is updated at 10:00 gets
        // durationAt 10:05.
        if (run.getStartDate() != null && run.getStartDate().after(new Date())) {
            mCurrentActivity.durationAt = run.getStartDate();
        } else {
            mCurrentActivity.durationAt = new Date();
        }

        RenriRexPreferences.getInstance().saveActivity(mCurrentActivity);
        UploadManager.getInstance().updateActivity(mCurrentActivity, shouldWaitForServer);
    }

    /**
     * Asks the server whether the current activity still reads as running. If it does, the run is
     * finished with no callback; if not, only the locally saved activity is cleared. On an error
     * nothing changes, so the local copy stays for a later check.
     */
    public void checkRunningStatusAndFinishRun(final Run r) {
        Log.d(TAG, "checkRunningStatusAndFinishRun " + r.getStatus());

        if (mCurrentActivity == null) {
            return;
        }
        UploadManager.getInstance().isActivityRunningOnServer(mCurrentActivity, new BooleanCallback() {
            @Override
            public void done(boolean isRunning, Exception e) {
                if (e != null) {
                    return;
                }
                Log.d(TAG, "checkRunningStatusAndFinishRun isRunning " +  isRunning);

                if (isRunning) {
                    finishRun(r, null);
                } else {
                    RenriRexPreferences.getInstance().clearActivity();
                }
            }
        });
    }

    /**
     * The end time falls back from the finish date to the cancel date, then to now, and isPaused
     * is forced to false. The local copy is cleared only when the upload reports success, so after
     * a failure it stays in preferences. The caller's callback gets the same result and error
     * either way.
     */
    public void finishRun(Run run, final BooleanCallback booleanCallback) {
        Date finishDate = run.getFinishDate();
        if (finishDate == null) {
            finishDate = run.getCancelDate();
        }
        if (finishDate == null) {
            finishDate = new Date();
        }
        mCurrentActivity.endTime = finishDate;
        mCurrentActivity.duration = run.getDurationSecsInt();
        mCurrentActivity.durationAt = new Date();
        mCurrentActivity.isPaused = false;
        mCurrentActivity.distance = run.getDistanceMeters();
        mCurrentActivity.score = run.getScore();
        mCurrentActivity.grossScore = run.getGrossScore();
        mCurrentActivity.quizScore = run.getQuizScore();
        mCurrentActivity.numActualPunches = run.getNumActualPunches();
        mCurrentActivity.status = run.getStatusName();
        mCurrentActivity.entryNumber = run.getEntryNumber();
        mCurrentActivity.skipped = run.isSkipped();

        RenriRexPreferences.getInstance().saveActivity(mCurrentActivity);

        final boolean shouldWaitForServer = false;
        UploadManager.getInstance().updateActivity(mCurrentActivity, shouldWaitForServer, new BooleanCallback() {
            @Override
            public void done(boolean b, Exception e) {
                if (b) {
                    RenriRexPreferences.getInstance().clearActivity();
                }
                if (booleanCallback != null) {
                    booleanCallback.done(b, e);
                }
            }
        });
    }

    /**
     * Turns a punch into a Visit, copying identity fields from the current activity so each visit
     * carries its own course, event and user. The visit is appended to the activity and saved
     * locally, then uploaded, and finally the activity itself is re-uploaded without waiting.
     */
    public void savePunch(Punch punch) {
        if (mCurrentActivity == null) {
            return;
        }

        Visit visit = new Visit();
        Location location = punch.getUserLocation();
        // Without a user location, latitude, longitude and altitude stay unset on the visit.
        if (location != null) {
            visit.latitude = location.getLatitude();
            visit.longitude = location.getLongitude();
            visit.altitude = location.getAltitude();
        }
        visit.userDistance = punch.getUserDistance();
        visit.distance = punch.getDistance();
        visit.timestamp = punch.getTimestamp();
        visit.split = punch.getSplitSecs();
        visit.userId = mCurrentActivity.userId;
        visit.country = mCurrentActivity.country;
        visit.courseId = mCurrentActivity.courseId;
        visit.courseType = mCurrentActivity.courseType;
        visit.categoryId = mCurrentActivity.categoryId;
        visit.eventId = mCurrentActivity.eventId;
        visit.entryNumber = mCurrentActivity.entryNumber;
        // Only a team size above one marks scores as combined; sizes 0 and 1 leave the field at
        // its default.
        if (mCurrentActivity.teamSize > 1) {
            visit.combineTeamScores = true;
        }
        visit.isTest = mCurrentActivity.isTest;
        Spot spot = punch.getSpot();
        visit.spotId = spot.getSpotId();
        visit.type = spot.getTypeName();
        visit.number = spot.getNumber();
        visit.autoCheckEnabled = mCurrentActivity.autoCheckEnabled;
        visit.referenceImageUrl = spot.getImageUrl();
        // The optional pause, image and quiz fields are copied only when present, so absent values
        // never overwrite defaults.
        if (punch.getPause() != null) {
            visit.pause = punch.getPause();
        }
        if (punch.getPauseStartDate() != null) {
            visit.pauseStartDate = punch.getPauseStartDate();
        }
        if (punch.getPauseEndDate() != null) {
            visit.pauseEndDate = punch.getPauseEndDate();
        }
        if (punch.getImageUrl() != null) {
            visit.imageUrl = punch.getImageUrl();
        }
        if (punch.getQuizAnswer() != null) {
            visit.quizAnswer = punch.getQuizAnswer();
            // Correctness is stored as 1 or 0 rather than as a boolean.
            visit.quizCorrect = punch.isQuizCorrect() ? 1 : 0;
            visit.quizPoint = punch.getQuizPoint();
        }
        visit.skipped = punch.isSkipped();

        mCurrentActivity.addVisit(visit);
        RenriRexPreferences.getInstance().saveActivity(mCurrentActivity);
        UploadManager.getInstance().uploadVisit(visit);
        // visitId is used as a Firestore document path; if the upload left it null, the punch gets
        // no reference.
        if (visit.visitId != null) {
            punch.setVisitRef(FirebaseFirestore.getInstance().document(visit.visitId));
        }

        final boolean shouldWaitForServer = false;
        UploadManager.getInstance().updateActivity(mCurrentActivity, shouldWaitForServer);
    }

    /**
     * Sends the pause dates to the server, then mirrors them into the local Visit found by spot id
     * and type name, marking its pause as "spot".
     */
    public void updatePauseDate(Punch punch) {
        if (mCurrentActivity == null) {
            return;
        }

        UploadManager.getInstance().updatePauseDate(punch);

        Spot spot = punch.getSpot();
        Visit visit = mCurrentActivity.getVisit(spot.getSpotId(), spot.getTypeName());
        visit.pause = "spot";
        visit.pauseStartDate = punch.getPauseStartDate();
        visit.pauseEndDate = punch.getPauseEndDate();
        RenriRexPreferences.getInstance().saveActivity(mCurrentActivity);
    }

    /**
     * Same order as updatePauseDate: the server update is sent first, then the matching local
     * Visit gets the new image URL and is saved.
     */
    public void updateImageUrl(Punch punch) {
        if (mCurrentActivity == null) {
            return;
        }

        UploadManager.getInstance().updateImageUrl(punch);

        Spot spot = punch.getSpot();
        Visit visit = mCurrentActivity.getVisit(spot.getSpotId(), spot.getTypeName());
        visit.imageUrl = punch.getImageUrl();
        RenriRexPreferences.getInstance().saveActivity(mCurrentActivity);
    }

    /**
     * A null or empty answer is ignored entirely, so this method never clears a stored answer.
     */
    public void updateQuizAnswer(Punch punch) {
        if (mCurrentActivity == null) {
            return;
        }
        if (TextUtils.isEmpty(punch.getQuizAnswer())) {
            return;
        }

        UploadManager.getInstance().updateQuizAnswer(punch);

        Spot spot = punch.getSpot();
        Visit visit = mCurrentActivity.getVisit(spot.getSpotId(), spot.getTypeName());
        visit.quizAnswer = punch.getQuizAnswer();
        visit.quizCorrect = punch.isQuizCorrect() ? 1 : 0;
        visit.quizPoint = punch.getQuizPoint();
        RenriRexPreferences.getInstance().saveActivity(mCurrentActivity);
    }

    /**
     * Builds a LocationPoint from an Android Location. The timestamp is the fix time rather than
     * the wall clock, the start and end flags become 1 or 0, and speed is set only when the fix
     * has one. The current activity is attached as it stands, even if null.
     */
    public void uploadLocation(
            Location location, boolean isStartPoint, boolean isEndPoint,
            boolean publishLiveLocation) {

        if (location == null) {
            return;
        }

        LocationPoint p = new LocationPoint();
        p.latitude = location.getLatitude();
        p.longitude = location.getLongitude();
        p.altitude = location.getAltitude();
        p.timestamp = new Date(location.getTime());
        p.isStartPoint = isStartPoint ? 1 : 0;
        p.isEndPoint = isEndPoint ? 1 : 0;
        if (location.hasSpeed()) {
            p.speed = location.getSpeed();
        }
        p.activity = mCurrentActivity;

        UploadManager.getInstance().uploadLocationPoint(p, publishLiveLocation);
    }

    /**
     * Asks UploadManager to delete the current activity and clears the local copy at once, without
     * waiting for the result; mCurrentActivity itself stays set.
     */
    public void deleteCurrentActivity() {
        if (mCurrentActivity == null) {
            return;
        }

        UploadManager.getInstance().deleteActivity(mCurrentActivity);

        RenriRexPreferences.getInstance().clearActivity();
    }
}
