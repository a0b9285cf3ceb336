/*
 * Drives a screen for exporting an event course as a printable PDF map, showing a live map preview
 * under a paper-shaped window alongside a list of print settings. When the map is ready it chains
 * Firestore loads of the event, an optional map document and the subclass's courses, then plots
 * the first course with its spots and tile overlays. Setting dialogs write shared fields that
 * updateMapView turns into the camera view, and that updateList mirrors into the list adapter.
 * exportPdf reads the same fields to size the printed area and hands them to MapExporter, whose
 * callback either opens an in-app preview or a share chooser. Subclasses supply the courses, the
 * course picker, the export permission, the disclaimer and the modification flag.
 */
package jp.co.renrirex.playground.export.pdfmap;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.GeomagneticField;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.maps.android.SphericalUtil;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.PdfUtils;
import jp.co.renrirex.playground.map.BaseMapActivity;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public abstract class BaseExportPdfMapActivity extends BaseMapActivity implements OnMapReadyCallback,
    ExportPdfMapAdapter.OnItemSelectedListener {

  private static final String TAG = "BaseExportPdfMapActivity";
  public static final String KEY_EVENT_ID = "key_event_id";

  /**
   * Filled from the event document in onMapReady; exportPdf reads its name for the credit line.
   */
  protected Event mEvent;
  protected String mEventId;
  protected List<Course> mCourses;
  protected ExportPdfMapAdapter mAdapter;
  /**
   * Candidate map overlays: the country's tile maps are added first, then the event's own map
   * document if one loads. It is never cleared, so a later load appends to it.
   */
  private List<RasterMapOverlay> mRasterMapOverlayList = new ArrayList<>();
  private TransparentHoleOverlayView mHoleOverlayView;
  private FrameLayout mMapContainer;
  /**
   * Currently selected overlay, or null when no candidate exists; setupCourse picks tile overlays
   * from it.
   */
  private RasterMapOverlay mRasterMapOverlay;
  @BindView(R.id.list) RecyclerView mRecyclerView;
  /**
   * Decides whether the menu offers preview or export, and whether the PDF gets the "SAMPLE" text;
   * subclasses settle it in checkExportAvailable.
   */
  protected boolean mAllowsExport;
  private Consts.PaperSizeType mPaperSize;
  /**
   * Denominator of the map scale, so 10000.0 means 1 : 10,000.
   */
  private double mReciprocalScale;
  /**
   * Course opacity as a fraction, e.g. the 70 % dialog choice is stored as 0.7f.
   */
  private float mPurpleAlpha;
  /**
   * Control circle radius in metres; changeCourse resets it from the course's scale factor.
   */
  private float mCircleRadius;
  private boolean mPrintNumbers;
  private boolean mPrintCenterDots;
  /**
   * Distance between magnetic north lines in metres; 0 is what the dialog stores for its hide
   * option.
   */
  private int mMagneticLineInterval;
  private boolean mMagneticNorthUp;

  /**
   * Expects the layout to be set and mRecyclerView bound already, with a map fragment and a
   * FrameLayout map container in it. Resets every print setting to its default, then asks for the
   * map asynchronously, so onMapReady runs later.
   */
  protected void setupViews() {
    getSupportActionBar().setTitle(R.string.pdf_map);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    mPaperSize = Consts.PaperSizeType.A4Portrait;
    mReciprocalScale = 10000.0;
    mPurpleAlpha = 0.7f;
    mCircleRadius = 50.0f;
    mPrintNumbers = true;
    mPrintCenterDots = false;
    mMagneticLineInterval = 500;
    mMagneticNorthUp = false;
    mAllowsExport = false;

    mAdapter = new ExportPdfMapAdapter(this, this);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
        DividerItemDecoration.VERTICAL);
    mRecyclerView.addItemDecoration(dividerItemDecoration);
    mRecyclerView.setAdapter(mAdapter);

    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
        .findFragmentById(R.id.map);
    mapFragment.getMapAsync(this);

    // The hole overlay fills the whole map container; updateMapView sizes its transparent window
    // as a fraction of the container width.
    mHoleOverlayView = new TransparentHoleOverlayView(this);
    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
    mHoleOverlayView.setLayoutParams(layoutParams);
    mMapContainer = (FrameLayout) findViewById(R.id.mapContainer);
    mMapContainer.addView(mHoleOverlayView);
  }

  /**
   * Detaching the adapter lets the RecyclerView drop its reference to it before the activity is
   * destroyed.
   */
  @Override public void onDestroy() {
    if (mRecyclerView != null) {
      mRecyclerView.setAdapter(null);
    }
    super.onDestroy();
  }

  /**
   * Exactly one of the two buttons is visible, chosen from mAllowsExport at the moment the menu is
   * built.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_export_pdf_map, menu);
    menu.findItem(R.id.preview_button).setVisible(!mAllowsExport);
    menu.findItem(R.id.export_button).setVisible(mAllowsExport);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.preview_button) {
      exportPdf(true);
      return true;
    } else if (item.getItemId() == R.id.export_button) {
      exportPdf(false);
      return true;
    } else if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Locks the map to plain panning: zoom, rotate and tilt are off because the view scale is set by
   * code from the chosen paper scale, and a label-free style keeps the preview close to the
   * printed map. mEventId must already be set, because the load chain starts from that event
   * document.
   */
  @Override public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;
    mMap.setIndoorEnabled(false);
    mMap.setBuildingsEnabled(false);
    mMap.setTrafficEnabled(false);
    mMap.setPadding(0, 0, 0, 0);
    UiSettings settings = mMap.getUiSettings();
    settings.setAllGesturesEnabled(false);
    settings.setScrollGesturesEnabled(true);
    settings.setScrollGesturesEnabledDuringRotateOrZoom(true);
    settings.setZoomGesturesEnabled(false);
    settings.setZoomControlsEnabled(false);
    settings.setRotateGesturesEnabled(false);
    settings.setTiltGesturesEnabled(false);
    settings.setCompassEnabled(false);
    settings.setMapToolbarEnabled(false);

    MapStyleOptions mapStyleOptions =
        MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_no_labels);
    mMap.setMapStyle(mapStyleOptions);

    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    // Returning true consumes marker taps, so markers show no info window and the camera does not
    // move.
    mMap.setOnMarkerClickListener(marker -> true);

    KProgressHUD hud = KProgressHUD.create(this)
        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        .setCancellable(false)
        .setDimAmount(0.5f)
        .show();

    // Each step runs only after the previous one succeeds; any failure skips to the fail callback,
    // and the always callback dismisses the progress HUD either way.
    FirestoreUtils.getDocumentPromise(FirestoreUtils.getRootCollection("events").document(mEventId))
        .then(new DonePipe<DocumentSnapshot, DocumentSnapshot, Exception, Void>() {
          @Override public Promise<DocumentSnapshot, Exception, Void> pipeDone(
              DocumentSnapshot eventSnapshot) {
            // The first country tile map becomes the default selection; a map document loaded in
            // the next step replaces it.
            mEvent = Event.toObject(eventSnapshot);
            if (mEvent.getCountry() != null) {
              mRasterMapOverlayList.addAll(
                  MapExportUtils.getTileMapList(mEvent.getCountry().toLowerCase()));
              if (mRasterMapOverlayList.size() > 0) {
                mRasterMapOverlay = mRasterMapOverlayList.get(0);
              }
            }
            if (mEvent.getMap() != null) {
              return FirestoreUtils.getDocumentPromise(
                  FirestoreUtils.getRootCollection("maps").document(mEvent.getMap()));
            }
            // With no map reference the chain continues with a null snapshot, which the next step
            // treats as having no event map.
            return new DeferredObject<DocumentSnapshot, Exception, Void>().resolve(null);
          }
        })
        .then(new DonePipe<DocumentSnapshot, List<Course>, Exception, Void>() {
          @Override public Promise<List<Course>, Exception, Void> pipeDone(
              DocumentSnapshot mapSnapshot) {
            if (mapSnapshot != null && mapSnapshot.exists()) {
              RasterMapOverlay rasterMapOverlay = RasterMapOverlay.toObject(mapSnapshot);
              if (rasterMapOverlay != null) {
                mRasterMapOverlayList.add(rasterMapOverlay);
                mRasterMapOverlay = rasterMapOverlay;
              }
            }
            // The course list comes from the subclass, so each subclass can pick where courses are
            // read from.
            return loadCoursesPromise();
          }
        })
        .then(new DoneCallback<List<Course>>() {
          @Override public void onDone(List<Course> courses) {
            mCourses = courses;
            // With no courses the alert is shown and nothing is plotted, and checkExportAvailable
            // is not called.
            if (mCourses.isEmpty()) {
              UiUtils.showAlertDialog(BaseExportPdfMapActivity.this,
                  "No course has been set.");
              return;
            }

            // Forced so the course is drawn even though nothing has been drawn yet.
            changeCourse(mCourses.get(0), true);
            checkExportAvailable();
          }
        })
        .fail(new FailCallback<Exception>() {
          @Override public void onFail(Exception e) {
            UiUtils.showAlertDialog(BaseExportPdfMapActivity.this, e.getLocalizedMessage());
          }
        })
        .always(new AlwaysCallback<List<Course>, Exception>() {
          @Override public void onAlways(Promise.State state, List<Course> courses,
              Exception e) {
            hud.dismiss();
          }
        });
  }

  /**
   * Fits the preview so the transparent hole covers exactly the ground one printed page covers at
   * the current scale and paper size. The longer paper side takes 90 % of the container width and
   * the other side follows the paper ratio: for a portrait page 7 inches wide and 10 high in a
   * 1000 px container, the hole is 630 by 900 px.
   */
  private void updateMapView() {
    if (mMap == null) {
      return;
    }

    float mapAreaWidthPixels = mMapContainer.getWidth();

    float mapWidthInch = MapExportUtils.getMapWidthInch(mPaperSize);
    float mapHeightInch = MapExportUtils.getMapHeightInch(mPaperSize);

    float holeWidth;
    float holeHeight;
    if (mapWidthInch > mapHeightInch) {
      holeWidth = mapAreaWidthPixels * 0.9f;
      holeHeight = holeWidth * mapHeightInch / mapWidthInch;
    } else {
      holeHeight = mapAreaWidthPixels * 0.9f;
      holeWidth = holeHeight * mapWidthInch / mapHeightInch;
    }

    float latMeters = MapExportUtils.getMapLatitudeMeters((float) mReciprocalScale, mPaperSize);
    float lngMeters = MapExportUtils.getMapLongitudeMeters((float) mReciprocalScale, mPaperSize);

    // Both ratios use the container width as the base, matching the value used in the offsets
    // below.
    float holeRatioWidth = holeWidth / mapAreaWidthPixels;
    float holeRatioHeight = holeHeight / mapAreaWidthPixels;
    mHoleOverlayView.setHoleRect(holeRatioWidth, holeRatioHeight);

    LatLng mapCenter = mMap.getCameraPosition().target;
    // The ground span of the paper is scaled up by container size over hole size, so the camera
    // shows more than one page and the page fills only the hole: with latMeters 2000, container
    // 1000 and hole 900 px, each offset is about 1111 m.
    LatLng mapTop =
        SphericalUtil.computeOffset(mapCenter, latMeters * mapAreaWidthPixels / holeHeight / 2.0, 0);
    LatLng mapBottom =
        SphericalUtil.computeOffset(mapCenter, latMeters * mapAreaWidthPixels / holeHeight / 2.0, 180);
    LatLng mapRight =
        SphericalUtil.computeOffset(mapTop, lngMeters * mapAreaWidthPixels / holeWidth / 2.0, 90);
    LatLng mapLeft =
        SphericalUtil.computeOffset(mapBottom, lngMeters * mapAreaWidthPixels / holeWidth / 2.0, 270);
    // South-west and north-east corners are built from the offset points so the bounds are centred
    // on the current camera target.
    LatLngBounds bounds = new LatLngBounds(mapLeft, mapRight);

    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

    // Stays 0 for true north, so the bearing below resets any earlier rotation.
    float magneticDeclination = 0.0f;
    if (mMagneticNorthUp) {
      GeomagneticField geomagneticField =
          new GeomagneticField((float) mapCenter.latitude, (float) mapCenter.longitude, 0.0f,
              System.currentTimeMillis());
      magneticDeclination = geomagneticField.getDeclination();
    }

    CameraPosition cameraPosition = mMap.getCameraPosition();
    // Normalises the declination into 0 to 360 degrees: -7.5 becomes (-7.5 + 360) % 360 = 352.5,
    // and 5 stays 5.
    CameraPosition positionAndBearing = new CameraPosition.Builder(cameraPosition).bearing(
        ((magneticDeclination % 360) + 360) % 360).build();
    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(positionAndBearing));
  }

  abstract protected Promise<List<Course>, Exception, Void> loadCoursesPromise();

  /**
   * Skips a course with the same id as the current one unless force is true; selecting a map calls
   * this with force to rebuild the overlays. The map is cleared before validation, so an invalid
   * course leaves an empty map and an alert.
   */
  protected void changeCourse(final Course course, final boolean force) {
    if (course == null) {
      return;
    }
    if (!force) {
      if (mCourse != null && course.getId().equals(mCourse.getId())) {
        return;
      }
    }

    mMap.clear();

    mCourse = course;

    if (!mCourse.isValid()) {
      UiUtils.showAlertDialog(this, getString(R.string.course_not_set_correctly)
          + "\n"
          + mCourse.getValidationErrorMessage(this));
      return;
    }

    // The radius follows the course's scale factor, e.g. a factor of 1.2 gives 60 m; this
    // overrides any radius picked earlier in the dialog.
    mCircleRadius = mCourse.getScaleFactor() * 50.0f;
    updateList();
    setupCourse();
  }

  /**
   * Reads every spot of the event, plots them, centres the view on them, then adds the background
   * tiles for the selected overlay. Skips the work when the activity is finishing, since the async
   * callbacks would touch a closing screen.
   */
  private void setupCourse() {
    if (isFinishing()) {
      return;
    }

    final KProgressHUD hud = KProgressHUD.create(this)
        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        .setCancellable(false)
        .setDimAmount(0.5f)
        .show();

    FirestoreUtils.getRootCollection("events")
        .document(mEventId)
        .collection("spots")
        .get()
        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
          @Override public void onSuccess(QuerySnapshot querySnapshot) {
            if (!isFinishing()) {
              hud.dismiss();
            }

            // Spots are keyed by their document id; a repeated id would replace the earlier entry.
            Map<String, SpotData> spotMap = new HashMap<>();
            for (DocumentSnapshot ds : querySnapshot.getDocuments()) {
              final SpotData spot = SpotData.toObject(ds);
              spotMap.put(ds.getId(), spot);
            }

            initializeSpots(spotMap);

            // Zooming to the spots comes first because updateMapView keeps the camera target as
            // the page centre and only recomputes the extent.
            zoomToFitSpots(false);
            updateMapView();

            if (mRasterMapOverlay == null) {
              // no raster map selected: use the tile overlays of the course and event
              MapUtils.setupTileOverlays(BaseExportPdfMapActivity.this, mMap, mCourse, mEvent);
            } else if (mRasterMapOverlay.isTmsType()) {
              MapUtils.addTileOverlay(BaseExportPdfMapActivity.this, mMap,
                  mRasterMapOverlay, -1.0f);
            } else if (mRasterMapOverlay.isKmzType()) {
              // A KMZ overlay is fetched as a file first; the selection is checked again on
              // arrival because it can change while the download runs.
              MapUtils.getKmzFileTask(BaseExportPdfMapActivity.this, mRasterMapOverlay)
                  .addOnSuccessListener(new OnSuccessListener<File>() {
                    @Override public void onSuccess(File file) {
                      if (file == null || mRasterMapOverlay == null) {
                        return;
                      }
                      try {
                        MapUtils.loadKmzTile(BaseExportPdfMapActivity.this, mMap,
                            mRasterMapOverlay.getId(), file, false);
                      } catch (Exception e) {
                        Toast.makeText(BaseExportPdfMapActivity.this, e.getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                      }
                    }
                  })
                  .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(Exception e) {
                      Toast.makeText(BaseExportPdfMapActivity.this, e.getLocalizedMessage(),
                          Toast.LENGTH_LONG).show();
                    }
                  });
            }
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override public void onFailure(Exception e) {
            if (!isFinishing()) {
              hud.dismiss();
            }
            UiUtils.showAlertDialog(BaseExportPdfMapActivity.this, e.getLocalizedMessage());
          }
        });
  }

  abstract protected void checkExportAvailable();

  /**
   * Pushes every print setting into the adapter so the list mirrors the fields; missing course or
   * map names show as empty strings.
   */
  protected void updateList() {
    mAdapter.setCourseName(mCourse != null ? mCourse.getName() : "");
    mAdapter.setPaperSize(mPaperSize);
    mAdapter.setReciprocalScale(mReciprocalScale);
    mAdapter.setMapName(mRasterMapOverlay != null ? mRasterMapOverlay.getName() : "");
    mAdapter.setMagneticNorthUp(mMagneticNorthUp);
    mAdapter.setCourseOpacity(mPurpleAlpha);
    mAdapter.setCircleRadius(mCircleRadius);
    mAdapter.setShowCenterDots(mPrintCenterDots);
    mAdapter.setShowNumbers(mPrintNumbers);
    mAdapter.setMagneticLineInterval(mMagneticLineInterval);
  }

  /**
   * Each list row position opens its matching setting dialog; any position outside 0 to 9 does
   * nothing.
   */
  @Override public void onItemSelected(int position) {
    if (position == 0) {
      // select course
      showCourseSelectDialog();
    } else if (position == 1) {
      // paper size
      showPaperSizeSelectDialog();
    } else if (position == 2) {
      // scale
      showReciprocalScaleSelectDialog();
    } else if (position == 3) {
      // map
      showMapSelectDialog();
    } else if (position == 4) {
      // reference of north
      showNorthReferenceSelectDialog();
    } else if (position == 5) {
      // opacity of course
      showCourseOpacitySelectDialog();
    } else if (position == 6) {
      // radius of circle
      showCircleRadiusSelectDialog();
    } else if (position == 7) {
      // center dot of circle
      showPrintCenterDotsSelectDialog();
    } else if (position == 8) {
      // circle number
      showPrintNumbersSelectDialog();
    } else if (position == 9) {
      // Magnetic north line interval
      showMagneticLineIntervalSelectDialog();
    }
  }

  abstract protected void showCourseSelectDialog();

  private void showPaperSizeSelectDialog() {
    // The dialog rows are built in this order, so the tapped index picks the paper size directly
    // from the array.
    final Consts.PaperSizeType[] paperSizeList = {
        Consts.PaperSizeType.A3Landscape, Consts.PaperSizeType.A3Portrait,
        Consts.PaperSizeType.B4JisLandscape, Consts.PaperSizeType.B4JisPortrait,
        Consts.PaperSizeType.A4Landscape, Consts.PaperSizeType.A4Portrait,
        Consts.PaperSizeType.B5JisLandscape, Consts.PaperSizeType.B5JisPortrait
    };
    List<String> paperSizeNames = new ArrayList<>();
    for (Consts.PaperSizeType type : paperSizeList) {
      String name = PdfUtils.getPaperSizeName(this, type);
      paperSizeNames.add(name);
    }
    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.paper_size)
        .setItems(paperSizeNames.toArray(new String[] {}), (dialogInterface, i) -> {
          // Paper size changes the page extent, so the preview is refitted as well as the list
          // being refreshed.
          mPaperSize = paperSizeList[i];
          updateMapView();
          updateList();
        }).show();
  }

  private void showReciprocalScaleSelectDialog() {
    // Scale denominators; the labels use US digit grouping regardless of device locale, e.g. 16667
    // is shown as "1 : 16,667".
    final int[] scaleItems = {
        50000, 40000, 30000, 25000, 20000, 16667, 15000, 12500, 10000, 8333, 7500, 6000, 5000, 4000,
        3000, 2500, 2000, 1500, 1000, 750, 500
    };
    List<String> scaleNames = new ArrayList<>();
    for (int scaleItem : scaleItems) {
      scaleNames.add("1 : " + NumberFormat.getNumberInstance(Locale.US).format(scaleItem));
    }

    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.scale)
        .setItems(scaleNames.toArray(new String[] {}), (dialogInterface, i) -> {
          mReciprocalScale = scaleItems[i];
          updateMapView();
          updateList();
        }).show();
  }

  private void showMapSelectDialog() {
    // With one map or none there is nothing to choose, so no dialog opens.
    if (mRasterMapOverlayList.size() <= 1) {
      return;
    }

    List<String> mapNames = new ArrayList<>();
    for (RasterMapOverlay map : mRasterMapOverlayList) {
      mapNames.add(map.getName());
    }
    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.map)
        .setItems(mapNames.toArray(new String[] {}), (dialogInterface, i) -> {
          mRasterMapOverlay = mRasterMapOverlayList.get(i);
          // Forcing a redraw of the current course clears the map and reloads spots and overlays
          // with the new map.
          changeCourse(mCourse, true);
        }).show();
  }

  private void showNorthReferenceSelectDialog() {
    String[] items = {
        getString(R.string.true_north), getString(R.string.magnetic_north)
    };
    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.north_reference)
        .setItems(items, (dialogInterface, i) -> {
          // Index 0 is true north; any other choice turns on magnetic north up, which
          // updateMapView turns into a map rotation.
          mMagneticNorthUp = (i != 0);
          updateMapView();
          updateList();
        }).show();
  }

  private void showCourseOpacitySelectDialog() {
    final int[] opacityItems = {
        100, 90, 80, 70, 60, 50, 0
    };
    List<String> opacityNames = new ArrayList<>();
    for (int opacityItem : opacityItems) {
      opacityNames.add(opacityItem + " %");
    }
    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.course_opacity)
        .setItems(opacityNames.toArray(new String[] {}), (dialogInterface, i) -> {
          // Converts the percentage to a fraction; the 0 % row hides the course colour entirely.
          mPurpleAlpha = opacityItems[i] * 0.01f;
          updateList();
        }).show();
  }

  private void showCircleRadiusSelectDialog() {
    final int[] radiusItems = {
        120, 80, 50, 30, 18, 10
    };
    List<String> radiusNames = new ArrayList<>();
    for (int radiusItem : radiusItems) {
      radiusNames.add(radiusItem + " m");
    }
    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.radius_of_control_circles)
        .setItems(radiusNames.toArray(new String[] {}), (dialogInterface, i) -> {
          // Only the list is refreshed here; the preview map is not redrawn for radius, dots,
          // numbers or line changes.
          mCircleRadius = radiusItems[i];
          updateList();
        }).show();
  }

  private void showPrintCenterDotsSelectDialog() {
    String[] items = {
        getString(R.string.show), getString(R.string.hide)
    };
    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.circle_center_dots)
        .setItems(items, (dialogInterface, i) -> {
          // Row 0 is the show option, so any other row turns dots off; the same layout applies to
          // the numbers dialog.
          mPrintCenterDots = (i == 0);
          updateList();
        }).show();
  }

  private void showPrintNumbersSelectDialog() {
    String[] items = {
        getString(R.string.show), getString(R.string.hide)
    };
    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.control_numbers)
        .setItems(items, (dialogInterface, i) -> {
          mPrintNumbers = (i == 0);
          updateList();
        }).show();
  }

  private void showMagneticLineIntervalSelectDialog() {
    final int[] intervalItems = {
        1000, 750, 500, 300, 250, 200, 150, 120, 100
    };
    List<String> intervalNames = new ArrayList<>();
    // The extra hide row sits at index 0, so the interval array is read one index earlier.
    intervalNames.add(getString(R.string.hide));
    for (int intervalItem : intervalItems) {
      intervalNames.add(intervalItem + " m");
    }

    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.distance_between_magnetic_north_lines)
        .setItems(intervalNames.toArray(new String[] {}), (dialogInterface, i) -> {
          // For example row 3 gives intervalItems[2] = 500 m, and row 0 stores 0.
          mMagneticLineInterval = (i == 0) ? 0 : intervalItems[i - 1];
          updateList();
        }).show();
  }

  /**
   * Needs a chosen course with its spots and a signed-in user; otherwise it only shows a dialog.
   * Unlike updateMapView, the bounds here are exactly one page of ground centred on the camera
   * target, e.g. latMeters 2000 gives 1000 m north and south of the centre.
   */
  private void exportPdf(boolean isPreview) {
    if (mCourse == null || mAllSpots == null) {
      UiUtils.showAlertDialog(this, getString(R.string.info),
          getString(R.string.course_not_set));
      return;
    }

    if (!CurrentUserInfo.getInstance().isIdentified()) {
      UiUtils.showInfoDialog(this, getString(R.string.info), getString(R.string.login_required));
      return;
    }

    final float latMeters =
        MapExportUtils.getMapLatitudeMeters((float) mReciprocalScale, mPaperSize);
    final float lngMeters =
        MapExportUtils.getMapLongitudeMeters((float) mReciprocalScale, mPaperSize);

    LatLng mapCenter = mMap.getCameraPosition().target;
    LatLng mapTop = SphericalUtil.computeOffset(mapCenter, latMeters / 2, 0);
    LatLng mapBottom = SphericalUtil.computeOffset(mapCenter, latMeters / 2, 180);
    LatLng mapRight = SphericalUtil.computeOffset(mapTop, lngMeters / 2, 90);
    LatLng mapLeft = SphericalUtil.computeOffset(mapBottom, lngMeters / 2, 270);
    LatLngBounds bounds = new LatLngBounds(mapLeft, mapRight);

    final String eventUrl = "https://app.orienteering-events.example/events/" + mEventId;
    // The credit line combines the app version string, the current local time, the event and
    // course names and a short paper size name.
    final String creditText = "Created by " + Strings.getAppVersionString(this)
        + " on " + DateFormat.format("yyyy-MM-dd 'at' HH:mm", new Date())
        + ". " + mEvent.getName() + " " + mCourse.getName()
        + " [" + PdfUtils.getPaperSizeShortName(mPaperSize) + "]";

    // generate PDF
    GeomagneticField geomagneticField =
        new GeomagneticField((float) mapCenter.latitude, (float) mapCenter.longitude, 0.0f,
            System.currentTimeMillis());
    final KProgressHUD hud = KProgressHUD.create(this)
        .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
        .setLabel("Creating PDF...")
        .setMaxProgress(100)
        .show();
    // Starts the bar at 1 % so it shows activity before the first progress report arrives.
    hud.setProgress(1);
    new MapExporter(this, mPaperSize, bounds, mReciprocalScale, mRasterMapOverlay, mCourse,
        mAllSpots).createPdf(mMagneticLineInterval, geomagneticField.getDeclination(),
        mMagneticNorthUp, mPrintNumbers, mPurpleAlpha, mCircleRadius, mPrintCenterDots,
        eventUrl, getDisclaimerText(), creditText, mAllowsExport ? null : "SAMPLE",
        allowsModification(), new MapExporter.Callback() {
          // Progress arrives as a fraction and is converted to the HUD's 0 to 100 range; updates
          // are dropped once the activity is finishing or the HUD is gone.
          @Override public void onProgress(float progress) {
            if (!isFinishing() && hud.isShowing()) {
              hud.setProgress((int) (progress * 100));
            }
          }

          @Override public void onDone(File file, Exception e) {
            if (!isFinishing() && hud.isShowing()) {
              hud.dismiss();
            }
            // Success needs both a file and no exception; otherwise the exception message, or
            // "error" when there is none, is shown.
            if (file != null && e == null) {
              if (isPreview) {
                previewPdf(file);
              } else {
                sharePdf(file);
              }
            } else {
              String message = "error";
              if (e != null) {
                message = e.getMessage();
              }
              UiUtils.showAlertDialog(BaseExportPdfMapActivity.this, "Error", message);
            }
          }
        });
  }

  abstract protected boolean allowsModification();

  protected abstract String getDisclaimerText();

  /**
   * Shares the PDF through a content URI from FileProvider, wrapped in a chooser. Every activity
   * that resolves the chooser intent is granted URI permission first, so whichever target is
   * picked can open the file.
   */
  private void sharePdf(File pdfFile) {
    Uri pdfUri = FileProvider.getUriForFile(BaseExportPdfMapActivity.this, "jp.co.renrirex.playground.fileprovider", pdfFile);
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("application/pdf");
    intent.putExtra(Intent.EXTRA_SUBJECT, "PdfFile");
    intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Intent shareIntent = Intent.createChooser(intent, "Send File");
    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo resolveInfo : resInfoList) {
      final String packageName = resolveInfo.activityInfo.packageName;
      grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    startActivity(shareIntent);
  }

  /**
   * Opens the in-app preview, passing the PDF's absolute path under the "key_pdf_path" extra.
   */
  private void previewPdf(File pdfFile) {
    Intent intent = new Intent(this, PreviewPdfActivity.class);
    intent.putExtra("key_pdf_path", pdfFile.getAbsolutePath());
    startActivity(intent);
  }
}
