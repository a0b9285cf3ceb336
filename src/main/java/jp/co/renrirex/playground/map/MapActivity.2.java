package jp.co.renrirex.playground.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.ListenerRegistration;
import com.squareup.seismic.ShakeDetector;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.location.LocationService;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.SpeechManager;
import jp.co.renrirex.playground.util.TeamActivityUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class MapActivity extends BaseMessageMapActivity
        implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraChangeListener,
        Punchable {

    private Marker mUserMarker;
    private ListenerRegistration mActivitiesListener;
    private ListenerRegistration mCommandsListener;
    private ListenerRegistration mTeamActivitiyListener;
    private DocumentSnapshot mTeamActivitySnapshot;

    private Run mRun;

    /** 前回受信したGPSの位置情報 */
    private Location mLastGpsLocation;

    /** 最後に計測した場所 */
    private Location mLastMeasuredLocation;

    private BroadcastReceiver mLocationBroadcastReceiver;
    private ImageView mSpotImageView;

    @Override
    protected void onPause() {
        super.onPause();

        // Shake detection pauses with the activity, and onDestroy stops it again.
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
    }

    private ShakeDetector mShakeDetector = null;

    @Override
    public void onDestroy() {
        // A member who never started and joined from this device is removed from the team
        // document. A member entry from another device is left alone.
        if (mTeamActivitySnapshot != null) {
            Map<String, Object> member = TeamActivityUtils.getTeamMemberForCurrentUser(mTeamActivitySnapshot);
            if (member != null && member.get("startDate") == null) {
                String deviceId = RenriRexPreferences.getInstance().getOrCreateDeviceId();
                if (deviceId.equals(member.get("deviceId"))) {
                    // まだスタートしていない場合はメンバーから削除する
                    String uid = FirebaseAuth.getInstance().getUid();
                    String fieldName = "members." + uid;
                    mTeamActivitySnapshot.getReference().update(fieldName, FieldValue.delete());
                }
            }
        }

        // Teardown comes after the team update, which uses the snapshot held by this activity.
        stopTimer();
        dismissHud();
        stopLocationService();
        stopBeaconReceiver();
        if (mCommandsListener != null) {
            mCommandsListener.remove();
        }
        if (mActivitiesListener != null) {
            mActivitiesListener.remove();
        }
        if (mTeamActivitiyListener != null) {
            mTeamActivitiyListener.remove();
        }

        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }

        SpeechManager.getInstance(this).shutdown();

        super.onDestroy();
    }

    private void startLocationService() {
        Log.d("MapActivity", "startLocationService");
        UiUtils.showDebugToast(this, "startLocationService");

        // The receiver is created once and reused across restarts of the service.
        // stopLocationService clears it.
        if (mLocationBroadcastReceiver == null) {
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
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mLocationBroadcastReceiver, new IntentFilter("ACTION_NOTIFY_LOCATION"));

        // ロケーションサービスのゾーンもリセットしておく
        mCurrentDistanceZone = Consts.DistanceZone.VERY_NEAR;

        // start service
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction("ACTION_START_NORMAL");
        startService(intent);
    }

    private void stopLocationService() {
        Log.d("MapActivity", "stopLocationService");
        UiUtils.showDebugToast(this, "stopLocationService");

        if (mLocationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLocationBroadcastReceiver);
            mLocationBroadcastReceiver = null;
        }

        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction("ACTION_STOP");
        // If starting the service with the stop action throws, the service is stopped directly
        // instead.
        try {
            startService(intent);
        } catch (Exception e) {
            Log.e("MapActivity", "stopLocationService: " + e.getMessage());
            stopService(intent);
        }
    }

    /** 前回保存した位置 */
    private Location mLastSavedLocation;

    /** 前回記録した位置からの移動量 (メートル)*/
    private float mDeltaFromLastSavedLocation;

    final private static float STOP_THRESHOLD_DISTANCE = 20.0f; // メートル

    /** 一番近いスポットとの距離 */
    private float mDistanceToNearestSpot;

    private Consts.DistanceZone mCurrentDistanceZone;

    private void updateLocationUpdateIntervalIfNeeded() {

        if (mAllSpots == null || mAllSpots.isEmpty() == true) {
            // スポット情報がまだない場合は何もしない
            return;
        }

        Log.d("MapActivity", "Zone:" + mCurrentDistanceZone + " distance: " + String.format(Locale.US, "%.1f", mDistanceToNearestSpot));

        Consts.DistanceZone newDistanceZone = determineZone(mDistanceToNearestSpot);

        // An interval change is sent to the service only when the zone changes, not on every fix.
        if (newDistanceZone != mCurrentDistanceZone) {
            Log.d("MapActivity", "Zone changed: " + mCurrentDistanceZone + " -> " + newDistanceZone + ", distance: " + String.format(Locale.US, "%.1f", mDistanceToNearestSpot));
            mCurrentDistanceZone = newDistanceZone;

            long interval;
            long fastest;
            // Intervals in milliseconds. VERY_NEAR asks for a fix every 1 s, and VERY_FAR every 5
            // min with at most one every 3 min.
            switch (mCurrentDistanceZone) {
                case VERY_NEAR:
                    interval = 1000L;
                    fastest = 1000L;
                    break;
                case NEAR:
                    interval = 30000L;
                    fastest = 5000L;
                    break;
                case MID:
                    interval = 60000L;
                    fastest = 30000L;
                    break;
                case FAR:
                    interval = 180000L;
                    fastest = 60000L;
                    break;
                case VERY_FAR:
                default:
                    interval = 300000L;
                    fastest = 180000L;
                    break;
            }

            Intent intent = new Intent(this, LocationService.class)
                    .setAction("ACTION_UPDATE_INTERVAL")
                    .putExtra("EXTRA_INTERVAL", interval)
                    .putExtra("EXTRA_FASTEST", fastest);
            startService(intent);
        }
    }

    private Consts.DistanceZone determineZone(float distance) {

        // With no category or run, or before the run starts, the finest zone is used, so updates
        // stay at 1 s.
        if (mCategory == null || mRun == null || mRun.getStatus() == Run.Status.READY) {
            return Consts.DistanceZone.VERY_NEAR;
        }

        String trackingMode = mCategory.getLocationTrackingMode();
        if (trackingMode == null || trackingMode.equals("standard")) {
            return Consts.DistanceZone.VERY_NEAR;
        }

        // Saver mode ignores distance and always asks for the FAR intervals.
        if (trackingMode.equals("continuousSaver")) {
            return Consts.DistanceZone.FAR;
        }

        // ゾーンの境界に 10m のヒステリシスを持たせる
        if (mCurrentDistanceZone != null) {
            // Each zone keeps itself until the distance passes its own bounds by 10 m. In NEAR,
            // 505 m stays NEAR and 185 m drops to VERY_NEAR. From VERY_NEAR, 215 m falls through
            // to the plain thresholds below and becomes NEAR.
            switch (mCurrentDistanceZone) {
                case VERY_NEAR:
                    if (distance <= 210.0) {
                        return Consts.DistanceZone.VERY_NEAR;
                    }
                    break;
                case NEAR:
                    if (distance < 190.0) {
                        return Consts.DistanceZone.VERY_NEAR;
                    }
                    if (distance <= 510.0) {
                        return Consts.DistanceZone.NEAR;
                    }
                    break;
                case MID:
                    if (distance < 490.0) {
                        return Consts.DistanceZone.NEAR;
                    }
                    if (distance <= 1010.0) {
                        return Consts.DistanceZone.MID;
                    }
                    break;
                case FAR:
                    if (distance < 990.0) {
                        return Consts.DistanceZone.MID;
                    }
                    if (distance <= 2010.0) {
                        return Consts.DistanceZone.FAR;
                    }
                    break;
                case VERY_FAR:
                    // Below 1990 m VERY_FAR gives way, and the plain thresholds pick the new zone.
                    if (distance < 1990.0) {
                        break;
                    }
                    return Consts.DistanceZone.VERY_FAR;
            }
        }

        Consts.DistanceZone zone;
        if (distance < 200.0) {
            zone = Consts.DistanceZone.VERY_NEAR;
        } else if (distance < 500.0) {
            zone = Consts.DistanceZone.NEAR;
        } else if (distance < 1000.0) {
            zone = Consts.DistanceZone.MID;
        } else if (distance < 2000.0) {
            zone = Consts.DistanceZone.FAR;
        } else {
            zone = Consts.DistanceZone.VERY_FAR;
        }

        // smart1 never goes beyond MID, so updates are at most 60 s apart. The cap comes after the
        // hysteresis, which in this mode only ever sees zones up to MID.
        if (trackingMode.equals("smart1")) {
            if (zone == Consts.DistanceZone.FAR || zone == Consts.DistanceZone.VERY_FAR) {
                zone = Consts.DistanceZone.MID;
            }
        }

        return zone;
    }

    private void onLocationChanged(Location location) {

        // Duplicates are recognised by fix time alone. The last fix is recorded before the map
        // check, so they are dropped even before the map is ready.
        if (mLastGpsLocation != null && mLastGpsLocation.getTime() == location.getTime()) {
            // 重複
            return;
        }

        Log.d("MapActivity", "Location:" + location);
        mLastGpsLocation = location;

        if (mMap == null) {
            return;
        }

        LatLng userPosition = new LatLng(location.getLatitude(), location.getLongitude());

        if (mUserMarker == null) {
            MarkerOptions userMarkerOptions = new MarkerOptions();
            userMarkerOptions.position(userPosition);
            userMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_marker));
            userMarkerOptions.anchor(0.5f, 0.5f);
            mUserMarker = mMap.addMarker(userMarkerOptions);

            // Once a run has left READY the user's own position is hidden, unless the category
            // asks to always show it.
            if (mCategory != null && mCategory.isAlwaysUserLocation()) {
                // 常に表示する
                mUserMarker.setAlpha(0.8f);
            } else
            if (mRun != null && mRun.getStatus() != Run.Status.READY) {
                mUserMarker.setAlpha(0.0f);
            } else {
                mUserMarker.setAlpha(0.8f);
            }

        } else {
            mUserMarker.setPosition(userPosition);
        }

        if (mRun != null && mRun.getStatus() == Run.Status.RUNNING) {
            // 新しくて精度の良い位置のみ距離に加算する
            long deltaTime = Math.abs(System.currentTimeMillis() - location.getTime());

            if (deltaTime < 10000L && location.getAccuracy() < 40) {
                float distance = 0.0f;
                // The first accepted fix only sets the starting point and adds 0 m.
                if (mLastMeasuredLocation != null) {
                    distance = location.distanceTo(mLastMeasuredLocation);
                    mRun.addDistanceMeters(distance);
                }
                mLastMeasuredLocation = location;

                // The `+=` runs only once a location has been saved, because `||` short-circuits.
                // The first accepted fix is always saved. After that, a save happens when the
                // accumulated movement exceeds 20 m, e.g. 8 + 7 + 6 = 21 m.
                if (mLastSavedLocation == null ||
                        (mDeltaFromLastSavedLocation += distance) > STOP_THRESHOLD_DISTANCE) {

                    saveLocation(location, false, false);

                    mLastSavedLocation = location;
                    mDeltaFromLastSavedLocation = 0.0f;
                }
            }
        }

        updateSpotsForCurrentGpsLocation();

        updateLocationUpdateIntervalIfNeeded();

        updateDistanceLabel();
        updatePointsLabel();
        updateSpotsLabel();
        updatePaceLabel();
        updateGpsLabel();
        updateButtons();
    }

    @Override
    public void onMapReady(GoogleMap map) {

        mMap = map;
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        // The top 200 px are kept free, so centring and controls leave room for the views above
        // the map.
        mMap.setPadding(0, 200, 0, 0);

        MapStyleOptions options = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_no_labels);
        mMap.setMapStyle(options);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setInfoWindowAdapter(new TextInfoWindowAdapter(this));

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // タップしたマーカーのタグ
                Object object = marker.getTag();
                // Markers without a tag fall back to the map's default click behaviour.
                if (object == null) {
                    return false;
                }

                // Show the Info Window
                marker.showInfoWindow();

                // スポットの画像を表示する
                if (object instanceof Spot) {
                    Spot spot = (Spot) object;
                    showSpotImage(spot);
                }

                // true: 既定の動作を抑制する
                return true;
            }
        });

        // 吹き出しをタップしたときの処理
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // タップしたマーカーのタグ
                Object object = marker.getTag();
                if (object == null) {
                    return;
                }

                if (object instanceof Spot) {
                    Spot spot = (Spot) object;
                    showSpotDetailFragment(spot);
                }
            }
        });

        // 吹き出しを閉じたとき、地図をタップしたときは画像を消す
        mMap.setOnInfoWindowCloseListener(marker -> mSpotImageView.setImageBitmap(null));
        // A plain map tap also clears the spot image, not only closing the info window.
        mMap.setOnMapClickListener(latLng -> mSpotImageView.setImageBitmap(null));

        // The course is set up only after every map listener is in place.
        setupCourse();
    }

    private void showSpotImage(Spot spot) {
        try {
            String url = spot.getImageUrl();
            if (!TextUtils.isEmpty(url)) {
                FirebaseStorageUtils.loadImageFitCenter(this, url, mSpotImageView, R.drawable.placeholder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Circle mLastPulseCircle;
    private ValueAnimator mLastPulseAnimator;

    private void pulseMarker(final Bitmap markerIcon, final Marker marker,
                             final long onePulseDuration) {

        final Handler handler = new Handler();
        final long startTime = System.currentTimeMillis();

        // `CycleInterpolator(1)` gives one sine cycle per pulse, so t runs from -1 to 1. With
        // range 0.05 a 100 px icon swings between 95 and 105 px.
        final Interpolator interpolator = new CycleInterpolator(1);
        final float range = 0.05f;

        Runnable runnable = new Runnable() {   // 一定間隔でマーカーの大きさを変える
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / onePulseDuration);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaleBitmap(markerIcon, 1 + t * range)));
                handler.postDelayed(this, 16); // 60 fps
            }
        };
        // The runnable keeps reposting itself every 16 ms. Nothing in this method ever stops it.
        handler.post(runnable);
    }

    /**
     * Sizes are rounded to whole pixels, and `false` turns off filtering.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale),
                false);
    }

    private void addPulsatingEffect(LatLng latlng) {
        // One circle is reused for every pulse. Later calls only move it and show it again.
        if (mLastPulseCircle == null){
            this.mLastPulseCircle = mMap.addCircle(new CircleOptions()
                    .center(latlng)
                    .radius(30)
                    .strokeWidth(1.0f)
                    .strokeColor(Color.argb(255, 128, 0, 128)));
        } else {
            mLastPulseCircle.setCenter(latlng);
            mLastPulseCircle.setVisible(true);
        }

        // Only one animator exists at a time, so a second call does not stack animations.
        if (mLastPulseAnimator != null) {
            return;
        }

        mLastPulseAnimator = ValueAnimator.ofFloat(0, 1);
        mLastPulseAnimator.setDuration(1000);
        mLastPulseAnimator.setStartDelay(0);
        // `setFrameDelay` is static, so it sets the frame delay for every ValueAnimator in the
        // process.
        ValueAnimator.setFrameDelay(100);
        mLastPulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Over 1 s the ring grows from 30 to 80 m while fading from opaque to clear. At
                // 0.5 it is 55 m with alpha 127.
                int currentAlpha = (int) ((1.0 - (float) valueAnimator.getAnimatedValue()) * 255.0);
                double r = 30 + 50 * (float) valueAnimator.getAnimatedValue();
                mLastPulseCircle.setRadius(r);
                mLastPulseCircle.setStrokeColor(Color.argb(currentAlpha, 128, 0, 128));
            }
        });

        mLastPulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After each pulse the same animator starts again after a 2 s pause.
                // removePulsatingEffect ends this loop by nulling the field.
                if (mLastPulseAnimator != null && mLastPulseAnimator.isStarted() == false) {
                    mLastPulseAnimator.setStartDelay(2000);
                    mLastPulseAnimator.start();
                }
            }
        });
        mLastPulseAnimator.start();
    }

    private void removePulsatingEffect() {
        if (mLastPulseAnimator != null) {
            mLastPulseAnimator.cancel();
            mLastPulseAnimator.removeAllUpdateListeners();
            mLastPulseAnimator.removeAllListeners();
            mLastPulseAnimator = null;
        }
        if (mLastPulseCircle != null) {
            mLastPulseCircle.setVisible(false);
        }
    }

    private void showSpotDetailFragment(Spot spot) {

        if (spot == null) {
            return;
        }

        SpotDetailDialogFragment f = new SpotDetailDialogFragment();
        f.setSpot(spot);
        f.setEventId(mEventId);
        // `mCategory` is read without a null check here, so it must be set before a spot detail is
        // shown.
        f.setShowsUserPhotos("camera".equals(mCategory.getPunchType()));
        // The finish spot shows no buttons until at least one control spot has been punched. Any
        // other spot shows them only when the course has quizzes.
        boolean showsButtons = (spot.getType() == Spot.Type.FINISH && mRun != null && mRun.getNumPunchedControlSpots() == 0) ? false : mCourse.hasQuizzes();
        f.setShowsButtons(showsButtons);
        f.setMapActivity(this);

        // The run is passed only once it is running or finished. A READY run leaves the dialog
        // without one.
        if (mRun != null && (mRun.getStatus() == Run.Status.RUNNING || mRun.getStatus() == Run.Status.FINISHED)) {
            f.setRun(mRun);
        }

        f.show(getSupportFragmentManager(), "Spot");
    }
}
