// Stand-in for the Google Maps SDK's GroundOverlay (Google Play services): an image laid on the map
// over given bounds, kept by the map; nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {

    private final GoogleMap map;
    private final LatLngBounds bounds;
    /**
     * Bearing and bounds are fixed and the image is not kept in this stub. The real GroundOverlay
     * has setBearing, setPositionFromBounds and setImage.
     */
    private final float bearing;
    private float zIndex;
    private boolean visible;
    private boolean removed;

    /** Made by {@link GoogleMap#addGroundOverlay}. */
    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        if (options.image == null) {
            throw new IllegalArgumentException("Options doesn't specify an image");
        }
        if (options.bounds == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        this.map = map;
        bounds = options.bounds;
        bearing = options.bearing;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        map.onRemoved(this);
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getBearing() {
        return bearing;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
