/*
 * Wraps one Firestore event document as a map cluster item. Its position comes from the location
 * GeoPoint, its title from name, its snippet is a star followed by the like count, and its icon is
 * chosen from the event's fields. Equality and hashing use only the document id, so the fragment's
 * sets treat two snapshots of the same event as one item.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.maps.android.clustering.ClusterItem;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.DeviceUtils;

/**
 * Cluster item for the Google Maps v2 Utility Library.
 * A ClusterItem represents a marker on the map.
 */
public class EventMapItem implements ClusterItem {

    private final DocumentSnapshot mEventSnap;
    /**
     * Computed once when the item is built, so it does not follow later edits to the snapshot.
     */
    private final LatLng mPosition;

    public EventMapItem(DocumentSnapshot eventSnapshot) {
        mEventSnap = eventSnapshot;
        // A document without location throws a NullPointerException on the next line, so callers
        // must check the field first.
        GeoPoint geoPoint = eventSnapshot.getGeoPoint("location");
        mPosition = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EventMapItem) {
            EventMapItem item = (EventMapItem)o;
            return item.mEventSnap.getId().equals(this.mEventSnap.getId());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return mEventSnap.getId().hashCode();
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mEventSnap.getString("name");
    }

    @Override
    public String getSnippet() {
        Long numLikes = mEventSnap.getLong("numLikes");
        // numLikes 12 gives "☆12"; a missing count gives "☆0".
        return new StringBuffer("\u2606").append(numLikes != null ? numLikes : 0).toString();
    }

    public DocumentSnapshot getEventSnapshot() {
        return mEventSnap;
    }

    public String getId() {
        return mEventSnap.getId();
    }

    public double getRadius() {
        Double radius = mEventSnap.getDouble("radius");
        // A missing radius returns 0, which falls below the fragment's 0.1 threshold, so no circle
        // is drawn.
        return radius != null ? radius.doubleValue() : 0;
    }

    @Override
    public Float getZIndex() {
        // Null leaves marker stacking order to the map's default.
        return null;
    }

    /**
     * The first matching branch wins. Red is kept for an event with permissions enabled and set, a
     * view-ticket event with a ticket, or a closed event. Green is used for sustained types.
     * Otherwise the default marker is used, swapped for the larger live marker when
     * ActivityListener reports the event as playing. Sizes are 30 dp and 45 dp, so at density 2.0
     * the icon is 60 px or 90 px.
     */
    public Bitmap getMarkerBitmap(Context context) {
        int imageId = R.drawable.event_marker_red;
        int size = (int)(30 * DeviceUtils.getDisplayDensity());

        final Boolean permissionsEnabled = mEventSnap.getBoolean("permissionsEnabled");
        final Boolean closed = mEventSnap.getBoolean("closed");
        if ((permissionsEnabled != null && permissionsEnabled) && (mEventSnap.get("permissions") != null)) {
            // Red
        } else if ("view".equals(mEventSnap.getString("ticketRequired"))
                && mEventSnap.getString("ticket") != null) {
            // Red
        } else if (closed != null && closed) {
            // Red
        } else if (Event.TYPE_SUSTAINED.equals(mEventSnap.getString("type"))
                || Event.TYPE_SUSTAINED_MULTIPLE.equals(mEventSnap.getString("type"))) {
            imageId = R.drawable.event_marker_green;
        } else {
            imageId = R.drawable.event_marker;
            if (ActivityListener.getInstance().playingEvent(mEventSnap.getId())) {
                imageId = R.drawable.event_live_marker;
                size = (int)(45 * DeviceUtils.getDisplayDensity());
            }
        }

        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageId);
        // Scales to a square of the chosen size with no bilinear filtering.
        return Bitmap.createScaledBitmap(bitmap, size, size, false); // 丸のサイズ ここで指定
    }
}
