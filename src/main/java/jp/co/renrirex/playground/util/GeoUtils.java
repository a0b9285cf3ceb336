/*
 * Geometry helpers that scale map bounds about their centre and turn a coordinate into rational
 * DMS text for EXIF GPS tags.
 */
package jp.co.renrirex.playground.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

public class GeoUtils {

  public static LatLngBounds expandBounds(LatLngBounds bounds, double ratio) {
    LatLng northeast = bounds.northeast;
    LatLng southwest = bounds.southwest;

    double lat = (northeast.latitude + southwest.latitude) / 2;
    double lng = (northeast.longitude + southwest.longitude) / 2;

    // Half-spans are scaled about the centre: latitudes 10 to 20 with ratio 2 give centre 15 and
    // half-span 10, so 5 to 25.
    double latDiff = (northeast.latitude - lat) * ratio;
    double lngDiff = (northeast.longitude - lng) * ratio;

    LatLng nePrime = new LatLng(lat + latDiff, lng + lngDiff);
    LatLng swPrime = new LatLng(lat - latDiff, lng - lngDiff);

    return new LatLngBounds(swPrime, nePrime);
  }

    public static String convertToExifDmsString(double coord) {
        // The sign is dropped. 35.5 gives 35/1,30/1,0/100, with seconds truncated to hundredths.
        double dms = Math.abs(coord);

        int degrees = (int) dms;
        dms = (dms - degrees) * 60;
        int minutes = (int) dms;
        dms = (dms - minutes) * 60;
        int seconds = (int) (dms * 100);

        String dmsString = String.format(Locale.US, "%d/1,%d/1,%d/100", degrees, minutes, seconds);
        return dmsString;
    }

}
