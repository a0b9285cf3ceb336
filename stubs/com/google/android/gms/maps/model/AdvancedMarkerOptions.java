// Stand-in for the Google Maps SDK's AdvancedMarkerOptions (Google Play services): marker settings
// for an advanced marker; the stand-in map keeps it like any marker.
package com.google.android.gms.maps.model;

public class AdvancedMarkerOptions extends MarkerOptions {

    public AdvancedMarkerOptions() {
    }

    @Override
    public AdvancedMarkerOptions position(LatLng latlng) {
        super.position(latlng);
        return this;
    }

    @Override
    public AdvancedMarkerOptions icon(BitmapDescriptor icon) {
        super.icon(icon);
        return this;
    }
}
