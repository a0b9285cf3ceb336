// Stand-in for the Google Maps SDK's OnMapReadyCallback (Google Play services): told when a map view
// or fragment has its GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
