/*
 * An immutable pairing of a map coordinate with a long timestamp; the second constructor builds
 * the LatLng from raw latitude and longitude.
 */
package jp.co.renrirex.playground.map.model;

import com.google.android.gms.maps.model.LatLng;

public class LatLngTime {
  public final LatLng latLng;
  public final long timestamp;

  public LatLngTime(LatLng aLatLng, long aTimestamp) {
    latLng = aLatLng;
    timestamp = aTimestamp;
  }

  public LatLngTime(double latitude, double longitude, long timestamp) {
    this(new LatLng(latitude, longitude), timestamp);
  }
}
