// Stand-in for the Google Maps SDK's CameraUpdate (Google Play services): a camera change, worked out
// against the map's current camera, view size and padding when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition apply(GoogleMap map, CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(GoogleMap map, CameraPosition current) {
        return change.apply(map, current);
    }
}
