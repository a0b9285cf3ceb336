package jp.co.renrirex.playground.map;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.DataManager;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.purchase.Invoice;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.TeamActivityUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class MapActivity extends BaseMessageMapActivity
        implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener, Punchable {

    private boolean mIsTeamScoreMode;
    private Location mLastSavedLocation;
    private Spot mNearSpot;
    private boolean mPlayEnabled;
    private Run mRun;
    private DocumentSnapshot mTeamActivitySnapshot;
    private int mTeamSize;
    private boolean mIsTest = false;

    /**
     * Radius in metres, since it is compared with Location.distanceTo(); a camera-type runner back
     * within 40 m of a control with no photo is asked to take one.
     */
    private float mPunchRange = 40.0F;

    private KProgressHUD mHud = null;
    private AlertDialog mAlertDialog = null;
    private boolean mPurchased;

    /**
     * Handles the main bottom button for each run state: not started, running, or
     * finished/cancelled. With auto set, the not-started branch does nothing, and in the running
     * branch the calls stop before the between-spots messages.
     */
    private void bottomButtonAction(boolean auto) {
        long now = System.currentTimeMillis();
        String userId = FirebaseAuth.getInstance().getUid();
        if (mRun == null || mRun.getStatus() == Run.Status.READY) { // まだ走り始めていない場合
            if (!auto) {
                if (!mPlayEnabled) {
                    UiUtils.showAlertDialog(MapActivity.this, R.string.info,
                            R.string.organizer_has_limited_your_access);
                    return;
                }
                if (needsPurchase()) {
                    // マスドスタートで制限時間を過ぎている場合は何もしない
                    if (!mCategory.isMassStart() || mCategory.getStartTime().getTime() +
                            mCategory.getMaxDurationMinutes() * 60000L > now) {
                        // Invoices are looked up by user id, so a signed-in identity is required
                        // before the purchase check.
                        if (!CurrentUserInfo.getInstance().isIdentified()) {
                            UiUtils.showInfoDialog(MapActivity.this,
                                    R.string.confirmation, R.string.login_to_proceed);
                            return;
                        }
                        mHud = KProgressHUD.create(MapActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .show();
                        final Context ctx = MapActivity.this;
                        // The invoice check is asynchronous and this method returns right after
                        // it. A found invoice only marks the category purchased and unlocks the
                        // map; the runner must press again to start.
                        PurchaseUtils.getValidInvoices(userId, mEventId, mCategoryId, new PurchaseUtils.InvoicesCallback() {
                            @Override
                            public void done(List<Invoice> invoices, Exception e) {
                                // The progress HUD is dismissed before any result handling, so it
                                // also closes on error.
                                MapActivity.this.dismissHud();
                                if (e != null) {
                                    UiUtils.showAlertDialog(ctx, e.getLocalizedMessage());
                                    return;
                                }
                                if (invoices != null && invoices.size() > 0) {
                                    // 購入済み
                                    mPurchased = true;
                                    mMap.getUiSettings().setScrollGesturesEnabled(true);
                                    mMap.getUiSettings().setZoomGesturesEnabled(true);
                                    mMap.getUiSettings().setRotateGesturesEnabled(true);
                                    updateUi();
                                } else {
                                    // 未購入、もしくは購入済だが有効期限切れ
                                    mAlertDialog = UiUtils.createAlertDialogBuilder(ctx)
                                            .setTitle(R.string.confirmation)
                                            .setMessage(R.string.purchase_category_note)
                                            .setPositiveButton(R.string.proceed_to_purchase, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    purchase();
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, null)
                                            .show();
                                }
                            }
                        });
                        return;
                    }
                } else {
                    if (mCategory.isMassStart()) {
                        // マスドスタートでは開始1分後から制限時間内までのみ開始できる
                        long startTime = mCategory.getStartTime().getTime();
                        // Mass start is accepted only from one minute after the start time up to
                        // the limit, end exclusive. With a 60-minute limit that is start+60,000 ms
                        // up to start+3,600,000 ms. Outside this window the press is ignored
                        // without a message.
                        if (now < startTime || now < startTime + 60000L
                                || now >= startTime + mCategory.getMaxDurationMinutes() * 60000L) {
                            return;
                        }
                    }
                    if (!isAutoStartReady()) {
                        if (mIsTeamScoreMode) {
                            // The team snapshot arrives asynchronously; until it does, the team
                            // checks below cannot run.
                            if (mTeamActivitySnapshot == null) {
                                UiUtils.showAlertDialog(MapActivity.this, R.string.info,
                                        R.string.please_wait_a_moment);
                                return;
                            }
                            // The limit is converted to seconds to match getTeamDurationSecs(); 30
                            // minutes allows up to 1,800 s.
                            if (mCategory.getMaxDurationMinutes() * 60 < getTeamDurationSecs()) {
                                UiUtils.showAlertDialog(MapActivity.this, R.string.info,
                                        R.string.exceeded_maximum_time);
                                return;
                            }
                            int numRunningOrFinishedMembers = TeamActivityUtils.getNumRunningOrFinishedMembers(mTeamActivitySnapshot);
                            int numFinishedMembers = TeamActivityUtils.getNumFinishedMembers(mTeamActivitySnapshot);
                            Map<String, Object> teamMember = TeamActivityUtils.getTeamMemberForCurrentUser(mTeamActivitySnapshot);
                            // A member who has already finished cannot start again, even if the
                            // team still has room.
                            if (teamMember != null && "finished".equals(teamMember.get("playStatus"))) {
                                UiUtils.showAlertDialog(MapActivity.this, R.string.info,
                                        R.string.you_have_already_completed_your_play_session);
                                return;
                            }
                            // When running plus finished members fill the team size, the message
                            // depends on whether everyone has finished or the team is just full.
                            if (numRunningOrFinishedMembers >= mTeamSize) {
                                String message = numFinishedMembers >= mTeamSize
                                        ? getString(R.string.this_teams_play_session_has_already_ended)
                                        : getString(R.string.this_team_has_reached_its_maximum_capacity);
                                UiUtils.showAlertDialog(MapActivity.this, getString(R.string.info), message);
                                return;
                            }
                            // If some members have finished, the runner confirms before starting,
                            // and checkAndStartRun gets true as its second argument. Otherwise it
                            // gets the negation of isItadakiApp().
                            if (numFinishedMembers > 0) {
                                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                        .setTitle(R.string.confirmation)
                                        .setMessage(R.string.this_team_has_finished_members)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                checkAndStartRun(false, true);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                                return;
                            }
                        }
                        checkAndStartRun(false, !CommonUtils.isItadakiApp());
                    }
                }
            }
        } else if (mRun.getStatus() == Run.Status.RUNNING) { // 走っている場合
            // Before the mass-start time a running run ignores presses.
            if (mCategory.isMassStart() && now < mCategory.getStartTime().getTime()) {
                return; // マスドスタートの開始前
            }
            // On non-point courses a paused run can only be resumed from here; punching is blocked
            // until then.
            if (!mCourse.isPointType() && mRun.isPaused()) {
                resumeAtSpotAction();
                return;
            }
            Location location = getLastLocation();
            // Copied into a final local so the dialog callbacks below capture it.
            final Spot nearSpot = mNearSpot;
            if (nearSpot != null) {
                if (nearSpot.getType() == Spot.Type.FINISH) {
                    // ゴール地点にいる場合
                    // 到達数が1つ以上必要
                    if (getNumPunchedControlSpots() <= 0) {
                        return;
                    }
                    // Point-type courses finish without the extra confirmation dialog.
                    if (mCourse.isPointType()) {
                        confirmFinish(nearSpot);
                        return;
                    }
                    mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                            .setTitle(R.string.confirmation)
                            .setMessage(R.string.want_to_finish)
                            .setPositiveButton(R.string.finish_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmFinish(nearSpot);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    return;
                } else if (mNearSpot.isPauseSpot() && getLastPunchedSpot() != null) {
                    // ポーズスポットにいる場合
                    if (mNearSpot.getSpotId().equals(getLastPunchedSpot().getSpotId())) {
                        // 到着済の場合
                        Punch punch = mRun.getLastPunch();
                        // Each punch allows one pause: no start date means pause, a start without
                        // an end means resume, and both set means no more pauses here.
                        if (punch != null && punch.getPauseStartDate() == null) {
                            pauseAtSpotAction();
                            return;
                        }
                        if (punch != null && punch.getPauseEndDate() == null) {
                            resumeAtSpotAction();
                            return;
                        }
                        UiUtils.showInfoDialog(MapActivity.this,
                                getString(R.string.info), "You can not pause here any more.");
                        return;
                    }
                }
                // The punch is recorded first, then the location is saved and remembered as the
                // last saved one.
                punchSpot(nearSpot, location);
                saveLocation(location, false, false);
                mLastSavedLocation = location;

                String punchType = mCategory.getPunchType();
                // Any punch type other than these three is handled as a camera type. When the
                // course has quizzes, the spot detail is shown instead of the camera.
                if (!punchType.equals("manual") && !punchType.equals("auto") &&
                        !punchType.equals("autoExceptFinish")) { // カメラ有り
                    if (mCourse.hasQuizzes()) {
                        showSpotDetailFragment(nearSpot);
                        return;
                    }
                    startCameraForSpot(nearSpot);
                }
                return;
            }
            // フリー型で必要数に到達している場合は終了を確認する
            if (mCourse.isFreeType() && getNumPunchedControlSpots() >= mCourse.getNumControlSpots()) {
                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.want_to_finish_here)
                        .setPositiveButton(R.string.finish_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishRun();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return;
            }
            // Automatic presses end here so the prompts below only follow a manual tap.
            if (auto) {
                return;
            }
            // ポイント間の場合
            final Punch punch = mRun.getLastPunch();
            final Spot spot;
            boolean needsPhoto = false;
            // Only for the camera punch type: if the last punched control has no photo and the
            // runner is back within range, prompt for the photo. Otherwise explain that no spot is
            // nearby.
            if (mCategory.getPunchType().equals("camera") && punch != null) {
                spot = punch.getSpot();
                if (spot != null && spot.getType() == Spot.Type.CONTROL) {
                    if (TextUtils.isEmpty(punch.getImageUrl())) {
                        // 写真が無い場合
                        if (location != null && location.distanceTo(spot.getLocation()) < mPunchRange) {
                            // 戻った場合には写真を撮るよう促す
                            needsPhoto = true;
                        }
                    }
                }
            } else {
                spot = null;
            }
            if (needsPhoto) {
                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.you_have_not_taken_photo)
                        .setPositiveButton(R.string.take_photo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startCameraForSpot(spot);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                if (mCourse.isFreeType()) {
                    UiUtils.showInfoDialog(this, R.string.no_spot_nearby_tap_menu);
                } else {
                    UiUtils.showInfoDialog(this, R.string.no_spot_nearby);
                }
            }
        } else if (mRun.getStatus() == Run.Status.FINISHED || mRun.getStatus() == Run.Status.CANCELLED) {
            // 終了、中止された場合
            if (mIsTeamScoreMode && "running".equals(
                    TeamActivityUtils.getTeamPlayStatus(mTeamActivitySnapshot))) {
                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.this_team_has_other_members_playing_want_to_exit)
                        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showResult();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                showResult();
            }
        }
    }

    private void showResult() {
        // Trial categories with two or fewer control spots go straight to the result and skip the
        // completion page.
        if (mCategory.isDurationMinutesForTrial() && mCourse.getNumControlSpots() <= 2) {
            doShowResultActivity();
            finish();
        } else {
            final String url = mEvent.getCompletionUrl();
            if (!TextUtils.isEmpty(url)) {
                // The dialog cannot be dismissed, so the only way out is Done: it opens the
                // result, then the external page, then closes this screen.
                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.opens_organizer_specified_page_in_external_browser)
                        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doShowResultActivity();
                                UiUtils.openBrowser(MapActivity.this, url);
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                doShowResultActivity();
                finish();
            }
        }
    }

    private void doShowResultActivity() {
        // With no team snapshot yet, this falls back to the individual result. That result needs
        // both the activity and user ids; otherwise no result screen is opened, though callers
        // still finish().
        if (mIsTeamScoreMode && mTeamActivitySnapshot != null) {
            Map teamMembers = TeamActivityUtils.getTeamMembers(mTeamActivitySnapshot);
            ArrayList userIds = teamMembers != null ? new ArrayList<>(teamMembers.keySet()) : null;
            UiUtils.showTeamResultActivity(this, mTeamActivitySnapshot.getId(), userIds, mIsTest, false);
        } else {
            if (!TextUtils.isEmpty(mRun.getActivityId()) && !TextUtils.isEmpty(mRun.getUserId())) {
                UiUtils.showResultActivity(this, mRun.getActivityId(), mRun.getUserId(), mRun.getIsTest(), false);
            }
        }
    }

    /**
     * Pausing stamps the last punch's pause start, then saves the punch and the run before
     * refreshing spots and buttons.
     */
    private void pauseAtSpotAction() {
        mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.want_to_pause_timing_here)
                .setPositiveButton(R.string.do_pause, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Punch punch = mRun.getLastPunch();
                        if (punch == null) {
                            return;
                        }
                        // ポーズを開始する
                        punch.setPause("spot");
                        punch.setPauseStartDate(new Date());
                        DataManager.getInstance().updatePauseDate(punch);
                        DataManager.getInstance().updateRun(mRun, false);
                        updateSpotsForCurrentLocation();
                        updateButtons();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Resuming is allowed only at the pause spot where the pause began. Elsewhere the runner may
     * keep the pause or undo it.
     */
    private void resumeAtSpotAction() {
        final Punch punch = mRun.getLastPunch();
        if (punch == null) {
            return;
        }
        if (mNearSpot != null && mNearSpot.isPauseSpot() && getLastPunchedSpot() != null &&
                mNearSpot.getSpotId().equals(getLastPunchedSpot().getSpotId())) {
            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.want_to_resume_timing)
                    .setPositiveButton(R.string.do_resume, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ポーズを終了する
                            punch.setPause("spot");
                            punch.setPauseEndDate(new Date());
                            DataManager.getInstance().updatePauseDate(punch);
                            DataManager.getInstance().updateRun(mRun, false);
                            updateSpotsForCurrentLocation();
                            updateButtons();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.get_close_to_spot_to_resume_timing)
                    .setPositiveButton(R.string.ok_keep_paused, null)
                    .setNegativeButton(R.string.undo_pause, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                    .setTitle(R.string.confirmation)
                                    .setMessage(R.string.want_to_undo_pause_timing)
                                    .setPositiveButton(R.string.keep_paused, null)
                                    .setNegativeButton(R.string.undo_pause, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 終了日時を開始日時と同じにしてポーズを取り消す
                                            punch.setPause("spot");
                                            // Undo sets the end date equal to the start date, so
                                            // the pause lasts zero time. A missing start date is
                                            // first set to now so that both dates are non-null.
                                            if (punch.getPauseStartDate() == null) {
                                                punch.setPauseStartDate(new Date());
                                            }
                                            punch.setPauseEndDate(punch.getPauseStartDate());
                                            DataManager.getInstance().updatePauseDate(punch);
                                            DataManager.getInstance().updateRun(mRun, false);
                                            updateSpotsForCurrentLocation();
                                            updateButtons();
                                        }
                                    })
                                    .show();
                        }
                    })
                    .show();
        }
    }

    /**
     * The run is finished before the quiz detail or finish photo prompt, so cancelling the photo
     * still leaves the run finished.
     */
    private void confirmFinish(Spot spot) {
        finishRun();

        if (mCourse.hasQuizzes() && !TextUtils.isEmpty(spot.getAbout())) {
            showSpotDetailFragment(spot);
        } else if (mCategory.getPunchType().equals("camera")) {
            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.take_photo_finish)
                    .setPositiveButton(R.string.take_photo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The photo is attached to the punch for the finish spot; if that
                            // punch cannot be found, only an error toast is shown.
                            Punch punch = mRun.getPunch(spot);
                            if (punch == null) {
                                Toast.makeText(MapActivity.this, "Error", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startCameraWithPermission(punch);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The camera is opened for an existing punch at this spot; with no punch there is nothing to
     * attach a photo to.
     */
    private void startCameraForSpot(Spot spot) {
        Punch punch = mRun.getPunch(spot);
        if (punch == null) {
            Toast.makeText(MapActivity.this, "Error", Toast.LENGTH_SHORT).show();
            return;
        }
        startCameraWithPermission(punch);
    }

}
