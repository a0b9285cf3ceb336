// Stand-in for the Google Maps SDK's Polyline (Google Play services): a line the map keeps, with its
// points and stroke settings; nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final GoogleMap map;
    private List<LatLng> points;
    /**
     * The width, geodesic flag, pattern and end cap are fixed when the line is made, while the
     * SDK's Polyline has a setter for each.
     */
    private final float width;
    private int color;
    private float zIndex;
    private boolean visible;
    private final boolean geodesic;
    private boolean clickable;
    private final List<PatternItem> pattern;
    private final Cap endCap;
    private boolean removed;

    /** Made by {@link GoogleMap#addPolyline}. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        zIndex = options.zIndex;
        visible = options.visible;
        geodesic = options.geodesic;
        clickable = options.clickable;
        pattern = options.pattern;
        endCap = options.endCap;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        map.onRemoved(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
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

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public Cap getEndCap() {
        return endCap;
    }
}
