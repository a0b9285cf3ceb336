// Stand-in for the Google Maps SDK's Polygon (Google Play services): a polygon the map keeps, with
// its outline, holes and stroke/fill settings; nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final GoogleMap map;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    /**
     * The stroke width and fill colour are fixed, and the points and holes cannot be replaced,
     * unlike the SDK's Polygon, which has setStrokeWidth, setFillColor, setPoints and setHoles.
     */
    private final float strokeWidth;
    private int strokeColor;
    private final int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean clickable;
    private boolean removed;

    /** Made by {@link GoogleMap#addPolygon}. */
    public Polygon(GoogleMap map, PolygonOptions options) {
        // The options' joint type, stroke pattern and geodesic flag are not copied, so this
        // polygon drops them.
        this.map = map;
        points = new ArrayList<>(options.points);
        holes = new ArrayList<>(options.holes);
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        zIndex = options.zIndex;
        visible = options.visible;
        clickable = options.clickable;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        map.onRemoved(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(holes);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public int getFillColor() {
        return fillColor;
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

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
