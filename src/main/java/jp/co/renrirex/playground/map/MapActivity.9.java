package jp.co.renrirex.playground.map;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.beacon.BeaconDetectionDialogFragment;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.NotificationUtils;
import jp.co.renrirex.playground.util.TeamActivityUtils;
import jp.co.renrirex.playground.util.UiUtils;
import org.altbeacon.beacon.BeaconManager;

public class MapActivity
        extends BaseMessageMapActivity
        implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, Punchable {

    /**
     * 60 * 5 * 1000 = 300000 ms, so a mass start run can be armed up to five minutes early.
     */
    private static final long MASS_START_IN_ADVANCE_MILLIS = 60 * 5 * 1000L;
    /**
     * If 3 s or less remain, the run is armed without the "all set" snackbar.
     */
    private static final long SHOWS_COUNTDOWN_DIALOG_THRESHOLD_MILLIS = 3000L;

    private List<DocumentSnapshot> mAllActivities;
    private BeaconManager mBeaconManager;
    private boolean mIsTeamScoreMode;
    private Run.LivePrivacy mLivePrivacy;
    private TextView mMyScoreLabel;
    private TextView mMySpotsLabel;
    private Spot mNearSpot;
    private boolean mPlayEnabled;
    private Run mRun;
    private boolean mShowsOtherPlayers;
    private DocumentSnapshot mTeamActivitySnapshot;
    private int mTeamSize;
    private TextView mTimeLabel;
    private Marker mUserMarker;

    /**
     * Returns the spot after the latest punched one, in mAllSpots order. With no run or no punches
     * yet it is the start spot, and past the last spot it is null. If the latest punch is not
     * found in a non-empty mAllSpots, indexOf gives -1 and the first spot is returned.
     */
    private Spot getNextSpot() {
        if (mRun == null) {
            return mStartSpot;
        }
        List<Spot> punchedSpots = mRun.getPunchedSpots();
        if (punchedSpots.isEmpty()) {
            return mStartSpot;
        }
        Spot latestSpot = punchedSpots.get(punchedSpots.size() - 1);
        int index = mAllSpots.indexOf(latestSpot);
        if ((mAllSpots.size() - 1) <= index) {
            return null;
        }
        return mAllSpots.get(index + 1);
    }

    /**
     * The punch radius in meters is returned by getSpotRangeMeters. It starts at 40.
     */
    private float mPunchRange = 40f;

    private boolean mIsMassStartReady = false;

    private final Handler mHandler = new Handler();

    private boolean mIsTimerRunning = false;

    private KProgressHUD mHud = null;

    /**
     * User data per id is cached here and handed to the player list dialog.
     */
    private Map<String, Map<String, Object>> mUsersCache = new HashMap<>();

    private AlertDialog mAlertDialog = null;

    @Override
    public float getSpotRangeMeters() {
        return mPunchRange;
    }

    private void startTimer() {
        mIsTimerRunning = true;
        // Clearing pending callbacks first means that calling startTimer again never leaves two
        // one-second loops running.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                eachSecond();
                // The runnable posts itself again. The loop ends only through stopTimer or when
                // the activity is finishing.
                mHandler.postDelayed(this, 1000L);
            }
        }, 1000L);
    }

    private void stopTimer() {
        mIsTimerRunning = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    private void eachSecond() {
        updateLabels();
        String appName = getString(R.string.app_name);
        StringBuilder sb = new StringBuilder();
        sb.append(mMySpotsLabel.getText().toString());
        if (mMyScoreLabel.getVisibility() == View.VISIBLE) {
            sb.append("  •  ").append(mMyScoreLabel.getText().toString());
        }
        sb.append("  •  ").append(mTimeLabel.getText().toString());
        NotificationUtils.showPlayStatusNotification(this, getClass(), appName, sb.toString());

        if (mCategory.isMassStart()) {
            long startTime = mCategory.getStartTime().getTime();
            long elapsedMillis = System.currentTimeMillis() - startTime;
            // The run is armed before the mass start, and the first tick after the start time
            // fires notifyStart once. Clearing the flag first stops it from firing again on later
            // ticks.
            if (mIsMassStartReady && 0 < elapsedMillis) {
                mIsMassStartReady = false;
                notifyStart();
            } else {
                // Until the run is armed, every tick retries arming, because the player may walk
                // into range of the start spot at any moment.
                startInAdvanceOrAtSpecifiedTime();
            }
            updateButtons();
            if (mIsTeamScoreMode) {
                // Team logs and the panel are refreshed only on the tick that falls within the
                // first second after the start.
                if (0 < elapsedMillis && elapsedMillis <= 1000) {
                    updateTeamLogs();
                    updateTeamPanel();
                }
            }
        }

        // Minutes are converted to seconds as a long before the compare. For example, 90 minutes
        // gives 5400 s. Once the limit is passed the run is cancelled and the timer is stopped, so
        // the dialog shows once.
        if (mRun != null
                && mCategory.getMaxDurationMinutes() * 60L < getTeamDurationSecs()
                && mRun.getStatus() == Run.Status.RUNNING) {
            cancelRunIfActivityIsRunningOnServer();
            stopTimer();
            // No dialog is shown once the activity is finishing.
            if (!isFinishing()) {
                String message = getString(R.string.exceeded_maximum_time);
                UiUtils.showInfoDialog(this, message);
            }
        }

        if (mShowsOtherPlayers) {
            refreshOtherPlayers();
        }
    }

    private void startInAdvanceOrAtSpecifiedTime() {
        if (!mPlayEnabled) {
            return;
        }
        // Arming happens only when no run exists or the run is still READY, so a running or
        // finished run is never restarted.
        if (mRun != null && mRun.getStatus() != Run.Status.READY) {
            return;
        }
        if (!mCategory.isMassStart()) {
            return;
        }
        // Arming is allowed from 5 minutes before the start until 1 minute after it, that is
        // timeLeftMillis from 300000 down to -60000.
        long timeLeftMillis = mCategory.getStartTime().getTime() - System.currentTimeMillis();
        // Can get ready up to one minute after the start time
        if (timeLeftMillis > MASS_START_IN_ADVANCE_MILLIS || timeLeftMillis < -60000L){
            return;
        }
        // Every course type except free requires the player to be within range of the START spot.
        if (!mCourse.isFreeType() && (mNearSpot == null || mNearSpot.getType() != Spot.Type.START)) {
            return;
        }
        // A course that still needs a purchase is never armed.
        if (needsPurchase()) {
            return;
        }
        if (mIsTeamScoreMode) {
            if (mTeamActivitySnapshot == null) {
                return;
            }
            // A team whose running or finished members already reach mTeamSize cannot take another
            // starter.
            if (TeamActivityUtils.getNumRunningOrFinishedMembers(mTeamActivitySnapshot) >= mTeamSize) {
                // Team activity is full
                return;
            }
            Map<String, Object> teamMember = TeamActivityUtils.getTeamMemberForCurrentUser(mTeamActivitySnapshot);
            // A member who has already finished cannot start again in the same team activity.
            if (teamMember != null && "finished".equals(teamMember.get("playStatus"))) {
                // Current user has already finished
                return;
            }
        }
        // For mass starts, live privacy is always set to EVERYONE before the run starts.
        mLivePrivacy = Run.LivePrivacy.EVERYONE;
        // Only a positive time left arms the run for notifyStart in eachSecond. Up to one minute
        // after the start the run begins at once, and no start notification is raised from the
        // timer.
        if (timeLeftMillis > 0) {
            mIsMassStartReady = true;
            if (timeLeftMillis > SHOWS_COUNTDOWN_DIALOG_THRESHOLD_MILLIS) {
                // The snackbar lasts one second less than the time left, so it closes just before
                // the start. For example, 120000 ms left gives 119000 ms. The int cast cannot
                // overflow because timeLeftMillis is at most 300000 here.
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.toast_you_are_all_set, (int)(timeLeftMillis-1000))
                        .setAction(R.string.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Do nothing
                            }
                        })
                        .show();
            }
        }
        startRun(false);
    }

    private void notifyStart() {
        vibrateWithPunchSound(null);
        if (mCourse.isFreeType()) {
            String message = getString(R.string.you_have_started_free_type_course);
            UiUtils.showInfoDialog(this, message);
        } else {
            String message = getString(R.string.you_have_started);
            UiUtils.showInfoDialog(this, message);
            showLocalNotification(mStartSpot);
        }
    }

    private void zoomIn() {
        if (mMap == null) return;
        CameraUpdate update = CameraUpdateFactory.zoomIn();
        mMap.animateCamera(update);
    }

    private void zoomOut() {
        if (mMap == null) return;
        CameraUpdate update = CameraUpdateFactory.zoomOut();
        mMap.animateCamera(update);
    }

    private void rotate(float deltaDegrees) {
        if (mMap == null) return;
        CameraPosition position = mMap.getCameraPosition();
        // A fresh position is built from target, bearing and zoom only, so any tilt is not carried
        // over. The change is applied with moveCamera, without animation.
        position = CameraPosition.builder().target(position.target)
                .bearing(position.bearing - deltaDegrees).zoom(position.zoom).build();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
        mMap.moveCamera(update);
    }

    private void locateButtonAction() {
        if (mMap == null) return;
        Location location = getLastLocation();
        // The last known fix is reused only if it is under 10 s (10000 ms) old. Otherwise a fresh
        // fix is requested.
        if (location != null && location.getTime() > System.currentTimeMillis() - 1000*10) {
            moveToLocationAndShowUserMarker(location);
        } else {
            requestCurrentLocation();
        }
    }

    private void requestCurrentLocation() {
        final FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(this);
        // API 30 and above use a single getCurrentLocation call. Older APIs request one update and
        // then unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).show();
            fused.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                    .addOnCompleteListener(this, task -> dismissHud())
                    .addOnSuccessListener(this, location -> {
                        if (location != null) {
                            moveToLocationAndShowUserMarker(location);
                            onLocationChanged(location);  /* Start from there */
                        } else {
                            UiUtils.showToast(MapActivity.this, R.string.could_not_get_location);
                        }
                    })
                    .addOnFailureListener(this, e -> UiUtils.showToast(MapActivity.this, R.string.could_not_get_location));
            return;  // Return here before procedure for older SDKs
        }
        mHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).show();
        // Results are delivered on the main looper, so the UI calls inside the callback run on the
        // main thread.
        fused.requestLocationUpdates(
                LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(0)
                        .setFastestInterval(0)
                        .setNumUpdates(1), new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                dismissHud();
                // The callback unregisters itself on its first result, even though
                // setNumUpdates(1) is also set.
                fused.removeLocationUpdates(this);
                if (!locationResult.getLocations().isEmpty()) {
                    Location location = locationResult.getLastLocation();
                    moveToLocationAndShowUserMarker(location);
                    onLocationChanged(location);  /* Start from there */
                } else {
                    UiUtils.showToast(MapActivity.this, R.string.could_not_get_location);
                }
            }
        }, Looper.getMainLooper());
    }

    private void moveToLocationAndShowUserMarker(Location location) {
        if (mMap == null) return;
        if (location == null) {
            UiUtils.showToast(this, R.string.could_not_get_location);
            return;
        }
        CameraUpdate update = CameraUpdateFactory.newLatLng(
                new LatLng(location.getLatitude(), location.getLongitude()));
        mMap.animateCamera(update);

        // Flash effect to highlight current user location
        if (mUserMarker != null) {
            // The marker is first set to 0.8 alpha. It fades to fully transparent over 1.6 s only
            // while a run has left READY and the category does not always show the user location.
            mUserMarker.setAlpha(0.8f);
            if (mCategory == null || !mCategory.isAlwaysUserLocation()) {
                if (mRun != null && mRun.getStatus() != Run.Status.READY) {
                    ValueAnimator animator = ValueAnimator.ofFloat(0.8f, 0f);
                    animator.setDuration(1600);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mUserMarker.setAlpha((Float) animation.getAnimatedValue());
                        }
                    });
                    animator.start();
                }
            }
        }
    }

    private void listButtonAction() {
        // Without any spots loaded, an alert is shown and the options menu is not opened.
        if (mAllSpots == null || mAllSpots.size() == 0) {
            UiUtils.showAlertDialog(this,"Failed to load course data.");
            return;
        }
        final String ITEM_SETTINGS = getString(R.string.app_settings);
        final String ITEM_SPOT_LIST = getString(R.string.spot_list);
        final String ITEM_PUNCH_LIST = getString(R.string.visited_spots);
        final String ITEM_FINISH = getString(R.string.finish);
        final String ITEM_SKIP_NEXT = getString(R.string.skip_next_spot);
        final String ITEM_GIVE_UP = getString(R.string.abort);
        final String ITEM_FIT = getString(R.string.zoom_to_fit_all);
        final String ITEM_INFO = getString(R.string.course_info);

        final String ITEM_TEAM_NAME = getString(R.string.update_team_name); // For team score category
        final String ITEM_CHANGE_NAME = getString(R.string.change_display_name_for_event); // For non-team score category
        // The label reads "update" once an entry number above zero is set for this event, and
        // "set" otherwise.
        final String ITEM_ENTRY_NUMBER = getString(CurrentUserInfo.getInstance().getEntryNumber(mEventId) > 0 ? R.string.update_entry_number : R.string.set_entry_number); // For non-team score category

        final String ITEM_BEACON_TEST = getString(R.string.test_detection_nearby_beacons);
        final String ITEM_SOUND_TEST = getString(R.string.test_auto_punch_sound);
        final String ITEM_SKIP_START = getString(R.string.skip_start_spot_usually_not_used);
        final String ITEM_IMPORT_GPX = getString(R.string.import_gpx);
        final String ITEM_SHOW_PLAYERS = getString(mIsTeamScoreMode
                ? R.string.show_other_team_members : R.string.show_other_players);
        final String ITEM_HIDE_PLAYERS = getString(mIsTeamScoreMode
                ? R.string.hide_other_team_members : R.string.hide_other_players);
        final String ITEM_CURRENT_PLAYERS = getString(mIsTeamScoreMode
                ? R.string.team_member_list : R.string.current_players);
        final String ITEM_CANCEL = getString(R.string.cancel);
        // The clicked item is matched by comparing label strings, so every label added here must
        // be distinct. ITEM_PUNCH_LIST is added in only one of the two places, depending on team
        // mode.
        List<String> items = new ArrayList<>();
        if (/* For any candidate */ true) {
            items.add(ITEM_SETTINGS);
            items.add(ITEM_SPOT_LIST);
        }
        if (mRun != null
                && mRun.getStatus() == Run.Status.RUNNING) {
            // While the run is armed for a mass start, the punch list, finish and skip options are
            // hidden. Give up then leads to cancelBeforeStart.
            if (!mIsMassStartReady) {
                if (!mIsTeamScoreMode) {
                    items.add(ITEM_PUNCH_LIST); // Display personal punch list (not for team score)
                }
                if (mCourse.isFreeType()) {
                    items.add(ITEM_FINISH);
                } else if (mCourse.isPointType()) {
                    items.add(ITEM_SKIP_NEXT);
                }
            }
            items.add(ITEM_GIVE_UP);
        }
        items.add(ITEM_FIT);
        items.add(ITEM_INFO);
        if (mIsTeamScoreMode) {
            items.add(ITEM_PUNCH_LIST); // Display team punch list (for team score category)
            items.add(ITEM_TEAM_NAME);
        } else {
            items.add(ITEM_CHANGE_NAME);
            items.add(ITEM_ENTRY_NUMBER);
        }
        if (mBeaconManager != null) {
            items.add(ITEM_BEACON_TEST);
        }
        if (mCategory.hasAutoPunchType()) {
            items.add(ITEM_SOUND_TEST);
        }
        // Skipping the start and importing GPX are offered only before any run exists.
        if (mRun == null) {
            if (!mCourse.isFreeType()) {
                items.add(ITEM_SKIP_START);
            }
            items.add(ITEM_IMPORT_GPX);
        }
        if (!mEvent.getDisableDisplayOtherPlayers()) {
            if (mShowsOtherPlayers) {
                items.add(ITEM_HIDE_PLAYERS);
            } else {
                items.add(ITEM_SHOW_PLAYERS);
            }
            if (mCategory != null && mCourse != null
                    && mAllActivities != null && mAllActivities.size() > 0) {
                items.add(ITEM_CURRENT_PLAYERS);
            }
        }
        // Only users of the admin type see this item, and choosing it throws a RuntimeException.
        if (CurrentUserInfo.getInstance().hasType("admin")) {
            items.add("CRASH");
        }
        items.add(ITEM_CANCEL);
        final String[] itemArray = items.toArray(new String[0]);
        // The menu dialog is kept in mAlertDialog, and the finish or skip confirmation replaces it
        // there.
        mAlertDialog = UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.options)
                .setItems(itemArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = itemArray[which];
                        if (item.equals(ITEM_INFO)) {
                            showCourseInfo();
                        } else if (item.equals(ITEM_SETTINGS)) {
                            startPlaySettingsActivity();
                        } else if (item.equals(ITEM_SPOT_LIST)) {
                            SpotListDialogFragment fragment = new SpotListDialogFragment();
                            fragment.setSpots(mAllSpots);
                            fragment.show(getSupportFragmentManager(), "Spots");
                        } else if (item.equals(ITEM_FIT)) {
                            zoomToFitSpots(true);
                        } else if (item.equals(ITEM_BEACON_TEST)) {
                            BeaconDetectionDialogFragment fragment = new BeaconDetectionDialogFragment();
                            fragment.show(getSupportFragmentManager(), "Beacons");
                        } else if (item.equals(ITEM_SOUND_TEST)) {
                            playPunchSound();
                        } else if (item.equals(ITEM_PUNCH_LIST)) {
                            if (mIsTeamScoreMode) {
                                TeamPunchListDialogFragment fragment = new TeamPunchListDialogFragment();
                                fragment.setActivityAndSpots(mTeamActivitySnapshot, mAllSpots);
                                fragment.show(getSupportFragmentManager(), "TeamPunches");
                            } else {
                                PunchListDialogFragment fragment = new PunchListDialogFragment();
                                // In non-team mode this item exists only while the run is RUNNING,
                                // so mRun is non-null here.
                                fragment.setPunches(mRun.getPunches());
                                fragment.show(getSupportFragmentManager(), "Punches");
                            }
                        } else if (item.equals(ITEM_GIVE_UP)) {
                            if (mIsMassStartReady) {
                                cancelBeforeStart();
                            } else {
                                checkGiveUp(true);
                            }
                        } else if (item.equals(ITEM_FINISH)) {
                            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                    .setTitle(R.string.want_to_finish_here)
                                    .setPositiveButton(R.string.finish_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishRun();
                                        }
                                    }).setNegativeButton(R.string.cancel, null)
                                    .show();
                        } else if (item.equals(ITEM_SKIP_NEXT)) {
                            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                    .setTitle(R.string.skip_next_spot_message)
                                    .setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            skipNextSpot();
                                        }
                                    }).setNegativeButton(R.string.cancel, null)
                                    .show();
                        } else if (item.equals(ITEM_SKIP_START)) {
                            skipStartSpot();
                        } else if (item.equals(ITEM_IMPORT_GPX)) {
                            selectGpxFile();
                        } else if (item.equals(ITEM_CHANGE_NAME)) {
                            changeDisplayName();
                        } else if (item.equals(ITEM_ENTRY_NUMBER)) {
                            changeEntryNumber();
                        } else if (item.equals(ITEM_TEAM_NAME)) {
                            changeTeamName();
                        } else if (item.equals(ITEM_SHOW_PLAYERS)) {
                            showOtherPlayers(true);
                        } else if (item.equals(ITEM_HIDE_PLAYERS)) {
                            hideOtherPlayers();
                        } else if (item.equals(ITEM_CURRENT_PLAYERS)) {
                            PlayerListDialogFragment fragment = new PlayerListDialogFragment();
                            fragment.setActivities(mAllActivities,
                                    mCourse.isPointType(), mCategory.getDurationMinutes() * 60, mUsersCache);
                            fragment.show(getSupportFragmentManager(), "Players");
                        } else if (item.equals("CRASH")) {
                            throw new RuntimeException("Test Crash");
                        }
                    }
                })
                .show();
    }

}
