// Stand-in for the fused location provider's LocationCallback (Google Play services): receives the
// location updates of a request.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public LocationCallback() {
    }

    public void onLocationResult(LocationResult result) {
    }
}
