package jp.co.renrirex.playground.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import java.util.Date;
import java.util.List;
import java.util.Map;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.map.firestore.DataManager;
import jp.co.renrirex.playground.map.firestore.UploadManager;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.model.Run.LivePrivacy;
import jp.co.renrirex.playground.map.model.Run.Status;
import jp.co.renrirex.playground.map.symbol.LegLine;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.LoggingUtils;
import jp.co.renrirex.playground.util.SpeechManager;
import jp.co.renrirex.playground.util.TeamActivityUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Handles starting, punching, finishing and cancelling a run on the map screen, including mass
 * start, team score mode and pace reference feedback.
 */
public class MapActivity extends BaseMessageMapActivity implements
        OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener, Punchable {

    // テスト実施フラグ
    private boolean mIsTest = false;
    // 通常時のパンチ距離
    private float mPunchRange = 40.0F;
    // 集団スタート時にスタートできる最小距離
    private static final float MASS_START_MANDATORY_RANGE_METERS = 250;

    private boolean mIsMassStartReady = false;

    private Marker mUserMarker;
    private ImageView mSpotImageView;

    // 自分の現在のラン状態
    private Run mRun;

    private Location mLastSavedLocation;

    // ライブ共有設定
    private LivePrivacy mLivePrivacy;

    private DocumentSnapshot mTeamActivitySnapshot;
    private boolean mIsTeamScoreMode;

    private String mPaceReferenceActivityId;
    /**
     * Reference split seconds keyed by control number, compared with each control punch's split.
     */
    private Map<Integer, Integer> mPaceRefSplitsByControlNum;

    // 処理中表示
    private KProgressHUD mHud = null;

    // アラートダイアログ
    private AlertDialog mAlertDialog = null;

    /**
     * スタート指示。
     *
     * @param checkUserNickname ユーザーのニックネームをチェックするかどうか
     * @param checkLoginState   ログインをするかどうか
     */
    private void checkAndStartRun(final boolean checkUserNickname, final boolean checkLoginState) {
        // すでにスタートしている場合は何もしない
        if (mRun != null && mRun.getStatus() != Status.READY) {
            return;
        }

        // 未ログインの場合はログインを促す
        if (checkLoginState && !CurrentUserInfo.getInstance().isIdentified()) {
            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.login_before_start_to_save_result)
                    .setPositiveButton(R.string.do_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(MapActivity.this, AuthUiActivity.class));
                        }
                    })
                    .setNegativeButton(R.string.start_without_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starting without login re-enters with the login check off, so this
                            // dialog is not shown twice.
                            checkAndStartRun(checkUserNickname, false);
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .show();
            return;
        }

        Location lastLocation = getLastLocation();
        if (lastLocation == null) {
            UiUtils.showInfoDialog(MapActivity.this, R.string.could_not_get_location);
            return;
        }

        // 前回入力したエントリーナンバーを表示。なければnull。
        int entryNum = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
        // Zero or a negative entry number means none is stored, so the field starts empty.
        String entryNumText = entryNum > 0 ? entryNum + "" : null;
        // 前回入力した表示名。なければnull
        String previousDisplayName = CurrentUserInfo.getInstance().getDisplayName(mEventId);

        if (!mCourse.isFreeType()) {
            float distFromStart = lastLocation.distanceTo(mStartSpot.getLocation());
            boolean okToStart;
            if (mStartSpot.isGpsEnabled()) {
                if (mCategory.isMassStart()) {
                    // 集団スタートの場合はスタートから250m(またはパンチ距離)以内にいればスタートできる
                    okToStart = distFromStart <= Math.max(MASS_START_MANDATORY_RANGE_METERS, mPunchRange);
                } else {
                    okToStart = distFromStart <= mPunchRange;
                }
            } else if (mStartSpot.isBeaconEnabled()) {
                // ビーコンの場合は位置がスポット位置とほぼ一致していればOK
                okToStart = distFromStart < 0.01;
            } else {
                // A start spot with neither GPS nor beacon enabled never passes, so the runner
                // always gets the "not close" dialog.
                okToStart = false;
            }
            if (!okToStart) {
                // スタート位置から離れている場合

                // 自動パンチ(カテゴリーオプション）が有効の場合
                if (mCategory.hasAutoPunchType()) {
                    // チーム対抗戦の場合は表示名・エントリー番号を変更できない
                    mAlertDialog = UiUtils.showDisplayNameInputDialog(MapActivity.this,
                            mEventId,
                            getString(R.string.start_button),
                            getString(R.string.not_close_to_start),
                            previousDisplayName,
                            !mIsTeamScoreMode,
                            entryNumText,
                            !mIsTeamScoreMode,
                            // イベントでエントリーナンバーが必須の場合、またはチーム対抗戦の場合は入力を強制
                            mEvent.isEntryNumberRequired() || mIsTeamScoreMode,
                            // フォースライブでない場合のみライブ共有を選択できる
                            !mEvent.getForceLiveTrack(),
                            // ラベルテキスト
                            getString(R.string.activate_live_tracking),
                            true,
                            // ボタンのテキスト
                            getString(R.string.auto_start),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ラン情報をここで作る
                                    mRun = new Run();
                                    // フォースライブの場合はライブ共有が強制。
                                    // そうでなければライブ共有のトグルに従う
                                    if (mEvent.getForceLiveTrack()) {
                                        mLivePrivacy = LivePrivacy.EVERYONE;
                                    } else {
                                        // トグルがON(which > 0)ならEVERYONE、OFFならPRIVATE
                                        mLivePrivacy = (which > 0) ? LivePrivacy.EVERYONE : LivePrivacy.PRIVATE;
                                    }
                                    updateButtons();
                                }
                            }
                    );
                } else {
                    mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                            .setTitle(R.string.confirmation)
                            .setMessage(R.string.get_close_to_start_or_skip_start)
                            .setPositiveButton(R.string.skip_start_spot, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    skipStartSpot();
                                }
                            })
                            .setNegativeButton(R.string.close, null)
                            .show();
                }
                return;
            }
        }

        String s = "";
        if (checkUserNickname) {
            // スタート位置から十分近いまたはフリータイプで、入力済み
            startRun(false);
        } else {
            // チーム対抗戦の場合は表示名・エントリー番号を変更できない
            mAlertDialog = UiUtils.showDisplayNameInputDialog(MapActivity.this,
                    mEventId,
                    getString(R.string.start),
                    // フォースライブの場合はライブ共有が有効になる旨を表示
                    mEvent.getForceLiveTrack() ? getString(R.string.live_tracking_enabled_event) : s,
                    previousDisplayName,
                    !mIsTeamScoreMode,
                    entryNumText,
                    !mIsTeamScoreMode,
                    // イベントでエントリーナンバーが必須の場合、またはチーム対抗戦の場合は入力を強制
                    mEvent.isEntryNumberRequired() || mIsTeamScoreMode,
                    // フォースライブでない場合のみライブ共有を選択できる
                    !mEvent.getForceLiveTrack(), getString(R.string.activate_live_tracking),
                    true, getString(R.string.start_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // フォースライブの場合はライブ共有が強制。
                            // そうでなければライブ共有のトグルに従う
                            if (mEvent.getForceLiveTrack()) {
                                mLivePrivacy = LivePrivacy.EVERYONE;
                            } else {
                                // トグルがON(which > 0)ならEVERYONE、OFFならPRIVATE
                                mLivePrivacy = (which > 0) ? LivePrivacy.EVERYONE : LivePrivacy.PRIVATE;
                            }
                            // After the name dialog, the method runs again with checkUserNickname
                            // true and the login check off. The distance check repeats with a
                            // fresh location before startRun is called.
                            checkAndStartRun(true, false);
                        }
                    }
            );
        }
    }

    /**
     * すべての条件が整った状態でラン開始処理
     *
     * @param manual スタートスポットを手動(スキップ)でパンチしたかどうか
     */
    private boolean startRun(boolean manual) {
        // Refuses to start once the run has left READY, so a second start request does nothing.
        if ((mRun != null) && (mRun.getStatus() != Status.READY)) {
            return false;
        }

        LoggingUtils.logStartPlayingCategory(mCategory);
        // ラン情報が未作成ならここで作る
        if (mRun == null) {
            mRun = new Run();
        }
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
        // The category gives minutes and the run stores seconds, e.g. 90 minutes becomes 5400 s.
        mRun.setCourseDurationSecs(mCategory.getDurationMinutes() * 60);
        mRun.setPenaltyPerMinute(mCategory.getPenaltyPerMinute());

        mRun.setEntryNumber(CurrentUserInfo.getInstance().getEntryNumber(mEventId));

        mRun.setTeamSize(mCategory.getTeamSize());

        mRun.setLocationTrackingMode(mCategory.getLocationTrackingMode());

        // 自動写真判定オプションを反映
        mRun.setAutoPhotoCheckEnabled(mEvent.isAutoPhotoCheckEnabled());

        mRun.setPaceReferenceActivityId(mPaceReferenceActivityId);

        // Mass start runs take the category's fixed start time as their start date, so every
        // runner shares the same time origin.
        if (mCategory.isMassStart()) {
            // 集団スタートの場合は開始時刻がスタートタイム
            mRun.setStartDate(mCategory.getStartTime());
        } else {
            // 個別スタートの場合は開始時刻が現在時刻
            mRun.setStartDate(new Date());
        }

        // ダイアログで決定したライブ共有の可否を反映
        mRun.setLivePrivacy(mLivePrivacy);

        // 公開／非公開フラグを反映
        mRun.setIsPublic(!mEvent.isEntryRequired() && !mEvent.getPermissionsEnabled() && !"view".equals(mEvent.getTicketRequired()) && mEvent.isPublic());

        // 有料カテゴリの場合のフラグ
        mRun.setIsPaid(mCategory.hasPaidItem());

        // テスト実施のフラグ
        mRun.setIsTest(mIsTest);

        UploadManager.getInstance();
        // The run is saved before the command listener starts and before the start punch is saved.
        DataManager.getInstance().saveNewRun(mRun);

        // スタート処理が確定した時点でコマンドのリスナーを始める
        startCommandsListener();

        Location lastLocation = getLastLocation();

        if (!mCourse.isFreeType()) {

            Date punchedTime;
            // While waiting for a mass start, the start punch is stamped with the category start
            // time rather than now, so splits count from the mass start.
            if (mIsMassStartReady) {
                // 集団スタートの場合はスタートのタイムスタンプはスタートタイム
                punchedTime = mCategory.getStartTime();
            } else {
                // それ以外はスタートのタイムスタンプは現在時刻
                punchedTime = new Date();
            }
            // The start punch goes through punchSpot, which allows START spots before the run is
            // RUNNING. manual is true when the start spot was skipped.
            punchSpot(mStartSpot, lastLocation, manual, punchedTime);

            // クイズがあればスタートスポットの詳細を表示する（集団スタートの場合は表示しない）
            if (mCourse.hasQuizzes() && !TextUtils.isEmpty(mStartSpot.getAbout()) && !mCategory.isMassStart()) {
                showSpotDetailFragment(mStartSpot);
            }
        }

        // スタート時点の最終位置をサーバーに保存
        saveLocation(lastLocation, true, false);
        mLastSavedLocation = lastLocation;

        // カテゴリがALWAYS_USER_LOCATIONのモードでない場合はユーザーマーカーを非表示にする
        if (!mCategory.isAlwaysUserLocation() && mUserMarker != null) {
            // Alpha 0 hides the marker without removing it, so it can be shown again later.
            mUserMarker.setAlpha(0);
        }

        updateUi();

        startTimer();

        // 集団スタート待機中はバイブ等を行わない
        if (!mIsMassStartReady) {

            vibrateShort();

            if (mCourse.isFreeType()) {
                UiUtils.showInfoDialog(MapActivity.this,
                        getString(R.string.you_have_started_free_type_course));
            }
        }

        return true;
    }

    // フィニッシュできた場合はtrue。それ以外はfalse。
    private boolean finishRun() {
        // Only a RUNNING run can be finished. The return value tells callers whether it finished.
        if ((mRun == null) || (mRun.getStatus() != Status.RUNNING)) {
            return false;
        }

        Location lastLocation = getLastLocation();

        // Location未取得なら何もしない
        if (lastLocation == null) {
            UiUtils.showToast(MapActivity.this, R.string.could_not_get_location);
            return false;
        }

        if (!mCourse.isFreeType()) {
            float distFromFinish = lastLocation.distanceTo(mFinishSpot.getLocation());
            boolean okToFinish;
            if (mFinishSpot.isGpsEnabled()) {
                // Finishing uses only the punch range, with no mass-start allowance.
                okToFinish = distFromFinish <= mPunchRange;
            } else if (mFinishSpot.isBeaconEnabled()) {
                // ビーコンの場合は位置がスポット位置とほぼ一致していればOK
                okToFinish = distFromFinish < 0.01;
            } else {
                okToFinish = false;
            }
            // The finish spot is punched before the finish date is set. punchSpot only accepts
            // non-start spots while the run's status is RUNNING.
            if (okToFinish) {
                // フィニッシュＳＰＯＴをパンチ
                punchSpot(mFinishSpot, lastLocation);
            } else {
                // フィニッシュＳＰＯＴ付近でない場合
                UiUtils.showInfoDialog(MapActivity.this, getString(R.string.get_close_to_finish));
                return false;
            }
        }

        LoggingUtils.logFinishPlayingCategory(mCategory);

        // 終了時刻を記録
        mRun.setFinishDate(new Date());

        // 終了時の最終位置をサーバーに保存
        saveLocation(lastLocation,false,true);
        mLastSavedLocation = lastLocation;

        // In team score mode the timer keeps running after this member finishes or cancels.
        if (!mIsTeamScoreMode) {
            // チーム対抗戦以外ではタイマーを止める
            stopTimer();
        }

        updateUi();

        vibrateWithPunchSound(null);

        // Location and beacon input stop before the run is saved, so no later punch or location
        // reaches the finished run.
        stopLocationService();

        stopBeaconReceiver();

        saveRun();
        return true;
    }

    // 距離のチェックなしでフィニッシュする
    private void finishRunForce(Location fixedLocation, boolean fromSkipNextSpot) {
        // Does nothing without a running run or a location. Unlike finishRun, it never checks the
        // distance to the finish.
        if ((mRun != null) && (mRun.getStatus() == Status.RUNNING) && fixedLocation != null) {

            // The punch is marked manual only when it comes from skipping the next spot.
            punchSpot(mFinishSpot, fixedLocation, fromSkipNextSpot, new Date());

            LoggingUtils.logFinishPlayingCategory(mCategory);

            // 終了時刻を記録
            mRun.setFinishDate(new Date());

            saveLocation(fixedLocation, false, true);
            mLastSavedLocation = fixedLocation;

            if (!mIsTeamScoreMode) {
                // チーム対抗戦以外ではタイマーを止める
                stopTimer();
            }

            updateUi();

            // スキップからの場合は短いバイブのみ、それ以外はパンチ音付き
            if (fromSkipNextSpot){
                vibrateShort();
            } else {
                vibrateWithPunchSound(null);
            }

            stopLocationService();

            stopBeaconReceiver();

            saveRun();
        }
    }

    // スタート前に中止して画面を閉じる
    private void cancelBeforeStart() {
        // The dialog cannot be dismissed by tapping outside; the user must choose abort or no.
        mAlertDialog = UiUtils.createAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.abort)
                .setMessage(R.string.confirm_abort)
                .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopTimer();
                        // Aborting before the start deletes the current activity on the server and
                        // closes the screen.
                        DataManager.getInstance().deleteCurrentActivity();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private boolean cancelRun() {
        if ((mRun == null) || (mRun.getStatus() != Status.RUNNING)) {
            return false;
        }

        LoggingUtils.logCancelPlayingCategory(mCategory);

        // 中止時刻を記録
        mRun.setCancelDate(new Date());

        if (!mIsTeamScoreMode) {
            // チーム対抗戦以外ではタイマーを止める
            stopTimer();
        }

        updateUi();

        vibrateShort();

        stopLocationService();

        stopBeaconReceiver();

        saveRun();
        return true;
    }

    // ラン中ならランを中止し、サーバー側のランの状態を確認して終了させる
    private void cancelRunIfActivityIsRunningOnServer() {
        Log.d("MapActivity", "cancelRunIfActivityIsRunningOnServer " + (mRun != null ? mRun.getStatus() : null));

        if (mRun != null && (mRun.getStatus() == Status.RUNNING)) {
            LoggingUtils.logCancelPlayingCategory(mCategory);

            // 中止時刻を記録
            mRun.setCancelDate(new Date());

            if (!mIsTeamScoreMode) {
                // チーム対抗戦以外ではタイマーを止める
                stopTimer();
            }

            updateUi();

            vibrateShort();

            stopLocationService();

            stopBeaconReceiver();

            // Unlike cancelRun, this does not call saveRun. The server-side status check and
            // finish are left to DataManager.
            DataManager.getInstance().checkRunningStatusAndFinishRun(mRun);
        }
    }

    private void saveRun() {
        // The progress HUD is only shown while the screen is not finishing. If the window is
        // already gone, the save continues without it.
        if (!isFinishing()) {
            try {
                mHud = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Saving data...")
                        .show();
            } catch (WindowManager.BadTokenException e) {
                // ウィンドウが既に無効な場合は表示しない
            }
        }
        // The save runs whether or not the HUD was shown. The HUD is dismissed on both success and
        // failure.
        DataManager.getInstance().finishRun(mRun, new BooleanCallback() {
            @Override
            public void done(boolean success, Exception error) {
                dismissHud();
            }
        });
    }

    /**
     * 位置をサーバーにアップロードする
     *
     * @param location
     * @param isStartRun
     * @param isFinishRun
     */
    public void saveLocation(Location location, boolean isStartRun, boolean isFinishRun) {
        // Any value other than PRIVATE, including null, is uploaded as live-shared.
        boolean isLiveShared = (mLivePrivacy != LivePrivacy.PRIVATE);
        DataManager.getInstance().uploadLocation(location, isStartRun, isFinishRun, isLiveShared);
    }

    /**
     * Returns true if this run has punched the spot or, in team score mode, if the team snapshot
     * lists its spot id.
     */
    private boolean isPunchedSpot(Spot spot) {
        if (mRun != null && mRun.getPunchedSpots().contains(spot)) {
            return true;
        }
        if (mIsTeamScoreMode) {
            List<String> teamSpotIds = TeamActivityUtils
                    .getTeamVisitedControlSpotIds(mTeamActivitySnapshot);
            if (teamSpotIds != null && teamSpotIds.contains(spot.getSpotId())) {
                return true;
            }
        }
        return false;
    }

    // 最後にパンチしたスポットを取得する。なければnull。
    private Spot getLastPunchedSpot() {
        if (mRun == null) {
            return null;
        }
        // Punched spots are kept in punch order, so the last element is the most recent punch.
        List<Spot> punchedSpots = mRun.getPunchedSpots();
        if (punchedSpots.isEmpty()) {
            return null;
        } else {
            Spot lastPunchedSpot = punchedSpots.get(punchedSpots.size() - 1);
            return lastPunchedSpot;
        }
    }

    private Spot getSpot(String spotId) {
        if (mAllSpots == null) {
            return null;
        }
        for (Spot spot : mAllSpots) {
            if (spot.getSpotId().equals(spotId)) {
                return spot;
            }
        }
        return null;
    }

    /**
     * The same spot id can appear under more than one number, so this overload matches on both.
     */
    private Spot getSpot(String spotId, int number) {
        if (mAllSpots == null) {
            return null;
        }
        for (Spot spot : mAllSpots) {
            if (spot.getSpotId().equals(spotId) && spot.getNumber() == number) {
                return spot;
            }
        }
        return null;
    }

    // 次のＳＰＯＴをスキップした場合の処理
    private void skipNextSpot() {
        if (mRun == null || mRun.getStatus() != Status.RUNNING) {
            return;
        }
        Spot nextSpot = getNextSpot();
        if (nextSpot != null) {
            Location lastLocation = getLastLocation();
            if (lastLocation == null) {
                UiUtils.showToast(MapActivity.this, R.string.could_not_get_location);
                return;
            }

            // A skipped finish uses finishRunForce because finishRun would reject a runner who is
            // far from the finish.
            if (nextSpot.getType() == Spot.Type.FINISH) {
                // 次のスポットがフィニッシュの場合はフィニッシュする
                finishRunForce(lastLocation, true);
            } else {
                // フィニッシュ以外は手動でパンチする
                punchSpot(nextSpot, lastLocation, true, new Date());
            }
        }
    }

    // スタートスポットのパンチを省略し、表示名・エントリー番号入力後にスタートする
    private void skipStartSpot() {
        if (mRun != null && mRun.getStatus() != Status.READY) {
            return;
        }

        int entryNum = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
        String entryNumText = (entryNum > 0) ? entryNum + "" : null;
        String previousDisplayName = CurrentUserInfo.getInstance().getDisplayName(mEventId);

        mAlertDialog = UiUtils.showDisplayNameInputDialog(this,
                mEventId,
                getString(R.string.confirmation),
                getString(R.string.skip_start_spot_message),
                previousDisplayName,
                !mIsTeamScoreMode,
                entryNumText,
                !mIsTeamScoreMode,
                mEvent.isEntryNumberRequired() || mIsTeamScoreMode,
                // フォースライブでない場合のみライブ共有を選択できる
                !mEvent.getForceLiveTrack(),
                // ラベルテキスト
                getString(R.string.activate_live_tracking),
                true,
                // ボタンのテキスト
                getString(R.string.start_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mEvent.getForceLiveTrack()) {
                            // 強制ライブの場合はトグルにかかわらず共有ON
                            mLivePrivacy = LivePrivacy.EVERYONE;
                        } else {
                            mLivePrivacy = (which > 0) ? LivePrivacy.EVERYONE : LivePrivacy.PRIVATE;
                        }
                        // The start spot is treated as manually punched.
                        startRun(true);
                    }
                });
    }

    /**
     * 手動でないパンチ。
     *
     * @param spot
     * @param currentLocation
     */
    @Override
    public boolean punchSpot(Spot spot, Location currentLocation) {
        return punchSpot(spot, currentLocation, false, new Date());
    }

    /**
     * スポットをパンチする。パンチ済みのスポットはパンチしない。
     *
     * @param spot
     * @param currentLocation
     * @param isManual
     * @param time パンチ時刻
     */
    public synchronized boolean punchSpot(final Spot spot, final Location currentLocation, boolean isManual, Date time) {
        // パンチ済みの場合は何もせずfalse
        if (isPunchedSpot(spot)) {
            return false;
        }
        // スタートスポット以外はラン中でなければパンチしない
        if (spot.getType() != Spot.Type.START && (mRun == null || mRun.getStatus() != Status.RUNNING)) {
            return false;
        }

        // スポット画像をクリア
        mSpotImageView.setImageBitmap(null);

        // スプリットデータをパンチに記録する
        Punch punch = new Punch(spot, spot.getNumber(), currentLocation, mRun.getDistanceMeters(), time, isManual);
        // The split is the run's elapsed whole seconds at the moment of punching.
        punch.setSplitSecs(mRun.getDurationSecsInt());
        punch.setPause(spot.getPauseOption());
        mRun.addPunch(punch);
        DataManager.getInstance().savePunch(punch);
        // The punch is saved on its own, then the run is updated with it added.
        DataManager.getInstance().updateRun(mRun, false);

        spot.markAsVisited();

        // On point-type courses the leg line leading to the punched spot is also marked visited.
        if (mCourse.isPointType() && mLegLines != null) {
            // ポイント型の場合は区間線を訪問済みにする
            LegLine lineToPunchedSpot = mLegLines.get(spot);
            if (lineToPunchedSpot != null) {
                lineToPunchedSpot.markAsVisited();
            }
        }

        updateUi();

        // The pace comparison only applies to control punches, never the start, and needs a
        // reference activity and its splits.
        if (mPaceReferenceActivityId != null && mPaceRefSplitsByControlNum != null && spot.getType() != Spot.Type.START) {
            // ペース基準のスプリットとの差を読み上げる
            Integer paceRefSplit = mPaceRefSplitsByControlNum.get(spot.getNumber());
            // A missing or zero reference split falls back to the normal punch feedback.
            if (paceRefSplit != null && paceRefSplit > 0) {
                // A positive diff means slower than the reference, e.g. a 620 s split against a
                // 600 s reference gives +20.
                final int diff = punch.getSplitSecs() - paceRefSplit;

                vibrateShort();
                playShortPunchSound();

                // パンチ音のあと２秒遅れて読み上げ開始
                final Spot finalSpot = spot;
                // The speech is posted to the main looper 2000 ms later so it does not overlap the
                // punch sound.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SpeechManager.getInstance(MapActivity.this)
                                .speakPace(finalSpot.getNumber(), diff, punch.getSplitSecs());
                    }
                }, 2000);
            } else {
                vibrateWithPunchSound(punch);
            }

        } else if (isManual) {
            vibrateWithPunchSound(punch);
        } else {
            vibrateWithPunchSound(punch);
        }

        // A local notification is shown for every accepted punch.
        showLocalNotification(spot);

        return true;
    }
}
