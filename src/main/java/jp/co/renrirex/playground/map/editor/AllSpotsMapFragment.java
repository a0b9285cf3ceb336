/*
 * Admin screen that shows every spot of the current event as map markers and as a list ordered by
 * name, and lets the user inspect, edit, move, delete, add, import and export spots. Two separate
 * Firestore readers follow the event's spots subcollection. The SpotAdapter feeds the list and the
 * export. A snapshot listener started from onMapReady builds markers and keeps mSpotsDict and
 * mSpotSnapshotsDict in step with the server. Editing, moving and creating store the chosen
 * snapshot or position on the admin activity before pushFragment, so the next fragment can read
 * them.
 */
package jp.co.renrirex.playground.map.editor;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.SpotCsvExportUtils;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.SpotDetailDialogFragment;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.GenericSpot;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.GeoUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class AllSpotsMapFragment extends BaseAdminMapFragment
        implements OnMapReadyCallback, SpotAdapter.OnSpotSelectedListener {

    /**
     * Request code that lets onActivityResult tell the CSV file picker's result apart from any
     * other activity result.
     */
    private static final int REQUEST_OPEN_CSV_FILE = 1001;

    private SpotAdapter mAdapter;
    private DocumentSnapshot mEventSnapshot;
    /**
     * Markers keyed by spot document ID. Only spots whose document had a location when first added
     * are here, so list taps, the info window and zoom-to-fit ignore spots without a location.
     */
    private Map<String, GenericSpot> mSpotsDict;
    /**
     * Holds the latest snapshot of each spot with a marker; Edit and Move read it from here.
     */
    private Map<String, DocumentSnapshot> mSpotSnapshotsDict;
    private RecyclerView mRecyclerView;
    /**
     * ISO country code of the map centre, lowercased, filled by the background geocode in
     * addButtonAction; stays null when the lookup fails or finds nothing.
     */
    private String mCurrentCountryCode;
    /**
     * Read from the fragment arguments. It only changes labels in the file menu and decides
     * whether import and export run or show the subscription notice.
     */
    private boolean mPaidFeatureAvailable = false;
    /**
     * Saved in onStop so that later snapshot events restore the user's view instead of re-fitting
     * the camera to all spots.
     */
    private CameraPosition mLastCameraPosition = null;
    /**
     * Handle of the marker snapshot listener; kept so a second setupSpotsListener call or
     * onDestroy can detach it.
     */
    private ListenerRegistration mListenerRegistration = null;

    @Override
    public void onDestroy() {
        // Detaches the marker listener and stops the adapter's query, so no Firestore callback
        // reaches this fragment after it is gone.
        if (mListenerRegistration != null) {
            mListenerRegistration.remove();
        }
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
        if (mRecyclerView != null) {
            // Clearing the adapter releases the RecyclerView's hold on it.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up HasOptionsMenu, if needed
        setHasOptionsMenu(true);
        // Because the instance is retained, the adapter, both dictionaries and the saved camera
        // position survive rotation, while onCreateView runs again with a fresh view.
        setRetainInstance(true); // Don't recreate the fragment when a configuration change occurs

        // Taken once at creation; every query, the overlay and the region check later use this
        // snapshot of the event.
        mEventSnapshot = mAdminActivity.getCurrentEvent();
        mSpotsDict = new HashMap<>();
        mSpotSnapshotsDict = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            String key = "key_paid_feature_available";
            mPaidFeatureAvailable = args.getBoolean(key);
        }

        View view = inflater.inflate(R.layout.fragment_all_spots_map, container, false);

        // Without a current event the bare layout is returned: no map, list adapter or add-button
        // handler is set up, and onStart skips startListening because mAdapter stays null.
        if (mEventSnapshot == null) {
            return view;
        }

        // Set title
        mAdminActivity.getSupportActionBar().setTitle(R.string.all_spots);
        // Set up the map view and request notification when the map is ready to be used.
        mMapView = view.findViewById(R.id.mapView);
        // The MapView must receive the lifecycle calls itself; getMapAsync later calls onMapReady
        // on this fragment.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // RecyclerView for spot list
        mRecyclerView = view.findViewById(R.id.spotList);
        // On a view re-creation the retained fragment still holds the old adapter, so its query is
        // stopped before a new one replaces it.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
        // The list uses the same name-ordered query as the marker listener. Taps arrive through
        // onSpotSelected, because this fragment is passed as the listener.
        mAdapter = new SpotAdapter(mAdminActivity, getQuery(), this) {
            @Override
            protected void onDataChanged() {

            }

            @Override
            protected void onError(FirebaseFirestoreException e) {
            }
        };

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getActivity(),
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        // Fixed size is allowed because the list's dimensions come from the layout, not from its
        // content.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mAdminActivity));
        mRecyclerView.setAdapter(mAdapter);

        // New spot plus button
        ImageButton addButton = view.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addButtonAction();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_admin_all_spots_map, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The help item is shown only when remote config supplies non-empty help content; the same
        // string is opened as the target in onOptionsItemSelected.
        MenuItem item = menu.findItem(R.id.info_button);
        if (item != null) {
            boolean enabled = false;
            String message = RemoteConfigUtils.getAllSpotsEditHelpContent();
            if (!TextUtils.isEmpty(message)) {
                enabled = true;
            }

            item.setVisible(enabled);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.info_button) {
            Activity context = getActivity();
            String url = RemoteConfigUtils.getAllSpotsEditHelpContent();
            UiUtils.openBrowserOrAlertDialog(context, url);
            return true;
        }

        if (itemId == R.id.file_button) {
            fileButtonAction();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mAdapter != null) {
            // The adapter starts listening here, but nothing in this fragment stops it before
            // onDestroy, so the list keeps updating while the fragment is stopped.
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMap != null) {
            // Captured on every stop so the next snapshot event can put the camera back where the
            // user left it.
            mLastCameraPosition = mMap.getCameraPosition();
        }
    }

    //region Google Map

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Everything that draws on the map waits for this callback: the overlay, the markers and
        // the camera moves all need mMap.
        mMap = googleMap;

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        // The style file from raw resources, selected by name, is applied to the base map.
        MapStyleOptions mso = MapStyleOptions.loadRawResourceStyle(
                getActivity(), R.raw.mapstyle_no_labels);
        mMap.setMapStyle(mso);

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The my-location layer is turned on only with fine location permission; otherwise a
        // permission-denied dialog is shown and the map works without it.
        if (ContextCompat.checkSelfPermission(this.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Access to the location has been granted to the app.
            mMap.setMyLocationEnabled(true);
        } else {
            // Permission to access the location is missing.
            PermissionUtils.PermissionDeniedDialog.newInstance(false)
                    .show(getFragmentManager(), "dialog");
        }

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Each marker's tag is the GenericSpot that created it, so the cast gets back the
                // spot behind the tapped info window.
                GenericSpot spot = (GenericSpot) marker.getTag();
                showSpotAlert(spot);
            }
        });

        // The event snapshot is converted once more here to draw the event's raster map overlay;
        // the second argument is left null.
        setupRasterMapOverlay(Event.toObject(mEventSnapshot), null);

        // Also called here after the map is configured; BaseAdminMapFragment's onResume forwards it
        // too, but may run before the map is ready.
        mMapView.onResume();

        // Started last, after mMap is assigned and configured, because the listener places markers
        // on it right away.
        setupSpotsListener();
    }

    /**
     * Builds a five-item action dialog for one spot. The positions 0 to 4 are the indexes the
     * click handler below checks, so reordering the array means changing those checks too. Cancel
     * at index 4 has no branch and just closes the dialog.
     */
    private void showSpotAlert(final GenericSpot spot) {
        final String[] items = new String[]{
                getString(R.string.get_info),
                getString(R.string.edit),
                getString(R.string.move_position),
                getString(R.string.delete),
                getString(R.string.cancel)
        };

        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(spot.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item

                        if (which == 0) {
                            // Get info
                            showSpotDetailFragment(spot);
                        } else if (which == 1) {
                            // Edit
                            DocumentSnapshot snapshot =
                                    mSpotSnapshotsDict.get(spot.getSpotId());
                            // A spot with a marker normally has a stored snapshot too, because
                            // both dictionaries are filled together in the ADDED branch.
                            if (snapshot != null) {
                                showEditEventSpotFragment(snapshot);
                            }
                        } else if (which == 2) {
                            // Move position
                            DocumentSnapshot snapshot
                                    = mSpotSnapshotsDict.get(spot.getSpotId());
                            // The move fragment reads the spot from the activity, so it is stored
                            // before the fragment is pushed.
                            mAdminActivity.setCurrentSpot(snapshot);

                            MoveSpotFragment f = new MoveSpotFragment();
                            pushFragment(f);
                        } else if (which == 3) {
                            // Delete
                            checkDeleteSpot(spot);
                        }
                    }
                }).show();
    }

    private void zoomToFitSpots() {

        // Returns early because a LatLngBounds builder with no points would throw when built.
        if (mSpotsDict.size() == 0) {
            return;
        }

        // For all spots
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Spot spot : mSpotsDict.values()) {
            builder.include(spot.getLatLng());
        }

        LatLngBounds bounds = builder.build();

        // One spot gives a bounds of zero size, so the camera centres on it at a fixed zoom of 16
        // instead. With two or more spots, the bounds go through GeoUtils.expandBounds with 1.2
        // and are framed with 40 pixels of padding.
        if (mSpotsDict.size() == 1) {
            float zoom = 16.0f;
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                    bounds.getCenter(), zoom);
            mMap.moveCamera(update);
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                    GeoUtils.expandBounds(bounds, 1.2), 40);
            mMap.moveCamera(update);
        }
    }

    private void showSpotDetailFragment(Spot spot) {
        if (spot == null) {
            return;
        }

        SpotDetailDialogFragment dialog = new SpotDetailDialogFragment();
        dialog.setSpot(spot);
        dialog.show(mAdminActivity.getSupportFragmentManager(), "Spot");
    }
    //endregion

    //region Spot List RecyclerView

    private Query getQuery() {
        // The spots subcollection under the event document, ordered by the name field.
        // setupSpotsListener builds the same query separately.
        CollectionReference ref = mEventSnapshot.getReference().collection("spots");
        return ref.orderBy("name");
    }

    private void setupSpotsListener() {
        CollectionReference spotsRef =
                mEventSnapshot.getReference().collection("spots");
        Query query = spotsRef.orderBy("name");
        // A listener left over from an earlier onMapReady is removed first, so the same change is
        // not handled twice and markers are not drawn twice.
        if (mListenerRegistration != null) {
            mListenerRegistration.remove();
        }
        mListenerRegistration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots,
                                @Nullable FirebaseFirestoreException e) {
                // Query errors and empty callbacks are dropped without a message, and the map
                // keeps its current markers.
                if (e != null) {
                    return;
                }

                if (snapshots == null) {
                    return;
                }

                // Only the changes since the last callback are processed. On the first callback
                // Firestore reports every existing document as ADDED, so this loop builds the
                // whole marker set. For example, three located spots and one without a location
                // give three markers and three entries in each dictionary.
                for (DocumentChange dc : snapshots.getDocumentChanges()) {
                    DocumentSnapshot doc = dc.getDocument();
                    String spotId = doc.getId();
                    GeoPoint location = doc.getGeoPoint("location");

                    if (dc.getType() == DocumentChange.Type.ADDED) {
                        // Spots without a location get no marker and no dictionary entry, though
                        // they still appear in the list.
                        if (location == null) {
                            continue;
                        }

                        // Add the new spot to dict
                        SpotData spotData = SpotData.toObject(doc);
                        GenericSpot pin = new GenericSpot(spotId, spotData);
                        pin.setType(Spot.Type.GENERIC);
                        pin.addMapObjects(mMap, DeviceUtils.getDisplayDensity(), 1.0f);
                        mSpotsDict.put(spotId, pin);
                        mSpotSnapshotsDict.put(spotId, doc);
                    } else if (dc.getType() == DocumentChange.Type.MODIFIED) {
                        // The snapshot is refreshed only for spots already tracked, so Edit and
                        // Move read current data; untracked spots are ignored.
                        if (mSpotsDict.containsKey(spotId)) {
                            mSpotSnapshotsDict.put(spotId, doc);
                        }
                        // Besides the stored snapshot, only the marker position follows a
                        // modification. A spot first added
                        // without a location stays off the map, because it is not in mSpotsDict.
                        if (location == null) {
                            continue;
                        }

                        GenericSpot spot = mSpotsDict.get(spotId);
                        // The marker is moved only when the stored GeoPoint differs from the new
                        // location. A change to the name alone leaves the marker as it is.
                        if (spot != null && !spot.getGeoPoint().equals(location)) {
                            spot.setPosition(MapUtils.toLatLng(location));
                        }

                    } else if (dc.getType() == DocumentChange.Type.REMOVED) {
                        // Untracked spots, such as ones that never had a location, have nothing to
                        // remove.
                        GenericSpot spot = mSpotsDict.get(spotId);
                        if (spot == null) {
                            continue;
                        }

                        spot.removeMapObjects();
                        mSpotsDict.remove(spotId);
                        mSpotSnapshotsDict.remove(spotId);
                    }
                }

                // After every batch, even a single edit, the camera either returns to the position
                // saved at the last onStop or, if the fragment has not been stopped since
                // creation, re-fits all spots.
                if (mLastCameraPosition != null) {
                    CameraUpdate update = CameraUpdateFactory
                            .newCameraPosition(mLastCameraPosition);
                    mMap.moveCamera(update);
                } else {
                    zoomToFitSpots();
                }
            }
        });
    }

    @Override
    public void onSpotSelected(DocumentSnapshot snapshot) {
        // A list row whose spot has no marker does nothing, because such spots are not in
        // mSpotsDict.
        GenericSpot spot = mSpotsDict.get(snapshot.getId());
        if (spot == null) {
            return;
        }

        // The camera pans to the spot at the current zoom, and then the same action dialog as a
        // marker tap opens.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(spot.getLatLng()));
        showSpotAlert(spot);
    }
    //endregion

    private void showEditEventSpotFragment(DocumentSnapshot snapshot) {
        mAdminActivity.setCurrentSpot(snapshot);
        // The location is cleared so the editor works from the existing document rather than from
        // a new position.
        mAdminActivity.setCurrentLatLng(null);

        EditEventSpotFragment f = new EditEventSpotFragment();
        pushFragment(f);
    }

    private void addButtonAction() {

        // Reset first, so a failed or empty geocode leaves null instead of the code from an
        // earlier tap.
        mCurrentCountryCode = null;
        // The new spot is placed at the centre of the current camera view, captured on the UI
        // thread before the background work starts.
        final LatLng center = mMap.getCameraPosition().target;
        // The reverse geocoding goes over the network, so it runs off the UI thread; the dialog
        // opens once it ends.
        new Thread(() -> {
            Geocoder geocoder = new Geocoder(mAdminActivity, Locale.getDefault());
            try {
                // Only the first address is asked for; its country code alone is used.
                List<Address> addresses = geocoder.getFromLocation(center.latitude,
                        center.longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    String cc = addresses.get(0).getCountryCode();
                    if (cc != null) {
                        mCurrentCountryCode = cc.toLowerCase();
                    }
                }
            } catch (IOException e) {
                // do nothing
            }
            // The dialog must be built on the main thread, and the check below stops it when the
            // fragment was detached while the lookup ran.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isAdded()) return;
                UiUtils.createAlertDialogBuilder(mAdminActivity)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.create_spot_on_map)
                        .setPositiveButton(R.string.create,
                                new DialogInterface.OnClickListener() {
                                    // Creation is refused when the event's country is not in the
                                    // play-limited list but the geocoded map centre is. If the
                                    // event's country is in the list, or the centre's country is
                                    // not, creation goes ahead.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Check play-limited region
                                        if (mEventSnapshot != null
                                                && !EventUtils.getPlayLimitedCountries()
                                                .contains(mEventSnapshot.getString("country"))
                                                && EventUtils.getPlayLimitedCountries()
                                                .contains(mCurrentCountryCode)) {
                                            UiUtils.showAlertDialog(
                                                    mAdminActivity,
                                                    getString(R.string.confirmation),
                                                    "This event is located outside Japan and Korea, but you are trying to add a spot within Japan or Korea."
                                            );
                                            return;
                                        }

                                        // The editor reads these three values from the activity: a
                                        // position, no existing spot, and the current spots passed
                                        // to setNewSpotName.
                                        mAdminActivity.setCurrentLatLng(center);
                                        mAdminActivity.setCurrentSpot(null);
                                        mAdminActivity.setNewSpotName(mSpotsDict.values());

                                        EditEventSpotFragment f = new EditEventSpotFragment();
                                        pushFragment(f);
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
            });
        }).start();
    }

    private void checkDeleteSpot(Spot spot) {
        // Bails out on a missing spot, spot ID or event, so the course query below always has an
        // ID to match.
        if (spot == null || spot.getSpotId() == null || mEventSnapshot == null) {
            return;
        }

        CollectionReference coursesRef = mEventSnapshot.getReference().collection("courses");
        // All courses of the event are loaded once per delete request, and each one is checked for
        // the spot.
        coursesRef.get().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                // On a failed query the error's localized message is shown and nothing is deleted.
                String message = task.getException().getLocalizedMessage();
                UiUtils.showAlertDialog(
                        mAdminActivity,
                        getString(R.string.error),
                        message
                );
                return;
            }

            String spotId = spot.getSpotId();
            List<String> foundCourses = new ArrayList<>();
            // A course counts as using the spot when the spot is its start or finish, a key in its
            // controls map, or an entry in its control list. A course is added to the list at most
            // once because the checks are chained with else.
            for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                Course course = Course.toObject(snapshot);
                if (course == null) {
                    continue;
                }

                // The spot is used as start/finish or control
                if (spotId.equals(course.getStart()) || spotId.equals(course.getFinish())) {
                    foundCourses.add(course.getName());

                } else if (course.getControls() != null
                        && course.getControls().containsKey(spotId)) {
                    foundCourses.add(course.getName());

                } else if (course.getControlList() != null
                        && course.getControlList().contains(spotId)) {
                    foundCourses.add(course.getName());
                }
            }

            // Spots used by any course are never deleted here; the user sees the names of the
            // blocking courses, one per line, under a heading.
            if (foundCourses.size() > 0) {
                String title = getString(R.string.this_spot_is_used_in_courses);
                String text = TextUtils.join("\n", foundCourses);
                UiUtils.showAlertDialog(mAdminActivity,
                        getString(R.string.info),
                        title + "\n\n" + text);
                return;
            }

            deleteSpot(spot);
        });
    }

    /**
     * Checked again because this method deletes data and does not rely on the caller's checks.
     */
    private void deleteSpot(Spot spot) {
        if (spot == null || spot.getSpotId() == null || mEventSnapshot == null) {
            return;
        }

        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.confirm_delete)
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showProgressHud();

                                CollectionReference spotsRef = mEventSnapshot.getReference()
                                        .collection("spots");

                                // Only the document is deleted here; the marker and the dictionary
                                // entries go away when the snapshot listener receives the REMOVED
                                // change. The progress indicator hides on completion, whether the
                                // delete succeeded or failed.
                                spotsRef.document(spot.getSpotId())
                                        .delete()
                                        .addOnCompleteListener(task -> hideProgressHud());
                            }}).setNegativeButton(R.string.cancel, null).show();
    }

    //region File Import/Export
    private void fileButtonAction() {

        // Check whether the paid feature is available
        String title;
        String detailPostfix;
        // The menu offers import and export either way; without the paid feature only the title
        // and the label suffix change, and the actual gate sits in importAction and exportAction.
        if (mPaidFeatureAvailable) {
            title = getString(R.string.info);
            detailPostfix = "";
        } else {
            title = getString(R.string.organizer_subscription_is_necessary);
            detailPostfix = " \uD83D\uDD12"; // Lock
        }

        // Show menu
        List<String> menu = new ArrayList<>();
        menu.add(getString(R.string.import_spots) + detailPostfix);
        menu.add(getString(R.string.export_spots) + detailPostfix);
        menu.add(getString(R.string.cancel));
        final String[] items = menu.toArray(new String[0]);
        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Index 2 is Cancel and has no branch, so it just closes the dialog.
                        if (which == 0) {
                            // Import
                            importAction();
                            return;
                        }

                        if (which == 1) {
                            // Export
                            exportAction();
                            return;
                        }
                    }
                }).show();
    }

    private void exportAction() {

        if (!mPaidFeatureAvailable) {
            UiUtils.showInfoDialog(getContext(),
                    R.string.info,
                    R.string.organizer_subscription_is_necessary);
        } else {
            // The rows come from the list adapter, so spots without a location are exported too,
            // unlike the markers.
            List<DocumentSnapshot> items = mAdapter.getSnapshots();
            if (items == null || items.isEmpty()) {
                String text = "No spots to export.";
                UiUtils.showInfoDialog(getContext(), getString(R.string.info), text);
                return;
            }

            showProgressHud();
            SpotCsvExportUtils.export(getContext(), items, new ObjectCallback<File>() {
                @Override
                public void done(File object, Exception e) {
                    hideProgressHud();

                    // Skips any UI once the activity is finishing, because the export finishes
                    // later.
                    if (mAdminActivity.isFinishing()) {
                        return;
                    }

                    if (object != null && e == null) {
                        // The authority string must match the FileProvider declared for the app,
                        // or getUriForFile throws; the read-permission flag lets the receiving app
                        // open the file.
                        Uri uri = FileProvider.getUriForFile(
                                getContext(),
                                "jp.co.renrirex.playground.fileprovider",
                                object);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/csv");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "All Spots");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, "Send File"));

                    } else {
                        // A failure with no exception still shows an alert, with a generic text.
                        String message = "error";
                        if (e != null) {
                            message = e.getMessage();
                        }
                        UiUtils.showAlertDialog(getContext(), "Error", message);
                    }
                }
            });
        }
    }

    private void importAction() {
        if (!mPaidFeatureAvailable) {
            UiUtils.showInfoDialog(getContext(),
                    R.string.info,
                    R.string.organizer_subscription_is_necessary);
        } else {
            UiUtils.createAlertDialogBuilder(mAdminActivity)
                    .setTitle(R.string.info)
                    .setMessage(R.string.import_csv_spot_message)
                    .setPositiveButton(R.string.import_spots, (dialog, whichButton) -> {
                        createChooser();
                    }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    private void createChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted because CSV files are often not labelled as text/csv; the
        // openable category limits the picker to content that can be streamed.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent,
                "Open a csv file"), REQUEST_OPEN_CSV_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only a successful result for the CSV request is handled; cancelling the picker or any
        // other request code ends here.
        if (requestCode == REQUEST_OPEN_CSV_FILE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                if (uri != null) {
                    // A second confirmation comes before the import, so picking a file alone never
                    // writes data.
                    UiUtils.createAlertDialogBuilder(mAdminActivity)
                            .setTitle(R.string.confirmation)
                            .setMessage(R.string.import_csv_file)
                            .setPositiveButton(R.string.ok,
                                    (dialog, whichButton) -> importCsv(uri))
                            .setNegativeButton(R.string.cancel,
                                    null).show();
                }
            }
        }
    }

    private void importCsv(Uri uri) {
        if (uri == null || mEventSnapshot == null) {
            return;
        }

        showProgressHud();
        // The import receives the event's document reference to write into; any spots written to
        // its spots subcollection reach the map and the list through the existing listeners, so
        // success needs no handling here.
        ImportSpotCsvUtils.importCsv(getContext(),
                uri, mEventSnapshot.getReference(), new BooleanCallback() {
                    @Override
                    public void done(boolean success, Exception e) {
                        hideProgressHud();

                        if (mAdminActivity.isFinishing()) {
                            return;
                        }

                        // Only a failure is reported; the success flag itself is not checked.
                        if (e != null) {
                            UiUtils.showAlertDialog(getContext(), getString(R.string.error),
                                    e.getMessage());
                        }
                    }
                });
    }
    //endregion
}
