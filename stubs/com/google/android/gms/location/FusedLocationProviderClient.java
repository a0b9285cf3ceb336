// Stand-in for the fused location provider (Google Play services, a service on a device): hands on
// to Android's LocationManager (the GPS provider, last fixes also from the network provider) of the
// application context, so a run sets the device's location through that LocationManager (under
// Robolectric, ShadowLocationManager) and the callers receive it. Answers through
// play-services-tasks Tasks; a SecurityException from the LocationManager fails the Task.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderClient {

    /** How long getCurrentLocation waits for a fix before answering null. */
    private static final long CURRENT_LOCATION_TIMEOUT_MS = 30_000L;

    /** Registered callbacks, shared by all clients as the one service on a device is. */
    private static final Map<LocationCallback, LocationListener> LISTENERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the GPS and network providers, or null. */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER}) {
                Location location;
                try {
                    location = locationManager().getLastKnownLocation(provider);
                } catch (IllegalArgumentException noSuchProvider) {
                    continue;
                }
                if (location != null && (best == null || isNewer(location, best))) {
                    best = location;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    private static boolean isNewer(Location a, Location b) {
        if (a.getElapsedRealtimeNanos() != 0 || b.getElapsedRealtimeNanos() != 0) {
            return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
        }
        return a.getTime() > b.getTime();
    }

    /**
     * One fresh fix from the GPS provider: a recent last fix, else the next one; null if none
     * comes in time. The token, if given, cancels the Task.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // The priority argument is ignored and every request goes to the GPS provider, whereas the
        // fused provider uses the priority to choose its sources and power use.
        if (token != null && token.isCancellationRequested()) {
            return Tasks.forCanceled();
        }
        final TaskCompletionSource<Location> source = token != null
                ? new TaskCompletionSource<>(token) : new TaskCompletionSource<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final CancellationSignal signal = new CancellationSignal();
                if (token != null) {
                    token.onCanceledRequested(signal::cancel);
                }
                locationManager().getCurrentLocation(LocationManager.GPS_PROVIDER, signal,
                        context.getMainExecutor(), source::trySetResult);
            } else {
                requestSingleFix(source, token);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }

    private void requestSingleFix(final TaskCompletionSource<Location> source,
            CancellationToken token) {
        final LocationManager manager = locationManager();
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                handler.removeCallbacksAndMessages(null);
                source.trySetResult(location);
            }
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener,
                Looper.getMainLooper());
        handler.postDelayed(() -> {
            manager.removeUpdates(listener);
            source.trySetResult(null);
        }, CURRENT_LOCATION_TIMEOUT_MS);
        if (token != null) {
            token.onCanceledRequested(() -> {
                manager.removeUpdates(listener);
                handler.removeCallbacksAndMessages(null);
            });
        }
    }

    /**
     * Registers the callback for GPS fixes delivered on the looper (the calling thread's if null),
     * at most as often as the request's fastest interval, and stops after its number of updates.
     * A callback registered again has its old request replaced.
     */
    public Task<Void> requestLocationUpdates(final LocationRequest request,
            final LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("looper is null and the calling thread has not "
                        + "called Looper.prepare()");
            }
        }
        final LocationManager manager = locationManager();
        LocationListener old = LISTENERS.remove(callback);
        if (old != null) {
            manager.removeUpdates(old);
        }
        LocationListener listener = new LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (LISTENERS.get(callback) != this) return;
                delivered++;
                if (delivered >= request.numUpdates) {
                    LISTENERS.remove(callback);
                    manager.removeUpdates(this);
                }
                callback.onLocationResult(
                        LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            LISTENERS.put(callback, listener);
            // Only the fastest interval is passed on, as the minimum time between fixes, and the
            // distance is 0; the request's other settings, such as its interval and priority, have
            // no effect here, unlike in the fused provider.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.fastestIntervalMillis, 0f, listener, looper);
            return Tasks.forResult(null);
        } catch (SecurityException | IllegalArgumentException e) {
            LISTENERS.remove(callback);
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
