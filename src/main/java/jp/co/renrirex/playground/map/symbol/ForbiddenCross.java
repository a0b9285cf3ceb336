/*
 * Draws an X-shaped purple mark at a fixed position, rotated by a given direction. It uses two
 * straight polylines whose bearings are the direction plus 45 and plus 135 degrees, so they cross
 * at right angles through the centre.
 */
package jp.co.renrirex.playground.map.symbol;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

public class ForbiddenCross extends MapSymbol {

    private double mDirection;
    protected double mLatitude;
    protected double mLongitude;

    protected int strokeColor() {
        final int alpha = 176;
        int purple = Color.argb(alpha, 0x80, 0, 0x80);
        return purple;
    }

    public ForbiddenCross(double latitude, double longitude, double direction) {
        super();
        mLatitude = latitude;
        mLongitude = longitude;
        mDirection = direction;
    }

    public void addMapObjects(GoogleMap map, float density, float scaleFactor) {
        addLine(map, density, scaleFactor, mDirection + 45);
        addLine(map, density, scaleFactor, mDirection + 135);
    }

    protected void addLine(GoogleMap map, float density, float scaleFactor, double angle) {
        LatLng latLng = new LatLng(mLatitude, mLongitude);

        // Each line runs 30 m times the scale out to both sides of the centre, so a scale of 1
        // gives a 60 m stroke.
        double offset = 30 * scaleFactor;
        PolylineOptions options = new PolylineOptions();
        options.add(SphericalUtil.computeOffset(latLng, offset, angle));
        options.add(SphericalUtil.computeOffset(latLng, offset, angle + 180));
        options.width(3 * density);
        options.color(strokeColor());
        options.clickable(false);
        map.addPolyline(options);
    }
}
