package jp.co.renrirex.playground.map;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.beacon.BeaconDetectionDialogFragment;
import jp.co.renrirex.playground.beacon.BeaconUtils;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.ActivityUtils;
import jp.co.renrirex.playground.util.CloudFunctionsUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.TeamActivityUtils;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserUtils;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class MapActivity extends BaseMessageMapActivity
        implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener,
        Punchable {

    private boolean mIsTest = false;

    private Run mRun;

    private int mTeamNumber;
    private int mTeamSize;

    private boolean mShowsOtherPlayers;

    private BroadcastReceiver mBroadcastReceiver;
    private BeaconManager mBeaconManager;
    private ListenerRegistration mTeamActivitiyListener;
    private QuerySnapshot mLatestQuerySnapshot = null;
    private Map<String, Map<String, Object>> mUsersCache = new HashMap<>();

    private List<Marker> mPlayerMarkers = new ArrayList<>();
    private ListenerRegistration mActivitiesListener;
    private List<DocumentSnapshot> mAllActivities;

    private DocumentSnapshot mTeamActivitySnapshot;
    private AlertDialog mAlertDialog = null;

    private Map<Beacon, Long> mDetectedBeacons = new HashMap<>();

    //
    // Other players
    //

    private void refreshOtherPlayers() {
        // Only the changes of the latest snapshot are applied, never the full document set. With
        // no snapshot or no changes, nothing happens.
        if (mLatestQuerySnapshot == null || mLatestQuerySnapshot.getDocumentChanges() == null
                || mLatestQuerySnapshot.getDocumentChanges().isEmpty()) {
            return;
        }
        for (DocumentChange change : mLatestQuerySnapshot.getDocumentChanges()) {
            final DocumentSnapshot doc = change.getDocument();
            final String documentId = doc.getId();
            String livePrivacy = doc.getString("livePrivacy");
            // A missing livePrivacy counts as public; any value other than "everyone" hides the
            // player.
            if (livePrivacy != null && !livePrivacy.equals("everyone")) {
                continue;
            }
            final String pUserId = doc.getString("user");
            // Documents without a user, and the current user's own document, never get a marker.
            if (pUserId == null || pUserId.equals(FirebaseAuth.getInstance().getUid())) {
                continue;
            }
            GeoPoint point = doc.getGeoPoint("lastLocation");
            boolean needsToAddMarker = false;
            // A document added without a location gets no marker yet. It receives one later
            // through the MODIFIED branch once a location appears.
            if (change.getType() == DocumentChange.Type.ADDED) {
                if (point == null) {
                    continue;
                }
                needsToAddMarker = true;
            } else if (change.getType() == DocumentChange.Type.MODIFIED) {
                if (point == null) {
                    continue;
                }
                boolean found = false;
                for (Marker marker : mPlayerMarkers) {
                    Object tag = marker.getTag();
                    if (tag != null && tag instanceof DocumentSnapshot) {
                        String pDocId = ((DocumentSnapshot) tag).getId();
                        if (pDocId.equals(documentId)) {
                            found = true;
                            marker.setPosition(new LatLng(point.getLatitude(), point.getLongitude()));
                            // On point-type courses the snippet set at creation is left unchanged.
                            if (!mCourse.isPointType()) {
                                updateMarkerSnippet(marker, doc);
                            }
                        }
                    }
                }
                // A modified document with no marker yet, for example one first added without a
                // location, is added here.
                if (!found) {
                    needsToAddMarker = true;
                }
            } else if (change.getType() == DocumentChange.Type.REMOVED) {
                // Remove marker
                for (Iterator<Marker> iterator = mPlayerMarkers.iterator(); iterator.hasNext();) {
                    Marker marker = iterator.next();
                    Object tag = marker.getTag();
                    if (tag != null && tag instanceof DocumentSnapshot) {
                        String pDocId = ((DocumentSnapshot) tag).getId();
                        if (pDocId.equals(documentId)) {
                            marker.remove();
                            iterator.remove();
                        }
                    }
                }
            }

            if (!needsToAddMarker) {
                continue;
            }

            // Add new marker
            int color = ActivityUtils.getColor(doc);
            final LatLng pos = new LatLng(point.getLatitude(), point.getLongitude());
            MarkerOptions options = new MarkerOptions()
                    .position(pos)
                    .icon(BitmapDescriptorFactory.fromBitmap(ActivityUtils.createPlayerBitmap(color)))
                    .anchor(0.5f, 0.5f)
                    .zIndex(1.0f);
            final Marker marker = mMap.addMarker(options);
            // The tag holds the snapshot from creation time. Only its id is read later to match
            // changes to markers, so the id must stay stable.
            marker.setTag(doc);
            mPlayerMarkers.add(marker);

            updateMarkerSnippet(marker, doc);

            // Without cached user info, each new marker for the same user triggers its own fetch
            // until the first one succeeds and fills the cache.
            Map<String, Object> userInfo = mUsersCache.get(pUserId);
            if (userInfo != null) {
                String name = UserUtils.getDisplayName(userInfo, doc.getData(), mEventId);
                marker.setTitle(name);
                continue;
            }

            FirestoreUtils.getRootCollection("users")
                    .document(pUserId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            Map<String, Object> userInfo = documentSnapshot.getData();
                            String name = UserUtils.getDisplayName(userInfo, doc.getData(), mEventId);
                            marker.setTitle(name);
                            mUsersCache.put(pUserId, userInfo);
                        }
                    });
        }
        // Clearing the snapshot keeps the same changes from being applied twice on a later
        // refresh.
        mLatestQuerySnapshot = null;
    }

    /**
     * The listener is removed before the markers, so no later snapshot can re-add markers after
     * clearing.
     */
    private void hideOtherPlayers() {
        mShowsOtherPlayers = false;
        if (mActivitiesListener != null) {
            mActivitiesListener.remove();
            mActivitiesListener = null;
        }
        for (Iterator<Marker> iterator = mPlayerMarkers.iterator(); iterator.hasNext();) {
            Marker marker = iterator.next();
            marker.remove();
            iterator.remove();
        }
        mAllActivities = null;
    }

    /**
     * Snippet rules: point-type courses show the start time, or nothing if there is none.
     * Otherwise a cancelled run shows the DNF text, a score shows e.g. "42 pt", and a missing
     * score shows "- pt".
     */
    private void updateMarkerSnippet(Marker marker, DocumentSnapshot doc) {
        if (mCourse.isPointType()) {
            Timestamp startDate = doc.getTimestamp("startDate");
            if (startDate != null) {
                marker.setSnippet("Start: " + DateFormat.format("HH:mm:ss", startDate.toDate()));
            }
            return;
        }
        
        if ("cancelled".equals(doc.getString("status"))) {
            marker.setSnippet(getString(R.string.dnf));
            return;
        } else {
            Long score = doc.getLong("score");
            if (score != null) {
                // Locale.US keeps the digits ASCII whatever the device locale.
                marker.setSnippet(String.format(Locale.US, "%d pt", score.intValue()));
                return;
            }
        }
        marker.setSnippet("- pt");
    }

    //
    // Detect beacons
    //
    private void startBeaconReceiverIfNeeded() {
        // Bluetooth monitoring and ranging start only when at least one spot has beacons enabled.
        boolean hasBeaconSpot = false;
        for (Spot spot : mAllSpots) {
            if (spot.isBeaconEnabled()) {
                hasBeaconSpot = true;
                break;
            }
        }
        
        if (hasBeaconSpot) {
            final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBroadcastReceiver == null) {
                mBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            Log.d("MapActivity","Bluetooth state changed: " + btAdapter.getState());
                            // Warns only when the adapter reports it is fully off.
                            if (btAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF
                                    && btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                                UiUtils.showAlertDialog(MapActivity.this, R.string.turn_on_bluetooth_in_this_course);
                            }
                        }
                    }
                };
            }
            registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            if (!btAdapter.isEnabled()) {
                UiUtils.showAlertDialog(this, R.string.turn_on_bluetooth_in_this_course);
            }
            if (PermissionUtils.hasBluetoothScanPermission(this)) {
                startRangingBeacons();
            } else {
                // 23: request code for the Bluetooth scan permission
                PermissionUtils.requestBluetoothScanPermissions(this, 23, false);
            }
        }
    }

    private void startRangingBeacons() {
        if (mBeaconManager == null) {
            mBeaconManager = BeaconManager.getInstanceForApplication(this);
        }
        RangeNotifier rangeNotifier = new RangeNotifier() {
            @Override public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Log.d("MapActivity", "didRangeBeaconsInRegion count:" + beacons.size());
                // Skips all work only when nothing is tracked and nothing was seen. An empty scan
                // still runs so stale entries get expired.
                if (mDetectedBeacons.size() != 0 || beacons.size() != 0) {
                    long now = System.currentTimeMillis();
                    for (Beacon beacon : beacons) {
                        // Only Eddystone UID frames (service UUID 0xfeaa, frame type 0x00) are
                        // tracked; every other beacon seen in the scan is ignored.
                        if (beacon.getServiceUuid() == 0xfeaa && beacon.getBeaconTypeCode() == 0x00) {
                            // Removing before putting matters: HashMap.put keeps the original key
                            // object for an equal key, so this swaps in the newest Beacon instance
                            // with its latest readings while also refreshing the timestamp.
                            mDetectedBeacons.remove(beacon);
                            mDetectedBeacons.put(beacon, now);
                        }
                    }
                    for (Iterator<Map.Entry<Beacon, Long>> iterator = mDetectedBeacons //
                            .entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<Beacon, Long> entry = iterator.next();
                        long before = entry.getValue();
                        // A beacon is kept for 10 seconds after it was last seen. For example, one
                        // last seen at now=1000 ms is dropped on the first scan after now=11000
                        // ms.
                        if (now - before > 1000 * 10) {
                            iterator.remove();
                        }
                    }
                    if (mDetectedBeacons.size() > 0) {
                        // Passes every beacon seen within the last 10 seconds, not just the
                        // current scan, so a beacon briefly missed by one scan still counts.
                        onBeaconUpdated(mDetectedBeacons.keySet());
                    }
                }
            }
        };
        mBeaconManager.addRangeNotifier(rangeNotifier);
        // A region with all identifiers null matches every beacon.
        Region region = new Region("allRegion", null, null, null);
        mBeaconManager.startRangingBeacons(region);
        Log.d("MapActivity","Beacon receiver started");
        // The notice dialog is skipped when the activity is finishing, since it cannot be shown
        // then; ranging has already started.
        if (isFinishing()) {
            return;
        }
        LovelyStandardDialog dialog = new LovelyStandardDialog(this);
        dialog.setIcon(R.drawable.baseline_error_outline_white_36)
                .setTopColorRes(R.color.flat_color_alizarin)
                .setMessage(R.string.attention_message_for_beacon_courses)
                .setPositiveButton(R.string.close, null)
                .setNegativeButton(R.string.test_detection_nearby_beacons, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BeaconDetectionDialogFragment dialog = new BeaconDetectionDialogFragment();
                        dialog.show(getSupportFragmentManager(), "Beacons");
                    }
                }).show();
    }

    /**
     * Stops every ranged region and drops all notifiers. Nulling the manager makes the next start
     * fetch it again and add a single fresh notifier.
     */
    private void stopBeaconReceiver() {
        if (mBeaconManager != null) {
            for (Region region : mBeaconManager.getRangedRegions()) {
                mBeaconManager.stopRangingBeacons(region);
            }
            mBeaconManager.removeAllRangeNotifiers();
            mBeaconManager = null;
        }
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        Log.d("MapActivity","Beacon receiver stopped");
    }

    private void onBeaconUpdated(Set<Beacon> beaconSet) {
        if (mCourse == null || mCategory == null || mAllSpots == null) {
            return;
        }
        if (mRun != null && (mRun.getStatus() == Run.Status.FINISHED
                || mRun.getStatus() == Run.Status.CANCELLED)) {
            return;
        }
        if (beaconSet.size() == 0) {
            return;
        }

        Spot detectedSpot = null;
        // Point-type courses only react to the next spot.
        if (mCourse.isPointType()) {
            Spot spot = getNextSpot();
            if (BeaconUtils.checkInRange(spot, beaconSet)) {
                detectedSpot = spot;
            }
        } else {
            Spot spot = getLastPunchedSpot();
            // While the run is paused, only the last punched spot can be detected.
            if (mRun != null && mRun.isPaused() && spot != null) {
                if (BeaconUtils.checkInRange(spot, beaconSet)) {
                    detectedSpot = spot;
                }
            } else {
                for (Spot item : mAllSpots) {
                    if (!item.isBeaconEnabled()) {
                        continue;
                    }
                    // Already punched spots are skipped, except the last punched pause spot whose
                    // pause has not ended.
                    if (isPunchedSpot(item)) {
                        Punch punch = mRun.getLastPunch();
                        if (punch == null || spot == null) {
                            continue;
                        } else {
                            // A punched spot is only detected again if it is the last punched
                            // pause spot and the pause has not ended yet.
                            if (item.getSpotId().equals(spot.getSpotId())) {
                                if (!item.isPauseSpot() || punch.getPauseEndDate() != null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                    if (!BeaconUtils.checkInRange(item, beaconSet)) {
                        continue;
                    }
                    // With no run or a READY run only START spots count. A RUNNING run accepts
                    // CONTROL spots, and FINISH spots only after at least one control is punched.
                    // Other statuses detect nothing here.
                    if (mRun == null || mRun.getStatus() == Run.Status.READY) {
                        if (item.getType() == Spot.Type.START) {
                            detectedSpot = item;
                            // The first matching spot in mAllSpots order wins, even if several are
                            // in range.
                            break;
                        }
                    } else if (mRun.getStatus() == Run.Status.RUNNING) {
                        if (item.getType() == Spot.Type.CONTROL) {
                            detectedSpot = item;
                            break;
                        } else if (item.getType() == Spot.Type.FINISH){
                            if (getNumPunchedControlSpots() > 0) {
                                detectedSpot = item;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (detectedSpot != null) {
            // A detected spot's own location is fed to updateSpots as if it were a position fix.
            // Spots without a location are ignored even when detected.
            Location fakeLocation = detectedSpot.getLocation();
            if (fakeLocation != null) {
                updateSpots(fakeLocation, true);
                updateDistanceLabel();
                updatePointsLabel();
                updateSpotsLabel();
                updatePaceLabel();
                updateGpsLabel();
                updateButtons();
            }
        }
    }

    //
    // Listen to team activity
    // 
    private void listenTeamActivity() {
        // Any earlier listener is removed first so repeated calls never stack listeners.
        if (mTeamActivitiyListener != null) {
            mTeamActivitiyListener.remove();
            mTeamActivitiyListener = null;
        }

        // Without a positive team number, event or category, no team listener is set up at all.
        if (mTeamNumber <= 0 || mEventId == null || mCategoryId == null) {
            return;
        }
        // The collection must follow the same mIsTest flag sent to the function, so the returned
        // id is looked up where it was created.
        final CollectionReference teamActivitiesRef = mIsTest
                ? FirestoreUtils.getRootCollection("teamActivitiesTest")
                : FirestoreUtils.getRootCollection("teamActivities");

        Map<String, Object> params = new HashMap<>();
        params.put("eventId", mEventId);
        params.put("eventName", mEvent.getName());
        params.put("categoryId", mCategoryId);
        params.put("categoryName", mCategory.getName());
        params.put("courseId", mCourse.getId());
        params.put("courseType", mCourse.getType());
        // Minutes converted to seconds, e.g. 90 minutes gives 5400.
        params.put("timeLimitSecs", mCategory.getDurationMinutes() * 60);
        params.put("penaltyPerMin", mCategory.getPenaltyPerMinute());
        // The team number is sent as a string.
        params.put("teamId", String.valueOf(mTeamNumber));
        params.put("userId", FirebaseAuth.getInstance().getUid());
        params.put("deviceId", RenriRexPreferences.getInstance().getOrCreateDeviceId());
        params.put("displayName", CurrentUserInfo.getInstance().getDisplayName(mEventId));
        params.put("isTest", mIsTest);
        CloudFunctionsUtils
                .callFunctionPromise("createOrGetTeamActivity", params)
                .then(new DonePipe<Object, DocumentSnapshot, Exception, Void>() {
                    @Override
                    public Promise<DocumentSnapshot, Exception, Void> pipeDone(Object result) {
                        // A non-map response or one missing teamActivityId rejects the chain, so
                        // only the fail callback runs.
                        if (!(result instanceof Map)) {
                            return new DeferredObject<DocumentSnapshot, Exception, Void>()
                                    .reject(new Exception("invalid response"));
                        }
                        Map map = (Map) result;
                        String teamActivityId = (String) map.get("teamActivityId");
                        if (teamActivityId == null) {
                            return new DeferredObject<DocumentSnapshot, Exception, Void>()
                                    .reject(new Exception("invalid response"));
                        }
                        enableAlertForTeam(teamActivityId);
                        // Source.SERVER forces a fresh server read instead of a cached copy.
                        return FirestoreUtils.getDocumentPromise(teamActivitiesRef.document(teamActivityId), Source.SERVER);
                    }
                })
                .then(new DoneCallback<DocumentSnapshot>() {
                    @Override
                    public void onDone(DocumentSnapshot teamActivity) {
                        if (teamActivity == null) {
                            return;
                        }
                        Map<String, Object> selfMemberInfo = TeamActivityUtils.getTeamMemberForCurrentUser(teamActivity);
                        if (selfMemberInfo != null) {
                            Object playStatus = selfMemberInfo.get("playStatus");
                            // The other-device check runs only while the player has not finished.
                            // A member entry without deviceId passes.
                            if (!"finished".equals(playStatus)) {
                                String deviceId = (String) selfMemberInfo.get("deviceId");
                                if (deviceId != null) {
                                    String thisDeviceId = RenriRexPreferences.getInstance().getOrCreateDeviceId();
                                    // When the account plays on another device, no snapshot
                                    // listener is attached and the only choice is to abort.
                                    if (!thisDeviceId.equals(deviceId)) {
                                        mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                                .setTitle(R.string.confirmation)
                                                .setMessage(R.string.this_account_is_already_joined_on_another_device)
                                                .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        stopTimer();
                                                        finish();
                                                    }
                                                })
                                                .show();
                                        return;
                                    }
                                }
                            }
                        }
                        // Stored before the listener starts so updates work before the first
                        // snapshot event arrives.
                        mTeamActivitySnapshot = teamActivity;
                        mTeamActivitiyListener = teamActivity.getReference().addSnapshotListener(new EventListener<DocumentSnapshot>() {
                            @Override
                            public void onEvent(DocumentSnapshot teamActivity, FirebaseFirestoreException e) {
                                if (teamActivity == null) {
                                    return;
                                }
                                mTeamActivitySnapshot = teamActivity;

                                // Capacity is checked only while the run is RUNNING. The dialog
                                // can appear again on every later snapshot event.
                                if (mRun != null && mRun.getStatus() == Run.Status.RUNNING) {
                                    if (!TeamActivityUtils.canCurrentUserContinuePlaying(
                                            teamActivity, mTeamSize)) {
                                        mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                                .setTitle(R.string.confirmation)
                                                .setMessage(R.string.this_team_has_reached_its_maximum_capacity)
                                                .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        cancelRun();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                                updateTeamLogs();
                                updateUi();
                                updateVisitedSpots();
                            }
                        });
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        Log.e("MapActivity", "Error calling getOrCreateTeamActivity: " + result.getLocalizedMessage());
                    }
                });
    }

    /**
     * Spots are only ever marked visited, never unmarked. Ids with no matching spot are skipped.
     */
    private void updateVisitedSpots() {
        if (mTeamActivitySnapshot == null) {
            return;
        }
        List<String> visitedSpotIds = TeamActivityUtils.getTeamVisitedControlSpotIds(mTeamActivitySnapshot);
        if (visitedSpotIds == null || visitedSpotIds.size() == 0) {
            // No team visit.
            return;
        }
        for (String spotId : visitedSpotIds) {
            Spot spot = getSpot(spotId);
            if (spot != null) {
                spot.markAsVisited();
            }
        }
    }

}
