package jp.co.renrirex.playground.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.map.firestore.Activity;
import jp.co.renrirex.playground.map.firestore.DataManager;
import jp.co.renrirex.playground.map.firestore.Visit;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.LegLine;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class MapActivity extends BaseMessageMapActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener, Punchable {

    private AlertDialog mAlertDialog = null;

    private boolean mIsTeamScoreMode;
    private DocumentSnapshot mTeamActivitySnapshot;
    /**
     * This is the document id under "activities" that restoreActivityRemote loads.
     */
    private String mActivityIdToRestore;
    private Activity mActivityToRestore;
    private Run mRun;
    /**
     * Carried into the locally restored run, and lets an inactive category start anyway.
     */
    private boolean mIsTest = false;


    /**
     * Spots with a null or empty image URL are skipped.
     */
    private void preloadSpotImages() {
        for (Spot spot : mAllSpots) {
            String imageUrl = spot.getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                FirebaseStorageUtils.preloadImage(this, imageUrl);
            }
        }
    }

    /**
     * Sums the straight-line distances in meters between consecutive spots, in list order. For
     * example, legs of 120 m and 80 m give 200 m. A null list or fewer than two spots gives 0.
     */
    private double getTotalDistance() {
        double distance = 0.;
        if ((mAllSpots) == null || mAllSpots.size() < 2) return 0.;

        Spot prevSpot = null;
        for (Spot spot : mAllSpots) {
            if (prevSpot == null) {
                prevSpot = spot;
                continue;
            }
            Location prevLoc = prevSpot.getLocation();
            distance += prevLoc.distanceTo(spot.getLocation());
            prevSpot = spot;
        }

        return distance;
    }

    private void restoreActivityRemote() {
        Log.d("MapActivity", "restoreActivityRemote");
        final DocumentReference actRef = FirestoreUtils.getRootCollection("activities").document(mActivityIdToRestore);
        Task<QuerySnapshot> actTask = actRef.get()
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable DocumentSnapshot snapshot) throws Exception {
                        // A missing snapshot resolves the chain with null. The next step then
                        // skips rebuilding, and the success listener still runs.
                        if (snapshot == null) {
                            return Tasks.forResult(null);
                        }

                        Log.d("MapActivity", "activity snapshot:" + snapshot.getId());

                        mRun = new Run();
                        mRun.setActivityId(mActivityIdToRestore);
                        mRun.setCourseId(mCourse.getId());
                        mRun.setCourseType(mCourse.getType());
                        mRun.setCategoryId(mCategoryId);
                        mRun.setCategoryName(mCategory.getName());
                        mRun.setEventId(mEventId);
                        mRun.setEventName(mEvent.getName());
                        mRun.setCountry(mEvent.getCountry());
                        mRun.setSubdivision(mEvent.getSubdivision());
                        mRun.setLv2division(mEvent.getLv2division());
                        mRun.setUserId(FirebaseAuth.getInstance().getUid());
                        mRun.setNumControlSpots(mCourse.getNumControlSpots());
                        // Converts minutes to seconds, e.g. 90 minutes gives 5400 seconds.
                        mRun.setCourseDurationSecs(mCategory.getDurationMinutes() * 60);
                        mRun.setPenaltyPerMinute(mCategory.getPenaltyPerMinute());
                        mRun.setLivePrivacy(Run.LivePrivacy.UNKNOWN);
                        // The run is public only when no entry, no permissions and no "view"
                        // ticket are required, and the event itself is public.
                        mRun.setIsPublic(!mEvent.isEntryRequired()
                                && !mEvent.getPermissionsEnabled()
                                && !"view".equals(mEvent.getTicketRequired())
                                && mEvent.isPublic());
                        mRun.setIsPaid(mCategory.hasPaidItem());
                        mRun.setIsTest(false);

                        Date startDate = snapshot.getDate("startDate");
                        mRun.setStartDate(startDate);

                        Double distance = snapshot.getDouble("distance");
                        if (distance != null) {
                            mRun.setDistanceMeters(distance);
                        }

                        // Falls back to the locally cached entry number when the document has
                        // none.
                        Long number = snapshot.getLong("entryNumber");
                        if (number != null) {
                            mRun.setEntryNumber(number.intValue());
                        } else {
                            mRun.setEntryNumber(CurrentUserInfo.getInstance().getEntryNumber(mEventId));
                        }

                        mRun.setTeamSize(mCategory.getTeamSize());
                        mRun.setLocationTrackingMode(mCategory.getLocationTrackingMode());
                        mRun.setPaceReferenceActivityId(snapshot.getString("paceReferenceActivityId"));
                        mRun.setAutoPhotoCheckEnabled(mEvent.isAutoPhotoCheckEnabled());

                        mActivityToRestore = new Activity();
                        mActivityToRestore.activityId = mActivityIdToRestore;
                        mActivityToRestore.startTime = mRun.getStartDate();
                        mActivityToRestore.courseId = mRun.getCourseId();
                        mActivityToRestore.courseType = mRun.getCourseType();
                        mActivityToRestore.categoryId = mRun.getCategoryId();
                        mActivityToRestore.eventId = mRun.getEventId();
                        mActivityToRestore.userId = mRun.getUserId();
                        mActivityToRestore.categoryName = mRun.getCategoryName();
                        mActivityToRestore.eventName = mRun.getEventName();
                        mActivityToRestore.country = mRun.getCountry();
                        mActivityToRestore.subdivision = mRun.getSubdivision();
                        mActivityToRestore.lv2division = mRun.getLv2division();
                        // A remotely restored activity is always marked running and non-test,
                        // whatever the stored document holds.
                        mActivityToRestore.status = "running";
                        mActivityToRestore.livePrivacy = null;
                        mActivityToRestore.isPublic = mRun.getIsPublic();
                        mActivityToRestore.isPaid = mRun.getIsPaid();
                        mActivityToRestore.isTest = false;
                        mActivityToRestore.skipped = mRun.isSkipped();
                        mActivityToRestore.entryNumber = mRun.getEntryNumber();
                        mActivityToRestore.teamSize = mRun.getTeamSize();
                        mActivityToRestore.locationTrackingMode = mRun.getLocationTrackingMode();
                        mActivityToRestore.paceReferenceActivityId = mRun.getPaceReferenceActivityId();

                        // This is set before the visit query runs, so the current activity stays
                        // registered even if that query fails.
                        DataManager.getInstance().setCurrentActivity(mActivityToRestore);

                        // Visits are fetched oldest first, so punches are added to the run in the
                        // order they were made.
                        return actRef.collection("visits")
                                .orderBy("timestamp").get();

                    }
                });

        actTask.onSuccessTask(new SuccessContinuation<QuerySnapshot, Object>() {
            @NonNull
            @Override
            public Task<Object> then(@Nullable QuerySnapshot querySnapshot) throws Exception {
                if (querySnapshot == null) {
                    return Tasks.forResult(null);
                }

                Log.d("MapActivity", "visit snapshots:" + querySnapshot.getDocuments().size());

                List<Visit> visits = new ArrayList<>();
                for (DocumentSnapshot ds : querySnapshot.getDocuments()) {
                    Visit visit = new Visit();

                    GeoPoint geo = ds.getGeoPoint("location");
                    if (geo != null) {
                        visit.latitude = geo.getLatitude();
                        visit.longitude = geo.getLongitude();
                    }

                    Double altitude = ds.getDouble("altitude");
                    if (altitude != null) {
                        visit.altitude = altitude;
                    }

                    Double userDistance = ds.getDouble("userDistance");
                    if (userDistance != null) {
                        visit.userDistance = userDistance;
                    }

                    Double distance = ds.getDouble("distance");
                    if (distance != null) {
                        visit.distance = distance;
                    }

                    Date timestamp = ds.getDate("timestamp");
                    visit.timestamp = timestamp;

                    String userId = ds.getString("user");
                    visit.userId = userId;

                    String spotId = ds.getString("spot");
                    visit.spotId = spotId;

                    String type = ds.getString("type");
                    visit.type = type;

                    Long number = ds.getLong("number");
                    if (number != null) {
                        visit.number = number.intValue();
                    }

                    String imageUrl = ds.getString("imageUrl");
                    visit.imageUrl = imageUrl;

                    String answer = ds.getString("quizAnswer");
                    visit.quizAnswer = answer;

                    Long correct = ds.getLong("quizCorrect");
                    if (correct != null) {
                        visit.quizCorrect = correct.intValue();
                    }

                    Long point = ds.getLong("quizPoint");
                    if (point != null) {
                        visit.quizPoint = point.intValue();
                    }

                    // The full document path is kept so the punch's reference can be rebuilt with
                    // FirebaseFirestore.document().
                    visit.visitId = ds.getReference().getPath();

                    // Only a stored Boolean counts. A missing or non-Boolean field reads as not
                    // skipped.
                    Object skipped = ds.get("skipped");
                    if (skipped instanceof Boolean) {
                        visit.skipped = (Boolean) skipped;
                    } else {
                        visit.skipped = false;
                    }

                    visits.add(visit);

                    Log.d("MapActivity", "visit " + visit.type + " " + visit.number);
                }

                mActivityToRestore.setVisits(visits);

                // No visits means nothing was punched yet. Non-free courses get an automatic start
                // punch; free-type courses get none.
                if (visits.size() == 0) {
                    if (!mCourse.isFreeType()) {
                        punchSpot(mStartSpot, mStartSpot.getLocation());
                        mStartSpot.markAsVisited();
                    }
                } else {
                    for (Visit visit : visits) {
                        // A visit whose spot is not found on this course is dropped and leaves no
                        // punch.
                        Spot spot = getSpot(visit.spotId, visit.number);
                        if (spot == null) {
                            continue;
                        }
                        Location location = new Location("location");
                        location.setLatitude(visit.latitude);
                        location.setLongitude(visit.longitude);

                        Punch punch = new Punch(spot, visit.number, location, visit.distance,
                                visit.timestamp, visit.skipped);
                        punch.setSplitSecs(visit.split);
                        punch.setPause(spot.getPauseOption());
                        punch.setPauseStartDate(visit.pauseStartDate);
                        punch.setPauseEndDate(visit.pauseEndDate);
                        punch.setImageUrl(visit.imageUrl);
                        punch.setVisitRef(FirebaseFirestore.getInstance().document(visit.visitId));
                        // A stored answer is applied only if the spot still has a quiz. Points for
                        // a correct answer come from the spot's quiz, not from the visit's stored
                        // quizPoint.
                        if (spot.getQuiz() != null && visit.quizAnswer != null) {
                            punch.setQuizAnswer(visit.quizAnswer);
                            if (visit.quizCorrect > 0) {
                                punch.setQuizCorrect(true);
                                punch.setQuizPoint(spot.getQuiz().getPoint());
                            } else {
                                punch.setQuizCorrect(false);
                                punch.setQuizPoint(0);
                            }
                        }
                        punch.setCheckStatus(visit.checkStatus);
                        punch.setCheckMemo(visit.checkMemo);
                        punch.setCheckUserId(visit.checkUserId);
                        punch.setCheckDate(visit.checkDate);
                        punch.setAutoCheckEnabled(visit.autoCheckEnabled);
                        punch.setAutoCheckScore(visit.autoCheckScore);
                        punch.setAutoCheckExplanation(visit.autoCheckExplanation);
                        punch.setAutoCheckDate(visit.autoCheckDate);

                        mRun.addPunch(punch);
                        spot.markAsVisited();

                        // On point-type courses, the leg line keyed by this spot is marked visited
                        // as well.
                        if (mCourse.isPointType()) {
                            LegLine line = mLegLines.get(spot);
                            if (line != null) {
                                line.markAsVisited();
                            }
                        }
                    }
                }

                return Tasks.forResult(null);
            }
        }).addOnSuccessListener(new OnSuccessListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                Log.d("MapActivity", "onSuccess");

                startCommandsListener();

                updateUi();
                startTimer();
                preloadSpotImages();
                dismissHud();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("MapActivity", "onFailure");

                dismissHud();
            }
        });
    }

    private void restoreActivityLocalIfNeeded() {
        // This does nothing unless an activity to restore has been set.
        if (mActivityToRestore == null) {
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-in user is required; otherwise an alert is shown and no run is built.
        if (user == null) {
            UiUtils.showAlertDialog(this, "Failed to resume playing because you are logged out.");
            return;
        }

        DataManager.getInstance().setCurrentActivity(mActivityToRestore);

        mRun = new Run();
        mRun.setActivityId(mActivityToRestore.activityId);
        mRun.setCourseId(mCourse.getId());
        mRun.setCourseType(mCourse.getType());
        mRun.setCategoryId(mCategoryId);
        mRun.setCategoryName(mCategory.getName());
        mRun.setEventId(mEventId);
        mRun.setEventName(mEvent.getName());
        mRun.setCountry(mEvent.getCountry());
        mRun.setSubdivision(mEvent.getSubdivision());
        mRun.setLv2division(mEvent.getLv2division());
        mRun.setUserId(FirebaseAuth.getInstance().getUid());
        mRun.setNumControlSpots(mCourse.getNumControlSpots());
        mRun.setCourseDurationSecs(mCategory.getDurationMinutes() * 60);
        mRun.setPenaltyPerMinute(mCategory.getPenaltyPerMinute());
        mRun.setEntryNumber(CurrentUserInfo.getInstance().getEntryNumber(mEventId));
        mRun.setTeamSize(mCategory.getTeamSize());
        mRun.setLocationTrackingMode(mCategory.getLocationTrackingMode());
        mRun.setPaceReferenceActivityId(mActivityToRestore.paceReferenceActivityId);
        mRun.setAutoPhotoCheckEnabled(mEvent.isAutoPhotoCheckEnabled());

        mRun.setStartDate(mActivityToRestore.startTime);
        mRun.setLivePrivacy(Run.LivePrivacy.UNKNOWN);
        mRun.setIsPublic(!mEvent.isEntryRequired()
                && !mEvent.getPermissionsEnabled()
                && !"view".equals(mEvent.getTicketRequired())
                && mEvent.isPublic());
        mRun.setIsPaid(mCategory.hasPaidItem());
        mRun.setIsTest(mIsTest);

        // endTime is applied only with status "finished" (as the finish date) or "cancelled" (as
        // the cancel date). Any other status ignores it.
        if (mActivityToRestore.endTime != null) {
            if (mActivityToRestore.status.equals("finished")) {
                mRun.setFinishDate(mActivityToRestore.endTime);
            } else if (mActivityToRestore.status.equals("cancelled")) {
                mRun.setCancelDate(mActivityToRestore.endTime);
            }
        }

        mRun.setDistanceMeters(mActivityToRestore.distance);

        List<Visit> visits = mActivityToRestore.getVisits();
        // Here only a null list triggers the automatic start punch; an empty list adds no punch at
        // all.
        if (visits == null) {
            if (!mCourse.isFreeType()) {
                punchSpot(mStartSpot, mStartSpot.getLocation());
                mStartSpot.markAsVisited();
            }
        } else {
            for (Visit visit : visits) {
                Spot spot = getSpot(visit.spotId, visit.number);
                if (spot == null) {
                    continue;
                }
                Location location = new Location("location");
                location.setLatitude(visit.latitude);
                location.setLongitude(visit.longitude);

                Punch punch = new Punch(spot, visit.number, location, visit.distance, visit.timestamp,
                        visit.skipped);
                punch.setSplitSecs(visit.split);
                punch.setPause(spot.getPauseOption());
                punch.setPauseStartDate(visit.pauseStartDate);
                punch.setPauseEndDate(visit.pauseEndDate);
                punch.setImageUrl(visit.imageUrl);
                punch.setVisitRef(FirebaseFirestore.getInstance().document(visit.visitId));
                if (spot.getQuiz() != null && visit.quizAnswer != null) {
                    punch.setQuizAnswer(visit.quizAnswer);
                    if (visit.quizCorrect > 0) {
                        punch.setQuizCorrect(true);
                        punch.setQuizPoint(spot.getQuiz().getPoint());
                    } else {
                        punch.setQuizCorrect(false);
                        punch.setQuizPoint(0);
                    }
                }
                punch.setCheckStatus(visit.checkStatus);
                punch.setCheckMemo(visit.checkMemo);
                punch.setCheckUserId(visit.checkUserId);
                punch.setCheckDate(visit.checkDate);
                punch.setAutoCheckEnabled(visit.autoCheckEnabled);
                punch.setAutoCheckScore(visit.autoCheckScore);
                punch.setAutoCheckExplanation(visit.autoCheckExplanation);
                punch.setAutoCheckDate(visit.autoCheckDate);

                mRun.addPunch(punch);
                spot.markAsVisited();

                if (mCourse.isPointType()) {
                    LegLine line = mLegLines.get(spot);
                    if (line != null) {
                        line.markAsVisited();
                    }
                }
            }
        }

        // The stored activity is cleared once the restored run is finished or cancelled.
        if (mRun.getStatus() == Run.Status.FINISHED || mRun.getStatus() == Run.Status.CANCELLED) {
            RenriRexPreferences preferences = RenriRexPreferences.getInstance();
            preferences.clearActivity();
        }

        startCommandsListener();

        updateUi();
        startTimer();
    }

    private void onBottomButtonClick() {
        if (mCategory == null) {
            UiUtils.showAlertDialog(this, "Failed to load category data.");
            return;
        }

        // Inactive categories are reference only, except in test mode.
        if (!mIsTest && mCategory.isInactive()) {
            UiUtils.showInfoDialog(this, getString(R.string.course_now_reference_only));
            return;
        }

        if (mAllSpots == null || mAllSpots.size() == 0) {
            UiUtils.showAlertDialog(this, "Failed to load course data.");
            return;
        }

        if (mCourse == null || !mCourse.isValid()) {
            UiUtils.showAlertDialog(this, getString(R.string.course_not_set_correctly));
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // In team score mode, starting waits until the team activity snapshot has arrived.
            if (mIsTeamScoreMode &&
                    mTeamActivitySnapshot == null) {
                UiUtils.showAlertDialog(this, R.string.info,
                        R.string.please_wait_a_moment);
                return;
            }

            bottomButtonAction(false);
        } else {
            // Without a signed-in user, only a login prompt is shown. Cancel just closes it, and
            // the dialog is kept in mAlertDialog.
            mAlertDialog = UiUtils.createAlertDialogBuilder(this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.need_login_to_start)
                    .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MapActivity.this, AuthUiActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

}
