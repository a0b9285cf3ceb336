// Stand-in for the Google Maps SDK's Projection (Google Play services): converts between LatLng and
// pixels of the map view for the camera it was taken with, by Web Mercator with a 256 dp world at
// zoom 0, the camera target at the centre of the padded view and the map turned by the bearing
// (tilt is not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_DP = 256.0;

    private final double centerX;
    private final double centerY;
    private final double targetX;
    private final double targetY;
    private final double worldPixels;
    private final double cos;
    private final double sin;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop,
            int paddingRight, int paddingBottom, float density) {
        this.width = width;
        this.height = height;
        centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        centerY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
        targetX = worldX(camera.target.longitude);
        targetY = worldY(camera.target.latitude);
        worldPixels = TILE_DP * density * Math.pow(2.0, camera.zoom);
        double radians = Math.toRadians(camera.bearing);
        cos = Math.cos(radians);
        sin = Math.sin(radians);
    }

    /** Longitude as a fraction of the world's width, 0 at -180 and 1 at +180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top and 1 at the bottom. */
    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double longitudeOf(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitudeOf(double worldY) {
        double y = Math.max(0.0, Math.min(1.0, worldY));
        return 90.0 - Math.toDegrees(2.0 * Math.atan(Math.exp((y - 0.5) * 2.0 * Math.PI)));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        // Take the shorter way round the world.
        if (dx > 0.5) dx -= 1.0;
        if (dx < -0.5) dx += 1.0;
        dx *= worldPixels;
        double dy = (worldY(location.latitude) - targetY) * worldPixels;
        double sx = dx * cos + dy * sin;
        double sy = -dx * sin + dy * cos;
        return new Point((int) Math.round(centerX + sx), (int) Math.round(centerY + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - centerX;
        double sy = point.y - centerY;
        double dx = sx * cos - sy * sin;
        double dy = sx * sin + sy * cos;
        double x = targetX + dx / worldPixels;
        double y = targetY + dy / worldPixels;
        return new LatLng(latitudeOf(y), longitudeOf(x));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = LatLngBounds.builder()
                .include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
