// Stand-in for the fused location provider's LocationRequest (Google Play services): how often and
// how accurately location updates are wanted, and how many.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long intervalMillis = 3_600_000L;
    long fastestIntervalMillis = 600_000L;
    int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * When no fastest interval was set explicitly, Play services resets it to a sixth of the new
     * interval; this stub only lowers the fastest interval to the new interval when it is larger.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("intervalMillis must be greater than or equal to 0");
        }
        intervalMillis = millis;
        if (fastestIntervalMillis > millis) {
            fastestIntervalMillis = millis;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("minUpdateIntervalMillis must be greater than or equal to 0");
        }
        fastestIntervalMillis = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("maxUpdates must be greater than 0");
        }
        this.numUpdates = numUpdates;
        return this;
    }

    @Override
    public String toString() {
        return "Request[priority=" + priority + ", interval=" + intervalMillis + "ms, fastest="
                + fastestIntervalMillis + "ms, numUpdates=" + numUpdates + "]";
    }
}
