package jp.co.renrirex.playground.location;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapActivity;
import jp.co.renrirex.playground.map.SustainedMapActivity;
import jp.co.renrirex.playground.util.NotificationUtils;

/**
 * Foreground service that follows the device's location during play, also while the map screen
 * is away, and hands each fix to the play screen as a local broadcast ACTION_NOTIFY_LOCATION with
 * the Location in the extra "location".
 * <p>
 * The map screens drive it with startService and these actions: ACTION_START_NORMAL (a course
 * play, stopped by the service itself after TIME_LIMIT_MILLIS if nobody stops it),
 * ACTION_START_NO_TIME_LIMIT (a sustained event), ACTION_UPDATE_INTERVAL with the longs
 * EXTRA_INTERVAL and EXTRA_FASTEST in milliseconds, and ACTION_STOP.
 */
public class LocationService extends Service {
    private static final String TAG = "LocationService";

    public static final String ACTION_START_NORMAL = "ACTION_START_NORMAL";
    public static final String ACTION_START_NO_TIME_LIMIT = "ACTION_START_NO_TIME_LIMIT";
    public static final String ACTION_UPDATE_INTERVAL = "ACTION_UPDATE_INTERVAL";
    public static final String ACTION_STOP = "ACTION_STOP";
    /** UserLocationReporter's start: an organizer shares their position; the reporter ends it. */
    public static final String ACTION_START_LOW_FREQUENCY = "ACTION_START_LOW_FREQUENCY";
    /**
     * The receivers compare the action by identity, so this must stay a compile-time constant
     * (one interned string) and be sent as it is.
     */
    public static final String ACTION_NOTIFY_LOCATION = "ACTION_NOTIFY_LOCATION";

    public static final String EXTRA_INTERVAL = "EXTRA_INTERVAL";
    public static final String EXTRA_FASTEST = "EXTRA_FASTEST";
    public static final String EXTRA_LOCATION = "location";

    /** Updates start at one a second, the rate the play screen wants near a spot. */
    private static final long DEFAULT_INTERVAL_MILLIS = 1000L;
    private static final long DEFAULT_FASTEST_MILLIS = 1000L;

    /** A normal play ends its tracking by itself after 12 hours, should no stop come. */
    private static final long TIME_LIMIT_MILLIS = 12L * 60 * 60 * 1000;

    private FusedLocationProviderClient mFusedClient;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsTracking = false;
    private long mInterval = DEFAULT_INTERVAL_MILLIS;
    private long mFastest = DEFAULT_FASTEST_MILLIS;

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            if (result == null) {
                return;
            }
            for (Location location : result.getLocations()) {
                notifyLocation(location);
            }
        }
    };

    private final Runnable mTimeLimitRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "time limit reached");
            stopTracking();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mFusedClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "onStartCommand: " + action);

        if (ACTION_START_NORMAL.equals(action)) {
            startTracking(MapActivity.class);
            mHandler.removeCallbacks(mTimeLimitRunnable);
            mHandler.postDelayed(mTimeLimitRunnable, TIME_LIMIT_MILLIS);
        } else if (ACTION_START_NO_TIME_LIMIT.equals(action)) {
            startTracking(SustainedMapActivity.class);
            mHandler.removeCallbacks(mTimeLimitRunnable);
        } else if (ACTION_START_LOW_FREQUENCY.equals(action)) {
            startTracking(DrawerActivity.class);
            mHandler.removeCallbacks(mTimeLimitRunnable);
        } else if (ACTION_UPDATE_INTERVAL.equals(action)) {
            mInterval = intent.getLongExtra(EXTRA_INTERVAL, mInterval);
            mFastest = intent.getLongExtra(EXTRA_FASTEST, mFastest);
            if (mIsTracking) {
                requestUpdates();
            } else {
                // Nothing to retune: the service was created only for this request.
                stopSelf();
            }
        } else {
            // ACTION_STOP, or a restart without an intent
            stopTracking();
        }
        return START_NOT_STICKY;
    }

    private void startTracking(Class<?> activityClass) {
        startInForeground(activityClass);
        if (!mIsTracking) {
            mInterval = DEFAULT_INTERVAL_MILLIS;
            mFastest = DEFAULT_FASTEST_MILLIS;
        }
        mIsTracking = true;
        requestUpdates();
    }

    private void startInForeground(Class<?> activityClass) {
        NotificationUtils.createPlayStatusNotificationChanel(this);
        Notification notification = NotificationUtils.createPlayStatusNotificationBuilder(
                this, activityClass, getString(R.string.app_name),
                getString(R.string.location_service_running)).build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NotificationUtils.PLAY_STATUS_NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NotificationUtils.PLAY_STATUS_NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException e) {
            // Refused (e.g. started from the background): locations still flow while it runs.
            Log.e(TAG, "startForeground: " + e.getMessage());
        }
    }

    /** (Re)registers for location updates at the current interval. */
    private void requestUpdates() {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(mInterval)
                .setFastestInterval(mFastest);
        try {
            mFusedClient.removeLocationUpdates(mLocationCallback);
            mFusedClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper())
                    .addOnFailureListener(e -> Log.e(TAG, "requestLocationUpdates: " + e.getMessage()));
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission: " + e.getMessage());
        }
    }

    private void notifyLocation(Location location) {
        if (location == null) {
            return;
        }
        Intent intent = new Intent(ACTION_NOTIFY_LOCATION);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void stopTracking() {
        mHandler.removeCallbacks(mTimeLimitRunnable);
        if (mFusedClient != null) {
            mFusedClient.removeLocationUpdates(mLocationCallback);
        }
        mIsTracking = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mTimeLimitRunnable);
        if (mFusedClient != null) {
            mFusedClient.removeLocationUpdates(mLocationCallback);
        }
        mIsTracking = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
