/*
 * Drives a map screen for editing one course of an event. onCreate takes the event and course
 * snapshots from the admin activity, and onCreateView builds the map, list and add button and
 * starts a Firestore listener on the course document. onMapReady configures the map and starts a
 * second listener on the event's spots. Both listeners keep mCourse, mSpotsDict and
 * mSpotSnapshotsDict current, then call subclass hooks such as updateSpots and updateInfoText.
 * Course edits (circle size, name, KML file) go through updateAndReloadCourse, which writes,
 * re-reads the document and redraws, and onDestroy removes both listeners.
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
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;
import com.yarolegovich.lovelydialog.ViewConfigurator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.SpotDetailDialogFragment;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.GenericSpot;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.GeoUtils;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Shared base for course-map editors; subclasses decide each spot's role in the course
 * (getSpotType, getSpotNumbers), draw the course and list, and handle the menu, add and spot-tap
 * actions.
 */
@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
abstract class BaseEditCourseMapFragment extends BaseAdminMapFragment implements OnMapReadyCallback
{
	// Request code that onActivityResult matches to recognise the result of the file chooser
	// started in createChooser.
	private static final int REQUEST_OPEN_KML_FILE = 1010;

	// Taken from the admin activity in onCreate and replaced whenever the course listener or
	// updateAndReloadCourse reads a newer document.
	protected DocumentSnapshot mEventSnapshot;
	protected DocumentSnapshot mCourseSnapshot;
	// Parsed form of mCourseSnapshot, rebuilt each time that snapshot is replaced.
	protected Course mCourse;
	// Keyed by spot document id; filled on ADDED and emptied on REMOVED by the spots listener, in
	// step with mSpotSnapshotsDict.
	protected Map<String, GenericSpot> mSpotsDict;
	// Created only when both snapshots exist in onCreate, so both maps stay null on the error path
	// that onViewCreated exits.
	protected Map<String, DocumentSnapshot> mSpotSnapshotsDict;
	// Saved in onStop; while set, each spots snapshot restores this camera instead of zooming to
	// fit the spots.
	protected CameraPosition mLastCameraPosition = null;
	// Keeps the point-course note to one showing per fragment instance, even though onMapReady
	// runs again whenever the view is rebuilt.
	protected boolean mAlertDialogShown = false;
	// Set asynchronously in onViewCreated once the quiz count arrives; it stays false until then
	// and is never reset.
	protected boolean mEventHasQuizzes = false;
	// Read from the fragment arguments; importKmlAction refuses to proceed while it is false.
	protected boolean mPaidFeatureAvailable = false;
	protected TextView mInfoTextView;
	protected ImageButton mAddButton;
	protected RecyclerView mRecyclerView;

	// Written by the geocoding thread in addButtonAction and read in the dialog's click handler on
	// the main thread; null when the lookup fails or finds no country.
	private String mCurrentCountryCode;
	// Held so a second setup call replaces the listener instead of adding another, and so
	// onDestroy can remove it.
	private ListenerRegistration mCourseListenerRegistration = null;
	private ListenerRegistration mSpotsListenerRegistration = null;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment keeps these fields and both Firestore listeners across activity
		// recreation, while onCreateView still rebuilds the views.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		mEventSnapshot = mAdminActivity.getCurrentEvent();
		mCourseSnapshot = mAdminActivity.getCurrentCourse();
		// If either snapshot is missing, mCourse and both maps stay null; onCreateView skips setup
		// and onViewCreated pops the fragment.
		if (mEventSnapshot != null && mCourseSnapshot != null) {
			mCourse = Course.toObject(mCourseSnapshot);
			mSpotsDict = new HashMap<>();
			mSpotSnapshotsDict = new HashMap<>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// getBoolean returns false when the key is absent, so the paid feature stays off by
			// default.
			mPaidFeatureAvailable = args.getBoolean("key_paid_feature_available");
		}

		View view = inflater.inflate(R.layout.fragment_edit_course_map, container, false);
		if (mEventSnapshot != null && mCourseSnapshot != null) {
			mAdminActivity.getSupportActionBar().setTitle(mCourse.getName());
			// mMapView setup
			mMapView = view.findViewById(R.id.mapView);
			// MapView needs the fragment's lifecycle forwarded, starting with onCreate, before
			// getMapAsync can deliver the map.
			mMapView.onCreate(savedInstanceState);
			mMapView.getMapAsync(this); // OnMapReady callback
			// infoTextView
			mInfoTextView = view.findViewById(R.id.info_text);
			// RecyclerView
			setupRecyclerView(view);
			// Add button
			mAddButton = view.findViewById(R.id.add_button);
			mAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addButtonAction();
				}
			});
			// ** Firebase **
			setupCourseListener();
			// redraw Course Info
			redrawCourse();
		}
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// for safety
		if (mEventSnapshot == null || mCourseSnapshot == null) {
			UiUtils.showToast(getContext(), "Error: Event or Course is null");
			FragmentActivity activity = getActivity();
			activity.getSupportFragmentManager().popBackStack();
			return;
		}

		// quizzesExists
		CollectionReference quizzesRef = mEventSnapshot.getReference().collection("quizzes");
		// With limit(1) the count is at most 1, so it only answers whether any quiz exists, e.g.
		// ten quizzes still yield 1 and set the flag.
		Query query = quizzesRef.limit(1);
		FirestoreUtils.getCountPromise(query).done(new DoneCallback<Integer>() {
			@Override
			public void onDone(Integer integer) {
				if (integer != null && integer > 0) {
					mEventHasQuizzes = true;
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter before the view is destroyed, because this retained fragment
		// outlives its views.
		if (mRecyclerView != null) {
			mRecyclerView.setAdapter(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// mMap stays null until this callback; addButtonAction, zoomToFitSpots and the spots
		// listener use it without a check, while redrawSpots checks for null.
		mMap = googleMap;
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.setIndoorEnabled(false);
		mMap.setBuildingsEnabled(false);
		mMap.setTrafficEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setTiltGesturesEnabled(false);
		// mMap style
		MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_no_labels);
		mMap.setMapStyle(mapStyleOptions);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// The my-location layer needs the fine location permission; without it a dialog is shown
		// and the map works without that layer.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		} else {
			PermissionUtils.PermissionDeniedDialog
					.newInstance(false).show(getFragmentManager(), "dialog");
		}

		// Tapping a spot's info window shows the spot alert.
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The marker's tag is read back as its GenericSpot, and the subclass decides what
				// the alert shows.
				GenericSpot spot = (GenericSpot) marker.getTag();
				showSpotAlert(spot);
			}
		});

		Event event = Event.toObject(mEventSnapshot);

		setupRasterMapOverlay(event, mCourse);
		refreshVectorOverlay(event, mCourse);

		mMapView.onResume();

		// The spots listener starts only here because adding a spot draws on mMap and every
		// snapshot moves its camera.
		setupSpotsListener();

		// If the course is PointType
		if (mCourse.isPointType() && !mAlertDialogShown) {
			UiUtils.showInfoDialog(mAdminActivity, R.string.point_course_setting_note);
			mAlertDialogShown = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mMap != null) {
			// Saved so that, on return, the spots listener restores this view rather than
			// refitting to the spots.
			mLastCameraPosition = mMap.getCameraPosition();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_admin_edit_course_map, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem infoButton = menu.findItem(R.id.info_button);
		if (infoButton != null) {
			// The help button appears only when remote config supplies non-empty help content, the
			// same content the button later opens.
			infoButton.setVisible(!TextUtils.isEmpty(RemoteConfigUtils.getCourseEditHelpContent()));
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == R.id.more_button) {
			moreButtonAction();
			return true;
		} else if (itemId == R.id.info_button) {
			UiUtils.openBrowserOrAlertDialog(getActivity(), RemoteConfigUtils.getCourseEditHelpContent());
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/*
	 * 継承したFragmentはこのQueryを使ってスポットを取得します。
	 * */
	protected Query getQuery() {
		CollectionReference spotsRef = mEventSnapshot.getReference().collection("spots");
		// Firestore leaves documents without a name field out of an orderBy query, so such spots
		// never reach the listener.
		return spotsRef.orderBy("name");
	}

	/*
	 * MapViewのセンターの地点にスポットを作成する。
	 */
	protected void addButtonAction() {
		/*
		 * countryCode (2文字の地域コードです。 例: マレーシは "my")
		 * を Reverse Geocodingを利用して取得。
		 * */
		mCurrentCountryCode = null;
		// Captured on the UI thread before the worker starts; the dialog and the new spot use this
		// point even if the camera moves meanwhile.
		LatLng center = mMap.getCameraPosition().target;
		// The reverse geocoding goes over the network, so it runs off the UI thread; the dialog
		// opens once it ends.
		new Thread(() -> {
			Geocoder geoCoder = new Geocoder(mAdminActivity, Locale.getDefault());
			try {
				// Asks for at most one address; only its country code is used.
				List<Address> addresses = geoCoder.getFromLocation(center.latitude, center.longitude, 1);
				if (addresses != null && addresses.size() > 0) {
					String countryCode = addresses.get(0).getCountryCode();
					if (countryCode != null) {
						// Lower-cased to the two-letter form the comment above describes, e.g.
						// "MY" becomes "my".
						mCurrentCountryCode = countryCode.toLowerCase();
					}
				}
			} catch (IOException ignore) {
			}
			new Handler(Looper.getMainLooper()).post(() -> {
				// The fragment may have been detached while geocoding ran; then no dialog is
				// shown.
				if (!isAdded()) return;
				UiUtils.createAlertDialogBuilder(mAdminActivity)
						.setTitle(R.string.confirmation)
						.setMessage(R.string.create_spot_on_map)
						.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Events outside the play-limited countries may not get spots inside them.
								if (null != mEventSnapshot) {
									String country = mEventSnapshot.getString("country");
									if (!EventUtils.getPlayLimitedCountries().contains(country)) {
										if (EventUtils.getPlayLimitedCountries().contains(mCurrentCountryCode)) {
											String title = getString(R.string.confirmation);
											String message = "This event is located outside Japan and Korea, but you are trying" +
													" to add a spot within Japan or Korea.";
											UiUtils.showAlertDialog(mAdminActivity, title, message);
											return;
										}
									}
								}
								// Hands the center, a null current spot and a name built from the
								// existing spots to the activity for the edit screen the subclass
								// pushes next.
								mAdminActivity.setCurrentLatLng(center);
								mAdminActivity.setCurrentSpot(null);
								mAdminActivity.setNewSpotName(mSpotsDict.values());
								pushEditSpotFragment();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			});
		}).start();
	}

	protected abstract void pushEditSpotFragment();

	protected abstract void updateSpots();

	protected abstract Spot.Type getSpotType(String spotInformationKey);

	protected abstract List<Integer> getSpotNumbers(String spotInformationKey);

	@SuppressWarnings("unchecked")
	protected Map<String, Object> getSpotOption(String spotInformationKey) {
		// Returns null when the key, the course or its spot options are missing, so callers must
		// handle null.
		if (spotInformationKey == null || mCourse == null || mCourse.getSpotOptions() == null) {
			return null;
		}
		return mCourse.getSpotOptions().get(spotInformationKey);
	}

	protected abstract void showSpotAlert(GenericSpot spot);

	protected void setupCourseListener()
	{
		// Removing the old registration first keeps a repeated call from leaving two listeners
		// attached.
		if (mCourseListenerRegistration != null) {
			mCourseListenerRegistration.remove();
		}
		mCourseListenerRegistration = mCourseSnapshot.getReference()
				.addSnapshotListener(new EventListener<DocumentSnapshot>() {
					@Override
					public void onEvent(@Nullable DocumentSnapshot courseSnapshot, @Nullable FirebaseFirestoreException e) {
						// Errors and null snapshots are ignored, keeping the last known course
						// state.
						if (e != null || courseSnapshot == null) {
							return;
						}
						// Each course change updates this fragment's copy, the activity's copy and
						// the title, then runs the subclass hooks in order, including validation
						// on every update.
						mCourseSnapshot = courseSnapshot;
						mAdminActivity.setCurrentCourse(courseSnapshot);
						mCourse = Course.toObject(mCourseSnapshot);
						ActionBar actionBar = mAdminActivity.getSupportActionBar();
						actionBar.setTitle(mCourse.getName());
						updateSpots();
						updateInfoText();
						validateCourseAndShowAlert();
					}
				});
	}

	protected abstract void validateCourseAndShowAlert();

	protected abstract void updateInfoText();

	protected void setupSpotsListener()
	{
		Query query = getQuery();
		if (mSpotsListenerRegistration != null) {
			mSpotsListenerRegistration.remove();
		}
		mSpotsListenerRegistration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
			@Override
			public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
				// As with the course listener, a failed or empty delivery leaves the current spots
				// untouched.
				if (e != null || querySnapshot == null) {
					return;
				}

				// Snapshots that arrive after the fragment has left its activity are dropped.
				if (getActivity() == null) {
					return;
				}

				// The first snapshot reports every matching spot as ADDED; later snapshots report
				// only the changes since the previous one.
				for (DocumentChange dc : querySnapshot.getDocumentChanges()) {
					DocumentSnapshot spotSnapshot = dc.getDocument();
					String key = spotSnapshot.getId();
					GeoPoint geoPoint = spotSnapshot.getGeoPoint("location");
					if (dc.getType() == DocumentChange.Type.ADDED) {
						// A spot without a location is never drawn or stored, so its later
						// MODIFIED and REMOVED changes find nothing and are skipped.
						if (geoPoint == null) {
							continue;
						}
						SpotData spotData = SpotData.toObject(spotSnapshot);
						GenericSpot spot = new GenericSpot(key, spotData);
						// Type and numbers come from the subclass for this spot id and are set
						// only when the spot is added.
						spot.setType(getSpotType(key));
						spot.setNumbers(getSpotNumbers(key));
						// 展示設定がない場合はラベルを表示させない。
						Map<String, String> labels = mCourse.getControlLabels();
						if (labels != null) {
							spot.setLabel(labels.get(key));
						} else {
							spot.setLabel(null);
						}
						// Circles are drawn with the course's scale factor, the value
						// changeCircleSizeAction writes.
						spot.addMapObjects(mMap, DeviceUtils.getDisplayDensity(), mCourse.getScaleFactor());
						mSpotsDict.put(key, spot);
						mSpotSnapshotsDict.put(key, spotSnapshot);
					} else if (dc.getType() == DocumentChange.Type.MODIFIED) {
						// 保存したスナップショットを更新し、座標変更時のみマーカーを処理。
						if (mSpotsDict.containsKey(key)) {
							mSpotSnapshotsDict.put(key, spotSnapshot);
						}
						if (geoPoint == null) {
							continue;
						}
						GenericSpot spot = mSpotsDict.get(key);
						if (spot == null) {
							continue;
						}
						// The marker moves only when the location really changed; other field
						// changes only refresh the stored snapshot.
						if (!spot.getGeoPoint().equals(geoPoint)) {
							spot.setPosition(MapUtils.toLatLng(geoPoint));
						}
					} else if (dc.getType() == DocumentChange.Type.REMOVED) {
						GenericSpot spot = mSpotsDict.get(key);
						if (spot == null) {
							continue;
						}
						// Map objects are removed before the spot leaves both maps, since
						// afterwards nothing refers to it.
						spot.removeMapObjects();
						mSpotsDict.remove(key);
						mSpotSnapshotsDict.remove(key);
					}
				}

				// Runs after every snapshot; until onStop first saves a camera, each spot change
				// refits the camera to all spots.
				if (mLastCameraPosition != null) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(mLastCameraPosition);
					mMap.moveCamera(cameraUpdate);
				} else {
					zoomToFitSpots();
				}

				// Called after the loop so the subclass sees the spot maps with this whole batch
				// applied.
				updateSpots();
				updateInfoText();
			}
		});
	}

	protected void showSpotDetailFragment(Spot spot) {
		// A null spot is ignored rather than opening an empty detail dialog.
		if (spot == null) {
			return;
		}
		SpotDetailDialogFragment dialog = new SpotDetailDialogFragment();
		dialog.setSpot(spot);
		dialog.show(mAdminActivity.getSupportFragmentManager(), "Spot");
	}

	/*
	 * 全てのスポットが見れるようにカメラ位置のズーム調整
	 */
	protected void zoomToFitSpots() {
		// if 0
		if (mSpotsDict.size() == 0) {
			// With no spots there is nothing to fit, and the camera stays where it is.
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Spot spot : mSpotsDict.values()) {
			builder.include(spot.getLatLng());
		}
		LatLngBounds bounds = builder.build();
		// if 1
		if (mSpotsDict.size() == 1) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16);
			mMap.moveCamera(cameraUpdate);
			return;
		}
		// if > 1
		LatLngBounds expandedBounds = GeoUtils.expandBounds(bounds, 1.2);
		// The bounds are passed through GeoUtils.expandBounds with 1.2, then a 40-pixel padding is
		// applied.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(expandedBounds, 40);
		mMap.moveCamera(cameraUpdate);
	}

	abstract protected void updateSpotList();

	// スポットサークルを再描画。
	protected void redrawSpots()
	{
		// Before the map is ready nothing is redrawn; each spot is drawn again at the current
		// scale factor.
		if (mMap != null) {
			for (GenericSpot spot : mSpotsDict.values()) {
				spot.redraw(mMap, mCourse.getScaleFactor());
			}
		}
	}

	protected void changeCircleSizeAction() {
		List<String> choices = new ArrayList<>();
		choices.add("50m (" + getString(R.string.default_string) + ")");
		choices.add("30m");
		choices.add("18m");
		choices.add("10m");
		choices.add(getString(R.string.cancel));
		// ToArray
		String[] array = choices.toArray(new String[0]);

		UiUtils.createAlertDialogBuilder(mAdminActivity)
				.setTitle(R.string.radius_of_control_circles)
				.setItems(array, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int pos) {
						// Positions map to fractions of the 50 m default: 30/50 = 0.6, 18/50 =
						// 0.36, 10/50 = 0.2; position 4 is Cancel and writes nothing.
						if (pos ==0) {
							changeScaleFactor(1.0f);
						} else if (pos == 1) {
							changeScaleFactor(0.6f);
						} else if (pos == 2) {
							changeScaleFactor(0.36f);
						} else if (pos == 3) {
							changeScaleFactor(0.20f);
						}
					}
				}).show();
	}

	private void changeScaleFactor(float newScaleFactor) {
		float oldScaleFactor = mCourse.getScaleFactor();
		// Choosing the size already in use writes nothing.
		if (newScaleFactor == oldScaleFactor) {
			return;
		}
		showProgressHud();
		Map<String, Object> data = new HashMap<>();
		data.put("scaleFactor", newScaleFactor);
		// The course is redrawn after the reload so circles pick up the new scale factor.
		updateAndReloadCourse(data, true, false);
	}

	protected void editCourseName() {
		new LovelyTextInputDialog(mAdminActivity).setTopColorRes(R.color.flat_color_peter_river)
				.setMessage(R.string.edit_course_name)
				.setIcon(R.drawable.ic_info_outline_white_36dp)
				.setConfirmButton(android.R.string.ok, new LovelyTextInputDialog.OnTextInputConfirmListener() {
					@Override
					public void onTextInputConfirmed(String text) {
						// Blank input is ignored, and the rest is trimmed, e.g. "  North  "
						// becomes "North".
						if (text == null || TextUtils.isEmpty(text.trim())) {
							return;
						}
						updateCourseName(text.trim());
					}
				})
				.configureEditText(new ViewConfigurator<EditText>() {
					@Override
					public void configureView(EditText editText) {
						editText.setMaxLines(1);
						editText.setInputType(InputType.TYPE_CLASS_TEXT);
						editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					}
				}).show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void updateCourseName(String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		Map<String, Object> data = new HashMap<>();
		data.put("name", name);
		// No redraw is requested; the course listener updates the title once the written document
		// arrives.
		updateAndReloadCourse(data, false, false);
	}

	private void updateAndReloadCourse(
			@NonNull Map<String, Object> updateData,
			boolean redrawCourse,
			boolean redrawVectorOverlay
	)
	{
		showProgressHud();
		final DocumentReference courseRef = mCourseSnapshot.getReference();
		// The write is followed by a fresh read of the same document, so the success handler gets
		// the stored result; a failure of either step goes to the failure listener.
		courseRef.update(updateData)
				.onSuccessTask(new SuccessContinuation<Void, DocumentSnapshot>() {
					@NonNull
					@Override
					public Task<DocumentSnapshot> then(@Nullable Void aVoid) {
						return courseRef.get();
					}
				})
				.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
					@Override
					public void onSuccess(DocumentSnapshot documentSnapshot) {
						// The progress HUD is hidden on both success and failure.
						hideProgressHud();
						mCourseSnapshot = documentSnapshot;
						mCourse = Course.toObject(mCourseSnapshot);
						// Each flag redraws only its part: the course drawing or, for KML changes,
						// the vector overlay built from the event and the reloaded course.
						if (redrawCourse) {
							redrawCourse();
						}
						if (redrawVectorOverlay) {
							Event event = Event.toObject(mEventSnapshot);
							refreshVectorOverlay(event, mCourse);
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						// Error
						hideProgressHud();
						Log.e("TAG", "Error writing document: " + e);
					}
				});
	}

	protected void importKmlAction() {
		if (!mPaidFeatureAvailable) {
			// KML import needs the paid feature flag taken from the fragment arguments.
			UiUtils.showInfoDialog(getContext(), R.string.info, R.string.organizer_subscription_is_necessary);
			return;
		}
		LovelyStandardDialog dialog = (LovelyStandardDialog) new LovelyStandardDialog(getActivity())
				.setIcon(R.drawable.ic_info_outline_white_36dp)
				.setTopColorRes(R.color.flat_color_peter_river)
				.setTitle(TextUtils.isEmpty(mCourse.getVectorFileUrl()) ? R.string.import_kml_file : R.string.replace_kml_file)
				.setMessage(R.string.import_kml_file_note);
		dialog.setPositiveButton(R.string.select_kml_file, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createChooser();
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	private void createChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any MIME type is accepted so KML or KMZ files can be picked; the file's type is not
		// checked here.
		intent.setType("*/*"); // no restriction
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		Intent chooser = Intent.createChooser(intent, getString(R.string.select_kmz_file));
		startActivityForResult(chooser, REQUEST_OPEN_KML_FILE);
	}

	//  Result of choosing the KMZ or KML file
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Only this fragment's request code with an OK result continues; cancelling the chooser
		// does nothing.
		if (requestCode == REQUEST_OPEN_KML_FILE && resultCode == Activity.RESULT_OK) {
			if (resultData == null) {
				return;
			}
			final Uri uri = resultData.getData();
			if (uri == null) {
				return;
			}
			// KMLをインポートする前にはここで確認する。
			UiUtils.createAlertDialogBuilder(mAdminActivity)
					.setTitle(R.string.confirmation)
					.setMessage(TextUtils.isEmpty(mCourse.getVectorFileUrl()) ? R.string.import_kml_file : R.string.replace_kml_file)
					.setPositiveButton(R.string.import_string, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							uploadAndImportKml(uri);
						}
					})
					.setNegativeButton(R.string.cancel, null).show();
		}
	}

	private void uploadAndImportKml(Uri contentUri) {
		// Files are uploaded under a path built from the event's document id.
		String path = "/events/" + mEventSnapshot.getId();
		FirebaseStorageUtils.uploadFilePromise(mAdminActivity, contentUri, path)
				.done(new DoneCallback<String>() {
					@Override
					public void onDone(String url) {
						Map<String, Object> newData = new HashMap<>();
						// The string the upload resolves with is stored as the course's
						// vectorFileUrl, and the vector overlay is redrawn after the reload.
						newData.put("vectorFileUrl", url);
						updateAndReloadCourse(newData, false, true);
					}
				}).fail(new FailCallback<Exception>() {
			@Override
			public void onFail(Exception e) {
				// An upload failure shows its message and leaves the course unchanged.
				UiUtils.showToast(mAdminActivity, e.getLocalizedMessage());
			}
		});
	}

	protected void removeKmlAction() {
		UiUtils.createAlertDialogBuilder(mAdminActivity)
				.setTitle(R.string.remove_kml_file)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 更新、表示
						Map<String, Object> data = new HashMap<>();
						// FieldValue.delete removes the field from the course document; the reload
						// then redraws the vector overlay.
						data.put("vectorFileUrl", FieldValue.delete());
						updateAndReloadCourse(data, false, true);
					}
				})
				.setNegativeButton(R.string.no, null).show();
	}

	protected abstract void moreButtonAction();

	protected abstract void redrawCourse();

	@Override
	public void onDestroy() {
		// The listeners survive view rebuilds of this retained fragment, so they are removed here
		// rather than in onDestroyView.
		if (mCourseListenerRegistration != null) {
			mCourseListenerRegistration.remove();
		}
		if (mSpotsListenerRegistration != null) {
			mSpotsListenerRegistration.remove();
		}
		super.onDestroy();
	}

	protected abstract void setupRecyclerView(View rootView);
}
