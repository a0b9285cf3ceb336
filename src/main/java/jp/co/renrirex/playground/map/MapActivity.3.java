package jp.co.renrirex.playground.map;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.revenuecat.purchases.Package;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.Quiz;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.purchase.Invoice;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.SpeechManager;
import jp.co.renrirex.playground.util.UiUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Map screen for one event category: loads the event, category, course, spots and overlays in
 * sequence, then restores any saved activity and handles paid access.
 */
public class MapActivity extends BaseMessageMapActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener, Punchable {

    private boolean mPaymentNeeded;

    private Invoice mInvoice;

    private Package mPackage;

    private Run mRun;

    private String mPaceReferenceActivityId;

    /**
     * Reference splits in whole seconds, keyed by control number; key 0 holds the finish split.
     */
    private Map<Integer, Integer> mPaceRefSplitsByControlNum;

    private TextView mCopyrightLabel;

    private TextView mGpsTitleLabel;

    private ImageButton mLocateButton;

    private boolean mIsTest = false;

    /**
     * Punch range in metres; holds 40 only until the category is loaded in setupCourse.
     */
    private float mPunchRange = 40;

    private KProgressHUD mHud = null;

    private boolean mIsTeamScoreMode;

    private boolean mShowsOtherPlayers;

    /**
     * When non-null, setupCourse restores this activity remotely instead of checking for a local
     * autosave.
     */
    private String mActivityIdToRestore;
    /**
     * Zero or less means not yet chosen; setupCourse then takes it from the run or the user's
     * entry number.
     */
    private int mTeamNumber;
    private int mTeamSize;

    /**
     * Each load runs only after the previous one succeeds. A failure or exception at any step
     * skips every later step and goes straight to the failure listener, which only logs and
     * dismisses the HUD.
     */
    private void setupCourse() {
        // Avoids showing a progress HUD on an activity that is already closing.
        if (isFinishing()) {
            return;
        }
        mHud = KProgressHUD.create(MapActivity.this)
                .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                .setLabel("Loading event...")
                .setMaxProgress(100)
                .show();
        mHud.setProgress(1);
        final DocumentReference eventRef = FirestoreUtils.getRootCollection("events").document(mEventId);
        eventRef.get()
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
                    @NonNull
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot documentSnapshot) {
                        Log.d("MapActivity", "got event");
                        mEvent = Event.toObject(documentSnapshot);
                        mHud.setProgress(15);
                        mHud.setLabel("Loading category...");
                        return eventRef.collection("categories").document(mCategoryId).get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
                    @NonNull
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot documentSnapshot) {
                        Log.d("MapActivity", "got category");
                        mCategory = Category.toObject(documentSnapshot);
                        if (mCategory.isNoUserLocation()) {
                            mLocateButton.setEnabled(false);
                            mLocateButton.setAlpha(0.3f);
                        }
                        if ("continuousSaver".equals(mCategory.getLocationTrackingMode())) {
                            mGpsTitleLabel.setTextColor(getResources().getColor(R.color.flat_color_orange));
                        }
                        // The no-limit preference overrides the category's punch range for every
                        // punch.
                        if (RenriRexPreferences.getInstance().isPunchDistanceNoLimit()) {
                            mPunchRange = Float.MAX_VALUE;
                        } else {
                            mPunchRange = mCategory.getPunchRange();
                        }
                        mHud.setProgress(30);
                        mHud.setLabel("Loading course...");
                        return eventRef.collection("courses").document(mCategory.getCourse()).get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable DocumentSnapshot documentSnapshot) throws Exception {
                        Log.d("MapActivity", "DocumentSnapshot data: " + documentSnapshot.getData());
                        mCourse = Course.toObject(documentSnapshot);
                        if (!mCourse.isValid()) {
                            String msg = getString(R.string.course_not_set_correctly) + "\n" +
                                    mCourse.getValidationErrorMessage(MapActivity.this);
                            UiUtils.showAlertDialog(MapActivity.this, msg);
                            // Throwing here aborts the rest of the chain after the alert is shown;
                            // the failure listener then dismisses the HUD.
                            throw new Exception(msg);
                        }
                        mHud.setProgress(45);
                        mHud.setLabel("Loading spots...");
                        return eventRef.collection("spots").get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable QuerySnapshot querySnapshot) {
                        Map<String, SpotData> spotDataMap = new HashMap<>();
                        for (DocumentSnapshot doc: querySnapshot) {
                            Log.d("MapActivity", doc.getId() + " => " + doc.getData());
                            SpotData spotData = SpotData.toObject(doc);
                            spotDataMap.put(doc.getId(), spotData);
                        }
                        // Spots must be initialized here, before the quiz step, because that step
                        // attaches quizzes through getSpot.
                        initializeSpots(spotDataMap);

                        // Both checks must pass before quizzes are fetched; otherwise a null
                        // result is passed on and the next step skips quiz wiring.
                        if (mCourse.hasQuizzes() && mCourse.getQuizzes() != null) {
                            mHud.setProgress(60);
                            mHud.setLabel("Loading quizzes...");
                            return eventRef.collection("quizzes").get();
                        } else {
                            mHud.setProgress(70);
                            return Tasks.forResult(null);
                        }
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable QuerySnapshot result) throws Exception {
                        if (result != null) {
                            Map<String, Quiz> quizzes = new HashMap<>();
                            for (DocumentSnapshot doc: result) {
                                Quiz quiz = new Quiz(doc.getId(), doc.getData());
                                quizzes.put(doc.getId(), quiz);
                            }

                            for (String spotId : mCourse.getQuizzes().keySet()) {
                                Object quizObj = mCourse.getQuizzes().get(spotId);
                                Quiz quiz = null;
                                // A course quiz entry is either a quiz id string or a map holding
                                // "quiz" (the id) and "point" (a score override). Any other type
                                // leaves that spot without a quiz.
                                if (quizObj instanceof String) {
                                    quiz = quizzes.get((String) quizObj);
                                } else if (quizObj instanceof Map) {
                                    Map<String, Object> quizMap = (Map) quizObj;
                                    quiz = quizzes.get((String) quizMap.get("quiz"));
                                    quiz.setPoint(((Number) quizMap.get("point")).intValue());
                                } else {
                                    continue;
                                }
                                Spot spot = getSpot(spotId);
                                // Quiz entries for spot ids that have no loaded spot are ignored.
                                if (spot != null) {
                                    spot.setQuiz(quiz);
                                }
                            }
                        }

                        // Only areas with enabled set to true are drawn. Types other than
                        // "polygon" and "points" are skipped.
                        if (mEvent.getOutOfBoundsEnabled()) {
                            mHud.setProgress(75);
                            mHud.setLabel("Loading out of bounds...");
                            return eventRef.collection("outOfBounds")
                                    .whereEqualTo("enabled", true)
                                    .get();
                        } else {
                            return Tasks.forResult(null);
                        }
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, Void>() {
                    @NonNull
                    @Override
                    public Task<Void> then(@Nullable QuerySnapshot result) throws Exception {
                        if (result != null) {
                            for (DocumentSnapshot doc: result) {
                                String type = doc.getString("type");
                                String stringNotation = doc.getString("stringNotation");
                                if ("polygon".equals(type)) {
                                    drawOutOfBoundsPolygon(stringNotation);
                                } else if ("points".equals(type)) {
                                    drawOutOfBoundsPoints(stringNotation);
                                }
                            }
                        }

                        mHud.setProgress(80);
                        return getLoadRasterMapOverlayTask();
                    }
                })
                .onSuccessTask(new SuccessContinuation<Void, Void>() {
                    @NonNull
                    @Override
                    public Task<Void> then(@Nullable Void aVoid) throws Exception {
                        // The raster overlay is loaded by the previous task and may be null when
                        // the event has none.
                        if (mRasterMapOverlay != null) {
                            mCopyrightLabel.setText(mRasterMapOverlay.getCopyright());
                        }
                        return getLoadVectorMapOverlayTask();
                    }
                })
                .onSuccessTask(new SuccessContinuation<Void, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable Void aVoid) throws Exception {
                        // Pace reference splits are used only for point courses. Test runs read
                        // from the separate test activities collection.
                        if (mPaceReferenceActivityId != null && "point".equals(mCourse.getType())) {
                            mHud.setProgress(90);
                            mHud.setLabel("Loading reference activity...");
                            return (mIsTest ? FirestoreUtils.getRootCollection("activitiesTest") :
                                    FirestoreUtils.getRootCollection("activities"))
                                    .document(mPaceReferenceActivityId)
                                    .collection("visits")
                                    .orderBy("timestamp", Query.Direction.ASCENDING)
                                    .get();
                        } else {
                            return Tasks.forResult(null);
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(@Nullable QuerySnapshot querySnapshot) {
                        if (mPaceReferenceActivityId != null && querySnapshot != null) {
                            Map<Integer, Integer> splitsByControl = new HashMap<>();
                            long startTimestamp = 0l;
                            for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                                String type = doc.getString("type");
                                Long number = doc.getLong("number");
                                Long split = doc.getLong("split");
                                // A visit without a stored split gets one from its timestamp, but
                                // only after a start time is known. For example, start at
                                // 1,000,000 ms and a visit at 1,750,500 ms give 750,500 ms, which
                                // becomes a split of 750 s after integer division.
                                if (split == null && startTimestamp > 0) {
                                    Timestamp timestamp = doc.getTimestamp("timestamp");
                                    if (timestamp == null) {
                                        continue;
                                    }
                                    long diff = timestamp.toDate().getTime() - startTimestamp;
                                    split = diff / 1000l;
                                }
                                if ("start".equals(type)) {
                                    Timestamp timestamp = doc.getTimestamp("timestamp");
                                    if (timestamp != null) {
                                        startTimestamp = timestamp.toDate().getTime();
                                    }
                                } else if ("control".equals(type) && number != null && split != null) {
                                    // Controls with no number or no split are left out of the map.
                                    splitsByControl.put(number.intValue(), split.intValue());
                                } else if ("finish".equals(type) && split != null) {
                                    // The finish split is stored under key 0, so control numbers
                                    // must not use 0.
                                    splitsByControl.put(0, split.intValue());
                                }
                            }
                            mPaceRefSplitsByControlNum = splitsByControl;
                        }

                        // Speech is prepared only when there is something to announce: reference
                        // splits or automatic punching.
                        if (mPaceRefSplitsByControlNum != null || mCategory.hasAutoPunchType()) {
                            SpeechManager.getInstance(MapActivity.this).prepare();
                        }

                        showCourseInfo();

                        if (mIsTeamScoreMode) {
                            // A team number that is already set is kept. Otherwise the run's entry
                            // number takes priority over the user's stored entry number for this
                            // event.
                            if (mTeamNumber <= 0) {
                                if (mRun != null && mRun.getEntryNumber() > 0) {
                                    mTeamNumber = mRun.getEntryNumber(); // prioritize run's setting
                                } else {
                                    mTeamNumber = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
                                }
                            }
                            updateTeamHeader();
                            listenTeamActivity();
                        } else {
                            // Outside team score mode, alerts for other participants are turned
                            // off.
                            enableAlertForParticipants(false, "player");
                        }
                        startBeaconReceiverIfNeeded();

                        updateUi();

                        zoomToFitSpots(false);

                        if (mIsTeamScoreMode && !mEvent.getDisableDisplayOtherPlayers()) {
                            mShowsOtherPlayers = true;
                            showOtherPlayers(false);
                        } else {
                            mShowsOtherPlayers = false;
                        }

                        // Remote restore returns early, so the rest of this method, including the
                        // timer, the start reminder, paid-item setup and HUD dismissal, is skipped
                        // on this path.
                        if (mActivityIdToRestore != null) {
                            restoreActivityRemote();
                            return;
                        } else {
                            try {
                                restoreActivityLocalIfNeeded();
                            } catch (Exception e) {
                                // Only a failed local restore discards the run and the saved
                                // activity. A normal restore keeps both.
                                mRun = null; // remove only if autosaved but couldn't restore
                                RenriRexPreferences.getInstance().clearActivity();
                            }
                        }

                        if (mCategory.isMassStart() || mIsTeamScoreMode) {
                            startTimer();
                        }

                        if (mCategory.isMassStart()) {
                            long currentTime = System.currentTimeMillis();
                            long remainingTime = mCategory.getStartTime().getTime() - currentTime;
                            // The reminder appears only when more than 5 min 3 s remain before the
                            // mass start. Its duration ends it about 5 min 1 s before the start.
                            // For example, 600,000 ms remaining gives a snackbar lasting 600,000 −
                            // 301,000 = 299,000 ms.
                            if (remainingTime > (5 * 60 + 3) * 1000) {
                                Snackbar.make(findViewById(android.R.id.content),
                                        R.string.toast_from_five_minutes_before_start_time,
                                        (int) (remainingTime - (5 * 60 + 1) * 1000))
                                        .setAction(R.string.close, new View.OnClickListener() {
                                            // The action exists only to offer a close button.
                                            // Tapping any snackbar action dismisses the bar, so
                                            // nothing else is needed here.
                                            @Override
                                            public void onClick(View v) {
                                                // this will hide immediately
                                            }
                                        })
                                        .show();
                            }
                        }

                        // On the paid path, setupPaidItem preloads images and dismisses the HUD
                        // itself once the purchase check completes.
                        if (!mCategory.hasPaidItem() && !mPaymentNeeded) {
                            preloadSpotImages();
                            dismissHud();
                        } else {
                            setupPaidItem();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("MapActivity", "get failed with ", e);
                        dismissHud();
                    }
                });
    }

    /**
     * Resolves which package applies and looks up the user's valid invoices. The always callback
     * runs on both success and failure, so the map lock, UI refresh and HUD dismissal happen on
     * both paths.
     */
    private void setupPaidItem() {
        PurchaseUtils.getPackagesPromise("courses")
                .then(new DonePipe<List<Package>, List<Invoice>, Exception, Void>() {
                    @Override
                    public Promise<List<Invoice>, Exception, Void> pipeDone(List<Package> packages) {
                        // The category's own paid item takes precedence over the over-limit
                        // package when both apply.
                        String packageId = null;
                        if (mCategory.hasPaidItem()) {
                            packageId = mCategory.getPaidItemPackageId();
                        } else if (mPaymentNeeded) {
                            packageId = PurchaseUtils.getOverLimitPricePackageId();
                        }

                        // find the listed package with the paid item's identifier
                        if (packageId != null && packages != null) {
                            for (Package pkg : packages) {
                                // The first package whose identifier matches is kept. mPackage
                                // stays unchanged when none matches.
                                if (pkg.getIdentifier().equals(packageId)) {
                                    mPackage = pkg;
                                    break;
                                }
                            }
                        }

                        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                        if (currentUser != null) {
                            return PurchaseUtils.getValidInvoicesPromise(
                                    currentUser.getUid(), mEventId, mCategoryId);
                        } else {
                            return null;
                        }
                    }
                })
                .done(new DoneCallback<List<Invoice>>() {
                    @Override
                    public void onDone(List<Invoice> invoices) {
                        if (invoices != null) {
                            for (Invoice i : invoices) {
                                // Only the first invoice for this category is kept.
                                if (mCategoryId.equals(i.getCategory())) {
                                    mInvoice = i;
                                    break;
                                }
                            }
                        }
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showToast(MapActivity.this, e.getLocalizedMessage());
                    }
                })
                .always(new AlwaysCallback<List<Invoice>, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, List<Invoice> resolved, Exception rejected) {
                        // When a purchase is still required, scroll, zoom and rotate gestures are
                        // disabled so the map cannot be explored.
                        if (needsPurchase()) {
                            mMap.getUiSettings().setScrollGesturesEnabled(false);
                            mMap.getUiSettings().setZoomGesturesEnabled(false);
                            mMap.getUiSettings().setRotateGesturesEnabled(false);
                        }
                        updateUi();
                        preloadSpotImages();
                        dismissHud();
                    }
                });
    }

    /**
     * Builds and shows a summary of the category and course. It does nothing until both the course
     * and the category are loaded.
     */
    private void showCourseInfo() {
        if (mCourse == null || mCategory == null) {
            return;
        }
        StringBuffer message = new StringBuffer();
        message.append(getString(R.string.category)).append(": ").append(mCategory.getName()).append("\n");
        message.append(getString(R.string.course_type)).append(": ").append(mCourse.getTypeName(this)).append("\n");
        // Point courses show their length and, when set, a time limit. Other course types always
        // show the time limit along with penalty and score totals.
        if (mCourse.isPointType()) {
            // Total distance is in metres and is shown as kilometres with two decimals; for
            // example, 4250 m is shown as "4.25km".
            message.append(getString(R.string.course_length)).append(": ").append(String.format("%.2fkm", getTotalDistance()/1000f)).append("\n");
            if (mCategory.getDurationMinutes() > 0) {
                message.append(getString(R.string.time_limit)).append(": ").append(MathUtils.stringifyMinuteCount(mCategory.getDurationMinutes(), true)).append("\n");
            }
        } else {
            message.append(getString(R.string.time_limit)).append(": ").append(MathUtils.stringifyMinuteCount(mCategory.getDurationMinutes(), true)).append("\n");
            message.append(getString(R.string.overtime_penalty)).append(": ").append(mCategory.getPenaltyPerMinute()).append("pt / min\n");
            message.append(getString(R.string.total_control_numbers)).append(": ").append(mCourse.getTotalPunchScore()).append("pt\n");
            if (mCourse.hasQuizzes()) {
                message.append(getString(R.string.total_quiz_scores)).append(": ").append(mCourse.getTotalQuizScore()).append("pt\n");
            }
        }
        message.append(getString(R.string.punch_type)).append(": ").append(mCategory.getPunchTypeName(this)).append("\n");
        message.append(getString(R.string.punch_range)).append(": ").append(mCategory.getPunchRange()).append("m\n");
        // Control circles are 50 m scaled by the course scale factor and truncated to whole
        // metres; for example, a scale factor of 1.5 gives 75 m.
        message.append(getString(R.string.radius_of_control_circles)).append(": ").append((int) (50f * mCourse.getScaleFactor())).append("m\n");
        message.append(getString(R.string.location_tracking_mode)).append(": ").append(mCategory.getLocationTrackingModeName(this)).append("\n");
        message.append(getString(R.string.location_button)).append(": ").append(mCategory.isNoUserLocation() ? "Off" : "On").append("\n");
        message.append(getString(mEvent.getForceLiveTrack() ? R.string.live_tracking_always_on : R.string.live_tracking_selectable)).append("\n");
        message.append(getString(mEvent.getDisableDisplayOtherPlayers() ? R.string.show_other_players_disabled : R.string.show_other_players_enabled)).append("\n");

        // Team mode shows the maximum team size in place of the entry number requirement.
        if (mIsTeamScoreMode) {
            message.append(getString(R.string.maximum_team_size)).append(": ").append(mTeamSize).append("\n");
        } else {
            message.append(getString(mEvent.isEntryNumberRequired() ? R.string.entry_number_input_required : R.string.entry_number_input_option)).append("\n");
        }

        UiUtils.showInfoDialog(
                MapActivity.this,
                getString(R.string.course_info),
                message.toString()
        );
    }
}
