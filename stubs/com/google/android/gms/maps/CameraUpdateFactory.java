// Stand-in for the Google Maps SDK's CameraUpdateFactory (Google Play services): camera moves to a
// point, a zoom, a position, or to fit bounds into the map view (Web-Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((map, current) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((map, current) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((map, current) -> cameraPosition);
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate((map, current) ->
                new CameraPosition(current.target, current.zoom + amount, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((map, current) ->
                new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    /** Fits the bounds into the map view less padding; the map view must have been laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((map, current) -> {
            int width = map.getViewWidth();
            int height = map.getViewHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                        + "Map size can't be 0. Most likely, layout has not yet occured for the map "
                        + "view. Either wait until layout has occurred or use newLatLngBounds("
                        + "LatLngBounds, int, int, int) which allows you to specify the map's "
                        + "dimensions.");
            }
            return fit(map, bounds, width - map.getPaddingLeft() - map.getPaddingRight(),
                    height - map.getPaddingTop() - map.getPaddingBottom(), padding);
        });
    }

    /** Fits the bounds into a box of the given size less padding, centred on the map. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
            final int height, final int padding) {
        return new CameraUpdate((map, current) -> fit(map, bounds, width, height, padding));
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height,
            int padding) {
        double availableWidth = width - 2.0 * padding;
        double availableHeight = height - 2.0 * padding;
        if (availableWidth <= 0 || availableHeight <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                    + "View size is too small after padding is applied.");
        }
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        // Sizes at zoom 0 in pixels: the whole world is 256 dp wide.
        double worldPixels = Projection.TILE_DP * map.getDensity();
        double boundsWidth = (east - west) * worldPixels;
        double boundsHeight = (south - north) * worldPixels;
        double scale = Math.min(
                boundsWidth > 0 ? availableWidth / boundsWidth : Double.POSITIVE_INFINITY,
                boundsHeight > 0 ? availableHeight / boundsHeight : Double.POSITIVE_INFINITY);
        // Bounds of a single point give a zoom of Float.MAX_VALUE in this stub, while the SDK's
        // map never moves its camera past its maximum zoom level.
        float zoom = Float.isInfinite((float) scale) ? Float.MAX_VALUE
                : (float) (Math.log(scale) / Math.log(2.0));
        LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2.0),
                Projection.longitudeOf((west + east) / 2.0));
        return new CameraPosition(center, zoom, 0f, 0f);
    }
}
