/*
 * Lets an editor set an event's location and radius by panning a map under a fixed circle overlay.
 * onCreate takes the event reference from the activity's current event. Once the map is ready, the
 * event is loaded and its saved location framed, or, with no saved location and location
 * permission granted, the map moves to the device's last known position. Each time the camera
 * stops, the radius derived from the visible region decides the button colour. Saving writes the
 * camera target and that radius back to the event. The fragment forwards its own lifecycle
 * callbacks to the MapView.
 */
package jp.co.renrirex.playground.map.editor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.maps.android.SphericalUtil;

import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class EditEventLocationFragment extends BaseAdminFragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {
	/**
	 * In meters, as SphericalUtil distances are, so 50 km. Both saveLocation and onCameraIdle
	 * compare the derived radius against it.
	 */
	private final static double MAX_RADIUS = 50000;

	/**
	 * Read from the activity in onCreate, so a current event must already be set when this
	 * fragment is created.
	 */
	private DocumentReference mEventRef;

	private MapView mMapView;
	private GoogleMap mMap;
	private Button mButton;

	public static EditEventLocationFragment newInstance() {
		return new EditEventLocationFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mEventRef across configuration changes.
		setRetainInstance(true);
		mEventRef = mAdminActivity.getCurrentEvent().getReference();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_edit_event_location, container, false);

		mMapView = (MapView) v.findViewById(R.id.mapView);
		// MapView needs its lifecycle forwarded, starting with onCreate. getMapAsync later calls
		// onMapReady.
		mMapView.onCreate(savedInstanceState);
		mMapView.getMapAsync(this);

		mButton = (Button) v.findViewById(R.id.button);

		// The overlay circle is a square half the screen width across. When the map spans the
		// screen width, its radius matches getCurrentRadius, which is a quarter of the visible
		// width.
		int balloonWidth = (int) (DeviceUtils.getScreenWidth() / 2.0);
		ImageView circle = (ImageView) v.findViewById(R.id.circle);
		circle.getLayoutParams().width = balloonWidth;
		circle.getLayoutParams().height = balloonWidth;
		circle.requestLayout();

		return v;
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

		// The my-location layer is enabled only when fine location permission is already granted.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		}
		mMap.setOnCameraIdleListener(this);
		mMapView.onResume();

		// The click listener is attached only here, because saveLocation reads mMap, which is null
		// until the map is ready.
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLocation();
			}
		});

		showProgressHud();
		mEventRef.get()
				.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
					@Override
					public void onSuccess(DocumentSnapshot documentSnapshot) {
						hideProgressHud();
						GeoPoint geoPoint = documentSnapshot.getGeoPoint("location");
						if (geoPoint != null) {
							// move to location if registered
							hideProgressHud();
							Double d = documentSnapshot.getDouble("radius");
							double radius;
							// A missing radius or one under 0.1 falls back to 500 m.
							if (d == null || d < 0.1d) {
								radius = 500; // default radius is 500 meters
							} else {
								radius = d;
							}
							LatLng latLng = MapUtils.toLatLng(geoPoint);
							// Points 2×radius away to the north, east, south and west give a box
							// 4×radius across. For example, a radius of 500 gives a 2000 m box
							// fitted with no padding. getCurrentRadius then returns about 2000 / 4
							// = 500, so the circle shows the saved area.
							LatLng northHemisphere = SphericalUtil.computeOffset(latLng, radius * 2, 0);
							LatLng eastHemisphere = SphericalUtil.computeOffset(latLng, radius * 2, 90);
							LatLng southHemisphere = SphericalUtil.computeOffset(latLng, radius * 2, 180);
							LatLng westHemisphere = SphericalUtil.computeOffset(latLng, radius * 2, 270);
							LatLngBounds bounds = new LatLngBounds.Builder()
									.include(northHemisphere)
									.include(eastHemisphere)
									.include(southHemisphere)
									.include(westHemisphere)
									.build();
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
						} else {
							// location check permission
							if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
								locationProviderClient.getLastLocation()
										.addOnSuccessListener(new OnSuccessListener<Location>() {
											@Override
											public void onSuccess(Location location) {
												hideProgressHud();
												if (location == null) {
													return;
												}
												LatLng myloc = new LatLng(location.getLatitude(), location.getLongitude());
												mMap.moveCamera(CameraUpdateFactory.newLatLng(myloc));
												mMap.animateCamera(CameraUpdateFactory.zoomTo(10));
											}
										}).addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(@NonNull Exception e) {
										hideProgressHud();
										Log.e("EventMap", e.getLocalizedMessage());
									}
								});
							} else {
								hideProgressHud();
								PermissionUtils.PermissionDeniedDialog.newInstance(false).show(getFragmentManager(), "dialog");
							}
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						hideProgressHud();
						Toast.makeText(getActivity(), "Failed to get event data", Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.edit_event_location_title);
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Nulling the view after destroying it makes onLowMemory skip it once the view is gone.
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}

	private void saveLocation() {
		// The camera target is the map centre, which is where the circle overlay sits.
		LatLng latLng = mMap.getCameraPosition().target;
		GeoPoint geoPoint = new GeoPoint(latLng.latitude, latLng.longitude);
		double radius = getCurrentRadius();
		// A radius over the limit is rejected with a toast, and nothing is written.
		if (radius > MAX_RADIUS) {
			String msg = getString(R.string.area_too_large);
			Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
			return;
		}
		showProgressHud();
		Map<String, Object> map = new HashMap<>();
		map.put("location", geoPoint);
		map.put("radius", radius);
		// Only the location and radius fields are updated. On success, this screen is popped and
		// the editor, if found, is refreshed to show the new values.
		mEventRef
				.update(map)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						hideProgressHud();
						// bring back to the previous fragment
						mAdminActivity.getSupportFragmentManager().popBackStack();
						EditEventFragment editEventFragment = getEditEventFragment();
						if (editEventFragment != null) {
							editEventFragment.refresh();
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						hideProgressHud();
						String msg = "Failed to save event location.\n" + e;
						UiUtils.showAlertDialog(mAdminActivity, msg);
					}
				});
	}

	@Override
	public void onCameraIdle() {
		// The colour only signals whether the current view can be saved; saveLocation enforces the
		// same limit itself.
		double r = getCurrentRadius();
		if (r <= MAX_RADIUS) {
			mButton.setBackgroundColor(getResources().getColor(R.color.flat_color_peter_river));
		} else {
			mButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
		}
	}

	/**
	 * Measures along the middle latitude from the east edge to the west edge, despite the name
	 * "center", and divides by four. For example, a view 8 km wide gives 2000 m.
	 */
	private double getCurrentRadius() {
		VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
		LatLngBounds bounds = visibleRegion.latLngBounds;
		double north = bounds.northeast.latitude;
		double south = bounds.southwest.latitude;
		double east = bounds.northeast.longitude;
		double west = bounds.southwest.longitude;

		double cLat = (north + south) / 2;
		LatLng center = new LatLng(cLat, east);
		LatLng left = new LatLng(cLat, west);
		double r = SphericalUtil.computeDistanceBetween(center, left) / 4;

		return r;
	}
}
