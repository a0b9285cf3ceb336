/*
 * Shows one user's saved result for a sustained activity on a map, with likes, comments, a score
 * breakdown and the option to attach photos to visits. Loading is a chain of steps: onCreate asks
 * for the map, onMapReady calls setupActivity, which reads the activity document. setupCourse then
 * loads the event, category, course, spots and map overlays in order, and setupVisits turns the
 * stored visits into punches. Later steps read fields set by earlier ones: mActivitySnapshot,
 * mCourse, mSpotsDict and mPunches. A photo is attached in three steps: a list click records
 * mSelectedPunch, a picker runs, and onActivityResult passes the bitmap to uploadImage.
 */
package jp.co.renrirex.playground.map.result;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.like.LikeButton;
import com.like.OnLikeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.ImageDialogFragment;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.comment.CommentListActivity;
import jp.co.renrirex.playground.map.like.ActivityLikeUserListActivity;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Quiz;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.DotLine;
import jp.co.renrirex.playground.map.symbol.MarkerSpot;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.user.UserActivity;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.NonScrollListView;
import jp.co.renrirex.playground.util.ResultUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Implements the map-ready callback because every Firestore read starts from onMapReady, so the
 * markers, lines and overlays always have a map to be drawn on.
 */
public class SustainedResultActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "ResultActivity";

    /**
     * Request code for the system photo picker used on API 33 and above. onActivityResult matches
     * it; results from ImagePicker are recognised through ImagePicker.shouldHandle instead.
     */
    private static final int PHOTO_PICKER_REQUEST_CODE = 1001;

    /**
     * Request code for the combined camera and storage permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE = 22;

    /**
     * Intent extra naming the activity document id under COLLECTION_ACTIVITIES; onCreate requires
     * it.
     */
    public static final String KEY_ACTIVITY_ID = "key_activity_id";

    /**
     * Intent extra naming the user who owns the result. It is used for the name label, for the
     * ownership checks in isMyResult and deleteResult, and for the quiz dialog.
     */
    public static final String KEY_USER_ID = "key_user_id";

    /**
     * Root Firestore collection that holds the activity documents opened by this screen.
     */
    public static final String COLLECTION_ACTIVITIES = "sustainedActivities";

    @BindView(R.id.comment_image_view)
    ImageView mCommentImageView;

    @BindView(R.id.like_button)
    LikeButton mLikeButton;

    @BindView(R.id.num_likes_text)
    TextView mLikeCountView;

    @BindView(R.id.num_comments_text)
    TextView mCommentCountView;

    @BindView(R.id.name_text)
    TextView mNameLabel;

    @BindView(R.id.event_text)
    TextView mEventLabel;

    @BindView(R.id.score_text)
    TextView mScoreLabel;

    @BindView(R.id.spots_text)
    TextView mSpotsLabel;

    @BindView(R.id.list)
    NonScrollListView mListView;

    @BindView(R.id.point_view)
    View mPointView;

    @BindView(R.id.visit_point_text)
    TextView mVisitPointText;

    @BindView(R.id.quiz_point_view)
    View mQuizPointView;

    @BindView(R.id.quiz_point_text)
    TextView mQuizPointText;

    @BindView(R.id.penalty_point_text)
    TextView mPenaltyPointText;

    @BindView(R.id.total_point_text)
    TextView mTotalPointText;

    private ProgressDialog mProgressDialog;

    /**
     * Activity document read in setupActivity before setupCourse runs. updateLabels, updatePoints
     * and showQuizResultFragment all read score and name fields from it.
     */
    private DocumentSnapshot mActivitySnapshot;

    private Event mEvent;

    private Category mCategory;

    private Course mCourse;

    /**
     * Every course spot in course order. It is filled by initializeSpots and used as the
     * denominator of the checkpoint count and as the fallback zoom area.
     */
    private List<Spot> mAllSpots;

    /**
     * Punches built from visits in timestamp order; a visit whose spot is not on the course has
     * none. The field stays null until setupVisits succeeds.
     */
    private List<Punch> mPunches;

    /**
     * Punch whose photo is being picked. A list click sets it, and uploadImage reads it after the
     * picker returns, so it must survive the round trip through another activity.
     */
    private Punch mSelectedPunch;

    /**
     * Course spots keyed by control id. setupVisits uses it to map each visit's "spot" field to
     * the drawn spot, so initializeSpots must fill it first.
     */
    private Map<String, Spot> mSpotsDict;

    private String mActivityId;

    private String mUserId;

    /**
     * Reference to the activity document. Visits, comments, likes and deletion all work on this
     * document or its subcollections.
     */
    private DocumentReference mActivityRef;

    private GoogleMap mMap;

    /**
     * Raster overlay returned by the loading chain in setupCourse; null until that step succeeds.
     */
    protected RasterMapOverlay mRasterMapOverlay;

    private final boolean mIsTest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sustained_result);
        ButterKnife.bind(this);

        // Both point rows stay hidden until updatePoints decides whether this course type shows a
        // score breakdown.
        mPointView.setVisibility(View.GONE);
        mQuizPointView.setVisibility(View.GONE);

        // Both extras are required. A missing one stops the screen with an exception rather than
        // showing an empty result.
        Bundle extras = getIntent().getExtras();
        mActivityId = extras.getString(KEY_ACTIVITY_ID);
        mUserId = extras.getString(KEY_USER_ID);

        if (mActivityId == null || mUserId == null) {
            throw new IllegalArgumentException("Must pass extras");
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The callback arrives later in onMapReady, which is what starts all data loading.
        mapFragment.getMapAsync(this);

        // Built after the map request. Its first reader is setupActivity, which is reached only
        // through onMapReady.
        mActivityRef = FirestoreUtils.getRootCollection(COLLECTION_ACTIVITIES)
                .document(mActivityId);
    }

    /**
     * Configures the map once available and then loads the activity.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);

        // Along with the flags above, this leaves a plain map that the course symbols and overlays
        // are drawn over.
        mMap.getUiSettings().setMapToolbarEnabled(false); // if false, you can't open Google Maps
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.setPadding(0, 0, 0, 0);

        // Loads a style from a raw resource that hides the map's own labels.
        MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(
                this, R.raw.mapstyle_no_labels);
        mMap.setMapStyle(mapStyleOptions);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Loading begins only here, because initializeSpots, drawLine and the overlay tasks all
        // draw on mMap.
        setupActivity();
    }

    private void setupActivity() {
        // A single read of the activity document. A missing document gets the same alert as a
        // failed read, and nothing further loads.
        mActivityRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot snapshot = task.getResult();
                    if (snapshot.exists()) {
                        mActivitySnapshot = snapshot;
                        // setupCourse drives the map and the visit list. The like and comment
                        // counts below start at the same time and do not wait for the course.
                        setupCourse();

                        setupLikeUi(snapshot);
                        updateCommentCount(mActivityRef);

                    } else {
                        UiUtils.showAlertDialog(SustainedResultActivity.this, "Failed to get data.");
                    }
                } else {
                    UiUtils.showAlertDialog(SustainedResultActivity.this, "Failed to get data.");
                }
            }
        });
    }

    protected void setupCourse() {
        final String eventId = mActivitySnapshot.getString("event");
        final String categoryId = mActivitySnapshot.getString("category");
        final String courseId = mActivitySnapshot.getString("course");

        // Returns before a progress HUD is shown on a screen that is already closing.
        if (isFinishing()) {
            return;
        }

        // Set processing
        KProgressHUD hud = KProgressHUD.create(SustainedResultActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        final DocumentReference eventRef = FirestoreUtils.getRootCollection("events")
                .document(eventId);
        // Each onSuccessTask step runs only if the previous task succeeded. An exception thrown
        // inside any step skips every later step and goes to the failure listener, which shows the
        // exception's message.
        eventRef.get()
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot snapshot) throws Exception {
                        mEvent = Event.toObject(snapshot);
                        return eventRef.collection("categories").document(categoryId).get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot snapshot) throws Exception {
                        // A missing category throws "No such document", so the course and spots
                        // are never requested.
                        if (snapshot != null && snapshot.exists()) {
                            mCategory = Category.toObject(snapshot);
                            return eventRef.collection("courses").document(courseId).get();

                        }

                        throw new Exception("No such document");
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
                    @Override
                    public Task<QuerySnapshot> then(@Nullable DocumentSnapshot snapshot) throws Exception {
                        if (snapshot != null && snapshot.exists()) {
                            Log.d(TAG, "DocumentSnapshot data: " + snapshot.getData());
                            mCourse = Course.toObject(snapshot);

                            // An invalid course shows its validation message here and then throws
                            // it. The failure listener therefore reports the same text, and visits
                            // are never loaded.
                            if (!mCourse.isValid()) {
                                SustainedResultActivity activity = SustainedResultActivity.this;
                                String mes = getString(R.string.course_not_set_correctly) +
                                        "\n" + mCourse.getValidationErrorMessage(activity);
                                UiUtils.showAlertDialog(activity, mes);
                                throw new Exception(mes);
                            }

                            // Fetches every spot of the event, not only this course's.
                            // initializeSpots picks the ones listed by the course.
                            return eventRef.collection("spots").get();

                        } else {
                            throw new Exception("No such document");
                        }
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, RasterMapOverlay>() {
                    @Override
                    public Task<RasterMapOverlay> then(@Nullable QuerySnapshot querySnapshot) throws Exception {
                        // Keyed by document id, which is the control id the course uses in its
                        // control lists.
                        Map<String, SpotData> spots = new HashMap<>();
                        for (DocumentSnapshot snapshot : querySnapshot.getDocuments()) {
                            SpotData spotData = SpotData.toObject(snapshot);
                            spots.put(snapshot.getId(), spotData);
                        }
                        // Runs here, before setupVisits, so mSpotsDict and mAllSpots exist when
                        // visits are matched to spots.
                        initializeSpots(spots);

                        // The raster and vector overlays load one after the other. The chain's
                        // final task is the vector overlay task, whose success triggers
                        // setupVisits.
                        return MapUtils.getLoadRasterMapOverlayTask(
                                SustainedResultActivity.this, mMap, mEvent, mCourse);
                    }
                })
                .onSuccessTask(new SuccessContinuation<RasterMapOverlay, Void>() {
                    @Override
                    public Task<Void> then(@Nullable RasterMapOverlay rasterMapOverlay) throws Exception {
                        mRasterMapOverlay = rasterMapOverlay;

                        return MapUtils.getLoadVectorMapOverlayTask(
                                SustainedResultActivity.this, mMap, mEvent, mCourse);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Dismissing the HUD is skipped while the activity is finishing.
                        if (!isFinishing()) {
                            hud.dismiss();
                        }
                        // Visits load only after every step of the course chain has succeeded.
                        setupVisits();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (!isFinishing()) {
                            hud.dismiss();
                        }
                        UiUtils.showAlertDialog(SustainedResultActivity.this, e.getLocalizedMessage());
                    }
                });
    }

    private void setupVisits() {
        // Ordered by timestamp, so mPunches, the list rows and the dotted route all follow the
        // order of the visits.
        mActivityRef
                .collection("visits")
                .orderBy("timestamp")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(@NonNull QuerySnapshot querySnapshot) {
                        mPunches = new ArrayList<>(querySnapshot.size());
                        if (querySnapshot != null && querySnapshot.size() != 0) {
                            for (DocumentSnapshot snapshot : querySnapshot.getDocuments()) {
                                GeoPoint gp = snapshot.getGeoPoint("location");
                                Double distance = snapshot.getDouble("distance");
                                double dist = distance != null ? distance.doubleValue() : 0.0;
                                String spotId = snapshot.getString("spot");
                                String type = snapshot.getString("type");
                                // Visits whose spot id is not among the course spots are dropped,
                                // so they appear neither in the list nor in the counts.
                                Spot spot = mSpotsDict.get(spotId);
                                if (spot == null) {
                                    continue;
                                }
                                // Marks the spot before the punch is built, so its drawn marker
                                // can reflect the visit.
                                spot.markAsVisited();

                                Location location = MapUtils.toLocation(gp);
                                Date timestamp = snapshot.getTimestamp("timestamp").toDate();
                                Long number = snapshot.getLong("number");
                                // A missing number becomes 0, and so do the missing distance and
                                // quizPoint values.
                                int num = number != null ? number.intValue() : 0;
                                Punch punch = new Punch(spot, num, location, dist, timestamp, false);

                                // Set the link to the uploaded photo.
                                String imageUrl = snapshot.getString("imageUrl");
                                if (!TextUtils.isEmpty(imageUrl)) {
                                    punch.setImageUrl(imageUrl);
                                }

                                // Set quiz data.
                                punch.setQuizAnswer(snapshot.getString("quizAnswer"));
                                // Accepts the answer flag either as a number or as a boolean. For
                                // example, 1 gives true and 0 gives false; an absent value or any
                                // other type gives false.
                                Object correctObj = snapshot.get("quizCorrect");
                                boolean correct = false;
                                if (correctObj instanceof Number) {
                                    correct = ((Number) correctObj).intValue() > 0;
                                } else if (correctObj instanceof Boolean) {
                                    correct = (Boolean) correctObj;
                                }
                                punch.setQuizCorrect(correct);
                                Long quizPoint = snapshot.getLong("quizPoint");
                                punch.setQuizPoint(quizPoint != null ? quizPoint.intValue() : 0);

                                // Keeps the visit document reference so uploadImage can later
                                // write imageUrl back to this visit.
                                punch.setVisitRef(snapshot.getReference());

                                mPunches.add(punch);
                            }

                            // Labels, points and the list fill the panel; the line and the camera
                            // move then act on the map using the full punch list.
                            updateLabels();
                            updatePoints();
                            updateList();
                            drawLine();
                            zoomToFitVisitedSpots();

                        } else {
                            // With no visits only the labels are filled, and mPunches is an empty
                            // list, so the count reads "0 / n cp". The camera is not moved in this
                            // case.
                            updateLabels();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        UiUtils.showAlertDialog(SustainedResultActivity.this,
                                "Failed to get data.");
                    }
                });
    }

    /**
     * Joins each punch's spot to the previous punch's spot with a dotted line when they are
     * farther apart than 120 m times the course scale factor. For example, with a scale of 1.5 the
     * limit is 180 m, so spots 150 m apart get no line. Location.distanceTo returns metres.
     */
    private void drawLine() {
        float density = DeviceUtils.getDisplayDensity();

        Spot prevSpot = null;
        for (Punch punch : mPunches) {
            Spot currentSpot = punch.getSpot();
            if (prevSpot != null && currentSpot != null) {
                float dist = prevSpot.getLocation().distanceTo(currentSpot.getLocation());
                if (mCourse.getScaleFactor() * 120.0f < dist) {
                    DotLine line = new DotLine(
                            prevSpot.getType(), prevSpot.getLatLng(),
                            currentSpot.getType(), currentSpot.getLatLng());
                    line.addMapObjects(mMap, density, mCourse.getScaleFactor());
                }
            }
            // Updated on every punch, so each line always starts from the spot visited just
            // before.
            prevSpot = currentSpot;
        }
    }

    /**
     * Creates one MarkerSpot per course control, in course order, registers it in mAllSpots and
     * mSpotsDict, and draws it on the map.
     */
    private void initializeSpots(Map<String, SpotData> spots) {
        float density = DeviceUtils.getDisplayDensity();

        mAllSpots = new ArrayList<>();
        mSpotsDict = new HashMap<>();
        // For a course with hidden points, the control list order is used and every spot gets
        // number 1 with no label or options. The list rows then show titles instead of numbers.
        if (mCourse.isPointsHidden()) {
            for (int i = 0; i < mCourse.getControlList().size(); i++) {
                String key = mCourse.getControlList().get(i);
                // The course's control id is looked up in the loaded spot data and passed on
                // as-is, even if the event has no spot with that id.
                SpotData spotData = spots.get(key);
                MarkerSpot spot = new MarkerSpot(key, 1, null, null, spotData);
                spot.setNoPoints(true);
                mAllSpots.add(spot);
                mSpotsDict.put(key, spot);
            }

        } else {
            Map<String, Integer> controls = mCourse.getControls();
            Map<String, String> controlLabels = mCourse.getControlLabels();

            // Uses the course's sorted control ids. The number, optional label and optional
            // options for each spot come from per-control maps.
            for (String key : mCourse.getSortedControlIds()) {
                int number = controls.get(key);
                String label = controlLabels != null ? controlLabels.get(key) : null;
                SpotData spotData = spots.get(key);
                Map<String, Object> options = mCourse.getSpotOptions() != null ?
                        mCourse.getSpotOptions().get(key) : null;

                MarkerSpot spot = new MarkerSpot(key, number, label, options, spotData);
                mAllSpots.add(spot);
                mSpotsDict.put(key, spot);
            }
        }

        // A marker image name is resolved to drawables at runtime. The default image uses the name
        // as it is, and the visited image adds "_fill": "pin" maps to "pin" and "pin_fill".
        // getIdentifier returns 0 when no drawable has that name.
        for (Spot spot : mAllSpots) {
            MarkerSpot markerSpot = (MarkerSpot) spot;
            String markerImage = markerSpot.getMarkerImage();
            if (!TextUtils.isEmpty(markerImage)) {
                int defaultId = getResources().getIdentifier(
                        markerImage, "drawable", getPackageName());
                markerSpot.setDefaultMarkerId(defaultId);

                int visitedId = getResources().getIdentifier(
                        markerImage + "_fill", "drawable", getPackageName());
                markerSpot.setVisitedMarkerId(visitedId);
            }

            // Every spot is drawn, with the display density and course scale setting its size.
            spot.addMapObjects(mMap, density, mCourse.getScaleFactor());
        }
    }

    private void updateLabels() {
        // The owner's display name is read separately from the users collection and filled in
        // whenever that read succeeds.
        FirestoreUtils.getRootCollection("users")
                .document(mUserId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(@NonNull DocumentSnapshot snapshot) {
                        String name = UserUtils.getDisplayName(snapshot.getData(), null);
                        mNameLabel.setText(name);
                    }
                });

        String eventName = mActivitySnapshot.getString("eventName");
        String categoryName = mActivitySnapshot.getString("categoryName");
        // Event and category names come from copies stored on the activity document, not from
        // mEvent or mCategory.
        mEventLabel.setText(eventName + " " + categoryName);

        // Read as a generic Number so stored integers and doubles both print. For example, 42
        // shows "42 pt", and an absent score shows "- pt".
        Number score = (Number) mActivitySnapshot.getData().get("score");
        if (score != null) {
            mScoreLabel.setText(score + " pt");
        } else {
            mScoreLabel.setText("- pt");
        }

        // Only punches whose spot type name is "control" count as visits, but the denominator
        // counts every course spot. For example, 3 control visits on a 10-spot course shows "3 /
        // 10 cp".
        int numVisits = 0;
        for (Punch punch : mPunches) {
            Spot spot = punch.getSpot();
            if (spot != null && spot.getTypeName().equals("control")) {
                numVisits++;
            }
        }

        int numSpots = mAllSpots.size();
        mSpotsLabel.setText(String.format("%d / %d cp", numVisits, numSpots));
    }

    private void updatePoints() {
        // Hides both rows first so that each call starts from the same state.
        mPointView.setVisibility(View.GONE);
        mQuizPointView.setVisibility(View.GONE);

        // A missing snapshot or a "point" course type keeps the breakdown hidden.
        if (mActivitySnapshot == null ||
                "point".equals(mActivitySnapshot.getString("courseType"))) {
            return;
        }
        mPointView.setVisibility(View.VISIBLE);

        Long visitPoint = mActivitySnapshot.getLong("grossScore");
        Long quizPoint = mActivitySnapshot.getLong("quizScore");
        Long totalPoint = mActivitySnapshot.getLong("score");

        int visit = visitPoint != null ? visitPoint.intValue() : 0;
        int quiz = quizPoint != null ? quizPoint.intValue() : 0;
        int total = totalPoint != null ? totalPoint.intValue() : 0;

        // The penalty is whatever is left of the total after visit and quiz points. For example, a
        // total of 80 with 70 visit and 20 quiz points shows a penalty of -10.
        int penalty = total - visit - quiz;

        mVisitPointText.setText("" + visit);
        mQuizPointText.setText("" + quiz);
        mPenaltyPointText.setText("" + penalty);
        mTotalPointText.setText("" + total);

        // The quiz row appears when the course has quizzes or a quiz score is positive. Touching
        // it opens the quiz dialog on ACTION_DOWN and consumes that event.
        if (mCourse.hasQuizzes() || quiz > 0) {
            mQuizPointView.setVisibility(View.VISIBLE);
            mQuizPointView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        return false;
                    }

                    showQuizResultFragment();
                    return true;
                }
            });
        }
    }

    private void updateList() {
        if (mPunches != null) {
            // A new adapter is set on every call; uploadImage calls this again to show a newly
            // attached photo.
            CustomArrayAdapter adapter = new CustomArrayAdapter(this, mPunches);
            mListView.setAdapter(adapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Punch punch = adapter.getItem(position);
                    String imageUrl = punch.getImageUrl();
                    if (!TextUtils.isEmpty(imageUrl)) {
                        // The owner may view or replace an existing photo. Other users can only
                        // view it, and rows without a photo do nothing for them.
                        if (isMyResult()) {
                            UiUtils.createAlertDialogBuilder(SustainedResultActivity.this)
                                    .setTitle(R.string.confirmation)
                                    .setPositiveButton(R.string.view_photo, (dialog, which) -> showImageFragment(imageUrl))
                                    .setNegativeButton(R.string.replace_photo, (dialog, which) -> {
                                        mSelectedPunch = punch;
                                        startPhotoPicker();
                                    })
                                    .setNeutralButton(R.string.cancel, null)
                                    .show();

                        } else {
                            showImageFragment(imageUrl);
                        }

                    } else if (isMyResult()) {
                        // Take a photo and upload
                        mSelectedPunch = punch;
                        startPhotoPicker();
                    }
                }
            });
        }
    }

    /**
     * True only when a user is signed in and that user's uid equals the result owner's id.
     */
    private boolean isMyResult() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        return (currentUser != null && mUserId != null &&
                currentUser.getUid().equals(mUserId));
    }

    private void showImageFragment(String imageUrl) {
        // An empty url opens nothing.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        ImageDialogFragment f = new ImageDialogFragment();
        f.setImageUrl(imageUrl);
        f.show(getSupportFragmentManager(), "Image");
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here so it is not left showing when the screen is destroyed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Zoom to fit visited spot locations
     */
    private void zoomToFitVisitedSpots() {
        // Returns early because LatLngBounds.Builder.build throws when no point was included.
        if (mAllSpots.size() == 0) {
            return;
        }

        List<Spot> spots;

        // When punches exist, only the visited spots are framed. Otherwise the whole course is
        // framed.
        if (mPunches != null && !mPunches.isEmpty()) {
            spots = new ArrayList<>();
            for (Punch punch : mPunches) {
                Spot spot = punch.getSpot();
                if (spot != null) {
                    spots.add(spot);
                }
            }
        } else {
            spots = mAllSpots;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Spot spot : spots) {
            builder.include(spot.getLatLng());
        }

        LatLngBounds bounds = builder.build();
        // Frames the chosen spots with 40 pixels of padding on each side of the map.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 40);
        mMap.moveCamera(cu);
    }

    /**
     * Zoom in
     */
    private void zoomIn() {
        // Returns before the map is ready.
        if (mMap == null) {
            return;
        }

        CameraUpdate cu = CameraUpdateFactory.zoomIn();
        mMap.animateCamera(cu);
    }

    /**
     * Zoom out
     */
    private void zoomOut() {
        // Returns before the map is ready.
        if (mMap == null) {
            return;
        }

        CameraUpdate cu = CameraUpdateFactory.zoomOut();
        mMap.animateCamera(cu);
    }

    /**
     * Only the owner can delete. The locationPoints subcollection is deleted first, then visits,
     * each in batches of 100, and the activity document last, because deleting a Firestore
     * document does not delete its subcollections. Each step runs regardless of the success flag
     * passed to it.
     */
    private void deleteResult() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null || !currentUser.getUid().equals(mUserId)) {
            return;
        }

        // Set processing
        KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Deleting...")
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        FirestoreUtils.deleteCollection(
                mActivityRef.collection("locationPoints"),
                100,
                new BooleanCallback() {
                    @Override
                    public void done(boolean success, Exception e) {
                        FirestoreUtils.deleteCollection(
                                mActivityRef.collection("visits"),
                                100,
                                new BooleanCallback() {
                                    @Override
                                    public void done(boolean success, Exception e) {
                                        mActivityRef.delete().addOnCompleteListener(
                                                new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if (!isFinishing()) {
                                                            hud.dismiss();
                                                        }
                                                        // Closes the screen whether or not the final delete
                                                        // succeeded.
                                                        finish();
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Bound to a click on the name label; opens the owner's profile.
     */
    @OnClick(R.id.name_text)
    public void showUserProfile() {
        if (mUserId == null) {
            return;
        }
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("key_user_id", mUserId);
        startActivity(intent);
    }

    /**
     * Shows the stored like count, then enables the button once the signed-in user's current like
     * state is known.
     */
    public void setupLikeUi(DocumentSnapshot activitySnap) {
        // Like UI
        Long numLikes = activitySnap.getLong("numLikes");
        mLikeCountView.setText(numLikes != null ? numLikes.toString() : "0");

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-out viewer sees the count, but the button is disabled.
        if (currentUser == null) {
            mLikeButton.setEnabled(false);
            return;
        }

        String userId = currentUser.getUid();
        // The button state and its listener are set only after this check resolves. On failure
        // neither is set.
        ResultUtils.checkLikeActivity(activitySnap.getReference(), userId)
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        mLikeButton.setEnabled(true);
                        mLikeButton.setLiked(result);

                        mLikeButton.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton likeButton) {
                                ResultUtils.likeActivity(
                                        activitySnap.getReference(), userId)
                                        .done(new DoneCallback<Boolean>() {
                                            @Override
                                            public void onDone(Boolean result) {
                                                // The count is updated by parsing the displayed
                                                // number rather than reading the document again, and
                                                // only after the like is stored.
                                                int num = Integer.valueOf(mLikeCountView.getText().toString());
                                                mLikeCountView.setText((num + 1) + "");
                                            }
                                        });
                            }

                            @Override
                            public void unLiked(LikeButton likeButton) {
                                ResultUtils.unlikeActivity(
                                        activitySnap.getReference(), userId)
                                        .done(new DoneCallback<Boolean>() {
                                            @Override
                                            public void onDone(Boolean result) {
                                                int num = Integer.valueOf(mLikeCountView.getText().toString());
                                                // Floored at zero, so unliking while the count shows
                                                // "0" leaves it at "0".
                                                mLikeCountView.setText(Math.max(0, num - 1) + "");
                                            }
                                        });
                            }
                        });
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                    }
                });
    }

    /**
     * Counts the documents in the comments subcollection; a failed count blanks the label.
     */
    public void updateCommentCount(DocumentReference parentRef) {
        FirestoreUtils.getCountPromise(parentRef.collection("comments"))
                .done(new DoneCallback<Integer>() {
                    @Override
                    public void onDone(Integer num) {
                        mCommentCountView.setText(num + "");
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        mCommentCountView.setText("");
                    }
                });
    }

    @OnClick(R.id.num_likes_text)
    public void showLikeUsers() {
        Intent intent = new Intent(this, ActivityLikeUserListActivity.class);
        // The extra key is written as a string literal equal to KEY_ACTIVITY_ID.
        intent.putExtra("key_activity_id", mActivityId);
        startActivity(intent);
    }

    @OnClick({R.id.comment_image_view, R.id.num_comments_text})
    public void showComments() {
        if (mActivityRef == null) {
            return;
        }

        Intent intent = new Intent(this, CommentListActivity.class);
        // Passes the document path rather than an id, so the comment screen can open comments
        // under any parent document.
        intent.putExtra("key_parent_path", mActivityRef.getPath());
        startActivity(intent);
    }

    /**
     * Loads every quiz of the event, keyed by document id, and opens the quiz result dialog with
     * the course, the activity, the owner and the punches.
     */
    private void showQuizResultFragment() {
        // Returns with no dialog when the course reports no quizzes or has no quiz list.
        if (!mCourse.hasQuizzes() || mCourse.getQuizzes() == null) {
            return;
        }

        final String eventId = mActivitySnapshot.getString("event");
        if (eventId == null) {
            return;
        }

        final CollectionReference quizzesRef = FirestoreUtils.getRootCollection("events")
                .document(eventId).collection("quizzes");

        if (isFinishing()) {
            return;
        }

        // Set processing
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        quizzesRef.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(@NonNull QuerySnapshot querySnapshot) {
                        // Dismisses the HUD before the dialog opens, unless the activity is
                        // finishing.
                        if (!isFinishing()) {
                            hud.dismiss();
                        }

                        Map<String, Quiz> allQuizzes = new HashMap<>();
                        for (DocumentSnapshot snapshot : querySnapshot) {
                            Quiz quiz = new Quiz(snapshot.getId(), snapshot.getData());
                            allQuizzes.put(snapshot.getId(), quiz);
                        }

                        QuizResultDialogFragment f = new QuizResultDialogFragment();
                        f.setData(mCourse, mActivitySnapshot, mUserId, mPunches, allQuizzes, false, false);
                        f.show(getSupportFragmentManager(), "QuizResult");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "get failed with ", e);
                        // A failed read only logs the error and removes the HUD.
                        if (!isFinishing()) {
                            hud.dismiss();
                        }
                    }
                });
    }

    private void startPhotoPicker() {
        // API 33 and above use the system photo picker, which needs no runtime permission. Its
        // result returns under PHOTO_PICKER_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= 33) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            startActivityForResult(intent, PHOTO_PICKER_REQUEST_CODE);
            return;
        }

        // Older versions need both camera and storage permissions before ImagePicker opens;
        // otherwise they are requested, and the picker starts from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ImagePicker.create(this).single().start();

        } else {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        // We don't have the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * This method is called when the user accepts or denies the permission request.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, for CAMERA, is checked before the picker starts.
        if (requestCode == PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE) {
            // Request for camera permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start the image picker.
                ImagePicker.create(this).single().start();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from the system picker: the chosen image is resized to fit within 1000 by 1000
        // and uploaded. An IOException while reading it silently drops the photo.
        if (resultCode == RESULT_OK && requestCode == PHOTO_PICKER_REQUEST_CODE) {
            final Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                try {
                    Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(),
                            selectedImageUri);
                    Bitmap resizedImage = ImageUtils.resize(image, 1000, 1000);
                    uploadImage(resizedImage);
                } catch (IOException e) {
                    // ignore
                }
            }

        } else {
            // Result from ImagePicker: the file is decoded at up to 1000 by 1000 and uploaded.
            if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                Image image = ImagePicker.getFirstImageOrNull(data);
                if (image != null) {
                    Bitmap picture = ImageUtils.decodeFile(image.getPath(), 1000, 1000);
                    uploadImage(picture);
                }
            }
        }

        // Passed up for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadImage(Bitmap bitmap) {
        // Needs a selected punch with a visit reference and a signed-in user; otherwise nothing is
        // uploaded.
        if (mSelectedPunch == null || mSelectedPunch.getVisitRef() == null) {
            return;
        }

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }

        // Start uploading
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 60 keeps the upload small.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] data = baos.toByteArray();

        StorageReference storage = FirebaseStorage.getInstance().getReference();
        // Stored under the uploader's uid, with a timestamp string and an "_a" suffix in the file
        // name.
        String path = "users/" + FirebaseAuth.getInstance().getUid() + "/" +
                Strings.getTimestampString() + "_a" + ".jpg";

        UploadTask uploadTask = storage.child(path).putBytes(data);
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Percent uploaded, logged only. For example, 50,000 of 200,000 bytes logs 25.0.
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) /
                        taskSnapshot.getTotalByteCount();
                Log.d(TAG, "upload progress: " + progress);
            }

        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Store the reference to the uploaded content
                String imageUrl = taskSnapshot.getMetadata().getReference().toString();
                mSelectedPunch.setImageUrl(imageUrl);

                mSelectedPunch.getVisitRef()
                        .update("imageUrl", imageUrl)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                updateList();
                            }
                        });
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle unsuccessful uploads
                UiUtils.showAlertDialog(SustainedResultActivity.this,
                        "Failed to upload photo.");
            }
        });
    }

    /**
     * One row per punch, showing spot number or title, spot subtitle, visit time and photo
     * thumbnail.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Punch> {

        public CustomArrayAdapter(Context ctx, List<Punch> objects) {
            super(ctx, R.layout.item_cell_spot, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, and inflates one only when none is.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_cell_spot, null);
            }

            Punch punch = getItem(position);
            Spot spot = punch.getSpot();

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
            TextView titleText = (TextView) convertView.findViewById(R.id.title_text);
            TextView subtitleText = (TextView) convertView.findViewById(R.id.subtitle_text);
            TextView titleRightText = (TextView) convertView.findViewById(R.id.title_right_text);

            // Courses with hidden points give every spot number 1, so the row shows the spot title
            // there and the number otherwise.
            if (mCourse != null && mCourse.isPointsHidden()) {
                titleText.setText(spot.getTitle());
            } else {
                titleText.setText(spot.getNumber() + "");
            }
            titleRightText.setText(spot.getSubtitle());
            // Shows the visit time as, for example, "2020-01-31 14:05:09".
            subtitleText.setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", punch.getTimestamp()));

            String imageUrl = punch.getImageUrl();
            // The placeholder drawable is passed along with the url, including for rows without a
            // photo.
            FirebaseStorageUtils.loadImageCenterCrop(
                    getContext(), imageUrl, imageView, R.drawable.placeholder);

            return convertView;
        }
    }
}
