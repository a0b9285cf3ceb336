/*
 * Lets an admin move one spot by panning the map until its centre sits at the new position, then
 * saving the camera target as the spot's location. The event and spot snapshots are taken from the
 * admin activity in onCreate, and the map is configured in onMapReady. The save button is wired
 * only in onMapReady, so a tap always finds mMap set. A successful save pops back, while a failure
 * shows an alert and stays on the map so the user can retry.
 */
package jp.co.renrirex.playground.map.editor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.util.UiUtils;

public class MoveSpotFragment extends BaseAdminMapFragment implements OnMapReadyCallback {

    private DocumentSnapshot mEventSnapshot;
    private DocumentSnapshot mSpotSnapshot;
    private Button mButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps both snapshots across configuration changes instead of
        // reading them again from the activity.
        setRetainInstance(true);

        mEventSnapshot = mAdminActivity.getCurrentEvent();
        mSpotSnapshot = mAdminActivity.getCurrentSpot();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_move_spot, container, false);

        mMapView = (MapView) view.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        mButton = (Button) view.findViewById(R.id.button);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        // The label-free style, with buildings, indoor and traffic layers off, leaves only the
        // base map and the event's raster overlay to position against.
        MapStyleOptions opt = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_no_labels);
        mMap.setMapStyle(opt);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The my-location layer is turned on only when fine location permission is granted, since
        // enabling it without that permission throws.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // The camera opens on the spot's stored location at zoom 18, so saving without panning
        // writes back the same position.
        GeoPoint location = mSpotSnapshot.getGeoPoint("location");
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapUtils.toLatLng(location), 18f));

        setupRasterMapOverlay(Event.toObject(mEventSnapshot), null);

        mMapView.onResume();

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSpotLocation();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.specify_position);
    }

    private void updateSpotLocation() {
        // The new location is the camera centre at the moment of the tap, not a marker or touch
        // point.
        LatLng target = mMap.getCameraPosition().target;
        GeoPoint location = new GeoPoint(target.latitude, target.longitude);

        showProgressHud();

        // Only the location field is updated, leaving the spot's other fields as they are.
        mSpotSnapshot.getReference().update("location", location)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideProgressHud();
                        mAdminActivity.getSupportFragmentManager().popBackStack();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideProgressHud();
                        UiUtils.showAlertDialog(mAdminActivity, "Failed to save spot.\n" + e);
                    }
                });
    }
}
