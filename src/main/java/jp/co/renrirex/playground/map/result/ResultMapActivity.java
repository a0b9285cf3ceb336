/*
 * Shows one finished activity on a Google map, taking the activity id, user id and test flag from
 * the intent extras and fetching the map asynchronously. When the map is ready it is styled,
 * marker and info-window listeners are set, and then the activity document is loaded from
 * Firestore. The loaded document drives two steps: setupRoute draws the recorded location points
 * as a multi-colour polyline with a five-row pace legend, and setupCourse in the base class
 * receives the event, category and course ids. setupVisits turns the visits subcollection into
 * Punch objects, matched against the start, finish and spot data held by the base class. Fields
 * such as mMap, mActivityRef and mActivitySnapshot come from the base class, and onMapReady relies
 * on mActivityRef having been assigned in onCreate.
 */
package jp.co.renrirex.playground.map.result;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.SpotDetailDialogFragment;
import jp.co.renrirex.playground.map.TextAndImageInfoWindowAdapter;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class ResultMapActivity extends ResultBaseActivity implements OnMapReadyCallback {
    private static final String TAG = "ResultActivity";

    /**
     * Intent extra keys; KEY_IS_TEST picks the test or live activities collection through
     * FirestoreUtils.getActivitiesCollection.
     */
    public static final String KEY_ACTIVITY_ID = "key_activity_id";
    public static final String KEY_USER_ID = "key_user_id";
    public static final String KEY_IS_TEST = "key_is_test";

    /**
     * Pace legend container; showSpeedView needs at least five child LinearLayouts, each with a
     * TextView as its first child.
     */
    @BindView(R.id.speed_view) LinearLayout mSpeedView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_map);
        ButterKnife.bind(this);
        final Bundle extras = getIntent().getExtras();
        mActivityId = extras.getString(KEY_ACTIVITY_ID);
        mUserId = extras.getString(KEY_USER_ID);
        mIsTest = extras.getBoolean(KEY_IS_TEST);
        // Both ids are required; a missing one aborts creation with IllegalArgumentException,
        // while the test flag defaults to false when absent.
        if (mActivityId == null || mUserId == null) {
            throw new IllegalArgumentException("Must pass extras");
        }
        final SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
        // Map setup and data loading continue in onMapReady once the fragment's map is available.
        mapFragment.getMapAsync(this);
        // Document for this activity, read by setupActivity, setupRoute and setupVisits.
        mActivityRef = FirestoreUtils.getActivitiesCollection(mIsTest).document(mActivityId);
    }

    @Override
    public void onMapReady(@NonNull final GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.setPadding(0, 0, 0, 0);
        // Raw-resource style without map labels, so only the route and markers stand out.
        final MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_no_labels);
        mMap.setMapStyle(style);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The adapter renders text and an image in the info window, so it must be redrawn once a
        // spot image file exists.
        mMap.setInfoWindowAdapter(new TextAndImageInfoWindowAdapter(ResultMapActivity.this));
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Markers carry their Spot as the tag; a marker without one returns false and gets
                // the map's default click handling.
                final Spot spot = (Spot) marker.getTag();
                if (spot == null) {
                    return false;
                }
                // Shown at once with whatever the spot has; each download path calls
                // showInfoWindow again so the adapter redraws with the image.
                marker.showInfoWindow();
                try {
                    // The downloaded file is cached on the Spot, so each spot's image is fetched
                    // at most once after a success.
                    if (spot.getImageFile() == null) {
                        final String urlStr = spot.getImageUrl();
                        if (urlStr != null) {
                            // Cloud Storage URLs with this bucket prefix are downloaded by
                            // FirebaseStorage straight into a temp file.
                            if (urlStr.startsWith("gs://storage-bucket.example")) {
                                // createTempFile can throw IOException, which the outer catch
                                // handles, leaving the image unset.
                                final File localFile = File.createTempFile("image", ".jpg");
                                FirebaseStorage.getInstance()
                                        .getReferenceFromUrl(urlStr)
                                        .getFile(localFile)
                                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                            @Override
                                            public void onSuccess(final FileDownloadTask.TaskSnapshot taskSnapshot) {
                                                spot.setImageFile(localFile);
                                                marker.showInfoWindow();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            // A failed download leaves the image file null, so the
                                            // next tap on the marker tries again.
                                            @Override
                                            public void onFailure(@NonNull final Exception exception) {
                                                // エラーでも何もしない
                                            }
                                        });
                            } else if (urlStr.startsWith("http://") ||urlStr.startsWith("https://")) {
                                new AsyncTask<String, Void, Bitmap>() {
                                    @Override
                                    protected Bitmap doInBackground(final String... params) {
                                        // Returns null when opening, reading or decoding the
                                        // stream throws.
                                        Bitmap bmp = null;
                                        try {
                                            final URL url = new URL(urlStr);
                                            // FirebasePerfUrlConnection.openStream opens the URL
                                            // and records it as a Firebase Performance network
                                            // trace.
                                            final InputStream in = FirebasePerfUrlConnection.openStream(url);
                                            bmp = BitmapFactory.decodeStream(in);
                                            in.close();
                                        } catch (final Exception e) {
                                            Log.d(TAG, "Exception 1, Something went wrong!");
                                            e.printStackTrace();
                                        }
                                        return bmp;
                                    }

                                    @Override
                                    protected void onPostExecute(final Bitmap bmp) {
                                        // Runs on the main thread; when bmp is null, compress
                                        // throws, the catch logs it, and the spot keeps no image.
                                        try {
                                            final File file = File.createTempFile("image", ".jpg");
                                            final FileOutputStream output = new FileOutputStream(file);
                                            // JPEG quality 80 of 100.
                                            bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
                                            output.close();
                                            spot.setImageFile(file);
                                            marker.showInfoWindow();
                                        } catch (final Exception e) {
                                            Log.d(TAG, "Exception 2, Something went wrong!");
                                            e.printStackTrace();
                                        }
                                    }
                                }.execute();
                            }
                        }
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                // True consumes the click, so the map's default camera move and info window
                // handling do not run on top of this one.
                return true;
            }
        });
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                // Only markers tagged with a Spot open the detail dialog.
                final Spot spot = (Spot) marker.getTag();
                if (spot == null) {
                    return;
                }
                final SpotDetailDialogFragment dlg = new SpotDetailDialogFragment();
                dlg.setSpot(spot);
                dlg.show(getSupportFragmentManager(), "Spot");
            }
        });
        // Called after all listeners are set, so markers drawn from loaded data already have their
        // click handling.
        setupActivity();
    }

    private void setupActivity() {
        mActivityRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void onComplete(@NonNull final Task<DocumentSnapshot> task) {
                // A failed read or a missing document shows an alert, and neither route nor course
                // is drawn.
                if (!task.isSuccessful()) {
                    UiUtils.showAlertDialog(ResultMapActivity.this, "Failed to get data");
                    return;
                }
                final DocumentSnapshot snapshot = task.getResult();
                if (!snapshot.exists()) {
                    UiUtils.showAlertDialog(ResultMapActivity.this, "Failed to get data");
                    return;
                }
                // Stored before setupRoute and setupCourse run so that they and the base class can
                // read the activity fields.
                mActivitySnapshot = snapshot;
                setupRoute();
                final String eventId = mActivitySnapshot.getString("event");
                final String categoryId = mActivitySnapshot.getString("category");
                final String courseId = mActivitySnapshot.getString("course");
                setupCourse(eventId, categoryId, courseId);
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void setupRoute() {
        // Sorted by timestamp so the polyline follows the order of travel and each bearing is
        // measured between consecutive points.
        mActivityRef.collection("locationPoints")
                .orderBy("timestamp")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull final Task<QuerySnapshot> task) {
                        // A failed query leaves the map without a route and the legend hidden,
                        // with no message.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // The total point count decides whether the route is thinned below.
                        final int count = task.getResult().getDocuments().size();
                        final List<Location> locations = new ArrayList<>();
                        // staleLocation is the previous point, whether or not it was kept, and
                        // staleBearing is the bearing of the previous segment.
                        Location staleLocation = null;
                        float staleBearing = 0f;
                        for (final DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                            final GeoPoint geoPoint = snapshot.getGeoPoint("location");
                            final Double speed = snapshot.getDouble("speed");
                            // Every point is expected to have location and timestamp fields; speed
                            // is optional and stays unset when missing.
                            final Date date = snapshot.getTimestamp("timestamp").toDate();
                            final Location loc = new Location("location");
                            loc.setLatitude(geoPoint.getLatitude());
                            loc.setLongitude(geoPoint.getLongitude());
                            if (speed != null) {
                                loc.setSpeed(speed.floatValue());
                            }
                            loc.setTime(date.getTime());
                            boolean needPolyline = true;
                            // Above 1200 points a point is dropped when its heading differs from
                            // the previous segment's by under 6 degrees. For example, 90 then 93
                            // gives 3 and the point is dropped, while 90 then 100 keeps it. The
                            // first point never has a previous point, so it is always kept.
                            if (count > 1200) { // 追加する点数を絞る
                                if (staleLocation != null) {
                                    // 絞り込む条件判定のために角度を計算
                                    final float bearing = staleLocation.bearingTo(loc);
                                    if (Math.abs(bearing - staleBearing) < 6) {
                                        // 6°未満の角度の変化はいらない
                                        needPolyline = false;
                                    } else if (354 < Math.abs(bearing - staleBearing)) {
                                        // 一周して戻ってくるのもいらない
                                        needPolyline = false;
                                    }
                                    // Updated even for dropped points, so each test compares
                                    // adjacent raw segments and does not measure from the last
                                    // kept point.
                                    staleBearing = bearing;
                                }
                                staleLocation = loc;
                            }
                            if (needPolyline) {
                                locations.add(loc);
                            }
                        }
                        // With no points there is no polyline and the speed legend is not shown.
                        if (locations.size() > 0) {
                            drawPolyline(locations);
                        }
                    }
                });
    }

    private void drawPolyline(final List<Location> locations) {
        // MapUtils draws the route and returns the speed-to-colour entries it used, and these feed
        // the legend.
        final List<Map.Entry<Float, Integer>> speedMap = MapUtils.drawMultiColorPolyline(this, mMap, locations);
        showSpeedView(speedMap);
    }

    private void showSpeedView(final List<Map.Entry<Float, Integer>> speedMap) {
        // Without entries the legend view is left as it is and never made visible.
        if (speedMap == null || speedMap.size() == 0) {
            return;
        }
        // Sorts descending, so the legend runs from fastest at the top to slowest at the bottom.
        Collections.sort(speedMap, new Comparator<Map.Entry<Float, Integer>>() {
            @Override
            public int compare(final Map.Entry<Float, Integer> o1, final Map.Entry<Float, Integer> o2) {
                return o2.getKey().compareTo(o1.getKey());
            }
        });
        // Five rows sample the sorted list at 0, 1/4, 1/2, 3/4 and the end using integer index
        // (n-1)*i/4. For example, n=9 gives indices 0, 2, 4, 6 and 8, and n=1 repeats index 0 five
        // times.
        for (int i = 0; i < 5; i++) {
            final Map.Entry<Float, Integer> entry = speedMap.get((speedMap.size() - 1) * i / 4);
            final float speed = entry.getKey();
            final int color = entry.getValue();
            final String speedStr;
            // The key is taken as metres per second and turned into seconds per km. For example,
            // 2.5 gives 1000/2.5=400 s, shown as 6'40" / km; at or below 0.1 the pace shows as
            // dashes.
            if (speed > 0.1) {
                final int time = (int) (1000 / speed);
                speedStr = String.format("%d\'%02d\" / km", time / 60, time % 60);
            } else {
                speedStr = "--\'--\" / km";
            }
            // Row i of the legend gets the sampled colour as its background and the pace text in
            // its first child.
            final LinearLayout line = (LinearLayout) mSpeedView.getChildAt(i);
            final TextView speedView = (TextView) line.getChildAt(0);
            line.setBackgroundColor(color);
            speedView.setText(speedStr);
        }
        mSpeedView.setVisibility(View.VISIBLE);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void setupVisits() {
        mActivityRef.collection("visits")
                .orderBy("timestamp")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(@NonNull final QuerySnapshot querySnapshot) {
                        // The list is replaced before the empty check, so an empty result still
                        // leaves a non-null, empty mPunches.
                        mPunches = new ArrayList<>(querySnapshot.size());
                        if (querySnapshot == null || querySnapshot.size() == 0) {
                            return;
                        }
                        for (final QueryDocumentSnapshot snapshot : querySnapshot) {
                            final GeoPoint geoPoint = snapshot.getGeoPoint("location");
                            // Unboxed to a primitive, so every visit document needs a distance
                            // value.
                            final double distance = snapshot.getDouble("distance");
                            final String spotId = snapshot.getString("spot");
                            final String type = snapshot.getString("type");
                            final Object skipped = snapshot.get("skipped");
                            // Counts as skipped only when the field is stored as Boolean true; if
                            // it is absent or of another type, it is not skipped.
                            final boolean isSkipped = skipped instanceof Boolean && ((boolean) skipped);
                            final Spot spot;
                            // The type picks the spot: start and finish use the base class's fixed
                            // spots, and any other type looks up the spot id in mSpotsDict. Visits
                            // whose spot is not found are dropped, so the spot data must already
                            // be loaded when this runs.
                            if ("start".equals(type)) {
                                spot = mStartSpot;
                            } else if ("finish".equals(type)) {
                                spot = mFinishSpot;
                            } else {
                                spot = mSpotsDict.get(spotId);
                            }
                            if (spot == null) {
                                continue;
                            }
                            final Location loc = MapUtils.toLocation(geoPoint);
                            final Date date = snapshot.getTimestamp("timestamp").toDate();
                            final Long numberValue = snapshot.getLong("number");
                            // A missing number, like a missing split below, becomes 0.
                            final int number = numberValue != null ? numberValue.intValue() : 0;
                            final Punch punch = new Punch(spot, number, loc, distance, date, isSkipped);
                            final Long splitSecsValue = snapshot.getLong("split");
                            final int splitSecs = splitSecsValue != null ? splitSecsValue.intValue() : 0;
                            punch.setSplitSecs(splitSecs);
                            // The pause option comes from the spot, while the pause start and end
                            // dates come from the visit document.
                            punch.setPause(spot.getPauseOption());
                            punch.setPauseStartDate(snapshot.getDate("pauseStartDate"));
                            punch.setPauseEndDate(snapshot.getDate("pauseEndDate"));
                            final String imageUrl = snapshot.getString("imageUrl");
                            // An empty or missing imageUrl leaves the punch's image URL unset.
                            if (!TextUtils.isEmpty(imageUrl)) {
                                punch.setImageUrl(imageUrl);
                            }
                            // Keeps the visit's document reference on the punch, tying it back to
                            // its Firestore document.
                            punch.setVisitRef(snapshot.getReference());
                            mPunches.add(punch);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull final Exception e) {
                        // Failure shows an alert and leaves mPunches as it was before this call.
                        UiUtils.showAlertDialog(ResultMapActivity.this, "Failed to get data");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Only delegates; no extra cleanup happens here.
        super.onDestroy();
    }

}
