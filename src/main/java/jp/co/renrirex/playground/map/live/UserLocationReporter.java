/*
 * Reports the signed-in user's position to Firestore while that user takes part in one event.
 * startLocationUpdates records the event and start time, registers a local-broadcast receiver for
 * ACTION_NOTIFY_LOCATION, and asks LocationService to start low-frequency updates. Each broadcast
 * location then passes through onLocationChanged into the user's document in userLocations.
 * stopLocationUpdates undoes all three steps and marks that document inactive. The single shared
 * instance holds the event id, the start date and the receiver, and a non-null event id is what
 * marks reporting as running.
 */
package jp.co.renrirex.playground.map.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.SetOptions;

import java.util.Date;
import java.util.HashMap;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.location.LocationService;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class UserLocationReporter {
    /**
     * Root collection holding one document per user, keyed by the Firebase uid; the field-name
     * constants below are the keys written into that document.
     */
    public static final String COLLECTION_USER_LOCATIONS = "userLocations";

    public static final String USER_LOCATION_USER_ID = "userId";
    public static final String USER_LOCATION_EVENT_ID = "eventId";
    public static final String USER_LOCATION_LOCATION = "location";
    public static final String USER_LOCATION_TIMESTAMP = "timestamp";
    public static final String USER_LOCATION_BATTERY_LEVEL = "batteryLevel";
    public static final String USER_LOCATION_STATUS = "status";

    public static final String USER_LOCATION_STATUS_ACTIVE = "active";
    public static final String USER_LOCATION_STATUS_INACTIVE = "inactive";

    private static final String TAG = "UserLocationReporter";

    /**
     * Created eagerly when the class loads, so the application instance must already exist by the
     * first getInstance call, because the constructor reads its context.
     */
    private static final UserLocationReporter sInstance = new UserLocationReporter();

    /**
     * 720 minutes, which is 43,200 seconds or 12 hours after startLocationUpdates;
     * onLocationChanged multiplies this by 1000 to get 43,200,000 ms, which fits in an int.
     */
    private static final int LOCATION_REPORT_DURATION_SECS = 720 * 60;

    /**
     * Application context rather than an activity, so the singleton can register receivers and
     * start the service without tying itself to any screen.
     */
    private Context mAppContext;
    private String mEventId;
    private Date mStartDate;
    private BroadcastReceiver mLocationBroadcastReceiver;

    private UserLocationReporter() {
        mAppContext = RenriRexApplication.getInstance().getApplicationContext();
    }

    public static UserLocationReporter getInstance() {
        return sInstance;
    }

    public String getCurrentEventId() {
        return mEventId;
    }

    public boolean isReportingLocation() {
        return mEventId != null;
    }

    /**
     * Does nothing if reporting is already running, even when the event id differs, or if no user
     * or only an anonymous user is signed in; call stop first to switch events.
     */
    public void startLocationUpdates(String eventId) {
        if (mEventId != null) {
            return;
        }

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null || firebaseUser.isAnonymous()) {
            return;
        }

        mEventId = eventId;
        mStartDate = new Date();

        Log.d(TAG, "startLocationUpdates");

        // stopLocationUpdates nulls the receiver, so a new one is built on each start after a
        // stop; it forwards only broadcasts that carry a non-null location extra.
        if (mLocationBroadcastReceiver == null) {
            mLocationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("ACTION_NOTIFY_LOCATION".equals(intent.getAction())) {
                        Location location = intent.getParcelableExtra("location");
                        if (location != null) {
                            onLocationChanged(location);
                        }
                    }
                }
            };
        }
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(mLocationBroadcastReceiver,
                new IntentFilter("ACTION_NOTIFY_LOCATION"));

        // The service's fixes reach this class only as ACTION_NOTIFY_LOCATION local broadcasts,
        // which the receiver registered above handles.
        Intent intent = new Intent(mAppContext, LocationService.class);
        intent.setAction("ACTION_START_LOW_FREQUENCY");
        mAppContext.startService(intent);
    }

    public void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates");

        if (mLocationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(
                    mLocationBroadcastReceiver);
            mLocationBroadcastReceiver = null;
        }

        // Clearing these makes isReportingLocation false, and any location that arrives later
        // makes onLocationChanged return early.
        mEventId = null;
        mStartDate = null;

        Intent intent = new Intent(mAppContext, LocationService.class);
        intent.setAction("ACTION_STOP");
        // If delivering the stop action to the service throws, the service is stopped directly
        // instead.
        try {
            mAppContext.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "stopLocationService: " + e.getMessage());
            mAppContext.stopService(intent);
        }

        String userId = FirebaseAuth.getInstance().getUid();
        if (userId == null) {
            return;
        }
        // The merge write changes only the status field, so the last position, event and timestamp
        // stay in the document.
        FirestoreUtils.getRootCollection(COLLECTION_USER_LOCATIONS)
                .document(userId)
                .set(new HashMap<String, Object>() {{
                    put(USER_LOCATION_STATUS, USER_LOCATION_STATUS_INACTIVE);
                }}, SetOptions.merge())
                .addOnFailureListener(e -> Log.e(TAG, "Error writing document: " + e.getMessage()));
    }

    private void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: " + location);

        // Ends reporting when the state was cleared or the 12-hour window has passed; for example,
        // a fix arriving 12 h 1 min after start calls stopLocationUpdates instead of writing.
        if (mEventId == null || mStartDate == null
                || System.currentTimeMillis() - mStartDate.getTime() > LOCATION_REPORT_DURATION_SECS * 1000) {
            stopLocationUpdates();
            return;
        }

        String userId = FirebaseAuth.getInstance().getUid();
        if (userId == null) {
            return;
        }
        // Unlike the stop path, this set has no merge option, so each fix replaces the whole
        // document; the timestamp is the fix time taken from the Location, not the write time.
        FirestoreUtils.getRootCollection(COLLECTION_USER_LOCATIONS)
                .document(userId)
                .set(new HashMap<String, Object>() {{
                    put(USER_LOCATION_USER_ID, userId);
                    put(USER_LOCATION_EVENT_ID, mEventId);
                    put(USER_LOCATION_LOCATION, new GeoPoint(location.getLatitude(), location.getLongitude()));
                    put(USER_LOCATION_TIMESTAMP, new Date(location.getTime()));
                    put(USER_LOCATION_BATTERY_LEVEL, DeviceUtils.getBatteryLevel(RenriRexApplication.getInstance()));
                    put(USER_LOCATION_STATUS, USER_LOCATION_STATUS_ACTIVE);
                }})
                .addOnFailureListener(e -> Log.e(TAG, "Error writing document: " + e.getMessage()));
    }
}
