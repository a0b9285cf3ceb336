/*
 * Plain holder for one recorded location fix, which toMap turns into the Firestore fields of a
 * locationPoints document.
 */
package jp.co.renrirex.playground.map.firestore;

import com.google.firebase.firestore.GeoPoint;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LocationPoint {
    public Number latitude;
    public Number longitude;
    public Number altitude;
    public Date timestamp;
    public Number speed;
    public Number isStartPoint;
    public Number isEndPoint;
    public Activity activity;

    /**
     * Writes only location, altitude, timestamp and a non-null speed; the start/end flags and
     * activity are left out. latitude and longitude must be non-null.
     */
    public Map<String, Object> toMap() {
        GeoPoint p = new GeoPoint(latitude.doubleValue(), longitude.doubleValue());
        Map<String, Object> map = new HashMap<>();
        map.put("location", p);
        map.put("altitude", altitude);
        map.put("timestamp", timestamp);
        if (speed != null) {
            map.put("speed", speed);
        }
        return map;
    }

}
