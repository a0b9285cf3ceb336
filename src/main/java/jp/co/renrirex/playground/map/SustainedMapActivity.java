/*
 * Shows a Google Map for one event category with no time limit and lets the user punch the nearest
 * control spot. When the map is ready, a chained Firestore task loads the event, category, course,
 * spots, quizzes, out-of-bounds areas, raster and vector overlays, and the signed-in user's
 * earlier visits, in that order. Locations arrive as local broadcasts from a started
 * LocationService, and a beacon in range can supply a location that takes precedence over GPS for
 * three seconds. updateSpots sets mNearSpot, which the bottom button, the shake gesture and the
 * labels read. punchSpot creates the Run on the first punch and hands every punch to
 * SustainedDataUploader, while the distance to the nearest spot picks a zone that sets the
 * service's update interval.
 */
package jp.co.renrirex.playground.map;

import android.Manifest;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.seismic.ShakeDetector;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.beacon.BeaconDetectionDialogFragment;
import jp.co.renrirex.playground.beacon.BeaconUtils;
import jp.co.renrirex.playground.location.LocationService;
import jp.co.renrirex.playground.map.firestore.SustainedDataUploader;
import jp.co.renrirex.playground.map.firestore.Visit;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Quiz;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.ForbiddenCross;
import jp.co.renrirex.playground.map.symbol.MarkerSpot;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.GeoUtils;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Activity to display map for sustained course.
 */
public class SustainedMapActivity extends CommonMapActivity implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener,
        Punchable {
    private static final String TAG = "SustainedMapActivity";

    /**
     * Largest reported accuracy radius, in meters, at which onLocationChanged still uploads a fix
     * as a track point. A fix with getAccuracy() of 41 is dropped; one of 40 passes.
     */
    public static final float HORIZONTAL_ACCURACY_TO_SAVE_LOCATION = 40;

    /**
     * Minimum gap between two shakes that may punch. The timestamp is updated only when a shake
     * passes this check, so a second shake 600 ms after an accepted one is ignored, and a third
     * shake 1100 ms after the accepted one is accepted.
     */
    private static final long SHAKE_COOLDOWN_MS = 1000;

    /**
     * Request codes that onRequestPermissionsResult tells apart, so they must stay distinct from
     * one another.
     */
    private static final int PERMISSION_REQUEST_ACCESS_BACKGROUND_LOCATION = 21;
    private static final int PERMISSION_REQUEST_ACCESS_BASE_LOCATION = 20;
    private static final int PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE = 22;
    private static final int PERMISSION_REQUEST_BLUETOOTH_SCAN = 23;

    public static final int CAMERA_ACTIVITY = 100;

    /**
     * onCreate reads only KEY_EVENT_ID and KEY_CATEGORY_ID from the launching intent, and both are
     * required.
     */
    public static final String KEY_ACTIVITY_ID = "key_activity_id";
    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_IS_TEST = "key_is_test";

    private String mEventId;
    private String mCategoryId;
    private boolean mIsTest = false;

    private MapScaleView mScaleView;
    private ImageView mSpotImageView;

    private TextView mGpsTitleLabel;
    private TextView mGpsStatusLabel;  // poor, fair or good
    private TextView mScoreLabel;
    private TextView mSpotsLabel;  // X / N
    private TextView mCopyrightLabel;  // copyright
    private TextView mDebugLabel;
    private Button mBottomButton;
    private Drawable mBottomButtonIcon;
    private ImageButton mLocateButton;

    private GoogleMap mMap;
    private Marker mUserMarker;
    /**
     * Stays null until setupCourse finds an existing activity document, or until the first punch
     * calls createNewRun. Every reader of the punches checks it for null first.
     */
    private Run mRun;
    private Event mEvent;
    private Category mCategory;
    private Course mCourse;
    private RasterMapOverlay mRasterMapOverlay;

    /**
     * Holds 40 m until the category loads. After that it is the category's punch range, or
     * Float.MAX_VALUE when the preference removes the distance limit. It is the cutoff in
     * updateSpots and in the missing-photo check of bottomButtonAction.
     */
    private float mPunchRange = 40;

    /**
     * mLastGpsLocation is the latest fix, from a service broadcast or a one-shot request.
     * mLastSavedLocation is only the time reference for the five-minute upload throttle in
     * onLocationChanged.
     */
    private Location mLastGpsLocation;
    private Location mLastSavedLocation = null;

    /**
     * Built once by initializeSpots in course order. It stays null until the spots step of
     * setupCourse runs, and several handlers treat null or empty as "course not loaded".
     */
    private List<Spot> mAllSpots;
    /**
     * Nearest unpunched control within mPunchRange whose GPS or beacon flag matches the source of
     * the location used, or null. Recomputed by updateSpots.
     */
    private Spot mNearSpot;
    /**
     * Distance to the nearest candidate control even when it is out of punch range. It stays
     * Float.MAX_VALUE when no control qualified, which determineZone maps to VERY_FAR.
     */
    private float mDistanceToNearestSpot;
    /**
     * Set to VERY_NEAR when the location service starts, so an interval update is sent only once
     * the nearest distance leaves that zone.
     */
    private Consts.DistanceZone mCurrentDistanceZone;

    private final Handler mHandler = new Handler();

    /**
     * One field is shared by the course-loading HUD and the locate-button HUD. Creating a new HUD
     * replaces the reference, so dismissHud closes only the newest one.
     */
    private KProgressHUD mHud = null;

    private BroadcastReceiver mLocationBroadcastReceiver;
    /**
     * Animator and circle of the pulsing ring around the user. The circle is created lazily by the
     * first animation frame.
     */
    private ValueAnimator mLastPulseAnimator;
    private Circle mLastPulseCircle;

    /**
     * Created lazily in startRangingBeacons and reset to null in stopBeaconReceiver. While
     * non-null, the options menu offers the beacon detection test.
     */
    private BeaconManager mBeaconManager;
    private BroadcastReceiver mBroadcastReceiver;  // bluetooth state changing broadcast receiver

    private GestureDetector mDetector;

    private ShakeDetector mShakeDetector = null;
    private long mLastShakeTimestamp = 0;

    /**
     * Maps each Eddystone-UID beacon to the time, in ms, it was last ranged. Entries older than
     * EXPIRATION_TIME_MILLIS are dropped on each ranging callback.
     */
    private Map<Beacon, Long> mDetectedBeacons = new HashMap<>();

    // keep detected beacons for this long (msec)
    private final long EXPIRATION_TIME_MILLIS = 10000;

    // last beacon location adopted and when it was adopted
    private Location mLastEffectiveBeaconLocation;
    /**
     * Starts at 0, so isBeaconLocationEffective is false until updateSpots finds a near spot from
     * a beacon location.
     */
    private long mLastEffectiveBeaconTimestamp;

    /**
     * Reads the required ids, wires the views and the gesture handlers, and starts the map load;
     * the course loads only once onMapReady fires. It then walks the location permission chain.
     * With background permission already granted, the service starts at once. With only basic
     * permission, background permission is requested. Otherwise basic permission is requested, and
     * onRequestPermissionsResult continues the chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reset activity listener (important)
        ActivityListener.reset();

        // Hardware volume keys change the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // keep screen on
        Window window = this.getWindow();
        // Keeps the display awake for as long as the map window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_sustained_map);

        // EventId and categoryId are required parameters
        final Bundle extras = getIntent().getExtras();
        // extras may be null. The ids then stay null and the check below rejects them.
        if (extras != null) {
            mEventId = extras.getString(KEY_EVENT_ID);
            mCategoryId = extras.getString(KEY_CATEGORY_ID);
        }
        mIsTest = false;
        // No fallback exists: a missing event or category id ends creation with an exception.
        if (mEventId == null || mCategoryId == null) {
            throw new IllegalArgumentException("Must pass extras");
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady receives the map and then calls setupCourse, so every map object added while
        // loading has a non-null mMap.
        mapFragment.getMapAsync(this);

        // Find and customize map scale view
        mScaleView = findViewById(R.id.scaleView);
        // Scale bar shows meters only and may grow leftward in right-to-left layouts.
        mScaleView.setTextSize(40);
        mScaleView.setStrokeWidth(6);
        mScaleView.metersOnly();
        mScaleView.setExpandRtlEnabled(true);

        // Get views
        mSpotImageView = findViewById(R.id.spot_image);
        mGpsTitleLabel = findViewById(R.id.gps_title_label);
        mGpsStatusLabel = findViewById(R.id.gps_status_label);
        mScoreLabel = findViewById(R.id.score_label);
        mSpotsLabel = findViewById(R.id.spots_label);
        mCopyrightLabel = findViewById(R.id.copyrightText);
        mDebugLabel = findViewById(R.id.debug_label);
        mDebugLabel.setVisibility(View.GONE);
        mLocateButton = findViewById(R.id.locate_button);
        final ImageButton zoomInButton = findViewById(R.id.zoom_in_button);
        final ImageButton zoomOutButton = findViewById(R.id.zoom_out_button);
        final ImageButton listButton = findViewById(R.id.list_button);
        final ImageButton spotButton = findViewById(R.id.spot_button);

        // Set click listeners
        mLocateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locateButtonAction();
            }
        });
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listButtonAction();
            }
        });
        spotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpotView();
            }
        });

        // The bottom button starts turquoise. updateButtons later switches it between silver
        // (nothing in range) and blue (a spot in range).
        mBottomButton = findViewById(R.id.button);
        mBottomButton.setText(R.string.get_points);
        mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
        mBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomButtonClick();
            }
        });

        // Creates the shake detector only when the preference enables it. onResume starts it
        // listening.
        updateShakeDetector();

        // Prepare gesture detector
        mDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            // Returning true from onDown makes the detector keep receiving the rest of the
            // gesture, so the scroll callbacks can fire.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                // Only vertical drag distance rotates the map, scaled by 0.2, and the sign flips
                // when the bar sits on the right. A 50 px drag on a left bar gives delta 10, and
                // rotate subtracts it, so the bearing falls by 10 degrees. On a right bar it rises
                // by 10. Any other position leaves delta 0, and updateRotationBar hides the bar in
                // that case.
                int viewId = RenriRexPreferences.getInstance().getMapRotationBarPosition();
                float delta = 0;
                switch (viewId) {
                    case Gravity.LEFT:
                        delta = distanceY * 0.2f;
                        break;
                    case Gravity.RIGHT:
                        distanceY *= -1;
                        delta = distanceY * 0.2f;
                        break;
                }
                rotate(delta);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                return false;
            }
        });

        // Every touch on the rotation bar goes to the gesture detector, whose return value decides
        // whether the bar consumes the event.
        findViewById(R.id.rotate_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });

        // Shows the rotation bar on the side stored in preferences, or hides it.
        updateRotationBar();

        // Request location permissions.
        if (PermissionUtils.hasBackgroundLocationPermissions(this)) {
            // Already has background permission.
            startLocationService();
        } else if (PermissionUtils.hasBaseLocationPermissions(this)) {
            // Already has basic permission. Requests background permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    PERMISSION_REQUEST_ACCESS_BACKGROUND_LOCATION);
        } else {
            // Requests basic permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    PERMISSION_REQUEST_ACCESS_BASE_LOCATION);
        }
    }

    /**
     * Reapplies the three preference-driven parts of the screen after play settings change: bar
     * position, button icon and shake detector.
     */
    @Override
    protected void onPlaySettingsChanged() {
        updateRotationBar();
        updateButtons();
        updateShakeDetector();
    }

    /**
     * Creates the detector once and keeps it across sensitivity changes. Turning the preference
     * off stops it and drops it, so a later enable builds a fresh one.
     */
    private void updateShakeDetector() {
        if (RenriRexPreferences.getInstance().isPunchWithShakeGestureEnabled()) {
            if (mShakeDetector == null) {
                mShakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
                    @Override
                    public void hearShake() {
                        // Shakes inside the cooldown are ignored and do not extend it.
                        long now = System.currentTimeMillis();
                        if (now - mLastShakeTimestamp < SHAKE_COOLDOWN_MS) {
                            return;
                        }
                        mLastShakeTimestamp = now;
                        // Shakes do nothing while any dialog fragment is open, so a shake cannot
                        // punch behind a dialog.
                        if (isAnyDialogFragmentShowing()) {
                            return;
                        }
                        // Shake punching needs a loaded, active category, an identified user and a
                        // signed-in user (non-null activity id). fromShake true keeps the "nothing
                        // nearby" alert from appearing.
                        if (mCategory == null || mCategory.isInactive()
                                || !CurrentUserInfo.getInstance().isIdentified()
                                || getActivityId() == null) {
                            return;
                        }
                        Log.d(TAG, "Shake detected");
                        bottomButtonAction(true);
                    }
                });
            }
            // Sensitivity is read again on every call, so a settings change takes effect without
            // recreating the detector.
            int sensitivity = RenriRexPreferences.getInstance().getShakeSensitivity();
            mShakeDetector.setSensitivity(sensitivity);
        } else {
            if (mShakeDetector != null) {
                mShakeDetector.stop();
            }
            mShakeDetector = null;
        }
    }

    /**
     * The preference holds a Gravity constant. LEFT or RIGHT docks the bar on that side by
     * changing the FrameLayout gravity; any other value hides the bar.
     */
    private void updateRotationBar() {
        View view = findViewById(R.id.rotate_bar);
        int viewId = RenriRexPreferences.getInstance().getMapRotationBarPosition();
        if (viewId == Gravity.RIGHT || viewId == Gravity.LEFT) {
            view.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.gravity = viewId;
            view.setLayoutParams(layoutParams);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call with no HUD or a closed HUD; it dismisses only the currently referenced,
     * showing HUD.
     */
    private void dismissHud() {
        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
        }
    }

    /**
     * The accelerometer is read at game rate only while the activity is resumed. onPause stops it
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mShakeDetector != null) {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mShakeDetector.start(sensorManager, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
    }

    /**
     * Tears down everything this screen started, before super.onDestroy: the HUD, the location
     * service and its receiver, beacon ranging with the Bluetooth receiver, and the shake
     * detector.
     */
    @Override
    protected void onDestroy() {
        dismissHud();

        stopLocationService();
        stopBeaconReceiver();
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }

        super.onDestroy();
    }

    /**
     * Registers one local receiver for location broadcasts and asks LocationService to run without
     * a time limit. Calling it again reuses the existing receiver object.
     */
    private void startLocationService() {
        Log.d(TAG, "startLocationService");
        UiUtils.showDebugToast(this, "startLocationService");

        // Schedules to receive next location broadcast
        if (mLocationBroadcastReceiver == null) {
            // The receiver forwards the Location carried in the "location" extra to
            // onLocationChanged and skips broadcasts without one.
            mLocationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("ACTION_NOTIFY_LOCATION" == intent.getAction()) {
                        Location location = intent.getParcelableExtra("location");
                        if (location != null) {
                            onLocationChanged(location);
                        }
                    }
                }
            };
        }
        final IntentFilter filter = new IntentFilter("ACTION_NOTIFY_LOCATION");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mLocationBroadcastReceiver, filter);

        // Resets the zone so the next interval change is measured from VERY_NEAR.
        mCurrentDistanceZone = Consts.DistanceZone.VERY_NEAR;

        // Starts location service with no time limit
        final Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction("ACTION_START_NO_TIME_LIMIT");
        startService(intent);
    }

    /**
     * Unregisters and clears the receiver, so a later start builds and registers a new one. It
     * then sends the stop action to the service through startService.
     */
    private void stopLocationService() {
        Log.d(TAG, "stopLocationService");
        UiUtils.showDebugToast(this, "stopLocationService");

        // Stops broadcast receiver
        if (mLocationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(mLocationBroadcastReceiver);
            mLocationBroadcastReceiver = null;
        }

        // Request to stop location service
        final Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction("ACTION_STOP");
        startService(intent);
    }

    /**
     * Returns at once until spots are loaded. It computes the zone for the current nearest
     * distance and sends the service new interval values only when the zone changes, not on every
     * fix.
     */
    private void updateLocationUpdateIntervalIfNeeded() {
        if (mAllSpots == null || mAllSpots.isEmpty()) {
            return;
        }
        Log.d(TAG, "Zone:" + mCurrentDistanceZone + " distance: "
                + String.format(Locale.US, "%.1f", mDistanceToNearestSpot));

        Consts.DistanceZone newZone = determineZone(mDistanceToNearestSpot);
        if (newZone != mCurrentDistanceZone) {
            Log.d(TAG, "Zone changed: " + mCurrentDistanceZone + " -> " + newZone
                    + ", distance: "
                    + String.format(Locale.US, "%.1f", mDistanceToNearestSpot));
            mCurrentDistanceZone = newZone;

            long interval;
            long fastest;
            // Each zone has its own interval and fastest-interval pair from Consts. Any zone not
            // listed, which here is VERY_FAR, gets the VERY_FAR pair.
            switch (newZone) {
                case VERY_NEAR:
                    interval = Consts.INTERVAL_VERY_NEAR;
                    fastest = Consts.FASTEST_VERY_NEAR;
                    break;
                case NEAR:
                    interval = Consts.INTERVAL_NEAR;
                    fastest = Consts.FASTEST_NEAR;
                    break;
                case MID:
                    interval = Consts.INTERVAL_MID;
                    fastest = Consts.FASTEST_MID;
                    break;
                case FAR:
                    interval = Consts.INTERVAL_FAR;
                    fastest = Consts.FASTEST_FAR;
                    break;
                default:
                    interval = Consts.INTERVAL_VERY_FAR;
                    fastest = Consts.FASTEST_VERY_FAR;
                    break;
            }
            // Interval and fastest values travel as long extras under "EXTRA_INTERVAL" and
            // "EXTRA_FASTEST" with the update action.
            Intent intent = new Intent(this, LocationService.class)
                    .setAction("ACTION_UPDATE_INTERVAL")
                    .putExtra("EXTRA_INTERVAL", interval)
                    .putExtra("EXTRA_FASTEST", fastest);
            startService(intent);
        }
    }

    // Determine new zone with distance and current zone.
    // We will add a little hysteresis to avoid oscillation.
    // basic criteria:
    // VERY_NEAR  : 0- 200m
    // NEAR       : 200-500m
    // MID        : 500-1000m
    // FAR        : 1000-2000m
    // VERY_FAR   : 2000m-
    private Consts.DistanceZone determineZone(float distance) {
        // Each known current zone first gets a sticky check. It stays in place until the distance
        // passes its upper threshold plus the margin, and it drops one zone down once the distance
        // goes below the lower threshold minus the margin. With threshold T and margin M, a
        // distance of T+M/2 keeps VERY_NEAR while the current zone is VERY_NEAR. The same distance
        // from a null zone falls through and gives NEAR.
        if (mCurrentDistanceZone != null) {
            switch (mCurrentDistanceZone) {
                case VERY_NEAR:
                    // margin: -10m to 10m
                    if (distance <= Consts.THRESHOLD_VERY_NEAR + Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.VERY_NEAR;
                    }
                    break;
                case NEAR:
                    // margin: -10m to 10m
                    if (distance < Consts.THRESHOLD_VERY_NEAR - Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.VERY_NEAR;
                    }
                    if (distance <= Consts.THRESHOLD_NEAR + Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.NEAR;
                    }
                    break;
                case MID:
                    // margin: -10m to 10m
                    if (distance < Consts.THRESHOLD_NEAR - Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.NEAR;
                    }
                    if (distance <= Consts.THRESHOLD_MID + Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.MID;
                    }
                    break;
                case FAR:
                    // margin: -10m to 10m
                    if (distance < Consts.THRESHOLD_MID - Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.MID;
                    }
                    if (distance <= Consts.THRESHOLD_FAR + Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.FAR;
                    }
                    break;
                // VERY_FAR is kept unless the distance goes below the FAR threshold minus the
                // margin. It then breaks to the plain thresholds instead of returning directly, so
                // a large drop can jump several zones at once.
                case VERY_FAR:
                    // margin: -10m
                    if (distance < Consts.THRESHOLD_FAR - Consts.HYSTERESIS_MARGIN) {
                        break;
                    }
                    return Consts.DistanceZone.VERY_FAR;
            }
        }
        // Plain thresholds with an inclusive lower bound. A distance exactly equal to
        // THRESHOLD_VERY_NEAR gives NEAR, and Float.MAX_VALUE gives VERY_FAR.
        if (distance < Consts.THRESHOLD_VERY_NEAR) {
            return Consts.DistanceZone.VERY_NEAR;
        } else if (distance < Consts.THRESHOLD_NEAR) {
            return Consts.DistanceZone.NEAR;
        } else if (distance < Consts.THRESHOLD_MID) {
            return Consts.DistanceZone.MID;
        } else if (distance < Consts.THRESHOLD_FAR) {
            return Consts.DistanceZone.FAR;
        } else {
            return Consts.DistanceZone.VERY_FAR;
        }
    }

    /**
     * Stores the fix, creates or moves the user marker, and, once spots exist, refreshes the near
     * spot, the service interval, the labels and the button. It may then upload the fix as a track
     * point. The service broadcast and requestCurrentLocation both call it.
     */
    private void onLocationChanged(Location location) {
        Log.d(TAG, "Location:" + location);
        mLastGpsLocation = location;

        UiUtils.showDebugToast(this, "location changed. accuracy:" + location.getAccuracy());

        if (mMap != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The marker is created on the first fix after the map is ready. It is drawn at alpha
            // 0.8 only when the category always shows the user; otherwise alpha is 0, and it shows
            // only when the locate button fades it in and out.
            if (mUserMarker == null) {
                final MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_marker));
                markerOptions.anchor((float) 0.5, (float) 0.5);
                mUserMarker = mMap.addMarker(markerOptions);
                if (mCategory != null && mCategory.isAlwaysUserLocation()) {
                    mUserMarker.setAlpha(0.8f);
                } else {
                    mUserMarker.setAlpha(0);
                }
            } else {
                mUserMarker.setPosition(latLng);
            }

            // Spot-dependent work waits until initializeSpots has run. Until then only the marker
            // follows the fix.
            if (mAllSpots != null) {
                updateSpotsForCurrentGpsLocation();
                updateLocationUpdateIntervalIfNeeded();
                updateLabels();
                updateButtons();

                // Save location for the current activity
                if (mRun == null) {
                    // Track points are uploaded only for a run that has at least one punch. The
                    // latest punch is the last one in the list, and visits load in timestamp
                    // order.
                    return;
                }
                List<Punch> punches = mRun.getPunches();
                if (punches.size() == 0) {
                    return;
                }
                Punch punch = punches.get(punches.size() - 1);
                if (punch == null) {
                    return;
                }
                Date lastPunchTimestamp = punch.getTimestamp();
                // Don't save location 12 hours after last punch
                long twelveHoursInMillis = 12 * 60 * 60 * 1000;
                // Math.abs treats a punch time in the future the same as one in the past, so
                // either way the gap must be at most twelve hours.
                if (Math.abs(System.currentTimeMillis() - lastPunchTimestamp.getTime())
                        > twelveHoursInMillis) {
                    return;
                }
                // Don't save location if it's older than 10 seconds
                long tenSecondsInMillis = 10 * 1000;
                // Compares the fix's own time with the clock, so a fix replayed more than 10 s
                // late is not uploaded.
                if (Math.abs(System.currentTimeMillis() - location.getTime())
                        > tenSecondsInMillis) {
                    return;
                }
                // Don't save location if horizontalAccuracy is greater than
                // HORIZONTAL_ACCURACY_TO_SAVE_LOCATION
                if (location.getAccuracy() > HORIZONTAL_ACCURACY_TO_SAVE_LOCATION) {
                    // Accuracy is a radius in meters, so a larger value means a worse fix.
                    return;
                }
                // Don't save location if it's too frequent (5 minutes)
                if (mLastSavedLocation == null) {
                    // The first qualifying fix only becomes the reference and is not uploaded,
                    // because its age is at most 10 s. The next upload needs a qualifying fix more
                    // than five minutes after it.
                    mLastSavedLocation = location;
                }
                // Worked case: the last punch was 2 h ago, the fix is 3 s old with accuracy 35,
                // and the reference is 6 min old. The fix is uploaded under the run's activity id
                // and becomes the new reference.
                long fiveMinutesInMillis = 5 * 60 * 1000;
                if (Math.abs(System.currentTimeMillis() - mLastSavedLocation.getTime())
                        > fiveMinutesInMillis) {
                    SustainedDataUploader.getInstance().uploadLocation(location, mRun.getActivityId());
                    mLastSavedLocation = location;
                }
            }
        }
    }

    /**
     * Configures a flat map with no labels and the compass on, installs the camera, marker and
     * info-window listeners, and only then starts setupCourse. Everything course-related therefore
     * runs after mMap is set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Set the map type
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        // The 200 px top padding moves the map's own controls, such as the compass, and the center
        // used by camera updates down from the top edge.
        mMap.setPadding(0, 200, 0, 0);

        // Set the map style without labels
        MapStyleOptions options = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_no_labels);
        mMap.setMapStyle(options);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setOnCameraMoveListener(this);
        // Add a listener for camera movement and zoom events
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraChangeListener(this);

        mMap.setInfoWindowAdapter(new TextInfoWindowAdapter(this));
        // Markers without a tag return false and keep the map's default click handling. Tagged
        // markers open their info window, show the spot image for Spot tags, and return true to
        // skip the default camera move.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Object tag = marker.getTag();
                if (tag == null) {
                    return false;
                }
                marker.showInfoWindow();
                if (tag instanceof Spot) {
                    Spot spot = (Spot) tag;
                    showSpotImage(spot);
                }
                return true;
            }
        });
        // Tapping an info window opens the detail dialog for the marker's spot. Untagged markers
        // are ignored.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Spot tag = (Spot) marker.getTag();
                if (tag == null) {
                    return;
                }
                showSpotDetailFragment(tag);
            }
        });
        // Closing an info window or tapping empty map clears the spot preview image.
        mMap.setOnInfoWindowCloseListener((i) -> mSpotImageView.setImageBitmap(null));
        mMap.setOnMapClickListener(latLng -> {
            mSpotImageView.setImageBitmap(null);
        });

        setupCourse();
    }

    /**
     * Loads the spot's image into the preview view, fit-centered with a placeholder. An empty URL
     * leaves the current image as it is, and any exception is only logged.
     */
    private void showSpotImage(Spot spot) {
        try {
            String imageUrl = spot.getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                FirebaseStorageUtils.loadImageFitCenter(this, imageUrl,
                        mSpotImageView, R.drawable.placeholder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reposts itself every 16 ms on a new main-thread handler. Each run sets the marker icon to
     * the bitmap scaled by 1 + 0.05 × sin(2π × elapsed/duration), so the size swings between 0.95×
     * and 1.05× once per duration and keeps cycling as elapsed grows.
     */
    private void pulseMarker(Bitmap bitmap, Marker marker, long duration) {
        final Handler h = new Handler();
        final long start = System.currentTimeMillis();
        final Interpolator interpolator = new CycleInterpolator(1);
        h.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                float scale = 1 + 0.05f * t;
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaleBitmap(bitmap, scale)));
                h.postDelayed(this, 16);
            }
        });
    }

    /**
     * Rounds each scaled side to whole pixels without filtering. A 40×40 bitmap at scale 1.05
     * becomes 42×42.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return Bitmap.createScaledBitmap(bitmap,
                Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), false);
    }

    /**
     * Cancels any running pulse, moves an existing ring to the new center, and starts a new
     * endless one-second animation. That animation creates the circle on its first frame when none
     * exists.
     */
    private void addPulsatingEffect(LatLng userLatlng) {

        if (mLastPulseAnimator != null) {
            mLastPulseAnimator.cancel();
        }

        if (mLastPulseCircle != null) {
            mLastPulseCircle.setCenter(userLatlng);
        }

        mLastPulseAnimator = valueAnimate(1000, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // From animated value v in 0..1: alpha = (1−v)×255 and radius = 50v+30 m. At v =
                // 0.5 the ring is 55 m wide in radius with alpha 127, fading out as it grows to 80
                // m.
                int alpha = (int) ((1 - (Float) animation.getAnimatedValue()) * 255);
                double radius = (float) 50 * (Float) animation.getAnimatedValue() + 30;
                if (mLastPulseCircle != null) {
                    mLastPulseCircle.setRadius(radius);
                    mLastPulseCircle.setStrokeColor(Color.argb(alpha, 128, 0, 128));
                } else {
                    mLastPulseCircle = mMap.addCircle(new CircleOptions()
                            .center(userLatlng)
                            .radius(radius)
                            .strokeWidth(1)
                            .strokeColor(Color.argb(alpha, 128, 0, 128)));
                }
            }
        });
    }

    /**
     * Stops the animation before removing the circle, so no frame can run against a removed
     * circle.
     */
    private void removePulsatingEffect() {
        if (mLastPulseAnimator != null) {
            mLastPulseAnimator.cancel();
            mLastPulseAnimator = null;
        }
        if (mLastPulseCircle != null) {
            mLastPulseCircle.remove();
            mLastPulseCircle = null;
        }
    }

    /**
     * Animates 0 to 1 over the given duration and restarts forever until cancelled. The started
     * animator is returned so the caller can cancel it.
     */
    protected ValueAnimator valueAnimate(long duation, ValueAnimator.AnimatorUpdateListener updateListener) {
        Log.d("valueAnimate: ", "called");
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(duation);
        animator.addUpdateListener(updateListener);
        animator.setRepeatCount(ValueAnimator.INFINITE); //infinitly
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
        return animator;
    }

    /**
     * Needs mCategory and mCourse to be loaded. User photos are shown only for the camera punch
     * type, and answer buttons only for control spots of a course with quizzes. The run is passed
     * only once one exists.
     */
    private void showSpotDetailFragment(Spot spot) {
        if (spot == null) {
            return;
        }
        SpotDetailDialogFragment sddf = new SpotDetailDialogFragment();
        sddf.setSpot(spot);
        sddf.setEventId(mEventId);
        sddf.setShowsUserPhotos("camera".equals(mCategory.getPunchType()));
        final boolean hasQuiz = mCourse.hasQuizzes() && spot.getType() == Spot.Type.CONTROL;
        sddf.setShowsButtons(hasQuiz);
        sddf.setMapActivity(this);

        if (mRun != null) {
            sddf.setRun(mRun);
        }
        sddf.show(getSupportFragmentManager(), "Spot");
    }

    /**
     * Runs the loading steps as one chain of onSuccessTask calls; each step starts only after the
     * previous one succeeds. Any exception skips the rest and reaches the failure listener. The
     * order matters: the course must exist before spots are built, and spots before quizzes and
     * visits are attached to them. The HUD shows rising progress and labels along the way.
     */
    private void setupCourse() {
        if (isFinishing()) {
            return;
        }

        mHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                .setLabel("Loading event...")
                .setMaxProgress(100)
                .show();
        mHud.setProgress(1);

        final DocumentReference eventRef = FirestoreUtils.getRootCollection("events")
                .document(mEventId);
        eventRef.get()
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
                    @NonNull
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot documentSnapshot)
                            throws Exception {
                        Log.d(TAG, "got event");
                        // Keeps the event for later steps: out-of-bounds, overlays, run fields and
                        // public status.
                        mEvent = Event.toObject(documentSnapshot);

                        mHud.setProgress(15);
                        mHud.setLabel("Loading category...");
                        return eventRef
                                .collection("categories")
                                .document(mCategoryId)
                                .get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
                    @NonNull
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot documentSnapshot)
                            throws Exception {
                        Log.d(TAG, "got category");
                        // Stores the category and its document id. The category then decides the
                        // locate button state, the punch range and the course to load.
                        mCategory = documentSnapshot.toObject(Category.class);
                        mCategory.setId(documentSnapshot.getId());

                        if (mCategory.isNoUserLocation()) {
                            mLocateButton.setEnabled(false);
                            mLocateButton.setAlpha(0.3f);
                        }

                        // The no-limit preference overrides the category range with
                        // Float.MAX_VALUE, so any control at any distance can become the near
                        // spot.
                        if (RenriRexPreferences.getInstance().isPunchDistanceNoLimit()) {
                            mPunchRange = Float.MAX_VALUE;
                        } else {
                            mPunchRange = mCategory.getPunchRange();
                        }

                        mHud.setProgress(30);
                        mHud.setLabel("Loading course...");
                        return eventRef
                                .collection("courses")
                                .document(mCategory.getCourse())
                                .get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable DocumentSnapshot documentSnapshot)
                            throws Exception {

                        Log.d(TAG, "DocumentSnapshot data: " + documentSnapshot.getData());
                        mCourse = Course.toObject(documentSnapshot);
                        // An invalid course shows the validation message and then throws, so the
                        // chain stops here and the failure listener dismisses the HUD.
                        if (!mCourse.isValid()) {
                            final String errorMessage = getString(R.string.course_not_set_correctly)
                                    + "\n" + mCourse.getValidationErrorMessage(
                                    SustainedMapActivity.this);
                            UiUtils.showAlertDialog(SustainedMapActivity.this, errorMessage);
                            throw new Exception(errorMessage);
                        }

                        mHud.setProgress(45);
                        mHud.setLabel("Loading spots...");
                        // Loads every spot of the event; initializeSpots keeps only those the
                        // course names.
                        return eventRef.collection("spots").get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable QuerySnapshot querySnapshot)
                            throws Exception {
                        // Put all spots data to dictionary
                        Map<String, SpotData> spotDataMap = new HashMap<>();
                        // Indexes spot data by document id so initializeSpots can look each
                        // control up directly.
                        for (DocumentSnapshot spotSnapshot : querySnapshot) {
                            SpotData spotData = SpotData.toObject(spotSnapshot);
                            spotDataMap.put(spotSnapshot.getId(), spotData);
                        }
                        initializeSpots(spotDataMap);

                        // The quizzes collection is read only when the course has quizzes and a
                        // quiz map. Otherwise a null result passes through to the next step.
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
                    public Task<QuerySnapshot> then(@Nullable QuerySnapshot querySnapshot)
                            throws Exception {
                        // Each course quiz entry is either a quiz id or a map with a "quiz" id and
                        // an optional numeric "point" that overrides the quiz's point. Any other
                        // value is skipped. For example, {"c1": {"quiz": "q1", "point": 5}} gives
                        // spot c1 quiz q1 worth 5. An id missing from the collection sets a null
                        // quiz.
                        if (querySnapshot != null) {
                            // Put Quiz data into dictionary
                            Map<String, Quiz> quizeMap = new HashMap<>();
                            for (DocumentSnapshot snapshot : querySnapshot) {
                                Quiz newQuiz = new Quiz(snapshot.getId(), snapshot.getData());
                                quizeMap.put(snapshot.getId(), newQuiz);
                            }

                            // Set quizzes to all controls
                            for (String controlId : mCourse.getQuizzes().keySet()) {
                                Object quizItem = mCourse.getQuizzes().get(controlId);
                                Quiz quiz = null;
                                if (quizItem instanceof String) {
                                    // QuizItem is quiz id
                                    String quizId = (String) quizItem;
                                    quiz = quizeMap.get(quizId);
                                } else if (quizItem instanceof Map) {
                                    // QuizItem is set of options
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> quizItemMap = (Map<String, Object>) quizItem;
                                    String quizId = (String) quizItemMap.get("quiz");
                                    quiz = quizeMap.get(quizId);
                                    Object point = quizItemMap.get("point");
                                    if (quiz != null && point instanceof Number) {
                                        quiz.setPoint(((Number) point).intValue());
                                    }
                                } else {
                                    continue;
                                }
                                // Assigns the quiz to the first spot whose id matches the control
                                // id. Spots that no entry names keep no quiz.
                                for (Spot spot : mAllSpots) {
                                    if (spot.getSpotId().equals(controlId)) {
                                        spot.setQuiz(quiz);
                                        break;
                                    }
                                }
                            }
                        }
                        // Only out-of-bounds documents with enabled == true are read, and only
                        // when the event turns the feature on.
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
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, RasterMapOverlay>() {
                    @NonNull
                    @Override
                    public Task<RasterMapOverlay> then(@Nullable QuerySnapshot querySnapshot)
                            throws Exception {
                        // "polygon" documents draw a filled area and "points" documents draw
                        // crosses. Other types are ignored.
                        if (querySnapshot != null) {
                            for (DocumentSnapshot snapshot : querySnapshot) {
                                String type = snapshot.getString("type");
                                String stringNotation = snapshot.getString("stringNotation");
                                if ("polygon".equals(type)) {
                                    drawOutOfBoundsPolygon(stringNotation);
                                } else if ("points".equals(type)) {
                                    drawOutOfBoundsPoints(stringNotation);
                                }
                            }
                        }

                        mHud.setProgress(80);
                        return MapUtils.getLoadRasterMapOverlayTask(
                                SustainedMapActivity.this,
                                mMap,
                                mEvent,
                                mCourse);
                    }
                })
                .onSuccessTask(new SuccessContinuation<RasterMapOverlay, Void>() {
                    @NonNull
                    @Override
                    public Task<Void> then(@Nullable RasterMapOverlay rasterMapOverlay)
                            throws Exception {
                        mRasterMapOverlay = rasterMapOverlay;
                        if (mRasterMapOverlay != null) {
                            mCopyrightLabel.setText(mRasterMapOverlay.getCopyright());
                        }

                        return MapUtils.getLoadVectorMapOverlayTask(
                                SustainedMapActivity.this,
                                mMap,
                                mEvent,
                                mCourse);
                    }
                })
                .onSuccessTask(new SuccessContinuation<Void, DocumentSnapshot>() {
                    @NonNull
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable Void aVoid)
                            throws Exception {
                        mHud.setProgress(90);
                        mHud.setLabel("Loading activity...");
                        // The activity document exists only for a signed-in user. Its id is
                        // categoryId_uid, from getActivityId.
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            return FirestoreUtils
                                    .getRootCollection("sustainedActivities")
                                    .document(getActivityId())
                                    .get();
                        }
                        return Tasks.forResult(null);
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(DocumentSnapshot documentSnapshot)
                            throws Exception {
                        // With no saved activity, mRun stays null and a null result passes
                        // through; the run is created at the first punch.
                        if (documentSnapshot == null || !documentSnapshot.exists()) {
                            return Tasks.forResult(null);
                        }

                        Log.d(TAG, "activity snapshot:" + documentSnapshot.getId());

                        // Create new Run object
                        mRun = new Run();
                        // Rebuilds the run with the same fields createNewRun sets. The start date
                        // is taken from the stored document instead of the current time.
                        mRun.setActivityId(documentSnapshot.getId());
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

                        // A run is public only when the event needs no entry, has permissions off,
                        // does not require a "view" ticket and is marked public.
                        boolean isPublic = !mEvent.isEntryRequired()
                                && !mEvent.getPermissionsEnabled()
                                && !"view".equals(mEvent.getTicketRequired())
                                && mEvent.isPublic();
                        mRun.setIsPublic(isPublic);
                        mRun.setIsPaid(mCategory.hasPaidItem());
                        mRun.setIsTest(false);
                        Date startDate = documentSnapshot.getDate("startDate");
                        mRun.setStartDate(startDate);

                        // Visits are read in timestamp order, so punches are added
                        // chronologically. Later code relies on this when it treats the last punch
                        // as the latest.
                        return documentSnapshot
                                .getReference()
                                .collection("visits")
                                .orderBy("timestamp")
                                .get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, Object>() {
                    @NonNull
                    @Override
                    public Task<Object> then(@Nullable QuerySnapshot querySnapshot)
                            throws Exception {
                        if (querySnapshot == null) {
                            return Tasks.forResult(null);
                        }
                        Log.d(TAG, "visit snapshots:" + querySnapshot.getDocuments().size());

                        // Copies each visit document into a Visit. Numeric fields missing from the
                        // document keep the Visit defaults.
                        for (DocumentSnapshot visitSnapshot : querySnapshot.getDocuments()) {
                            Visit visit = new Visit();

                            GeoPoint geoPoint
                                    = visitSnapshot.getGeoPoint("location");
                            if (geoPoint != null) {
                                visit.latitude = geoPoint.getLatitude();
                                visit.longitude = geoPoint.getLongitude();
                            }
                            Double altitude = visitSnapshot.getDouble("altitude");
                            if (altitude != null) {
                                visit.altitude = altitude;
                            }
                            Double userDistance = visitSnapshot.getDouble("userDistance");
                            if (userDistance != null) {
                                visit.userDistance = userDistance;
                            }
                            Double distance = visitSnapshot.getDouble("distance");
                            if (distance != null) {
                                visit.distance = distance;
                            }
                            visit.timestamp = visitSnapshot.getDate("timestamp");
                            visit.userId = visitSnapshot.getString("user");
                            visit.spotId = visitSnapshot.getString("spot");

                            visit.type = visitSnapshot.getString("type");

                            Long number = visitSnapshot.getLong("number");
                            if (number != null) {
                                visit.number = number.intValue();
                            }
                            visit.imageUrl = visitSnapshot.getString("imageUrl");

                            visit.quizAnswer = visitSnapshot.getString("quizAnswer");
                            Long quizCorrect = visitSnapshot.getLong("quizCorrect");
                            if (quizCorrect != null) {
                                visit.quizCorrect = quizCorrect.intValue();
                            }
                            Long quizPoint = visitSnapshot.getLong("quizPoint");
                            if (quizPoint != null) {
                                visit.quizPoint = quizPoint.intValue();
                            }

                            // Visits whose spot is not part of this course are skipped.
                            Spot selectedSpot = null;
                            for (Spot spot : mAllSpots) {
                                if (spot.getSpotId().equals(visit.spotId)) {
                                    selectedSpot = spot;
                                    break;
                                }
                            }
                            if (selectedSpot == null) {
                                // Cannot find spots from visit
                                continue;
                            }
                            // The punch location comes from the visit's stored coordinates, or
                            // from the Visit defaults when the document had no GeoPoint.
                            Location location = new Location("location");
                            location.setLatitude(visit.latitude);
                            location.setLongitude(visit.longitude);
                            // Restored punches get distance 0 and the stored visit time rather
                            // than the current time.
                            Punch punch = new Punch(selectedSpot, visit.number, location,
                                    0, visit.timestamp, false);
                            punch.setImageUrl(visit.imageUrl);
                            punch.setVisitRef(visitSnapshot.getReference());
                            // Quiz results are restored only when the spot still has a quiz and an
                            // answer was stored. A positive quizCorrect marks the punch correct
                            // with the quiz's current point, not the stored quizPoint. A stored 3
                            // with a current point of 5 gives 5.
                            if (selectedSpot.getQuiz() != null && visit.quizAnswer != null) {
                                punch.setQuizAnswer(visit.quizAnswer);
                                if (visit.quizCorrect > 0) {
                                    punch.setQuizCorrect(true);
                                    punch.setQuizPoint(selectedSpot.getQuiz().getPoint());
                                } else {
                                    punch.setQuizCorrect(false);
                                    punch.setQuizPoint(0);
                                }
                            }
                            // Marking the spot visited as well as adding the punch keeps the map
                            // markers in step with the restored run.
                            mRun.addPunch(punch);
                            selectedSpot.markAsVisited();
                        }
                        return Tasks.forResult(null);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Object>() {
                    // Runs after the whole chain succeeds. Beacon ranging starts only now, because
                    // it scans the loaded spots. The UI is refreshed, the camera fits all spots
                    // without animation, spot images are preloaded, and the HUD closes.
                    @Override
                    public void onSuccess(Object result) {
                        Log.d(TAG, "onSuccess");
                        startBeaconReceiverIfNeeded();
                        updateUi();
                        zoomToFitSpots(false);
                        preloadSpotImages();
                        dismissHud();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    // Only logs and closes the HUD. Spots may then still be null, so the bottom
                    // button and the list button report that course data failed to load.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "onFailure " + e.getLocalizedMessage());
                        dismissHud();
                    }
                });
    }

    /**
     * Activity ids join the category id and the user uid with an underscore; category "cat1" and
     * uid "u9" give "cat1_u9". Returns null without a signed-in user, which blocks run creation
     * and shake punching.
     */
    private String getActivityId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        final String categoryId = mCategoryId;
        if (categoryId == null) {
            return null;
        }
        return categoryId + "_" + user.getUid();
    }

    /**
     * Builds a multi-line summary: course type, total punch score, quiz score when quizzes exist,
     * punch type, punch range, control circle radius and locate button state. The radius is the
     * course scale factor × 50, truncated: 1.5 gives 75 m and 0.33 gives 16 m.
     */
    private void showCourseInfo() {
        if (mCourse == null || mCategory == null) {
            return;
        }
        StringBuffer message = new StringBuffer();
        message.append(getString(R.string.course_type));
        message.append(": ");
        message.append(getString(R.string.no_time_limit));
        message.append("\n");

        String totalControlsCaption
                = getString(R.string.total_control_numbers);
        message.append(totalControlsCaption);
        message.append(": ");
        message.append(mCourse.getTotalPunchScore());
        message.append("pt\n");

        if (mCourse.hasQuizzes()) {
            message.append(getString(R.string.total_quiz_scores));
            message.append(": ");
            message.append(mCourse.getTotalQuizScore());
            message.append("pt\n");
        }

        message.append(getString(R.string.punch_type))
                .append(": ")
                .append(mCategory.getPunchTypeName(this))
                .append("\n");
        message.append(getString(R.string.punch_range))
                .append(": ")
                .append(mCategory.getPunchRange())
                .append("m\n");
        message.append(getString(R.string.radius_of_control_circles))
                .append(": ")
                .append((int) (mCourse.getScaleFactor() * 50.0f))
                .append("m\n");
        message.append(getString(R.string.location_button))
                .append(": ")
                .append(mCategory.isNoUserLocation() ? "Off" : "On")
                .append("\n");

        UiUtils.showInfoDialog(this, getString(R.string.course_info), message.toString());
    }

    // Preload spot images.
    private void preloadSpotImages() {
        // Starts image loads early for every spot that has an image URL and skips empty ones.
        for (Spot spot : mAllSpots) {
            String imageUrl = spot.getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                FirebaseStorageUtils.preloadImage(this, imageUrl);
            }
        }
    }

    /**
     * @param spotDataMap all data of spots in dictionary
     */
    @SuppressWarnings("unchecked")
    private void initializeSpots(Map<String, SpotData> spotDataMap) {
        // Builds mAllSpots in one of two modes and then draws every spot. With points hidden,
        // controls follow the course control list, each numbered 1 with no label and flagged as
        // giving no points. Otherwise the sorted control ids get their numbers from the controls
        // map and optional labels. Spot data or options missing for an id are passed on as null.
        final float displayDensity = DeviceUtils.getDisplayDensity();

        mAllSpots = new ArrayList<>();

        if (mCourse.isPointsHidden()) {
            for (int i = 0; i < mCourse.getControlList().size(); ++i) {
                String spotId = mCourse.getControlList().get(i);
                SpotData spotData = spotDataMap.get(spotId);

                Map<String, Object> spotOptions = null;
                if (mCourse.getSpotOptions() != null) {
                    spotOptions = mCourse.getSpotOptions().get(spotId);
                }

                MarkerSpot spot = new MarkerSpot(spotId, 1, null, spotOptions, spotData);
                spot.setNoPoints(true);
                mAllSpots.add(spot);
            }
        } else {
            Map<String, Integer> controlDictionary = mCourse.getControls();

            Map<String, String> controlLabels = mCourse.getControlLabels();
            for (String spotId : mCourse.getSortedControlIds()) {
                int number = controlDictionary.get(spotId);
                String label = null;
                if (controlLabels != null) {
                    label = controlLabels.get(spotId);
                }
                SpotData spotData = spotDataMap.get(spotId);

                Map<String, Object> spotOptions = null;
                if (mCourse.getSpotOptions() != null) {
                    spotOptions = mCourse.getSpotOptions().get(spotId);
                }
                MarkerSpot spot = new MarkerSpot(spotId, number, label, spotOptions, spotData);
                mAllSpots.add(spot);
            }
        }

        // Add spots to map
        for (Spot spot : mAllSpots) {
            // A marker image name resolves to a drawable by name and a visited variant with
            // "_fill" appended. getIdentifier returns 0 when no such drawable exists.
            MarkerSpot markerSpot = (MarkerSpot) spot;
            String imageName = markerSpot.getMarkerImage();
            if (!TextUtils.isEmpty(imageName)) {
                final int defaultMarkerId = getResources().getIdentifier(imageName,
                        "drawable", getPackageName());
                markerSpot.setDefaultMarkerId(defaultMarkerId);
                final int visitedMarkerId = getResources().getIdentifier(imageName + "_fill",
                        "drawable", getPackageName());
                markerSpot.setVisitedMarkerId(visitedMarkerId);
            }
            // Map objects are sized by screen density and the course scale factor. mMap is set
            // here because loading begins in onMapReady.
            spot.addMapObjects(mMap, displayDensity, mCourse.getScaleFactor());
        }
    }

    private void drawOutOfBoundsPolygon(String stringNotation) {
        if (TextUtils.isEmpty(stringNotation)) {
            return;
        }

        PolygonOptions polygonOptions = new PolygonOptions();
        // The notation is whitespace-separated "lat,lng" pairs. Tokens without exactly two comma
        // parts are skipped, so "35.1,139.2 35.2,139.3 35.1,139.4" draws a triangle. A non-numeric
        // part throws, which fails the loading chain.
        final String[] paths = stringNotation.split("\\s");
        for (int i = 0; i < paths.length; ++i) {
            final String path = paths[i];
            String[] pathItems = path.split(",");
            if (pathItems.length == 2) {
                double latitude = Double.parseDouble(pathItems[0]);
                double longitude = Double.parseDouble(pathItems[1]);
                polygonOptions.add(new LatLng(latitude, longitude));
            }
        }
        // Stroke is 4 density-independent pixels converted to pixels, in translucent purple with a
        // fainter fill. The polygon ignores taps.
        polygonOptions.strokeWidth(DeviceUtils.getDisplayDensity() * 4.0f);
        polygonOptions.strokeColor(Color.argb(176, 128, 0, 128));
        polygonOptions.fillColor(Color.argb(64, 128, 0, 128));
        polygonOptions.clickable(false);
        mMap.addPolygon(polygonOptions);
    }

    private void drawOutOfBoundsPoints(String stringNotation) {
        if (TextUtils.isEmpty(stringNotation)) {
            return;
        }

        final float displayDensity = DeviceUtils.getDisplayDensity();

        // Each token reads "lat,lng[,angle[,radiusScale]]", with angle defaulting to 0 and scale
        // to 1. "35.1,139.2,45" draws a cross turned 45 at scale 1. Tokens with fewer than two
        // parts are skipped, and parts after the fourth are ignored.
        final String[] paths = stringNotation.split("\\s");
        for (int i = 0; i < paths.length; ++i) {
            final String path = paths[i];
            final String[] pathItems = path.split(",");
            if (pathItems.length < 2) {
                continue;
            }
            double latitude = Double.parseDouble(pathItems[0]);
            double longitude = Double.parseDouble(pathItems[1]);
            double angle = (pathItems.length < 3) ? 0 : Double.parseDouble(pathItems[2]);
            float radiusScale = (pathItems.length < 4) ? 1 : Float.parseFloat(pathItems[3]);

            ForbiddenCross fc = new ForbiddenCross(latitude, longitude, angle);
            fc.addMapObjects(mMap, displayDensity, radiusScale);
        }

    }

    /**
     * Zoom map to fit all spots.
     *
     * @param animated true if need animation, false otherwise
     */
    private void zoomToFitSpots(boolean animated) {
        // An empty spot list leaves the camera as it is. A single spot is centered at zoom 16,
        // because bounds around one point have no extent.
        if (mAllSpots.size() == 0) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Spot spot : mAllSpots) {
            builder.include(spot.getLatLng());
        }
        LatLngBounds bounds = builder.build();
        if (mAllSpots.size() == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16));
        } else {
            // Several spots get bounds enlarged by GeoUtils by a factor of 1.2, plus 40 px
            // padding. Any exception from applying the update is swallowed and leaves the camera
            // unchanged.
            bounds = GeoUtils.expandBounds(bounds, 1.2);
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 40);
            try {
                if (animated) {
                    mMap.animateCamera(cameraUpdate);
                } else {
                    mMap.moveCamera(cameraUpdate);
                }
            } catch (Exception e) {

            }
        }
    }

    private void onBottomButtonClick() {
        // Checks run in order: an inactive category only informs, then missing spots, then an
        // invalid course, then the login requirement. Only after all of these does the button try
        // to punch.
        if (mCategory != null && mCategory.isInactive()) {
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

        if (!CurrentUserInfo.getInstance().isIdentified()) {
            UiUtils.createAlertDialogBuilder(this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.need_login_to_start)
                    .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(SustainedMapActivity.this,
                                    AuthUiActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }

        bottomButtonAction(false);
    }

    // Gets points for near spot.
    // If no spot is near, shows alert.
    // fromShake: called from shake detector
    private void bottomButtonAction(boolean fromShake) {
        // mNearSpot is copied first because punchSpot calls updateUi, which can reset it. For
        // example, with no quizzes the punched spot is no longer a candidate. For punch types
        // other than manual, auto and autoExceptFinish, the copy then opens the detail dialog
        // (quiz courses) or the camera. This happens even when punchSpot returns false because the
        // spot was already punched.
        Location userLocation = getLastLocation();
        final Spot nearSpot = mNearSpot;  // punchSpot recomputes mNearSpot
        if (nearSpot != null) {
            punchSpot(nearSpot, userLocation);
            if (!mCategory.getPunchType().equals("manual")
                    && !mCategory.getPunchType().equals("auto")
                    && !mCategory.getPunchType().equals("autoExceptFinish")) {
                if (mCourse.hasQuizzes()) {
                    showSpotDetailFragment(nearSpot);
                } else {
                    startCameraForSpot(nearSpot);
                }
            }
            return;
        }
        if (fromShake) {
            // nothing to do if shake without near spot
            return;
        }

        // No near spot
        boolean needsTakePhoto = false;
        // Without a near spot, the camera punch type offers a photo prompt when the latest punch
        // is a control with no image and the user is still within range. With a 40 m range, a user
        // 25 m from that control is prompted.
        Spot spot = null;
        if (mRun != null) {
            final List<Punch> punches = mRun.getPunches();
            if (mCategory.getPunchType().equals("camera") && punches.size() > 0) {
                final Punch punch = punches.get(punches.size() - 1);
                spot = punch.getSpot();
                if (spot != null && spot.getType() == Spot.Type.CONTROL && TextUtils.isEmpty(punch.getImageUrl()) && userLocation != null) {
                    if (userLocation.distanceTo(spot.getLocation()) < mPunchRange) {
                        needsTakePhoto = true;
                    }
                }
            }
        }

        if (needsTakePhoto) {
            final Spot finalSpot = spot;

            UiUtils.createAlertDialogBuilder(this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.you_have_not_taken_photo)
                    .setPositiveButton(
                            R.string.take_photo,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startCameraForSpot(finalSpot);
                                }
                            })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        UiUtils.showInfoDialog(this, R.string.no_spot_to_get_points_nearby);
    }

    private void startCameraForSpot(Spot spot) {
        // Needs a run holding a punch for the spot. Without one, it shows an error toast and does
        // not open the camera.
        Punch punch = mRun.getPunch(spot);
        if (punch == null) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            return;
        }
        startCameraWithPermission(punch);
    }

    private boolean isPunchedSpot(Spot spot) {
        if (mRun == null) {
            return false;
        }
        // No run means nothing is punched yet.
        return mRun.getPunchedSpots().contains(spot);
    }

    // Gets a punch for a spot.
    @Override
    synchronized public boolean punchSpot(Spot spot, Location location) {
        // Rejects spots already punched and a null location. It creates the run on the first
        // punch, records a punch with the run's current distance and the current time, hands it to
        // the uploader, marks the spot visited, refreshes the UI and vibrates. Returns true only
        // when a punch was added.
        if (isPunchedSpot(spot)) {
            return false;
        }

        if (location == null) {
            Toast.makeText(this, "userLocation is null", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mRun == null) {
            createNewRun();  // First punch; instantiate Run object
        }

        // Clearing the preview first means the image shown by updateSpots for the next near spot
        // is not covered by the old one.
        mSpotImageView.setImageBitmap(null);  // Reset spot image

        Punch punch = new Punch(spot, spot.getNumber(), location,
                mRun.getDistanceMeters(), new Date(), false);
        mRun.addPunch(punch);
        SustainedDataUploader.getInstance().save(mRun, punch);
        spot.markAsVisited();

        updateUi();

        vibrate();
        return true;
    }

    @Override
    public void updateQuizAnswer(final Punch punch) {
        SustainedDataUploader.getInstance().updateQuizAnswerForPunch(punch, getActivityId());
        SustainedDataUploader.getInstance().save(mRun);
    }

    /**
     * Needs a signed-in user for the activity id; without one it returns and leaves mRun as it
     * was. Fields match the restore path in setupCourse, except that the start date is the moment
     * of the first punch.
     */
    private void createNewRun() {
        final String activityId = getActivityId();
        if (activityId == null) {
            return;
        }
        mRun = new Run();
        mRun.setActivityId(activityId);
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

        boolean isPublic = !mEvent.isEntryRequired()
                && !mEvent.getPermissionsEnabled()
                && !"view".equals(mEvent.getTicketRequired())
                && mEvent.isPublic();
        mRun.setIsPublic(isPublic);
        mRun.setIsPaid(mCategory.hasPaidItem());
        mRun.setIsTest(false);
        Date startDate = new Date();
        mRun.setStartDate(startDate);
    }

    private void updateUi() {
        // Spots are updated first so the labels and the button reflect the new mNearSpot.
        updateSpotsForCurrentLocation();
        updateLabels();
        updateButtons();
    }

    // Updates bottom labels.
    private void updateLabels() {
        // Shows the score, punched controls over all spots, GPS quality and the zone glyph.
        // Accuracy below 0 or no location gives "no", below 48 gives good, below 163 fair, and
        // otherwise poor; an accuracy of 50 shows fair.
        mScoreLabel.setVisibility(View.VISIBLE);
        if (mRun == null) {
            mScoreLabel.setText("0 pt");
        } else {
            mScoreLabel.setText(String.format("%d pt", mRun.getScore()));
        }

        final int numSpots = mAllSpots.size();
        if (numSpots > 0) {
            int punched = (mRun != null) ? mRun.getNumPunchedControlSpots() : 0;
            mSpotsLabel.setTextSize(18);
            mSpotsLabel.setText(String.format("%d / %d", punched, numSpots));
        } else {
            mSpotsLabel.setText("");
        }

        // Quality is judged on the location used for punching, which may be the beacon location
        // while it is in effect.
        final Location location = getLastLocation();
        if (location == null || location.getAccuracy() < 0) {
            mGpsStatusLabel.setText(R.string.gps_no);
            mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_alizarin));
        } else if (location.getAccuracy() < 48) {
            mGpsStatusLabel.setText(R.string.gps_good);
            mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_nephritis));
        } else if (location.getAccuracy() < 163) {
            mGpsStatusLabel.setText(R.string.gps_fair);
            mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_sun_flower));
        } else {
            mGpsStatusLabel.setText(R.string.gps_poor);
            mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_orange));
        }

        // Each closer zone shows a different suffix after "GPS". A null zone or VERY_FAR shows
        // plain "GPS".
        if (mCurrentDistanceZone == Consts.DistanceZone.VERY_NEAR) {
            mGpsTitleLabel.setText("GPS \u2847");
        } else if (mCurrentDistanceZone == Consts.DistanceZone.NEAR) {
            mGpsTitleLabel.setText("GPS \u2807");
        } else if (mCurrentDistanceZone == Consts.DistanceZone.MID) {
            mGpsTitleLabel.setText("GPS \u2803");
        } else if (mCurrentDistanceZone == Consts.DistanceZone.FAR) {
            mGpsTitleLabel.setText("GPS \u2801");
        } else {
            mGpsTitleLabel.setText("GPS");
        }
    }

    private void updateButtons() {
        // Background color signals whether a spot is within punch range. The shake icon appears
        // only when shake punching is on and a spot is in range; the drawable is loaded once and
        // reused.
        mBottomButton.setText(R.string.get_points);
        if (mNearSpot == null) {
            mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
        } else {
            mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_peter_river));
        }
        if (RenriRexPreferences.getInstance().isPunchWithShakeGestureEnabled()) {
            if (mNearSpot == null) {
                mBottomButton.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, null, null);
            } else {
                if (mBottomButtonIcon == null) {
                    mBottomButtonIcon = ResourcesCompat.getDrawable(getResources(),
                            R.drawable.shake_phone_white, null);
                }
                mBottomButton.setCompoundDrawablesWithIntrinsicBounds(
                        mBottomButtonIcon, null, null, null);
            }
        } else {
            mBottomButton.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null);
        }
    }

    /**
     * Measured from the last time a beacon location produced a near spot. With a beacon at time t,
     * GPS is ignored for spot selection at t+2 s and used again at t+4 s.
     */
    private boolean isBeaconLocationEffective() {
        // Beacon location stays effective for 3 seconds.
        return (System.currentTimeMillis() - mLastEffectiveBeaconTimestamp < 3000);
    }

    @Override
    public Location getLastLocation() {
        // The beacon location is returned only while it is in effect; otherwise the latest GPS fix
        // is returned, which may be null.
        if (isBeaconLocationEffective() && mLastEffectiveBeaconLocation != null) {
            return mLastEffectiveBeaconLocation;
        }
        return mLastGpsLocation;
    }

    // Select near spots with last location.
    private void updateSpotsForCurrentLocation() {
        // A beacon location in effect wins. If the window is open but no beacon location is
        // stored, the call falls to the GPS path, which returns because the window is open.
        if (isBeaconLocationEffective()) {
            if (mLastEffectiveBeaconLocation != null) {
                updateSpots(mLastEffectiveBeaconLocation, true);
                return;
            }
            // continue below as if it's GPS location
        }
        updateSpotsForCurrentGpsLocation();
    }

    private void updateSpotsForCurrentGpsLocation() {
        // While a beacon location is in effect, GPS fixes leave mNearSpot unchanged.
        if (isBeaconLocationEffective()) {
            return;  // beacon has precedence
        }
        updateSpots(mLastGpsLocation, false);
    }

    // Select near spots with last location.
    synchronized private void updateSpots(Location location, boolean fromBeacon) {
        // Finds the closest control, skipping punched spots unless the course has quizzes, so quiz
        // spots stay selectable. It keeps the closest only within mPunchRange and drops it when
        // the spot does not accept the location's source. With controls at 30 m and 55 m and a 40
        // m range, the 30 m control is chosen. If that control is beacon-only and the location
        // came from GPS, the result is null.
        Log.d(TAG, "updateSpots " + (fromBeacon ? "beacon" : "gps"));
        if (mAllSpots == null) {
            return;
        }
        if (location == null) {
            return;
        }
        Spot previousNearSpot = mNearSpot;

        Spot nearSpot = null;
        float minDistance = Float.MAX_VALUE;
        for (Spot spot : mAllSpots) {
            // Non-control spots are measured but never chosen. Ties keep the earlier spot in
            // course order.
            if (!mCourse.hasQuizzes() && mRun != null && mRun.getPunchedSpots().contains(spot)) {
                continue; // Visited and has no quiz; skip.
            }
            float distance = location.distanceTo(spot.getLocation());
            if (spot.getType() != Spot.Type.CONTROL || distance >= minDistance) {
                continue;
            }
            nearSpot = spot;
            minDistance = distance;
        }
        if (nearSpot == null || minDistance > mPunchRange) {
            // nearest spot is far away; no near spot
            mNearSpot = null;
        } else {
            // nearest spot is near enough
            mNearSpot = nearSpot;
        }

        // The raw minimum is stored even when the spot is out of range or later dropped, because
        // zone selection needs the real distance.
        mDistanceToNearestSpot = minDistance;

        if (mNearSpot != null) {
            Log.d(TAG, "near spot found");
            if (fromBeacon) {
                if (!mNearSpot.isBeaconEnabled()) {
                    Log.d(TAG, "beacon location, but spot is not beacon enabled");
                    mNearSpot = null;
                }
            } else {
                if (!mNearSpot.isGpsEnabled()) {
                    Log.d(TAG, "gps location, but spot is not gps enabled");
                    mNearSpot = null;
                }
            }
        }

        if (mNearSpot != null) {
            // found near spot
            if (fromBeacon) {
                // Each beacon-based match reopens the three-second window in which this beacon
                // location has precedence.
                mLastEffectiveBeaconTimestamp = System.currentTimeMillis();
                mLastEffectiveBeaconLocation = location;
            }
            Log.d(TAG, "nearSpot " + mNearSpot.getName());

            // Vibration and the camera-mode preview fire only when the near spot changes, not on
            // every fix near the same spot.
            if (mNearSpot != previousNearSpot) {
                vibrate();
                if (mCategory.getPunchType().equals("camera")) {
                    showSpotImage(mNearSpot);
                }
            }
        }
    }

    @Override
    public float getSpotRangeMeters() {
        return mPunchRange;
    }

    private void zoomIn() {
        if (mMap == null) {
            return;
        }
        mMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    private void zoomOut() {
        if (mMap == null) {
            return;
        }
        mMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    // Rotate map view
    private void rotate(float angle) {
        // Subtracts the angle from the current bearing, keeps the target and zoom, and moves
        // without animation so the map follows the finger directly.
        if (mMap == null) {
            return;
        }
        // Rotate map view
        CameraPosition camPos = mMap.getCameraPosition();
        CameraPosition camPosNew = CameraPosition
                .builder()
                .target(camPos.target)
                .bearing(camPos.bearing - angle)
                .zoom(camPos.zoom)
                .build();
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(camPosNew);
        mMap.moveCamera(cameraUpdate);
    }

    private void locateButtonAction() {
        if (mMap == null) {
            return;
        }

        // A location under 10 s old is reused: a 4 s old fix recenters at once, while a 12 s old
        // fix triggers a fresh request.
        final Location location = getLastLocation();
        if (location != null && location.getTime() > System.currentTimeMillis() - 10000L) {
            moveToLocationAndShowUserMarker(location);  // Use cached location
        } else {
            requestCurrentLocation();
        }
    }

    private void requestCurrentLocation() {
        final FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // API 30 and above ask for a single current location. Older versions request updates
        // limited to one and remove the callback on the first result. Either way the result
        // recenters the map and also goes through onLocationChanged. The HUD can be cancelled by
        // the user.
        if (Build.VERSION.SDK_INT >= 30) {

            mHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .show();

            // The complete listener closes the HUD whether the request succeeded or failed.
            // Listeners bound to the activity are removed when it stops. A null result only shows
            // a toast.
            fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                    .addOnCompleteListener(this, (task) -> {
                        // Cancel hud
                        dismissHud();
                    })
                    .addOnSuccessListener(this, (location) -> {
                        if (location != null) {
                            // Got location
                            moveToLocationAndShowUserMarker(location);
                            // Handle the new location
                            onLocationChanged(location);
                        } else {
                            // Could not get location with fusedLocationProviderClient
                            UiUtils.showToast(this, R.string.could_not_get_location);
                        }
                    })
                    .addOnFailureListener(this, (e) -> {
                        UiUtils.showToast(this, R.string.could_not_get_location);
                    });
        } else {
            // Below Android 11, use locationRequest

            mHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .show();

            final LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(0)
                    .setFastestInterval(0)
                    .setNumUpdates(1);
            // Results are delivered on the main looper, so the callback can touch views and the
            // map directly.
            fusedLocationProviderClient.requestLocationUpdates(
                    locationRequest,
                    new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            // Cancel hud
                            dismissHud();
                            // Remove this callback from client
                            fusedLocationProviderClient.removeLocationUpdates(this);

                            if (!locationResult.getLocations().isEmpty()) {
                                // Got location. One location should be enough
                                final Location location = locationResult.getLastLocation();
                                moveToLocationAndShowUserMarker(location);
                                // Handle the new location
                                onLocationChanged(location);
                            } else {
                                // Could not get location.
                                UiUtils.showToast(SustainedMapActivity.this,
                                        R.string.could_not_get_location);
                            }
                        }
                    },
                    Looper.getMainLooper());
        }
    }

    private void moveToLocationAndShowUserMarker(Location location) {
        if (mMap == null) {
            return;
        }
        if (location == null) {
            UiUtils.showToast(this, R.string.could_not_get_location);
            return;
        }
        // Move map camera
        final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The camera moves even when no user marker exists yet. The marker appears only after a
        // first fix has created it.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

        // Update user marker
        if (mUserMarker != null) {
            // Reset alpha
            mUserMarker.setAlpha(0.8f);
            // The marker shows at alpha 0.8, then fades to 0 over 1.6 s unless the category always
            // shows the user.
            if (mCategory == null || !mCategory.isAlwaysUserLocation()) {
                // Adopt alpha changing animation
                final ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(
                        0.8f, 0.0f);
                fadeOutAnimator.setDuration(1600L);

                fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mUserMarker.setAlpha((Float) animation.getAnimatedValue());
                    }
                });
                fadeOutAnimator.start();
            }
        }
    }

    private void listButtonAction() {
        if (mAllSpots == null || mAllSpots.size() == 0) {
            UiUtils.showAlertDialog(this, "Failed to load course data.");
            return;
        }

        final String ITEM_SETTINGS = getString(R.string.app_settings);
        final String ITEM_SPOT_LIST = getString(R.string.spot_list);
        final String ITEM_PUNCH_LIST = getString(R.string.visited_spots);
        final String ITEM_FIT = getString(R.string.zoom_to_fit_all);
        final String ITEM_INFO = getString(R.string.course_info);
        final String ITEM_BEACON_TEST = getString(R.string.test_detection_nearby_beacons);
        final String ITEM_CANCEL = getString(R.string.cancel);

        // Optional items appear only when they can work: visited spots need a run, and beacon
        // testing needs ranging to have started. The choice is matched by label text, so the
        // labels must all differ.
        List<String> itemsList = new ArrayList<>();
        itemsList.add(ITEM_SETTINGS);
        itemsList.add(ITEM_SPOT_LIST);
        if (mRun != null) {
            itemsList.add(ITEM_PUNCH_LIST);
        }
        itemsList.add(ITEM_FIT);
        itemsList.add(ITEM_INFO);
        if (mBeaconManager != null) {
            itemsList.add(ITEM_BEACON_TEST);
        }
        itemsList.add(ITEM_CANCEL);
        final String[] items = itemsList.toArray(new String[0]);

        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.options)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the array built above, so items must match the list that
                        // was shown.
                        final String selectedItem = items[which];
                        if (selectedItem.equals(ITEM_INFO)) {
                            showCourseInfo();
                        } else if (selectedItem.equals(ITEM_SETTINGS)) {
                            startPlaySettingsActivity();
                        } else if (selectedItem.equals(ITEM_FIT)) {
                            zoomToFitSpots(true);
                        } else if (selectedItem.equals(ITEM_SPOT_LIST)) {
                            showSpotView();
                        } else if (selectedItem.equals(ITEM_PUNCH_LIST)) {
                            final PunchListDialogFragment plf = new PunchListDialogFragment();
                            plf.setPunches(mRun.getPunches());
                            plf.show(getSupportFragmentManager(), "Punches");
                        } else if (selectedItem.equals(ITEM_BEACON_TEST)) {
                            final BeaconDetectionDialogFragment bdf
                                    = new BeaconDetectionDialogFragment();
                            bdf.show(getSupportFragmentManager(), "Beacons");
                        }
                    }
                })
                .show();
    }

    private void showSpotView() {
        if (mAllSpots == null || mCourse == null) {
            return;
        }
        final SpotGridDialogFragment sgdf = new SpotGridDialogFragment();

        // Hidden-point courses keep course order and hide the save button. Otherwise a reversed
        // copy is shown, leaving mAllSpots unchanged.
        if (mCourse.isPointsHidden()) {
            sgdf.setSpots(mAllSpots);
            sgdf.hideSaveButton();
        } else {
            final List<Spot> allSpots = new ArrayList<>(mAllSpots);
            Collections.reverse(allSpots);
            sgdf.setSpots(allSpots);
        }
        if (mRun != null) {
            sgdf.setPunches(mRun.getPunches());
        }
        sgdf.setEventId(mEventId);
        sgdf.show(getSupportFragmentManager(), "Spots");
    }

    @Override
    public void startCameraWithPermission(Punch punch) {
        // Stores the punch in the inherited mCurrentPunch before checking, so it is set whether
        // the camera opens now or after the permission result.
        mCurrentPunch = punch;

        // The camera opens only when both camera and storage write permissions are held. Otherwise
        // both are requested together.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            showCamera();
        }
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked for each request code. For the camera request
        // this is CAMERA alone.
        if (requestCode == PERMISSION_REQUEST_ACCESS_BACKGROUND_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationService();
            } else {
                PermissionUtils.PermissionDeniedDialog.newInstance(true)
                        .show(getSupportFragmentManager(), "dialog");
            }
        } else if (requestCode == PERMISSION_REQUEST_ACCESS_BASE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On Android Q and later, basic location leads to the background request, and the
                // service starts only after that is granted. Older versions start at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            PERMISSION_REQUEST_ACCESS_BACKGROUND_LOCATION);
                } else {
                    startLocationService();
                }
            } else {
                PermissionUtils.PermissionDeniedDialog.newInstance(true)
                        .show(getSupportFragmentManager(), "dialog");
            }
        } else if (requestCode == PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCamera();
            }
        } else if (requestCode == PERMISSION_REQUEST_BLUETOOTH_SCAN) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRangingBeacons();
            } else {
                PermissionUtils.PermissionDeniedDialog.newInstance(true)
                        .show(getSupportFragmentManager(), "dialog");
            }
        }
    }

    @Override
    protected void updateImageUrl(Punch punch) {
        SustainedDataUploader.getInstance().updateImageForPunch(punch, getActivityId());
    }

    private void vibrate() {
        // Auto punch types get a long vibration with sound; the others get a short one. Needs a
        // loaded category.
        if (mCategory.hasAutoPunchType()) {
            vibrateLongWithAudio();
        } else {
            vibrateShort();
        }
    }

    // GoogleMap.OnCameraMoveListener
    @Override
    public void onCameraMove() {
        // Scale is updated from zoom and target latitude, because meters per pixel on the map
        // change with latitude.
        CameraPosition camPos = mMap.getCameraPosition();
        mScaleView.update(camPos.zoom, camPos.target.latitude);
    }

    // GoogleMap.OnCameraIdleListener
    @Override
    public void onCameraIdle() {
        CameraPosition camPos = mMap.getCameraPosition();
        mScaleView.update(camPos.zoom, camPos.target.latitude);
    }

    // GoogleMap.OnCameraChangeListener
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        mScaleView.update(cameraPosition.zoom, cameraPosition.target.latitude);
    }

    // Beacon operations

    private void startBeaconReceiverIfNeeded() {
        // Acts at most once per call: on the first beacon-enabled spot it sets up Bluetooth and
        // ranging, then breaks. Courses without beacon spots skip all beacon setup.
        for (Spot spot : mAllSpots) {
            if (!spot.isBeaconEnabled()) {
                continue;
            }

            final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBroadcastReceiver == null) {
                mBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        // Bluetooth being switched off during the course brings up the same alert
                        // shown at start.
                        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            Log.d(TAG, "Bluetooth state changed: " + btAdapter.getState());
                            if (btAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF
                                    && btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                                UiUtils.showAlertDialog(SustainedMapActivity.this,
                                        R.string.turn_on_bluetooth_in_this_course);
                            }
                        }
                    }
                };
            }
            // Registered with an activity context, so stopBeaconReceiver must unregister it in
            // onDestroy.
            registerReceiver(mBroadcastReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            if (!btAdapter.isEnabled()) {
                UiUtils.showAlertDialog(this, R.string.turn_on_bluetooth_in_this_course);
            }
            // Without scan permission the request goes out, and the permission result calls
            // startRangingBeacons on a grant.
            if (PermissionUtils.hasBluetoothScanPermission(this)) {
                startRangingBeacons();
            } else {
                PermissionUtils.requestBluetoothScanPermissions(this,
                        PERMISSION_REQUEST_BLUETOOTH_SCAN, false);
            }
            break;
        }
    }

    private void startRangingBeacons() {
        if (mBeaconManager == null) {
            mBeaconManager = BeaconManager.getInstanceForApplication(this);
        }

        // consider all beacons
        final RangeNotifier rn = new RangeNotifier() {
            // Refreshes the last-seen times of ranged Eddystone-UID beacons, drops stale ones, and
            // passes the remaining set to onBeaconUpdated.
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Log.d(TAG, "didRangeBeaconsInRegion count:" + beacons.size());

                // Skips work when nothing is remembered and nothing was ranged. An empty ranging
                // result with remembered beacons still runs, so expiry happens.
                if (mDetectedBeacons.size() == 0 && beacons.size() == 0) {
                    return;
                }

                final long now = System.currentTimeMillis();

                // update detected beacons
                for (Beacon beacon : beacons) {
                    // Removing before putting replaces the stored key with the newest Beacon
                    // object, because HashMap.put on an equal key keeps the old key instance.
                    if (beacon.getServiceUuid() == 0XFEAA && beacon.getBeaconTypeCode() == 0) {
                        // This is a Eddystone-UID frame
                        mDetectedBeacons.remove(beacon);
                        mDetectedBeacons.put(beacon, now);
                    }
                }

                // Remove expired beacons
                for (Iterator<Map.Entry<Beacon, Long>> iterator
                     = mDetectedBeacons.entrySet().iterator(); iterator.hasNext(); ) {
                    // With a 10000 ms expiry, a beacon last seen at time t is kept at t+9 s and
                    // removed at t+11 s.
                    if (now - iterator.next().getValue() > EXPIRATION_TIME_MILLIS) {
                        iterator.remove();
                    }
                }

                // process beacons
                if (mDetectedBeacons.size() > 0) {
                    // Passes the live key view of the map, not a copy.
                    onBeaconUpdated(mDetectedBeacons.keySet());
                }
            }
        };
        // Adds this notifier to the shared manager; stopBeaconReceiver removes all notifiers.
        mBeaconManager.addRangeNotifier(rn);

        // no region filter; range all beacons
        final Region region = new Region("allRegion", null, null, null);
        // A region with no identifiers matches every beacon, so filtering happens only in the
        // notifier.
        mBeaconManager.startRangingBeacons(region);
        Log.d(TAG, "Beacon receiver started");

        // The information dialog is skipped when the activity is finishing, but ranging has
        // already started.
        if (isFinishing()) {
            return;
        }

        // show beacon dialog
        final LovelyStandardDialog dialog = new LovelyStandardDialog(this);
        dialog.setIcon(R.drawable.baseline_error_outline_white_36);
        dialog.setTopColorRes(R.color.flat_color_alizarin);
        dialog.setMessage(R.string.attention_message_for_beacon_courses);
        dialog.setPositiveButton(R.string.close, null);
        dialog.setNegativeButton(
                R.string.test_detection_nearby_beacons,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final BeaconDetectionDialogFragment bdf
                                = new BeaconDetectionDialogFragment();
                        bdf.show(getSupportFragmentManager(), "Beacons");
                    }
                }
        );
        dialog.show();
    }

    private void stopBeaconReceiver() {
        if (mBeaconManager != null) {
            // Stops every ranged region and removes all notifiers, then clears the manager so a
            // later start gets a fresh setup.
            for (Region region : mBeaconManager.getRangedRegions()) {
                mBeaconManager.stopRangingBeacons(region);
            }
            mBeaconManager.removeAllRangeNotifiers();
            mBeaconManager = null;
        }
        // Unregistered only when registered, since startBeaconReceiverIfNeeded registers it only
        // for courses with beacon spots.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        Log.d(TAG, "Beacon receiver stopped");
    }

    private void onBeaconUpdated(Set<Beacon> detectedBeacons) {
        // Picks the first beacon-enabled, unpunched spot in course order that BeaconUtils finds in
        // range. Unlike updateSpots, punched spots are skipped here even on quiz courses.
        if (mCourse == null || mCategory == null || mAllSpots == null || detectedBeacons.size() == 0) {
            return;
        }

        Spot selectedSpot = null;
        for (Spot spot : mAllSpots) {
            if (!spot.isBeaconEnabled()) {
                continue;
            }
            if (mRun != null && mRun.getPunchedSpots().contains(spot)) {
                continue;  // already visited
            }
            if (BeaconUtils.checkInRange(spot, detectedBeacons)) {
                // found beacon spot in range
                selectedSpot = spot;
                break;
            }
        }
        if (selectedSpot != null) {
            // The chosen spot's own position becomes the beacon location. updateSpots then
            // measures 0 m to that spot and makes it the near spot, unless another control shares
            // its position or it is not beacon-enabled.
            final Location location = selectedSpot.getLocation();
            if (location != null) {
                updateSpots(location, true);
                updateLabels();
                updateButtons();
            }
        }
    }
}
