/*
 * Shows public events from Firestore on a Google Map as clustered markers and reloads them
 * whenever the camera settles. onCreateView creates the MapView and asks for the map. onMapReady
 * then configures the map, makes a ClusterManager with EventMapItemRenderer the handler for clicks
 * and info windows, and centres on the last known location if fine location permission is granted.
 * Each camera-idle event reclusters and schedules reloadEvents after a 1200 ms quiet period, so
 * only the last move of a burst queries. reloadEvents adds events in the visible box whose ids are
 * not yet held, with mLoading blocking overlapping queries.
 */
package jp.co.renrirex.playground.map.event;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashSet;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class EventMapFragment
        extends Fragment
        implements OnMapReadyCallback
        , GoogleMap.OnCameraIdleListener
        , ClusterManager.OnClusterClickListener<EventMapItem>
        , ClusterManager.OnClusterItemClickListener<EventMapItem>
        , ClusterManager.OnClusterItemInfoWindowClickListener<EventMapItem> {

    private static final String TAG = "EventMap";
    /**
     * Created in onMapReady, which also registers the camera listener, so onCameraIdle and
     * reloadEvents only run once this is set.
     */
    private ClusterManager<EventMapItem> mClusterManager;
    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * The pending delayed reload, kept so that the next camera-idle event can cancel it before
     * scheduling its own.
     */
    private Runnable mRunnable;
    /**
     * Created in onCreate on the main thread, so the delayed reloads and their map calls run on
     * the main thread.
     */
    private Handler mHandler;
    /**
     * At most one radius circle is shown: it is removed before another is drawn and whenever an
     * info window closes.
     */
    private Circle mCircle;
    /**
     * True while a Firestore query is in flight; both the success and failure handlers reset it,
     * so a failed query does not block later reloads.
     */
    private boolean mLoading = false;

    public static EventMapFragment newInstance() {
        EventMapFragment fragment = new EventMapFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called, which empties the host's menu while this
        // fragment is shown.
        setHasOptionsMenu(true);

        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_map, container, false);
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs the fragment lifecycle forwarded by hand: create here, resume, pause and
        // destroy in the matching callbacks below.
        mMapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        mMapView.getMapAsync(this);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard covers a fragment whose view was never created, leaving mMapView null.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            // The map view is torn down with the fragment's view rather than in onDestroy.
            mMapView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Context context = getContext();
        // If the fragment was detached before the map became ready, nothing is set up and
        // mClusterManager stays null.
        if (context == null) {
            return;
        }

        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        // The map gives one listener per event type, so marker clicks and info-window events go to
        // the ClusterManager, which passes them on to this fragment's cluster callbacks.
        mClusterManager = new ClusterManager<EventMapItem>(getContext(), mMap);

        EventMapItemRenderer renderer = new EventMapItemRenderer(context, mMap, mClusterManager);
        mClusterManager.setRenderer(renderer);

        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Closing an info window also removes the radius circle that onClusterItemClick drew for
        // that item.
        mMap.setOnInfoWindowCloseListener( (marker) -> {
            if (mCircle != null) {
                mCircle.remove();
            }
        });
        mMap.setOnCameraIdleListener(this);

        mMapView.onResume();

        // Without fine location permission, the my-location layer stays off, the camera keeps its
        // default position and a permission-denied dialog is shown instead.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {

                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (location == null) {
                        return;
                    } else {
                        // Jumps to the last fix, then animates to zoom 10. Each settle fires
                        // onCameraIdle, which triggers the first event load.
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                        mMap.animateCamera(CameraUpdateFactory.zoomTo(10));
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            });

        } else {
            PermissionUtils
                    .PermissionDeniedDialog
                    .newInstance(false).show(getFragmentManager(), "dialog");
        }
    }

    @Override
    public void onCameraIdle() {
        Log.d(TAG, "onCameraIdle");

        // This fragment is the map's only camera-idle listener, so it must forward the event for
        // the clusters to be recomputed at the new zoom.
        mClusterManager.onCameraIdle();

        // Debounce: idles at t=0 ms and t=800 ms cancel the first runnable, so a single reload
        // runs at t=2000 ms.
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mRunnable = new Runnable() {
            @Override
            public void run() {
                reloadEvents();
            }
        };
        mHandler.postDelayed(mRunnable, 1200);
    }

    private void reloadEvents() {
        Log.d(TAG, "reloadEvents");

        // A reload skipped here because one is in flight is not retried; the next camera idle
        // starts a new one.
        if (mMap == null || mLoading) {
            return;
        }

        mLoading = true;
        float zoomLevel = mMap.getCameraPosition().zoom;
        // Corners of the current view, for example southwest (35.0, 139.0) and northeast (36.0,
        // 140.0), used as the query range and for the longitude filter below.
        LatLngBounds visible = mMap.getProjection().getVisibleRegion().latLngBounds;
        GeoPoint northeast = new GeoPoint(visible.northeast.latitude, visible.northeast.longitude);
        GeoPoint southwest = new GeoPoint(visible.southwest.latitude, visible.southwest.longitude);
        // Only public events, further limited to those marked for this app when
        // CommonUtils.isItadakiApp is true.
        Query query = FirestoreUtils
                .getRootCollection("events")
                .whereEqualTo("public", true);
        if (CommonUtils.isItadakiApp()) {
            query = query.whereEqualTo("app", "itadaki");
        }

        // Firestore orders GeoPoints by latitude and then longitude, so this range reliably bounds
        // only latitude. With the bounds above, an event at (35.5, 150.0) is returned and has to
        // be dropped locally.
        query
                .whereGreaterThanOrEqualTo("location", southwest)
                .whereLessThanOrEqualTo("location", northeast)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        mLoading = false;
                        int oldItems = mClusterManager.getAlgorithm().getItems().size();

                        // A HashSet of EventMapItem drops duplicates by document id, through
                        // EventMapItem.equals and hashCode.
                        Set<EventMapItem> eventMapItems = new HashSet<>();
                        for (DocumentSnapshot eventSnap : snapshot.getDocuments()) {
                            GeoPoint point = eventSnap.getGeoPoint("location");
                            // Documents without a location are skipped because the EventMapItem
                            // constructor reads it without a null check.
                            if (point == null) continue;

                            double lat = point.getLatitude();
                            double lng = point.getLongitude();
                            // Firestoreのクエリ仕様でLongitudeの絞り込みが出来ないので
                            if (lng < visible.southwest.longitude || visible.northeast.longitude < lng) {
                                // With the example bounds, longitude 150.0 is greater than 140.0
                                // and is skipped here.
                                continue;
                            }
                            eventMapItems.add(new EventMapItem(eventSnap));
                        }
                        // Keeps only the items whose id the cluster algorithm does not hold yet,
                        // found by a linear scan over every held item for each candidate.
                        Set<EventMapItem> newEventMapItems = new HashSet<>();
                        for (EventMapItem e1 : eventMapItems) {
                            boolean add = true;
                            for (EventMapItem e2 : mClusterManager.getAlgorithm().getItems()) {
                                if (e2.getId().equals(e1.getId())) {
                                    add = false;
                                    break;
                                }
                            }
                            if (add) {
                                newEventMapItems.add(e1);
                            }
                        }

                        // New items are normally appended. Once more than 1000 are held, the set
                        // is replaced by this view's items: with 1001 held and 5 new, the manager
                        // is cleared and refilled with the full eventMapItems set, for example 40.
                        if (newEventMapItems.size() != 0) {
                            if (mClusterManager.getAlgorithm().getItems().size() > 1000) {
                                mClusterManager.clearItems();
                                mClusterManager.addItems(eventMapItems);
                            } else {
                                mClusterManager.addItems(newEventMapItems);
                            }
                        }
                        Log.d(TAG, "onSuccess " + mClusterManager.getAlgorithm().getItems().size());
                        // Reclusters even when nothing was added, so the markers match the current
                        // zoom.
                        mClusterManager.cluster();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The flag is reset so later camera moves can query again. The toast is
                        // shown only while the fragment is still attached.
                        mLoading = false;
                        Context context = getContext();
                        if (context != null) {
                            Toast.makeText(context, "Failed to get events.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public boolean onClusterClick(Cluster<EventMapItem> cluster) {
        // Zooms to fit every item in the cluster with 100 px padding; returning true consumes the
        // click. newLatLngBounds can throw if the map has not been laid out yet, which is why the
        // call is wrapped.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        final LatLngBounds bounds = builder.build();
        try {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;        // false if the default onClick behaviour should happen
    }

    @Override
    public boolean onClusterItemClick(EventMapItem eventMapItem) {
        // Removes the previous circle first, so only the last clicked event shows one.
        if (mCircle != null) {
            mCircle.remove();
        }

        double radius = eventMapItem.getRadius();
        // A radius below 0.1 metres, including the 0 used for a missing field, draws no circle.
        // Returning false in both paths lets the default marker behaviour, such as showing the
        // info window, still run.
        if (radius < 0.1) {
            return false;
        }
        CircleOptions options = new CircleOptions();
        options.center(eventMapItem.getPosition());
        options.radius(radius);
        // A 1 dp stroke converted to pixels; the colours are translucent blue, with stroke alpha
        // 153 of 255 and fill alpha 16.
        options.strokeWidth(DeviceUtils.getDisplayDensity() *1.0f);
        options.strokeColor(Color.argb(153,0,0,255));
        options.fillColor(Color.argb(16,0,0,255));
        options.clickable(false);
        mCircle = mMap.addCircle(options);

        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(EventMapItem eventMapItem) {
        // Opens the event behind the tapped info window through UiUtils, passing its full
        // snapshot.
        UiUtils.checkPermissionsAndShowEventActivity(getActivity(), eventMapItem.getEventSnapshot());
    }
}
