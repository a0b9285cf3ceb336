/*
 * Draws the markers for EventMapFragment's cluster manager. A single event uses its own bitmap and
 * title, while a group of two or more gets a generated badge showing the count. The create and
 * update hooks both rebuild the icon, so reused markers show the event's current state. Every
 * marker is anchored at its centre.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.DeviceUtils;

public class EventMapItemRenderer
        extends DefaultClusterRenderer<EventMapItem> {

    private final Context mContext;

    public EventMapItemRenderer(Context context, GoogleMap map, ClusterManager<EventMapItem> clusterManager) {
        super(context, map, clusterManager);
        mContext = context;
    }

    /**
     * Called before a single-event marker is created; onClusterItemUpdated applies the same
     * settings when an existing marker is reused.
     */
    @Override
    protected void onBeforeClusterItemRendered(EventMapItem eventMapItem, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(eventMapItem.getMarkerBitmap(mContext)));
        markerOptions.title(eventMapItem.getTitle());
        markerOptions.anchor(0.5f, 0.5f);
    }

    @Override
    protected void onClusterItemUpdated(EventMapItem eventMapItem, Marker marker) {
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(eventMapItem.getMarkerBitmap(mContext)));
        marker.setTitle(eventMapItem.getTitle());
        marker.setAnchor(0.5f, 0.5f);
    }

    @NonNull
    private BitmapDescriptor getClusterIcon(Cluster<EventMapItem> cluster) {
        final Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cluster_marker);

        final float displayDensity = DeviceUtils.getDisplayDensity();
        final int imgWidth = (int)((30 + (4 * Math.log10(cluster.getSize())))* displayDensity);

        final Bitmap b = Bitmap.createScaledBitmap(bitmap,imgWidth,imgWidth,false);

        final int margin = (int)(10 * displayDensity);
        final int bitmapSize = imgWidth + margin * 2;
        final Bitmap destBitmap = Bitmap.createBitmap(bitmapSize,bitmapSize, b.getConfig());
        final Canvas canvas = new Canvas(destBitmap);
        canvas.drawBitmap(b, margin, margin, null);

        // 数字を描き込む
        final Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Text height is half the badge width, so the digits scale with the badge.
        paint.setTextSize(imgWidth / 2f);
        paint.setAntiAlias(true);
        final String count = String.valueOf(cluster.getSize());
        Rect rect = new Rect();
        canvas.getClipBounds(rect);
        int cHeight = rect.height();
        int cWidth = rect.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(count, 0, count.length(), rect);
        // Centres the glyphs on the canvas midpoint. Offsetting by rect.left and rect.bottom
        // removes the text's own bearing and descent from its measured bounds.
        float x = cWidth / 2f - rect.width() / 2f - rect.left;
        float y = cHeight / 2f + rect.height() / 2f - rect.bottom;
        canvas.drawText(count, x, y, paint);

        // An event counts as live only if none of the red or green rules above match it. The first
        // live event found sets the flag and stops the scan.
        boolean activity = false;
        for (final EventMapItem eventMapItem : cluster.getItems()) {
            DocumentSnapshot eventSnap = eventMapItem.getEventSnapshot();

            final Boolean permissionsEnabled = eventSnap.getBoolean("permissionsEnabled");
            if ((permissionsEnabled != null && permissionsEnabled) && eventSnap.get("permissions") != null) {
                // Red
            } else if ("view".equals(eventSnap.getString("ticketRequired"))
                    && eventSnap.getString("ticket") != null) {
                // Red
            } else if (Event.TYPE_SUSTAINED.equals(eventSnap.getString("type"))
                    || Event.TYPE_SUSTAINED_MULTIPLE.equals(eventSnap.getString("type"))) {
                // Green
            } else if (ActivityListener.getInstance().playingEvent(eventSnap.getId())) {
                activity = true;
                break;
            }
        }

        if (activity) {
            Bitmap w = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_walking);
            int wSize = (int)(30 * displayDensity);
            Bitmap wb = Bitmap.createScaledBitmap(w,wSize,wSize,false);
            // Draws a 30 dp walking icon at the left edge with its top at bitmapSize − 35 dp, so
            // it ends 5 dp above the bottom and overlaps the lower left of the badge.
            canvas.drawBitmap(wb, 0, bitmapSize - 35 * displayDensity, null);
        }

        return BitmapDescriptorFactory.fromBitmap(destBitmap);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<EventMapItem> cluster, MarkerOptions markerOptions) {
        BitmapDescriptor clusterIcon = getClusterIcon(cluster);
        markerOptions.icon(clusterIcon);
        markerOptions.anchor(0.5f, 0.5f);
    }

    @Override
    protected void onClusterUpdated(Cluster<EventMapItem> cluster, Marker marker) {
        BitmapDescriptor clusterIcon = getClusterIcon(cluster);
        marker.setIcon(clusterIcon);
        marker.setAnchor(0.5f, 0.5f);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<EventMapItem> cluster) {
        // Always render a cluster with more than 1 item.
        return cluster.getSize() > 1;
    }
}
