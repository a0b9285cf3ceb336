// Stand-in for the Google Maps SDK's MapCapabilities (Google Play services): what the map can draw.
// The stand-in map has no vector renderer or map ID, so advanced markers are reported unavailable.
package com.google.android.gms.maps.model;

public final class MapCapabilities {

    private final boolean advancedMarkersAvailable;

    public MapCapabilities(boolean advancedMarkersAvailable) {
        this.advancedMarkersAvailable = advancedMarkersAvailable;
    }

    public boolean isAdvancedMarkersAvailable() {
        return advancedMarkersAvailable;
    }
}
