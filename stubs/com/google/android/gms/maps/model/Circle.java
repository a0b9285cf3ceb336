// Stand-in for the Google Maps SDK's Circle (Google Play services): a circle the map keeps, with its
// centre, radius in metres and stroke/fill settings; nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Circle {

    private final GoogleMap map;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    /**
     * Fixed once the circle is made in this stub, like clickable. The real Circle also has
     * setFillColor and setClickable.
     */
    private final int fillColor;
    private List<PatternItem> strokePattern;
    private boolean visible = true;
    private final boolean clickable;
    private boolean removed;

    /** Made by {@link GoogleMap#addCircle}. */
    public Circle(GoogleMap map, CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("a center is required");
        }
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokePattern = options.strokePattern;
        clickable = options.clickable;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        map.onRemoved(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new IllegalArgumentException("center cannot be null");
        }
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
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

    public List<PatternItem> getStrokePattern() {
        return strokePattern;
    }

    public void setStrokePattern(List<PatternItem> pattern) {
        strokePattern = pattern;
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
}
