package jp.co.renrirex.playground.map;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import androidx.core.content.res.ResourcesCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.firestore.DocumentSnapshot;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import java.util.Map;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.TeamActivityUtils;

public class MapActivity extends BaseMessageMapActivity
        implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener,
Punchable {

    private Button mBottomButton;

    private Location mLastGpsLocation;
    private Location mLastSavedLocation;
    private Location mLastEffectiveBeaconLocation;
    private long mLastEffectiveBeaconTimestamp;

    private float mDistanceToNearestSpot;
    private Spot mNearSpot;
    private LovelyStandardDialog mReminderDialog = null;
    private boolean mIsTeamScoreMode;
    private DocumentSnapshot mTeamActivitySnapshot;
    private Spot mWrongNearSpot;
    private int mTeamSize;
    private com.revenuecat.purchases.Package mPackage;
    private boolean mPlayEnabled;
    private Run mRun;
    private float mPunchRange = 40.0F;

    /**
     * Branches are checked in priority order: play disabled, purchase needed, auto start, mass
     * start timing, then nearness to the start. The team checks further down can still override
     * whichever text the non-returning branches set.
     */
    private void updateButtons() {
        if (mCourse == null || mCategory == null || mAllSpots == null) {
            return;
        }

        long now = System.currentTimeMillis();

        if (mRun == null || mRun.getStatus() == Run.Status.READY) {

            if (!mPlayEnabled) {
                mBottomButton.setText(R.string.get_ready_to_start);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                return;
            }
            else if (needsPurchase()) {
                // Purchase is closed once the mass start window ends. A start at t with a 120
                // minute maximum closes at t + 7,200,000 ms.
                if (mCategory.isMassStart() &&
                        mCategory.getStartTime().getTime() + mCategory.getMaxDurationMinutes()*60000L <= now) {
                    mBottomButton.setText(R.string.start_closed);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
                else {
                    // Until the package has loaded, the button keeps its previous text.
                    if (mPackage != null) {
                        mBottomButton.setText(mPackage.getProduct().getPrice().getFormatted());
                    }
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_belize_hole));
                }
                return;
            }
            else if (isAutoStartReady()) {
                mBottomButton.setText(R.string.ready_for_auto_start);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
            }
            else if (mCategory.isMassStart()) {
                long startTime = mCategory.getStartTime().getTime();
                if (now < startTime) {
                    if (!mCourse.isFreeType() && (mNearSpot == null || mNearSpot.getType() != Spot.Type.START)) {
                        mBottomButton.setText(R.string.get_close_to_start);
                        mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
                    }
                    else {
                        mBottomButton.setText(R.string.waiting_for_start);
                        mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
                    }
                }
                else if (now < startTime + 1L*60*1000) {
                    mBottomButton.setText(R.string.get_close_to_start);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
                }
                else if (now < startTime + mCategory.getMaxDurationMinutes()*60000L) {
                    mBottomButton.setText(R.string.get_ready_to_start);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
                }
                else {
                    mBottomButton.setText(R.string.start_closed);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
            }
            else {
                if (!mCourse.isFreeType() && (mNearSpot == null || mNearSpot.getType() != Spot.Type.START)) {
                    mBottomButton.setText(R.string.get_close_to_start);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
                }
                else {
                    mBottomButton.setText(R.string.get_ready_to_start);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
                }
            }

            if (mIsTeamScoreMode && (mTeamActivitySnapshot != null)) {
                Map<String, Object> member = TeamActivityUtils.getTeamMemberForCurrentUser(mTeamActivitySnapshot);
                // Minutes times 60 gives seconds, so 90 minutes allows up to 5400 team seconds.
                if (mCategory.getMaxDurationMinutes() * 60 < getTeamDurationSecs()) {
                    mBottomButton.setText(R.string.start_closed);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                    return;
                }
                else if ((member != null) && "finished".equals(member.get("playStatus"))) {
                    mBottomButton.setText(R.string.start_closed);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                    return;
                }
                else if (TeamActivityUtils.getNumRunningOrFinishedMembers(mTeamActivitySnapshot) >= mTeamSize) {
                    mBottomButton.setText(R.string.capacity_reached);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                    return;
                }
            }
        }
        else if (mRun.getStatus() == Run.Status.FINISHED ||
                mRun.getStatus() == Run.Status.CANCELLED) {
            mBottomButton.setText(R.string.done);
            mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_wet_asphalt));
        }
        else if (mRun.getStatus() == Run.Status.RUNNING) {

            // While running before the mass start time, the button shows "ready to start" and
            // nothing else.
            if (mCategory.isMassStart() && mCategory.getStartTime().getTime() > now) {
                mBottomButton.setText(R.string.ready_to_start);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
                return;
            }

            if (RenriRexPreferences.getInstance().isPunchWithShakeGestureEnabled()
                    && !mCategory.hasAutoPunchType()
            ) {
                // The shake icon is set only when the left drawable is empty, so it is not
                // reloaded on every update.
                if (mBottomButton.getCompoundDrawables()[0] == null) {
                    Drawable shakePhone = ResourcesCompat.getDrawable(getResources(), R.drawable.shake_phone_white, null);
                    mBottomButton.setCompoundDrawablesWithIntrinsicBounds(shakePhone, null, null, null);
                }
            }
            else {
                mBottomButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }


            Spot lastSpot = getLastPunchedSpot();

            // Pause and resume apply only to courses that are not point type.
            if (!mCourse.isPointType() && mRun.isPaused()) {
                mBottomButton.setText(R.string.resume_button);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));

                if (mNearSpot != null && mNearSpot.isPauseSpot() && lastSpot != null && mNearSpot.getSpotId().equals(lastSpot.getSpotId())) {
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));
                }
                else {
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
                return;
            }

            if (mNearSpot == null) {
                // On a free course away from any spot, finishing is offered once every control has
                // been punched.
                if (mCourse.isFreeType() && getNumPunchedControlSpots() >= mCourse.getNumControlSpots()) {
                    mBottomButton.setText(R.string.finish_button);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
                }
                else {
                    mBottomButton.setText(R.string.punch);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
            }
            else if (mNearSpot.getType() == Spot.Type.FINISH && getNumPunchedControlSpots() > 0) {
                    mBottomButton.setText(R.string.finish_button);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
            }
            else if (mNearSpot.isPauseSpot() && lastSpot != null && mNearSpot.getSpotId().equals(lastSpot.getSpotId())) {
                Punch lastPunch = mRun.getLastPunch();
                if (lastPunch != null && lastPunch.getPauseStartDate() == null) {
                    mBottomButton.setText(R.string.pause_button);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));
                }
                else if (lastPunch != null && lastPunch.getPauseEndDate() == null) {
                    mBottomButton.setText(R.string.resume_button);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));
                }
                else {
                    mBottomButton.setText(R.string.punch);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
            }
            else {
                mBottomButton.setText(R.string.punch);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_peter_river));
            }
        }
    }

    private boolean isBeaconLocationEffective() {
        // A beacon fix stays effective for 3000 ms after the last beacon update that found a near
        // spot. For example, a match at 10,000 ms keeps beacon priority until 12,999 ms. The
        // timestamp starts at 0, so no beacon fix is effective until one has matched.
        return (System.currentTimeMillis() - mLastEffectiveBeaconTimestamp) < 3000L;
    }

    @Override
    public Location getLastLocation() {
        if (isBeaconLocationEffective() && mLastEffectiveBeaconLocation != null) {
            return mLastEffectiveBeaconLocation;
        }
        else {
            return mLastGpsLocation;
        }
    }

    private void updateSpotsForCurrentLocation() {
        if (isBeaconLocationEffective() && mLastEffectiveBeaconLocation != null) {
            updateSpots(mLastEffectiveBeaconLocation, true);
        }
        else {
            updateSpotsForCurrentGpsLocation();
        }
    }

    private void updateSpotsForCurrentGpsLocation() {
        // While a beacon fix is effective, GPS updates are dropped. Otherwise a coarser GPS fix
        // could clear the near spot the beacon just found.
        if (isBeaconLocationEffective()) {
            return;
        }

        updateSpots(mLastGpsLocation, false);
    }

    /**
     * Synchronized so that beacon and GPS updates cannot interleave while mNearSpot and
     * mWrongNearSpot are reset and recomputed. An interleaved update would break the comparison
     * with the previous values.
     */
    private synchronized void updateSpots(Location currentLocation, boolean beaconLocation) {
        if (mCourse == null || mCategory == null || mAllSpots == null) {
            return;
        }

        Log.d("MapActivity", "updateSpots " + (beaconLocation ? "beacon" : "gps"));
        if (mRun != null && (mRun.getStatus() == Run.Status.FINISHED || mRun.getStatus() == Run.Status.CANCELLED)) {
            return;
        }
        if (currentLocation == null) {
            return;
        }

        // The previous values are kept so that auto punch, vibration and the error sound fire only
        // when the near spot changes, not on every location update.
        Spot previousNearSpot = mNearSpot;
        Spot previousWrongNearSpot = mWrongNearSpot;

        // special case for time-stamping a pause
        Spot timeStampSpot = null;
        if (mRun != null) {
            Punch lastPunch = mRun.getLastPunch();
            if (lastPunch != null) {
                timeStampSpot = lastPunch.getSpot();
            }
        }

        // Every branch below that finds no spot leaves mNearSpot null.
        mNearSpot = null;

        // Point courses look only at the next spot in order, never at the nearest one.
        if (mCourse.isPointType()) {
            Spot nextSpot = getNextSpot();
            if (nextSpot != null) {
                float distance = currentLocation.distanceTo(nextSpot.getLocation());

                float range = mPunchRange;
                // A mass start widens the START range to at least 250 m. A punch range of 40 gives
                // 250, while a punch range of 300 stays 300.
                if (nextSpot.getType() == Spot.Type.START && mCategory.isMassStart()) {
                    range = Math.max(250f, mPunchRange);
                }

                if (distance <= range) {
                    mNearSpot = nextSpot;
                }
                mDistanceToNearestSpot = distance;
            }
        }
        else if (mRun == null || !mRun.isPaused()) {
            // If no spot qualifies, Float.MAX_VALUE is what gets stored as the distance to the
            // nearest spot.
            float minDistance = Float.MAX_VALUE;
            Spot nearestSpot = null;
            for (Spot spot : mAllSpots) {
                // Punched spots are skipped unless the course has quizzes and the category is not
                // auto punch. The one exception is the last punched spot when it is a pause spot
                // whose pause has not ended, so the runner can come back to it to resume. Before a
                // run exists, punched spots are always skipped.
                if (isPunchedSpot(spot) && (!mCourse.hasQuizzes() || mCategory.hasAutoPunchType())) {
                    if (mRun != null) {
                        Punch lastPunch = mRun.getLastPunch();
                        if (lastPunch == null ||
                                timeStampSpot == null ||
                                !spot.getSpotId().equals(timeStampSpot.getSpotId()) ||
                                !spot.isPauseSpot() ||
                                lastPunch.getPauseEndDate() != null) {
                            continue;
                        }
                    }
                    else {
                        continue;
                    }
                }

                float distance = currentLocation.distanceTo(spot.getLocation());
                // Before the start, only START spots count. The loop stops at the first START spot
                // in mAllSpots whatever its distance, so any later START spot is never considered.
                if (mRun == null || mRun.getStatus() == Run.Status.READY) {
                    if (spot.getType() == Spot.Type.START) {
                        minDistance = distance;
                        nearestSpot = spot;
                        break;
                    }
                }
                else if (mRun.getStatus() == Run.Status.RUNNING) {
                    if (spot.getType() == Spot.Type.CONTROL) {
                        if (distance < minDistance) {
                            minDistance = distance;
                            nearestSpot = spot;
                        }
                    }
                    else if (spot.getType() == Spot.Type.FINISH && getNumPunchedControlSpots() > 0) {
                        if (distance < minDistance) {
                            minDistance = distance;
                            nearestSpot = spot;
                        }
                    }
                }
            }

            float range = mPunchRange;
            if ((nearestSpot != null) && (nearestSpot.getType() == Spot.Type.START && mCategory.isMassStart())) {
                range = Math.max(250f, mPunchRange);
            }

            if (nearestSpot != null && minDistance <= range) {
                mNearSpot = nearestSpot;
            } else {
                mNearSpot = null;
            }

            mDistanceToNearestSpot = minDistance;
        }
        else if (timeStampSpot != null) {
            // if paused, only the last punched spot can be near
            float distance = currentLocation.distanceTo(timeStampSpot.getLocation());
            if (distance <= mPunchRange) {
                mNearSpot = timeStampSpot;
            }

            mDistanceToNearestSpot = distance;
        }

        if (mNearSpot != null &&
                mNearSpot.getType() != Spot.Type.START &&
                mCategory.isMassStart() &&
                mCategory.getStartTime().getTime() > System.currentTimeMillis()) {
            // treat each non-start spot as not-a-near-spot before the start time
            Log.d("MapActivity", "start time is in future");
            mNearSpot = null;
        }

        // The spot must accept the kind of fix in use. A beacon fix at a spot that is not beacon
        // enabled, or a GPS fix at a spot that is not GPS enabled, does not count.
        if (mNearSpot != null) {
            Log.d("MapActivity", "near spot found");
            if (beaconLocation) {
                if (!mNearSpot.isBeaconEnabled()) {
                    Log.d("MapActivity", "beacon location, but spot is not beacon enabled");
                    mNearSpot = null;
                }
            }
            else if (!mNearSpot.isGpsEnabled()) {
                Log.d("MapActivity", "gps location, but spot is not gps enabled");
                mNearSpot = null;
            }
        }

        if (mNearSpot != null) {
            if (beaconLocation) {
                // Only a beacon fix that yields a near spot restarts the 3 s window. Beacons keep
                // priority over GPS only while they keep matching a spot.
                mLastEffectiveBeaconTimestamp = System.currentTimeMillis();
                mLastEffectiveBeaconLocation = currentLocation;
            }

            Log.d("MapActivity", "nearSpot " + mNearSpot.getName());

            if (!mCourse.isPointType() && mRun != null && mRun.isPaused()) {
                // no punch while the run is paused
                return;
            }

            // Compared by reference, not by spot ID. The isPunchedSpot check keeps an already
            // punched spot from being punched again.
            if (mNearSpot != previousNearSpot && !isPunchedSpot(mNearSpot)) {
                if (mCategory.hasAutoPunchType()) {
                    punchAutomatically(currentLocation);
                }
                else if (mCategory.getPunchType().equals("camera")) {
                    if (mNearSpot.getType() != Spot.Type.START) {
                        showSpotImage(mNearSpot);
                    }
                    vibrateWithPunchSound(null);
                }
                else {
                    vibrateWithPunchSound(null);
                }
            }
        }
        else {
            // mReminderDialog stays non-null until OK is pressed, so repeated updates never stack
            // a second reminder.
            if (!mCourse.isPointType() &&
                    mRun != null &&
                    mRun.isPaused() &&
                    timeStampSpot != null &&
                    previousNearSpot != null &&
                    previousNearSpot.getSpotId().equals(timeStampSpot.getSpotId()) &&
                    mReminderDialog == null) {
                // show a reminder when moving away from the pause spot while paused
                mReminderDialog = ((LovelyStandardDialog) new LovelyStandardDialog(this)
                        .setIcon(R.drawable.baseline_error_outline_white_36)
                        .setTopColorRes(R.color.flat_color_alizarin)
                        .setTitle(R.string.info)
                        .setMessage(R.string.get_close_to_spot_to_resume_timing_message)
                        .setCancelable(false))
                        .setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mReminderDialog = null;
                            }
                        });
                mReminderDialog.show();
            }

            // Warns when a point-course auto-punch run is within range of an unpunched spot that
            // is not the next one. The start is excluded. So is a finish that shares the start's
            // ID before any control is punched, since standing at the start would otherwise flag
            // it.
            if (mRun != null && mRun.getStatus() == Run.Status.RUNNING &&
                    mCourse.isPointType() && mCategory.hasAutoPunchType()) {
                mWrongNearSpot = null;
                for (Spot spot : mAllSpots) {
                    if (!isPunchedSpot(spot) &&
                            spot.getType() != Spot.Type.START &&
                            !(spot.getType() == Spot.Type.FINISH && mStartSpot.getSpotId().equals(mFinishSpot.getSpotId()) && mRun.getNumPunchedControlSpots() == 0) &&
                            currentLocation.distanceTo(spot.getLocation()) <= mPunchRange) {
                        mWrongNearSpot = spot;
                        break;
                    }
                }
                // The error sound plays only when the wrong spot changes.
                if ((mWrongNearSpot != null) && (mWrongNearSpot != previousWrongNearSpot)) {
                    vibrateLongWithErrorSound();
                }
            }
        }
    }

    private void punchAutomatically(Location currentLocation) {
        if (mRun == null || (mNearSpot == null) || !mCategory.hasAutoPunchType()) {
            return;
        }

        if (mRun.getStatus() == Run.Status.READY) {
            if (mNearSpot.getType() == Spot.Type.START) {
                startRun(false);
            }
        }
        else if (mRun.getStatus() == Run.Status.RUNNING) {
            if (mNearSpot.getType() == Spot.Type.FINISH) {
                // Auto finish needs a punch type other than "autoExceptFinish" and at least one
                // punched control. It also needs either controls punched on the run itself or more
                // than 180,000 ms (3 minutes) since the start.
                if (!mCategory.getPunchType().equals("autoExceptFinish") &&
                        (getNumPunchedControlSpots() > 0) &&
                        ((mRun.getNumPunchedControlSpots() > 0) ||
                                (System.currentTimeMillis() - mRun.getStartDate().getTime()) > 3*60*1000)
                        ) {
                    finishRunForce(currentLocation, false);
                }
            }
            else {
                punchSpot(mNearSpot, currentLocation);
                // After a control punch the location is saved and also remembered as the last
                // saved location.
                saveLocation(currentLocation, false, false);
                mLastSavedLocation = currentLocation;
            }
        }
    }

}
