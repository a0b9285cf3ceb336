/*
 * Shows an event's live results on a map, with a player list below it and, for organizers, a list
 * of organizer locations. onCreate reads the event id and the admin and test flags from the
 * intent, sets up the list and buttons, and asks for the map. onMapReady then configures the map,
 * loads the event and its public categories, and calls changeCategory. changeCategory removes all
 * drawn objects and results and reloads, either one category's course and spots through
 * setupCourse or every spot through setupAllSpots. getQuery builds the activity query for the
 * current category, and mCategorySnaps is shared by the menu, the category dialog and
 * changeCategory.
 */
package jp.co.renrirex.playground.map.live;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.LatLngTime;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.GenericSpot;
import jp.co.renrirex.playground.map.symbol.LegLine;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * イベントのライブ結果を地図上で表示するActivity
 */
public class EventLiveMapActivity extends BaseLiveMapActivity implements OnMapReadyCallback {
    private final static String TAG = "CategoryLiveMapActivity";
    /**
     * Public categories of the event, sorted by displayOrder; null until the category query in
     * onMapReady succeeds, and both the menu and showCategorySelectDialog check for that.
     */
    private List<DocumentSnapshot> mCategorySnaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are required: a missing bundle or event id throws IllegalArgumentException,
        // so no query is ever built with a null event id; missing boolean keys read as false.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            throw new IllegalArgumentException("Must pass extras");
        }
        mEventId = bundle.getString("key_event_id");
        mIsAdmin = bundle.getBoolean("key_is_admin");
        mIsTest = bundle.getBoolean("key_is_test");

        if (mEventId == null) {
            throw new IllegalArgumentException("Must pass extras");
        }

        // Hide organizer location list
        mOrganizerListHeader.setVisibility(View.GONE);
        mOrganizerRecyclerView.setVisibility(View.GONE);

        // getMapAsync calls onMapReady later, and every data load starts from there, so nothing is
        // fetched until the map exists.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // At this point no course is loaded; the duration is updated later through
        // setCourseDurationSecs, from the loaded course in setupCourse or set to 0 when all
        // categories are shown.
        mResultAdapter = new LiveResultAdapter(this, mSortedResultSnaps, getCourseDurationSecs(), null, this);

        // Recycler view
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, ((LinearLayoutManager) layoutManager).getOrientation());
        mPlayerRecyclerView.addItemDecoration(itemDecoration);
        mPlayerRecyclerView.setHasFixedSize(true);
        // The layout manager made above only supplies the orientation for the dividers; a separate
        // manager is attached here.
        mPlayerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mPlayerRecyclerView.setAdapter(mResultAdapter);

        // Buttons
        mZoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn();
            }
        });
        mZoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });
        mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the lower list panel by its layout weight: 0 collapses it so the map
                // gets the space, 1 expands it; for example weight 0 becomes 1 and the icon
                // changes to the down arrow.
                FrameLayout frameLayout = findViewById(R.id.lowerLayout);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
                if (lp.weight == 0f) {
                    lp.weight = 1f;
                    mListButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_arrow_down, null));
                } else {
                    lp.weight = 0f;
                    mListButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_arrow_up, null));
                }
                // The changed params must be set again for the new weight to take effect.
                frameLayout.setLayoutParams(lp);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Adapters are detached before super.onDestroy so the recycler views drop their references
        // to them.
        if (mPlayerRecyclerView != null) {
            mPlayerRecyclerView.setAdapter(null);
        }
        if (mOrganizerRecyclerView != null) {
            mOrganizerRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event_live_map, menu);
        MenuItem menuItem = menu.findItem(R.id.select_button);
        // The category selector is shown only when there are two or more categories; onMapReady
        // calls invalidateOptionsMenu after loading them, which runs this again with the real
        // list.
        boolean visible = mCategorySnaps != null && mCategorySnaps.size() > 1;
        menuItem.setVisible(visible);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_button) {
            showCategorySelectDialog();
            return true;
        } else if (item.getItemId() == R.id.sort_button) {
            showSortDialog();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // After finishing, control still falls through to the superclass handler and its
            // return value.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // OnMapReadyCallback overridden methods
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * マップ準備完了後のコールバック（オーバーライド）
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        mMap.setPadding(0, 0, 0, 0);
        MapStyleOptions mapStyle = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_no_labels);
        mMap.setMapStyle(mapStyle);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if (mIsAdmin && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // Every click is consumed (returns true), which stops the map's default marker handling;
        // only markers tagged with a DocumentSnapshot open an info window.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                Object tag = marker.getTag();
                if (!(tag instanceof DocumentSnapshot)) {
                    return true;
                }
                showMarkerInfoWindow(marker);
                return true;
            }
        });

        // Tapping the info window of a result marker opens the result screen for that document,
        // passing the test and admin flags.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Object tag = marker.getTag();
                if (!(tag instanceof DocumentSnapshot)) {
                    return;
                }
                DocumentSnapshot doc = (DocumentSnapshot) tag;
                UiUtils.checkAndShowResultActivity(EventLiveMapActivity.this, doc, mIsTest, mIsAdmin);
            }
        });

        // Start processing
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();
        final DocumentReference eventRef = FirestoreUtils.getRootCollection("events").document(mEventId);
        // Two steps are chained: the event document is read, then the categories query runs; a
        // failure in either step skips to the failure listener, which closes the progress dialog
        // and shows the error.
        eventRef.get()
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
                    @Override
                    public Task<QuerySnapshot> then(@Nullable DocumentSnapshot documentSnapshot) throws Exception {
                        mEvent = Event.toObject(documentSnapshot);

                        // Check if currentUserInfo is an organizer.
                        boolean isOrganizer = false;
                        // Organizer check, for example: an admin whose event lists two managers
                        // gets the organizer list, while one manager or a non-admin keeps it
                        // hidden; the other branch instead needs the itadakiAdmin user type.
                        if (CommonUtils.isItadakiApp()) {
                            isOrganizer = mIsAdmin && CurrentUserInfo.getInstance().hasType("itadakiAdmin");
                        } else {
                            // Enable if currentUserInfo is an organizer of the event and count of managers is more than 1.
                            isOrganizer = mIsAdmin && mEvent != null && mEvent.getManagers() != null && mEvent.getManagers().size() > 1;
                        }

                        if (isOrganizer) {
                            mUserLocationAdapter = new LiveUserLocationAdapter(EventLiveMapActivity.this, mSortedUserLocationSnaps, null, EventLiveMapActivity.this);

                            mOrganizerRecyclerView.setVisibility(View.VISIBLE);
                            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(EventLiveMapActivity.this);
                            RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(EventLiveMapActivity.this, ((LinearLayoutManager) layoutManager).getOrientation());;
                            mOrganizerRecyclerView.addItemDecoration(itemDecoration);
                            mOrganizerRecyclerView.setHasFixedSize(true);
                            mOrganizerRecyclerView.setLayoutManager(new LinearLayoutManager(EventLiveMapActivity.this));
                            mOrganizerRecyclerView.setAdapter(mUserLocationAdapter);

                            // The organizer list is set up inside this step, before the categories
                            // are loaded.
                            setupOrganizerLocations();
                        }

                        // Only categories flagged public are loaded, sorted by displayOrder, and
                        // their order is the order of the selection dialog.
                        return eventRef.collection("categories").whereEqualTo("public", true).orderBy("displayOrder").get();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot categorySnaps) {
                        hud.dismiss();

                        mCategorySnaps = categorySnaps.getDocuments();
                        // A single category is selected directly; zero or several categories give
                        // null, meaning all categories. isForce makes the first load run even if
                        // the id matches the current one.
                        String categoryId = null;
                        if (mCategorySnaps.size() == 1) {
                            categoryId = mCategorySnaps.get(0).getId();
                        }
                        changeCategory(categoryId, true);
                        invalidateOptionsMenu();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hud.dismiss();
                        UiUtils.showAlertDialog(EventLiveMapActivity.this, e.getLocalizedMessage());
                    }
                });
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * カテゴリを選択するダイアログを表示します。
     */
    private void showCategorySelectDialog() {
        if (mCategorySnaps == null || mCategorySnaps.size() <= 1) {
            return;
        }
        // Index 0 is the all-categories entry, so each category moves down one slot: choosing
        // which = 2 selects mCategorySnaps.get(1).
        String[] items = new String[mCategorySnaps.size() + 1];
        items[0] = getString(R.string.all_categories);
        for (int i = 0; i < mCategorySnaps.size(); i++) {
            DocumentSnapshot doc = mCategorySnaps.get(i);
            items[i + 1] = doc.getString("name");
        }

        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.select_category)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            changeCategory(null, false);
                        } else {
                            DocumentSnapshot doc = mCategorySnaps.get(which - 1);
                            String categoryId = doc.getId();
                            changeCategory(categoryId, false);
                        }
                    }
                })
                .show();
    }

    /**
     * 種目を変更します。
     */
    private void changeCategory(String categoryId, boolean isForce) {
        // A null-safe comparison; picking the category already shown does nothing unless forced.
        if (!isForce && (mCategoryId == null ? categoryId == null : mCategoryId.equals(categoryId))) {
            return;
        }

        // Remove all spots
        if (mAllSpots != null) {
            for (Spot spot : mAllSpots) {
                spot.removeMapObjects();
            }
        }
        if (mLegLines != null) {
            for (LegLine legLine : mLegLines.values()) {
                legLine.removeMapObjects();
            }
        }

        // Remove all player markers
        for (Marker marker : mPlayerMarkers) {
            marker.remove();
        }
        mPlayerMarkers.clear();

        // Remove all paths
        for (Polyline polyline : mPathByActivityId.values()) {
            polyline.remove();
        }
        mPathByActivityId.clear();

        // Remove all points
        for (List<LatLngTime> list : mPointsByActivityId.values()) {
            list.clear();
        }
        mPointsByActivityId.clear();

        // Clear all results
        mSortedResultSnaps.clear();
        mListLastRefreshTime = 0;

        // Set new category
        mCategoryId = categoryId;
        mCategory = null;
        // Finds the chosen category by id; a null id matches no document, so mCategory stays null
        // and the title shows all categories. This loop needs mCategorySnaps to be loaded already.
        for (DocumentSnapshot snap : mCategorySnaps) {
            if (snap.getId().equals(mCategoryId)) {
                mCategory = Category.toObject(snap);
                break;
            }
        }
        if (mCategory != null) {
            getSupportActionBar().setTitle(mCategory.getName());
        } else {
            getSupportActionBar().setTitle(R.string.all_categories);
        }

        // For one category, setupCourse loads the course and starts setupActivities only after the
        // course is valid; for all categories there is no course, so the duration is 0 and
        // activities start at once, next to the generic spots.
        if (mCategoryId != null) {
            mResultAdapter.setShowCategoryName(false);
            setupCourse();
        } else {
            mResultAdapter.setShowCategoryName(true);
            mResultAdapter.setCourseDurationSecs(0);
            setupAllSpots();
            setupActivities();
        }

        // Toggle listener
        if (mIsAdmin) {
            enableAlertForOrganizer(true);
        } else {
            boolean isForAllCategory = mCategoryId == null;
            enableAlertForParticipants(isForAllCategory, "spectator");
        }
    }

    /**
     * コースをセットアップします。
     */
    private void setupCourse() {
        // Skipped while the activity is finishing, so no progress dialog or load starts on a
        // closing screen.
        if (isFinishing()) {
            return;
        }

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        // Chain: category, then its course, a validity check, the activities, the spots, the
        // raster overlay and then the vector overlay, followed by zooming to fit the spots. An
        // exception thrown in any step fails the chain, and the remaining steps are skipped for
        // the failure listener.
        final DocumentReference eventRef = FirestoreUtils.getRootCollection("events").document(mEventId);
        eventRef.collection("categories")
                .document(mCategoryId).get()
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot categorySnap) throws Exception {
                        mCategory = Category.toObject(categorySnap);
                        // The category stores the id of its course document, which is read next.
                        return eventRef.collection("courses").document(mCategory.getCourse()).get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
                    @Override
                    public Task<QuerySnapshot> then(@Nullable DocumentSnapshot courseSnap) throws Exception {
                        if (courseSnap != null && courseSnap.exists()) {
                            Log.d(TAG, "DocumentSnapshot data: " + courseSnap.getData());
                            mCourse = Course.toObject(courseSnap);
                            if (!mCourse.isValid()) {
                                String errorMessage = getString(R.string.course_not_set_correctly) + "\n" +
                                        mCourse.getValidationErrorMessage(EventLiveMapActivity.this);
                                UiUtils.showAlertDialog(EventLiveMapActivity.this, errorMessage);
                                // Throwing here stops the chain, so activities and spots are never
                                // set up for an invalid course.
                                throw new Exception(errorMessage);
                            }
                        } else {
                            throw new Exception("No such document");
                        }
                        mResultAdapter.setCourseDurationSecs(getCourseDurationSecs());
                        setupActivities();
                        return eventRef.collection("spots").get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, Void>() {
                    @Override
                    public Task<Void> then(@Nullable QuerySnapshot spotSnaps) throws Exception {
                        // Spot data are keyed by document id and handed to initializeSpots, which
                        // builds the spots for the course.
                        Map<String, SpotData> spotDataByDocId = new HashMap<>();
                        for (DocumentSnapshot spotSnap : spotSnaps.getDocuments()) {
                            SpotData spotData = SpotData.toObject(spotSnap);
                            spotDataByDocId.put(spotSnap.getId(), spotData);
                        }
                        initializeSpots(spotDataByDocId);
                        return getLoadRasterMapOverlayTask();
                    }
                })
                .onSuccessTask(new SuccessContinuation<Void, Void>() {
                    @Override
                    public Task<Void> then(@Nullable Void aVoid) throws Exception {
                        return getLoadVectorMapOverlayTask();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The progress dialog is dismissed only while the activity is still
                        // running, but the zoom to fit the spots runs in both cases.
                        if (!isFinishing()) {
                            hud.dismiss();
                        }
                        zoomToFitSpots(false);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (!isFinishing()) {
                            hud.dismiss();
                        }
                        UiUtils.showAlertDialog(EventLiveMapActivity.this, e.getLocalizedMessage());
                    }
                });
    }

    /**
     * 通過点リストをセットアップします。
     */
    private void setupAllSpots() {
        // Same guard as in setupCourse: nothing is loaded once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        final DocumentReference eventRef = FirestoreUtils.getRootCollection("events").document(mEventId);
        Task<QuerySnapshot> query1 = eventRef.collection("spots").get();
        query1.onSuccessTask(new SuccessContinuation<QuerySnapshot, Void>() {
            @Override
            public Task<Void> then(@Nullable QuerySnapshot spotSnaps) throws Exception {
                // The list is rebuilt from scratch and each spot is drawn as a generic spot at
                // scale 1.0; these are the objects the next changeCategory removes.
                mAllSpots = new ArrayList<>();
                for (DocumentSnapshot spotSnapshot : spotSnaps.getDocuments()) {
                    SpotData spotData = SpotData.toObject(spotSnapshot);
                    GenericSpot spot = new GenericSpot(spotSnapshot.getId(), spotData);
                    spot.setType(Spot.Type.GENERIC);
                    spot.addMapObjects(mMap, DeviceUtils.getDisplayDensity(), 1.0f);
                    mAllSpots.add(spot);
                }
                // The raster overlay and then the vector overlay load after the spots, the same
                // order setupCourse uses.
                return getLoadRasterMapOverlayTask();
            }
        })
        .onSuccessTask(new SuccessContinuation<Void, Void>() {
            @Override
            public Task<Void> then(@Nullable Void aVoid) throws Exception {
                return getLoadVectorMapOverlayTask();
            }
        })
        .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (!isFinishing()) {
                    hud.dismiss();
                }
                zoomToFitSpots(false);
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (!isFinishing()) {
                    hud.dismiss();
                }
                UiUtils.showAlertDialog(EventLiveMapActivity.this, e.getLocalizedMessage());;
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    // BaseLiveMapActivity overridden methods
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Query getQuery() {
        // Only activities started within the last 12 hours
        CollectionReference activities = mIsTest ? FirestoreUtils.getRootCollection("activitiesTest") : FirestoreUtils.getRootCollection("activities");
        // Activities of this event only, taken from the test collection when mIsTest is set;
        // narrowed to the current category when one is selected.
        Query query = activities
                .whereEqualTo("event", mEventId);
        if (mCategoryId != null) {
            query = query.whereEqualTo("category", mCategoryId);
        }
        // 43200000 ms is 12 × 60 × 60 × 1000, so only activities with a startDate after now minus
        // 12 hours match. The cutoff is computed on each call, so the window moves forward each
        // time the query is rebuilt.
        long millis = System.currentTimeMillis() - 43200000L;
        query = query
                .whereGreaterThan("startDate", new Date(millis))
                .orderBy("startDate", Query.Direction.ASCENDING);
        return query;
    }
}
