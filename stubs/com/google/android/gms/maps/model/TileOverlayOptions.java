// Stand-in for the Google Maps SDK's TileOverlayOptions (Google Play services): the tile provider
// and settings a tile overlay is added with.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;
    /**
     * Kept but never read by TileOverlay, so it has no effect in this stub.
     */
    boolean fadeIn = true;
    float zIndex;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
