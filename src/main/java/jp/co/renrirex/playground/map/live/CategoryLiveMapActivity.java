/*
 * Shows a live map of one category of an event, with the player results listed under the map.
 * onCreate reads the event id, category id and admin flag from the intent extras, hides the
 * organizer list and asks for the map. onMapReady sets up the map and starts setupCourse. That
 * chain reads the event, then the category, then the course from Firestore, sets up the player
 * list, reads the spots and loads the raster overlay and then the vector overlay. A progress
 * dialog stays up until the chain ends. getQuery gives the inherited code the activities to show:
 * this event and category, started within the last 12 hours.
 */
package jp.co.renrirex.playground.map.live;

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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class CategoryLiveMapActivity extends BaseLiveMapActivity implements OnMapReadyCallback {
	public static final String KEY_CATEGORY_ID = "key_category_id";
	private static final String TAG = "CategoryLiveMapActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras bundle is required, because both document ids come only from here.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			throw new IllegalArgumentException("Must pass extras");
		}

		// The event id key is a literal string, while the category id uses the public constant.
		// The admin flag falls back to false when it is absent.
		mEventId = bundle.getString("key_event_id");
		mCategoryId = bundle.getString(KEY_CATEGORY_ID);
		mIsAdmin = bundle.getBoolean("key_is_admin");
		if (mEventId == null || mCategoryId == null) {
			throw new IllegalArgumentException("Must pass extras");
		}

		// This screen shows only the player list, so the organizer header and list stay hidden.
		mOrganizerListHeader.setVisibility(View.GONE);
		mOrganizerRecyclerView.setVisibility(View.GONE);

		// Obtain the SupportMapFragment and get notified when the map is ready to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later through onMapReady, and every Firestore load waits for that
		// callback.
		mapFragment.getMapAsync(this);

		mZoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});

		mZoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});

		// Toggles the lower panel between weight 0 (collapsed) and 1 (expanded). For example, a
		// panel at 0.0 becomes 1.0 and its icon turns to the down arrow.
		mListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameLayout layout = findViewById(R.id.lowerLayout);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
				if (params.weight == 0.0f) {
					params.weight = 1.0f;
					mListButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_arrow_down, null));
				} else {
					params.weight = 0.0f;
					mListButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.rect_arrow_up, null));
				}
				// Setting the changed params back on the view is what makes the new weight take
				// effect.
				layout.setLayoutParams(params);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Null checks guard against fields that were never bound. Detaching the adapters lets the
		// lists drop them before the activity is torn down.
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
		getMenuInflater().inflate(R.menu.menu_category_live_map, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort consumes the event. Home finishes the activity but still falls through to the
		// superclass.
		if (item.getItemId() == R.id.sort_button) {
			showSortDialog();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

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
		mMap.setPadding(0, 0, 0, 0); // left, top, right, bottom

		// Loads a map style from a raw resource that removes map labels, applied before the map
		// type is set.
		MapStyleOptions options = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_no_labels);
		mMap.setMapStyle(options);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// The my-location layer appears only for admins who already hold the fine location
		// permission. No permission request is made here.
		if (mIsAdmin) {
			if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
				mMap.setMyLocationEnabled(true);
			}
		}

		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Return false means the default behavior will occur (the map will center on the marker
				// and the info window will be shown).
				Object tag = marker.getTag();
				// Both paths return true, so the map never runs its default marker behaviour. Only
				// markers tagged with a Firestore snapshot get an info window.
				if (!(tag instanceof DocumentSnapshot)) {
					// Do nothing
					return true;
				}
				// Show info window for Spot
				showMarkerInfoWindow(marker);
				return true;
			}
		});
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				Object tag = marker.getTag();
				// Only spot markers, whose tag is a DocumentSnapshot, open the result screen. Any
				// other tag is ignored.
				if (!(tag instanceof DocumentSnapshot)) {
					// Do nothing
					return;
				}
				// Show activity result for Spot
				DocumentSnapshot snapshot = (DocumentSnapshot) tag;
				UiUtils.checkAndShowResultActivity(CategoryLiveMapActivity.this, snapshot, false, mIsAdmin);
			}
		});

		// Loading starts only now because later steps draw spots and overlays onto mMap.
		setupCourse();
	}

	private void setupCourse() {
		// The activity may already be closing by the time the map is ready. Skipping avoids
		// showing a dialog on a dying window.
		if (isFinishing()) {
			return;
		}
		// The dialog cannot be cancelled, so it blocks the screen until the success or failure
		// listener at the end of the chain dismisses it.
		final KProgressHUD hud = KProgressHUD.create(this)
			.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
			.setCancellable(false)
			.setDimAmount(.5f)
			.show();

		// Fetch the race info
		final DocumentReference eventRef = FirestoreUtils.getRootCollection("events").document(mEventId);
		// Each onSuccessTask step runs only if the previous step succeeded. A failed read or a
		// thrown exception skips every remaining step and reaches the failure listener below.
		Task<DocumentSnapshot> eventTask = eventRef.get()
			.onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
				@Override
				public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot snapshot) throws Exception {
					// The event snapshot is converted without an existence check, unlike the
					// course step further on.
					mEvent = Event.toObject(snapshot);
					DocumentReference categoryRef = eventRef.collection("categories").document(mCategoryId);
					Task<DocumentSnapshot> categoryTask = categoryRef.get();
					return categoryTask;
				}
			});

		// Fetch the race category info
		Task<DocumentSnapshot> courseTask = eventTask.onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
			@Override
			public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot snapshot) throws Exception {
				mCategory = Category.toObject(snapshot);
				// The course document id comes from the category just loaded, so this step depends
				// on mCategory having been set by the previous step.
				DocumentReference courseRef = eventRef.collection("courses").document(mCategory.getCourse());
				Task<DocumentSnapshot> courseTask = courseRef.get();
				return courseTask;
			}
		});

		// Fetch the course info
		Task<QuerySnapshot> initialTask = courseTask.onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
			@Override
			public Task<QuerySnapshot> then(@Nullable DocumentSnapshot documentSnapshot) throws Exception {
				// A missing course ends the chain, and its message reaches the failure dialog.
				if (documentSnapshot == null || !documentSnapshot.exists()) {
					throw new Exception("No such document");
				}
				Log.d(TAG, "DocumentSnapshot data: " + documentSnapshot.getData());
				mCourse = Course.toObject(documentSnapshot);
				// An invalid course shows an alert with the validation details. Throwing the same
				// message then stops the spots and overlay loading.
				if (!mCourse.isValid()) {
					String errmsg = getString(R.string.course_not_set_correctly) + "\n" + mCourse.getValidationErrorMessage(CategoryLiveMapActivity.this);
					UiUtils.showAlertDialog(CategoryLiveMapActivity.this, errmsg);
					throw new Exception(errmsg);
				}
				// The list is built only here, once the course is known, because the adapter takes
				// the course duration.
				mResultAdapter = new LiveResultAdapter(CategoryLiveMapActivity.this, mSortedResultSnaps, getCourseDurationSecs(), null, CategoryLiveMapActivity.this);
				int orientation = new LinearLayoutManager(CategoryLiveMapActivity.this).getOrientation();
				DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
					CategoryLiveMapActivity.this, orientation);
				mPlayerRecyclerView.addItemDecoration(dividerItemDecoration);
				mPlayerRecyclerView.setHasFixedSize(true);
				mPlayerRecyclerView.setLayoutManager(new LinearLayoutManager(CategoryLiveMapActivity.this));
				mPlayerRecyclerView.setAdapter(mResultAdapter);
				setupActivities();

				// Fetch all spots in the event
				Query spotsQuery = eventRef.collection("spots");
				Task<QuerySnapshot> spotsQueryTask = spotsQuery.get();
				return spotsQueryTask;
			}
		});

		// Register the spots and load the raster map overlay
		Task<Void> activitiesTask = initialTask.onSuccessTask(new SuccessContinuation<QuerySnapshot, Void>() {
			@Override
			public Task<Void> then(@Nullable QuerySnapshot querySnapshot) throws Exception {
				// Spots are keyed by Firestore document id, which is unique within the spots
				// collection, so no entry overwrites another.
				Map<String, SpotData> spots = new HashMap<String, SpotData>();
				for (DocumentSnapshot snapshot : querySnapshot.getDocuments()) {
					SpotData spot = SpotData.toObject(snapshot);
					spots.put(snapshot.getId(), spot);
				}
				initializeSpots(spots);

				// Returning the raster overlay task makes the vector step below wait for it to
				// succeed.
				return getLoadRasterMapOverlayTask();
			}
		});

		Task<Void> loadVectorMapOverlayTask = activitiesTask.onSuccessTask(new SuccessContinuation<Void, Void>() {
			@Override
			public Task<Void> then(@Nullable Void aVoid) throws Exception {
				return getLoadVectorMapOverlayTask();
			}
		});

		loadVectorMapOverlayTask.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				// The dialog is dismissed only while the activity is still alive, to avoid
				// touching a window that is being destroyed.
				if (!isFinishing()) {
					hud.dismiss();
				}
				// Admins get organizer alerts and everyone else gets participant alerts for
				// "player". The camera then fits all registered spots.
				if (mIsAdmin) {
					enableAlertForOrganizer(false);
				} else {
					enableAlertForParticipants(false, "player");
				}
				zoomToFitSpots(false);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				if (!isFinishing()) {
					hud.dismiss();
				}
				// The message comes from whichever step in the chain failed first.
				UiUtils.showAlertDialog(CategoryLiveMapActivity.this, e.getLocalizedMessage());
			}
		});
	}

	@Override
	protected Query getQuery() {
		// Construct a new Query.
		CollectionReference activitiesRef = FirestoreUtils.getRootCollection("activities");
		// Activities are filtered by event, and by category when one is set.
		Query query = activitiesRef.whereEqualTo("event", mEventId);
		if (mCategoryId != null) {
			query = query.whereEqualTo("category", mCategoryId);
		}
		// Only activities started within the last 12 hours
		long threshhold = System.currentTimeMillis() - 43200000L;
		query = query.whereGreaterThan("startDate", new Date(threshhold));
		// Order the activities by start date
		query = query.orderBy("startDate", Query.Direction.ASCENDING);
		return query;
	}
}
