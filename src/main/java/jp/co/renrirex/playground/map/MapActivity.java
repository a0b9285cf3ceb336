/*
 * Runs one play session of an event category on a Google map, from loading course data to the
 * result screen. onCreate picks a fresh start or a restore from Intent extras and the locally
 * saved activity. onMapReady then starts setupCourse, a chained Firestore load that ends by
 * restoring any run, arming the one-second timer and checking paid access. Positions arrive by
 * local broadcast from LocationService or from beacon ranging, and both feed updateSpots.
 * updateSpots sets mNearSpot, which the bottom button, the shake gesture and auto punch pass to
 * punchSpot. The label and button refreshers read the shared state in mRun, mNearSpot and
 * mTeamActivitySnapshot.
 */
package jp.co.renrirex.playground.map;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.viewpager2.widget.ViewPager2;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.seismic.ShakeDetector;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.Activity;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.purchase.Invoice;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.recyclerview.TeamViewAdapter;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreTransaction;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.beacon.BeaconDetectionDialogFragment;
import jp.co.renrirex.playground.beacon.BeaconUtils;
import jp.co.renrirex.playground.location.LocationService;
import jp.co.renrirex.playground.map.firestore.DataManager;
import jp.co.renrirex.playground.map.firestore.UploadManager;
import jp.co.renrirex.playground.map.firestore.Visit;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Quiz;
import jp.co.renrirex.playground.map.model.Run.LivePrivacy;
import jp.co.renrirex.playground.map.model.Run.Status;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.LegLine;
import jp.co.renrirex.playground.util.ActivityUtils;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.CloudFunctionsUtils;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.LoggingUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.NotificationUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.SpeechManager;
import jp.co.renrirex.playground.util.TeamActivityUtils;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserUtils;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Map display and play screen.
 * チェックポイントの場所を地図上に図示する画面です。
 * Map screen for one event category: loads the event, category, course, spots and overlays in
 * sequence, then restores any saved activity and handles paid access.
 * Handles starting, punching, finishing and cancelling a run on the map screen, including mass
 * start, team score mode and pace reference feedback.
 */
public class MapActivity extends BaseMessageMapActivity implements
        OnMapReadyCallback, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, Punchable {
    private static final String TAG = "MapActivity";

    /**
     * True when playing against the test collections (activitiesTest, teamActivitiesTest). It also
     * makes needsPurchase return false and lets an inactive category be started from
     * onBottomButtonClick.
     */
    private boolean mIsTest = false;

    /**
     * False when the organizer limits access. The bottom button then stays grey, a manual start
     * only shows an info dialog, and startInAdvanceOrAtSpecifiedTime refuses to arm a mass start.
     * Both restore paths set it to true.
     */
    private boolean mPlayEnabled;


    /**
     * Metres within which a spot counts as near. setupCourse replaces this default with the
     * category's punch range, or with Float.MAX_VALUE when the no-limit preference is on, so 40
     * only applies until the category has loaded.
     */
    private float mPunchRange = 40.0F;


    /**
     * Activity id to reload from Firestore when the screen was opened with KEY_RESTORE_REMOTE.
     * When it is set, setupCourse hands off to restoreActivityRemote and skips the local restore.
     */
    private String mActivityIdToRestore;

    /**
     * Intent extra keys read by onCreate. KEY_RESTORE_LOCAL takes every setting from the saved
     * activity. KEY_RESTORE_REMOTE reads only the activity, event and category ids. A fresh launch
     * reads the event, category, test, play, payment, team size and pace reference keys.
     */
    public static final String KEY_RESTORE_LOCAL = "key_restore_local";

    public static final String KEY_RESTORE_REMOTE = "key_restore_remote";

    public static final String KEY_EVENT_ID = "key_event_id";

    public static final String KEY_CATEGORY_ID = "key_category_id";

    public static final String KEY_ACTIVITY_ID = "key_activity_id";

    public static final String KEY_IS_TEST = "key_is_test";

    public static final String KEY_PLAY_ENABLED = "key_play_enabled";

    public static final String KEY_PAYMENT_NEEDED = "key_payment_needed";

    /**
     * Maximum number of team members. A value above 1 switches the whole screen into team score
     * mode, including the top panel layout and the team panel.
     */
    public static final String KEY_TEAM_SIZE = "key_team_size";

    /**
     * Id of a past activity whose visit splits become the pace reference. setupCourse loads its
     * visits only for point courses.
     */
    public static final String KEY_PACE_REFERENCE_ACTIVITY_ID = "key_pace_reference_activity_id";


    // Run document
    private Run mRun;

    /**
     * A valid invoice for this user and this exact category, found by setupPaidItem. A non-null
     * value makes needsPurchase return false.
     */
    private Invoice mInvoice;

    /**
     * Store package that matches the paid item. Its formatted price becomes the bottom button text
     * while a purchase is needed, and purchase() does nothing while it is null.
     */
    private com.revenuecat.purchases.Package mPackage;


    /**
     * Documents of other players' activities from the latest listener snapshot. The
     * current-players menu entry is offered only while this list is non-empty, and
     * hideOtherPlayers clears it.
     */
    private List<DocumentSnapshot> mAllActivities;

    /**
     * Saved state that mRun is rebuilt from. It is either the locally stored activity picked in
     * onCreate or an Activity that restoreActivityRemote assembles from Firestore.
     */
    private Activity mActivityToRestore;


    /** 前回受信したGPSの位置情報 */
    private Location mLastGpsLocation;


    /** 最後に計測した場所 */
    private Location mLastMeasuredLocation;


    // location
    public final static float DEFAULT_PUNCH_RANGE = 40f;   // パンチの範囲（デフォルト値）

    /**
     * Receiver for Bluetooth adapter state changes, registered only while the course has beacon
     * spots. stopBeaconReceiver unregisters it and sets it back to null.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Local-broadcast receiver that hands LocationService positions to onLocationChanged.
     * stopLocationService unregisters it, so no position arrives after a finish, a cancel or
     * onDestroy.
     */
    private BroadcastReceiver mLocationBroadcastReceiver;


    // constants
    public final static float DISTANCE_FILTER_TO_SAVE_LOCATION = 20f;       // 位置情報を保存するフィルタ距離

    /**
     * Accuracy threshold in metres. onLocationChanged writes the same 40 m limit as a literal when
     * it decides which positions add to the run's distance.
     */
    public final static float HORIZONTAL_ACCURACY_TO_SAVE_LOCATION = 40f;  // 位置情報を保存するaccuracy値のしきい値


    // mass start
    public final static float START_RANGE_FOR_MASS_START = 250f;    // 集合スタートが有効な距離


    // pace
    private String mPaceReferenceActivityId;

    /**
     * Reference split in seconds for each control number, taken from the pace activity. Key 0
     * holds the finish split. It stays null until setupCourse parses the reference visits, and
     * updatePaceLabel hides the label while it is null or empty.
     */
    private Map<Integer, Integer> mPaceRefSplitsByControlNum;


    // multi-team
    public static final int START_TIME_PREPARATION_SECS = 300;      // スタート準備で5分前にはマップの画面に入っている

    public static final int START_TIME_BUFFER_SECS = 60;


  // While true, no local notification is shown.
  private boolean mIsMassStartReady = false;


    // handler
    private final Handler mHandler = new Handler();

    /**
     * Set by startTimer and cleared by stopTimer. While it is true, the activities listener only
     * stores snapshots after the first one, and eachSecond applies them through
     * refreshOtherPlayers.
     */
    private boolean mIsTimerRunning = false;


    // 処理中表示
    private KProgressHUD mHud = null;


    // spot
    private GestureDetector mDetector;

    private ImageView mSpotImageView;   // 近くのまたはパンチ時のスポットの画像


    // firestore
    private QuerySnapshot mLatestQuerySnapshot = null;


    /**
     * User documents cached by user id, so each other player's name is fetched from the users
     * collection at most once while this screen is open.
     */
    private Map<String, Map<String, Object>> mUsersCache = new HashMap<>();


    // gpx
    public final static int REQUEST_OPEN_GPX_FILE = 103;


    // dialog
    private LovelyStandardDialog mReminderDialog = null;


    // アラートダイアログ
    private AlertDialog mAlertDialog = null;


    // shake gesture
    private static final long SHAKE_COOLDOWN_MS = 1000L;   // minimum interval between two shake punches

    /**
     * Non-null only while the shake preference is on. onResume starts it on the sensor service and
     * onPause stops it, so shakes are sensed only while the screen is in front.
     */
    private ShakeDetector mShakeDetector = null;

    /**
     * Time of the last accepted shake. Compared with SHAKE_COOLDOWN_MS, it turns one burst of
     * shaking into a single bottom button action.
     */
    private long mLastShakeTimestamp = 0L;


    /**
     * Reads the launch mode from the extras, builds views and listeners, and requests location
     * permissions. Nothing course-specific loads here; the map callback onMapReady starts
     * setupCourse, so every field set below must be ready before then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        ActivityListener.reset();

        // The volume keys control the media stream while this screen is shown, and the window flag
        // keeps the screen on for the whole session.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Load the last saved activity
        RenriRexPreferences pref = RenriRexPreferences.getInstance();
        // The locally autosaved activity, or null. Both the local-restore path and the fresh-start
        // path below check it.
        Activity activity = pref.loadActivity();

        // Retrieve data from Intent
        Bundle extras = getIntent().getExtras();
        // Without extras there is no event to open, so the screen closes at once.
        if(extras == null) {
            finish();
            return;
        }
        boolean restoreLocal = extras.getBoolean(KEY_RESTORE_LOCAL);
        boolean restoreRemote = extras.getBoolean(KEY_RESTORE_REMOTE);

        Log.d(TAG, "onCreate: restore data:"+(activity != null)+" local:"+restoreLocal+ " remote:"+ restoreRemote);

        // A local restore takes every setting from the saved activity. It forces play enabled and
        // no payment, so the access and purchase gates cannot block a run that is being resumed.
        if(restoreLocal) {
            if(activity != null) {
                mActivityToRestore = activity;
                mEventId = mActivityToRestore.eventId;
                mCategoryId = mActivityToRestore.categoryId;
                mIsTest = mActivityToRestore.isTest;
                mPlayEnabled = true;
                mPaymentNeeded = false;
                mTeamSize = mActivityToRestore.teamSize;
                mIsTeamScoreMode = (mTeamSize > 1);
                mTeamNumber = mActivityToRestore.entryNumber;
                mPaceReferenceActivityId = mActivityToRestore.paceReferenceActivityId;
            }
        } else if(restoreRemote) {
            // A remote restore knows only the ids. mTeamSize and mIsTeamScoreMode keep their
            // defaults, so the screen runs in single-player layout. Test mode is off, which
            // matches the non-test collection that restoreActivityRemote reads.
            mActivityIdToRestore = extras.getString(KEY_ACTIVITY_ID);
            mEventId = extras.getString(KEY_EVENT_ID);
            mCategoryId = extras.getString(KEY_CATEGORY_ID);
            mIsTest = false;
            mPlayEnabled = true;
            mPaymentNeeded = false;
        } else {
            // Fresh launch: every setting comes from the extras, and the team number is reset
            // until team mode looks it up.
            mEventId = extras.getString(KEY_EVENT_ID);
            mCategoryId = extras.getString(KEY_CATEGORY_ID);
            mIsTest = extras.getBoolean(KEY_IS_TEST);
            mPlayEnabled = extras.getBoolean(KEY_PLAY_ENABLED);
            mPaymentNeeded = extras.getBoolean(KEY_PAYMENT_NEEDED);
            mTeamSize = extras.getInt(KEY_TEAM_SIZE);
            mIsTeamScoreMode = (mTeamSize > 1);
            mTeamNumber = 0;    // 実際に走らせるときは0
            mPaceReferenceActivityId = extras.getString(KEY_PACE_REFERENCE_ACTIVITY_ID);

            // Enable to resume unsaved data if the same RUN as the Activity retrieved from the user settings is running
            if(activity != null) {
                // If the caller named the same event and category as the saved activity, that
                // activity is resumed. If the ids differ, the save is left alone and a fresh
                // session starts.
                if(mEventId != null && mCategoryId != null) {
                    if(mEventId.equals(activity.eventId) && mCategoryId.equals(activity.categoryId))
                    {
                        mActivityToRestore = activity;
                    }
                } else {
                    // When the caller gave no ids at all, the saved activity decides which event
                    // and category to open, together with its test, team and pace settings.
                    mActivityToRestore = activity;
                    mEventId = mActivityToRestore.eventId;
                    mCategoryId = mActivityToRestore.categoryId;
                    mIsTest = mActivityToRestore.isTest;
                    mTeamSize = mActivityToRestore.teamSize;
                    mIsTeamScoreMode = (mTeamSize > 1);
                    mTeamNumber = mActivityToRestore.entryNumber;
                    mPaceReferenceActivityId = mActivityToRestore.paceReferenceActivityId;
                }
            }
        }

        // Every path has to end with both ids, otherwise nothing can be loaded and the screen
        // closes.
        if(mEventId == null || mCategoryId == null) {
            finish();
            return;
        }

        // 情報の更新
        CurrentUserInfo.getInstance().refresh(null);

        // setup views
        setContentView(R.layout.activity_map);

        // panel
        ViewStub stub = findViewById(R.id.top_panel_stub);
        // The top panel layout depends on team mode. The ViewStub needs its layout resource before
        // inflate(), which replaces the stub with the chosen view.
        if(mIsTeamScoreMode) {
            stub.setLayoutResource(R.layout.view_top_panal_team);
        } else {
            stub.setLayoutResource(R.layout.view_top_panal_normal);
        }
        View inflated = stub.inflate();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inflated.getLayoutParams();
        // The team panel spans edge to edge. The single-player panel gets a 16 px inset on the
        // left, top and right.
        if(mIsTeamScoreMode) {
            params.setMargins(0,0,0,0);
        } else {
            params.setMargins(16,16,16,0);   // 上部に空間を作る
        }
        inflated.setLayoutParams(params);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Map creation is asynchronous. onMapReady continues the setup and starts the course load.
        mapFragment.getMapAsync(this);

        // Scale View
        mScaleView = findViewById(R.id.scaleView);
        // The scale bar shows metres only. onCameraMove, onCameraIdle and onCameraChange give it
        // the zoom and the latitude of the map centre.
        mScaleView.setTextSize(40f);
        mScaleView.setStrokeWidth(6);
        mScaleView.metersOnly();    // メートル単位のみを表示するモード
        mScaleView.setExpandRtlEnabled(true);

        // punch image view
        mSpotImageView = findViewById(R.id.spot_image);

        // labels
        mGpsTitleLabel = findViewById(R.id.gps_title_label);
        mGpsStatusLabel = findViewById(R.id.gps_status_label);
        mTimeLabel = findViewById(R.id.time_label);
        mDistanceLabel = findViewById(R.id.distance_label);
        mMyScoreLabel = findViewById(R.id.my_score_label);
        mMySpotsLabel = findViewById(R.id.my_spots_label);
        mPaceLabel = findViewById(R.id.pace_label);
        // The pace label exists only in some panel layouts, hence the null check. It starts
        // visible only when a reference activity was requested, and updatePaceLabel hides it again
        // if no splits load.
        if(mPaceLabel != null) {
            if(mPaceReferenceActivityId != null) {
                mPaceLabel.setVisibility(View.VISIBLE);
            } else {
                mPaceLabel.setVisibility(View.GONE);    // hide pace label in case of no ref activity
            }
        }
        // The team-only labels are looked up only in team mode. In single mode they stay null, and
        // updatePointsLabel and updateSpotsLabel touch them only under mIsTeamScoreMode.
        if(mIsTeamScoreMode) {
            mTeamScoreLabel = findViewById(R.id.team_score_label);
            mTeamSpotsLabel = findViewById(R.id.team_spots_label);
            mFullScoreLabel = findViewById(R.id.full_score_label);
            mFullSpotsLabel = findViewById(R.id.full_spots_label);
            inflated.setBackgroundColor(getResources().getColor(R.color.light_blue_50));
        } else {
            inflated.setBackgroundColor(getResources().getColor(R.color.flat_color_white_transparent));
        }

        mCopyrightLabel = findViewById(R.id.copyrightText);

        mDebugLabel = findViewById(R.id.debug_label);
        mDebugLabel.setVisibility(View.GONE);

        // buttons
        mLocateButton = findViewById(R.id.locate_button);
        ImageButton zoomInButton = findViewById(R.id.zoom_in_button);
        ImageButton zoomOutButton = findViewById(R.id.zoom_out_button);
        ImageButton listButton = findViewById(R.id.list_button);

        mLocateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locateButtonAction();
            }
        });
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listButtonAction();
            }
        });

        // message view
        View messageView = findViewById(R.id.message_view);
        messageView.setVisibility(View.GONE);


        // Main play control. updateButtons rewrites its text and colour for each run state, and
        // taps go through the checks in onBottomButtonClick first.
        mBottomButton = findViewById(R.id.button);
        mBottomButton.setText(R.string.get_ready_to_start);
        mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
        mBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomButtonClick();
            }
        });

        // Setup team panel
        mTeamPanel = findViewById(R.id.team_panel);
        // Team panel setup. Tapping the header toggles the content and flips the arrow. The member
        // and log text are refreshed when the content opens, because updateTeamPanel skips them
        // while the content is hidden.
        if(mIsTeamScoreMode) {
            mTeamPanel.setVisibility(View.VISIBLE);
            mTeamHeaderLabel = findViewById(R.id.team_header_label);

            View headerView = findViewById(R.id.team_header);
            ImageView teamButton = findViewById(R.id.team_button_icon);
            mTeamContentView = findViewById(R.id.team_content);

            headerView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // 表示・非表示の切り替え
                                                 if(mTeamContentView.getVisibility() == View.VISIBLE) {
                                                     teamButton.setImageResource(R.drawable.baseline_keyboard_arrow_up_24);
                                                     mTeamContentView.setVisibility(View.GONE);
                                                 } else {
                                                     teamButton.setImageResource(R.drawable.baseline_keyboard_arrow_down_24);
                                                     mTeamContentView.setVisibility(View.VISIBLE);
                                                     updateTeamMemberText();
                                                     updateTeamLogText();
                                                 }
                                             }
                                         });

            // Update team number from user CurrentUserInfo -- (team number)
            mTeamNumber = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
            updateTeamHeader();

            ViewPager2 viewPager = findViewById(R.id.team_viewpager);
            // Page 0 of the adapter holds the member list and page 1 the team log, as
            // updateTeamMemberText and updateTeamLogText write them. Page 0 shows the loading text
            // until the team snapshot arrives.
            mTeamViewAdapter = new TeamViewAdapter(this);
            mTeamViewAdapter.setText(0, getString(R.string.loading));
            viewPager.setAdapter(mTeamViewAdapter);

            TabLayout tabLayout = findViewById(R.id.tab_layout);
            // Tabs are named by position, so the first reads "OBJECT 1" and the second "OBJECT 2".
            new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> tab.setText("OBJECT " + (position + 1))
            ).attach();
        } else {
            mTeamPanel.setVisibility(View.GONE);
        }

        // Update UI for punch gesture
        updateShakeDetector();

        // Gesture handling for the rotation bar. Only scrolling is used: the vertical drag
        // distance turns the map. onDown returns true so that the scroll events of the same touch
        // are delivered.
        mDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // vertical drag on the rotation bar rotates the map
                int position = RenriRexPreferences.getInstance().getMapRotationBarPosition();
                // Scroll distance becomes degrees at 0.2 per pixel, and the sign is flipped on the
                // right-hand bar. A 50 px drag gives 10 degrees, which rotate() subtracts from the
                // camera bearing. Any other stored bar position gives 0.
                float bearingAngle = 0f;
                switch(position) {
                    case Gravity.LEFT: {
                        bearingAngle = distanceY * 0.2f;
                        break;
                    }
                    case Gravity.RIGHT: {
                        distanceY *= -1;
                        bearingAngle = distanceY * 0.2f;
                        break;
                    }
                }
                rotate(bearingAngle);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        // The bar's touches go straight to the detector, whose return value decides whether the
        // touch is consumed.
        findViewById(R.id.rotate_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });

        // rotate bar
        updateRotationBar();

        // 位置情報のためにパーミッションをリクエスト
        if (PermissionUtils.hasBackgroundLocationPermissions(this)) {
            // Full background permission starts tracking now. With only foreground permission,
            // background access is requested with code 21; otherwise coarse and fine access are
            // requested with code 20. onRequestPermissionsResult continues from either request.
            startLocationService();
        } else if(PermissionUtils.hasBaseLocationPermissions(this)){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    PERMISSION_REQUEST_ACCESS_BACKGROUND_LOCATION);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_BASE_LOCATION);
        }
    }


    /**
     * Runs when the play settings change. The rotation bar side, the shake icon on the button and
     * the shake detector are read again, so the changes apply without reopening the map.
     */
    @Override
    protected void onPlaySettingsChanged() {
        updateRotationBar();
        updateButtons();
        updateShakeDetector();
    }


    /**
     * Creates the shake detector the first time it is needed and applies the stored sensitivity on
     * every call. Turning the preference off stops the detector and drops it; starting it is left
     * to onResume.
     */
    private void updateShakeDetector() {
        if (RenriRexPreferences.getInstance().isPunchWithShakeGestureEnabled()) {
            if (mShakeDetector == null) {
                mShakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
                    @Override
                    public void hearShake() {
                        // A shake counts only if at least SHAKE_COOLDOWN_MS (1 s) has passed since
                        // the last accepted one; a shake 0.4 s later is dropped without moving the
                        // timestamp. An accepted shake moves the timestamp even when an open
                        // dialog then blocks the action.
                        long now = System.currentTimeMillis();
                        if (now - mLastShakeTimestamp >= SHAKE_COOLDOWN_MS) {
                            mLastShakeTimestamp = now;
                            // ignore shakes while a dialog is shown
                            if (!isAnyDialogFragmentShowing()
                                    && mReminderDialog == null
                                    && (mAlertDialog == null || !mAlertDialog.isShowing())) {
                                Log.d(TAG, "Shake detected");
                                // auto=true makes bottomButtonAction skip every step that needs an
                                // explicit tap, such as starting a run or the no-spot-nearby
                                // dialog.
                                bottomButtonAction(true);
                            }
                        }
                    }
                });
            }
            int sensitivity = RenriRexPreferences.getInstance().getShakeSensitivity();
            mShakeDetector.setSensitivity(sensitivity);
        } else {
            if (mShakeDetector != null) {
                mShakeDetector.stop();
            }
            mShakeDetector = null;
        }
    }


    /**
     * Shows the bar only for Gravity.LEFT or Gravity.RIGHT and pins it to that side through its
     * layout gravity. Any other stored value hides it.
     */
    private void updateRotationBar() {
        View rotateBar = findViewById(R.id.rotate_bar);
        int position = RenriRexPreferences.getInstance().getMapRotationBarPosition();
        if (position != Gravity.LEFT && position != Gravity.RIGHT) {
            rotateBar.setVisibility(View.GONE);
            return;
        }
        rotateBar.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rotateBar.getLayoutParams();
        params.gravity = position;
        rotateBar.setLayoutParams(params);
    }


    /**
     * Back works only while there is no run or the run is READY. During and after a run the screen
     * closes through the bottom button's result path or the abort dialogs.
     */
    @Override
    public void onBackPressed() {
        // back is disabled while a run is in progress
        if (mRun != null && mRun.getStatus() != Run.Status.READY) {
            return;
        }
        super.onBackPressed();
    }


    /**
     * Closes the shared progress HUD if it is showing. Several flows assign mHud, and this closes
     * only the one created most recently.
     */
    private void dismissHud() {
        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
        }
    }


    /**
     * Shake sensing runs only while the screen is in front, at the game sensor rate; onPause stops
     * it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mShakeDetector != null) {
            mShakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE), SensorManager.SENSOR_DELAY_GAME);
        }
    }


    // permission codes
    private final static int PERMISSION_REQUEST_ACCESS_BASE_LOCATION = 20;

    /**
     * Permission request codes 20 to 23. onRequestPermissionsResult, requestCameraPermission and
     * startBeaconReceiverIfNeeded write the same literal numbers, so a change here has to be made
     * there as well.
     */
    private final static int PERMISSION_REQUEST_ACCESS_BACKGROUND_LOCATION = 21;

    private final static int PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE = 22;

    private final static int PERMISSION_REQUEST_BLUETOOTH_SCAN = 23;


    // beacon
    private BeaconManager mBeaconManager;


  // 他の参加者の表示状態
  private boolean mShowsOtherPlayers;

    /**
     * Beacons seen recently, with the time each was last seen. startRangingBeacons drops entries
     * older than 10 s on every callback, and the remaining set is what onBeaconUpdated matches
     * against spots.
     */
    private Map<Beacon, Long> mDetectedBeacons = new HashMap<>();

    /**
     * Ten-second lifetime of a detected beacon. The expiry check in startRangingBeacons uses the
     * same length as a literal.
     */
    private final long EXPIRATION_TIME_MILLIS = 10000; // 10秒


    // Run
    private MapScaleView mScaleView;

    private ImageButton mLocateButton;

    private Button mBottomButton;

    /**
     * Location of the spot that a beacon placed the user at. getLastLocation and
     * updateSpotsForCurrentLocation prefer it over GPS for 3 s after
     * mLastEffectiveBeaconTimestamp.
     */
    private Location mLastEffectiveBeaconLocation;

    /**
     * Refreshed in updateSpots whenever a beacon-derived location yields a usable near spot. That
     * refresh is what keeps the beacon position ahead of GPS.
     */
    private long mLastEffectiveBeaconTimestamp;


    /** 一番近いスポットとの距離 */
    private float mDistanceToNearestSpot;


    /** 前回保存した位置 */
    private Location mLastSavedLocation;


    /** 前回記録した位置からの移動量 (メートル)*/
    private float mDeltaFromLastSavedLocation;

    /**
     * Spot currently in range and eligible for the next punch, recomputed by updateSpots; null
     * when there is none. The bottom button, auto punch and the shake gesture all act on it.
     */
    private Spot mNearSpot;

    /**
     * An unpunched spot in range on an auto-punch point course that is not the expected next spot.
     * Only a change to a new value triggers the error vibration.
     */
    private Spot mWrongNearSpot;

    /**
     * Zone that picks the location update interval. startLocationService resets it to VERY_NEAR,
     * and updateLocationUpdateIntervalIfNeeded updates it.
     */
    private Consts.DistanceZone mCurrentDistanceZone;

    /**
     * The user's own position marker. It is hidden (alpha 0) during a run unless the category
     * always shows the user, and the locate button makes it flash briefly.
     */
    private Marker mUserMarker;


    // Team score stuff
    private boolean mIsTeamScoreMode;

    /**
     * Set after a purchase or a server invoice check during this screen's life; it makes
     * needsPurchase return false.
     */
    private boolean mPurchased;

    /**
     * Set when the extras say payment is due even without a paid item. setupPaidItem then looks up
     * the over-limit price package instead.
     */
    private boolean mPaymentNeeded;


    // ライブ共有設定
    private LivePrivacy mLivePrivacy;


    // UI
    private View mTeamPanel;


    // Team score UI stuff
    private TextView mTeamHeaderLabel;

    private TextView mTimeLabel;

    private TextView mDistanceLabel;

    private TextView mDebugLabel;

    private TextView mGpsStatusLabel;

    private TextView mGpsTitleLabel;

    private TextView mMyScoreLabel;

    private TextView mMySpotsLabel;

    private TextView mTeamScoreLabel;

    private TextView mTeamSpotsLabel;

    private TextView mFullScoreLabel;

    private TextView mFullSpotsLabel;

    private TextView mPaceLabel;

    private View mTeamContentView;

    private TextView mCopyrightLabel;

    private TeamViewAdapter mTeamViewAdapter;


    // 各マーカ
    private List<Marker> mPlayerMarkers = new ArrayList<>();

    /**
     * Animator and circle used by addPulsatingEffect. The circle is created once and only hidden
     * by removePulsatingEffect; the animator is rebuilt after each removal.
     */
    private ValueAnimator mLastPulseAnimator;

    private Circle mLastPulseCircle;


    // Firestore
    private ListenerRegistration mActivitiesListener;

    /**
     * Firestore listener registrations. onDestroy removes each of them, and the start methods
     * remove an existing registration before adding a new one.
     */
    private ListenerRegistration mCommandsListener;

    private ListenerRegistration mTeamActivitiyListener;

    /**
     * Latest team activity document, null until listenTeamActivity loads it. Team-mode checks
     * treat null as "still loading" and ask the user to wait.
     */
    private DocumentSnapshot mTeamActivitySnapshot;

    private int mTeamSize;

    /**
     * The team number is the user's entry number for the event. listenTeamActivity and
     * updateTeamPanel keep team features off while it is 0 or less.
     */
    private int mTeamNumber;

    /**
     * Log entries built by updateTeamLogs, each a map with a timestamp and a message, in ascending
     * time order.
     */
    private List<Map<String, Object>> mTeamLogs;

    /**
     * Whether the players listener has handled its first snapshot. showOtherPlayers resets it, so
     * a new query always draws its markers at once.
     */
    private boolean mHasProcessedFirstSnapshot = false;


    @Override
    protected void onPause() {
        super.onPause();

        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
    }


    /**
     * Leaves the team if this device joined but never started. Then it releases the timer, HUD,
     * location service, beacons, Firestore listeners, shake sensor and speech engine before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (mTeamActivitySnapshot != null) {
            Map<String, Object> member = TeamActivityUtils.getTeamMemberForCurrentUser(mTeamActivitySnapshot);
            // Only a membership with no start date that this device registered is removed, so a
            // join made from another device is left in place.
            if (member != null && member.get("startDate") == null) {
                String deviceId = RenriRexPreferences.getInstance().getOrCreateDeviceId();
                if (deviceId.equals(member.get("deviceId"))) {
                    // まだスタートしていない場合はメンバーから削除する
                    String uid = FirebaseAuth.getInstance().getUid();
                    String fieldName = "members." + uid;
                    // FieldValue.delete on the dotted path "members.<uid>" removes just this
                    // user's entry from the members map and leaves the rest of the document as it
                    // is.
                    mTeamActivitySnapshot.getReference().update(fieldName, FieldValue.delete());
                }
            }
        }

        stopTimer();
        dismissHud();
        stopLocationService();
        stopBeaconReceiver();
        if (mCommandsListener != null) {
            mCommandsListener.remove();
        }
        if (mActivitiesListener != null) {
            mActivitiesListener.remove();
        }
        if (mTeamActivitiyListener != null) {
            mTeamActivitiyListener.remove();
        }

        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }

        SpeechManager.getInstance(this).shutdown();

        super.onDestroy();
    }


    /**
     * Subscribes to location broadcasts from LocationService, resets the zone and sends the
     * service ACTION_START_NORMAL. It runs once permission is confirmed; finishRun, cancelRun,
     * onDestroy and the forced finishes undo it through stopLocationService.
     */
    private void startLocationService() {
        Log.d("MapActivity", "startLocationService");
        UiUtils.showDebugToast(this, "startLocationService");

        // The receiver object is created once and reused by later calls.
        if (mLocationBroadcastReceiver == null) {
            mLocationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("ACTION_NOTIFY_LOCATION" == intent.getAction()) {
                        Location location = intent.getParcelableExtra("location");
                        if (location != null) {
                            onLocationChanged(location);
                        }
                    }
                }
            };
        }
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mLocationBroadcastReceiver, new IntentFilter("ACTION_NOTIFY_LOCATION"));

        // ロケーションサービスのゾーンもリセットしておく
        mCurrentDistanceZone = Consts.DistanceZone.VERY_NEAR;

        // start service
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction("ACTION_START_NORMAL");
        startService(intent);
    }


    /**
     * Unregisters the receiver first so no late position reaches onLocationChanged, then asks the
     * service to stop with an ACTION_STOP intent. If startService throws, stopService is tried
     * instead.
     */
    private void stopLocationService() {
        Log.d("MapActivity", "stopLocationService");
        UiUtils.showDebugToast(this, "stopLocationService");

        if (mLocationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLocationBroadcastReceiver);
            mLocationBroadcastReceiver = null;
        }

        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction("ACTION_STOP");
        try {
            startService(intent);
        } catch (Exception e) {
            Log.e("MapActivity", "stopLocationService: " + e.getMessage());
            stopService(intent);
        }
    }


    /**
     * Distance in metres the user has to cover since the last uploaded point before
     * onLocationChanged uploads another one.
     */
    final private static float STOP_THRESHOLD_DISTANCE = 20.0f; // メートル


    /**
     * Turns mDistanceToNearestSpot into a zone through determineZone. Only when the zone changes
     * does it send LocationService ACTION_UPDATE_INTERVAL with that zone's interval and fastest
     * interval from Consts, so frequent positions do not flood the service with requests.
     */
    private void updateLocationUpdateIntervalIfNeeded() {

        // Without spots there is no distance to judge, so the interval stays as it is.
        if (mAllSpots == null || mAllSpots.isEmpty() == true) {
            // スポット情報がまだない場合は何もしない
            return;
        }

        Log.d("MapActivity", "Zone:" + mCurrentDistanceZone + " distance: " + String.format(Locale.US, "%.1f", mDistanceToNearestSpot));

        Consts.DistanceZone newDistanceZone = determineZone(mDistanceToNearestSpot);

        if (newDistanceZone != mCurrentDistanceZone) {
            Log.d("MapActivity", "Zone changed: " + mCurrentDistanceZone + " -> " + newDistanceZone + ", distance: " + String.format(Locale.US, "%.1f", mDistanceToNearestSpot));
            mCurrentDistanceZone = newDistanceZone;

            long interval;
            long fastest;
            // Each zone maps to its own pair of Consts values. An unmatched value falls through to
            // the VERY_FAR pair by way of the default label.
            switch (mCurrentDistanceZone) {
                case VERY_NEAR:
                    interval = Consts.INTERVAL_VERY_NEAR;
                    fastest = Consts.FASTEST_VERY_NEAR;
                    break;
                case NEAR:
                    interval = Consts.INTERVAL_NEAR;
                    fastest = Consts.FASTEST_NEAR;
                    break;
                case MID:
                    interval = Consts.INTERVAL_MID;
                    fastest = Consts.FASTEST_MID;
                    break;
                case FAR:
                    interval = Consts.INTERVAL_FAR;
                    fastest = Consts.FASTEST_FAR;
                    break;
                case VERY_FAR:
                default:
                    interval = Consts.INTERVAL_VERY_FAR;
                    fastest = Consts.FASTEST_VERY_FAR;
                    break;
            }

            Intent intent = new Intent(this, LocationService.class)
                    .setAction("ACTION_UPDATE_INTERVAL")
                    .putExtra("EXTRA_INTERVAL", interval)
                    .putExtra("EXTRA_FASTEST", fastest);
            startService(intent);
        }
    }


    /**
     * Maps a distance to a zone. Before a run, and in "standard" or unset tracking mode, the
     * result is VERY_NEAR, the fastest rate. "continuousSaver" gives FAR. Other modes use
     * thresholds with a hysteresis margin, and "smart1" caps the threshold result at MID.
     */
    private Consts.DistanceZone determineZone(float distance) {

        if (mCategory == null || mRun == null || mRun.getStatus() == Run.Status.READY) {
            return Consts.DistanceZone.VERY_NEAR;
        }

        String trackingMode = mCategory.getLocationTrackingMode();
        if (trackingMode == null || trackingMode.equals("standard")) {
            return Consts.DistanceZone.VERY_NEAR;
        }

        if (trackingMode.equals("continuousSaver")) {
            return Consts.DistanceZone.FAR;
        }

        // ゾーンの境界に 10m のヒステリシスを持たせる
        if (mCurrentDistanceZone != null) {
            switch (mCurrentDistanceZone) {
                case VERY_NEAR:
                    if (distance <= Consts.THRESHOLD_VERY_NEAR + Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.VERY_NEAR;
                    }
                    break;
                case NEAR:
                    if (distance < Consts.THRESHOLD_VERY_NEAR - Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.VERY_NEAR;
                    }
                    if (distance <= Consts.THRESHOLD_NEAR + Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.NEAR;
                    }
                    break;
                case MID:
                    if (distance < Consts.THRESHOLD_NEAR - Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.NEAR;
                    }
                    if (distance <= Consts.THRESHOLD_MID + Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.MID;
                    }
                    break;
                case FAR:
                    if (distance < Consts.THRESHOLD_MID - Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.MID;
                    }
                    if (distance <= Consts.THRESHOLD_FAR + Consts.HYSTERESIS_MARGIN) {
                        return Consts.DistanceZone.FAR;
                    }
                    break;
                case VERY_FAR:
                    if (distance < Consts.THRESHOLD_FAR - Consts.HYSTERESIS_MARGIN) {
                        break;
                    }
                    return Consts.DistanceZone.VERY_FAR;
            }
        }

        // Plain classification with strict upper bounds: a distance of exactly THRESHOLD_NEAR is
        // MID, not NEAR. Float.MAX_VALUE, which is left when no candidate spot was found, lands in
        // VERY_FAR.
        Consts.DistanceZone zone;
        if (distance < Consts.THRESHOLD_VERY_NEAR) {
            zone = Consts.DistanceZone.VERY_NEAR;
        } else if (distance < Consts.THRESHOLD_NEAR) {
            zone = Consts.DistanceZone.NEAR;
        } else if (distance < Consts.THRESHOLD_MID) {
            zone = Consts.DistanceZone.MID;
        } else if (distance < Consts.THRESHOLD_FAR) {
            zone = Consts.DistanceZone.FAR;
        } else {
            zone = Consts.DistanceZone.VERY_FAR;
        }

        // smart1 turns FAR and VERY_FAR into MID, so that mode never drops below the MID update
        // rate from this step.
        if (trackingMode.equals("smart1")) {
            if (zone == Consts.DistanceZone.FAR || zone == Consts.DistanceZone.VERY_FAR) {
                zone = Consts.DistanceZone.MID;
            }
        }

        return zone;
    }


    /**
     * Handles each position from LocationService or a one-off locate request. It moves the user
     * marker, adds distance and uploads track points while running, then reruns spot detection,
     * the interval choice and every label and the button.
     */
    private void onLocationChanged(Location location) {

        // A position with the same timestamp as the previous one is treated as a repeat and
        // ignored entirely.
        if (mLastGpsLocation != null && mLastGpsLocation.getTime() == location.getTime()) {
            // 重複
            return;
        }

        Log.d("MapActivity", "Location:" + location);
        // The position is stored before the map check, so getLastLocation has it even while the
        // map is not ready yet.
        mLastGpsLocation = location;

        if (mMap == null) {
            return;
        }

        LatLng userPosition = new LatLng(location.getLatitude(), location.getLongitude());

        if (mUserMarker == null) {
            MarkerOptions userMarkerOptions = new MarkerOptions();
            userMarkerOptions.position(userPosition);
            userMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.gps_marker));
            userMarkerOptions.anchor(0.5f, 0.5f);
            mUserMarker = mMap.addMarker(userMarkerOptions);

            // A new marker is visible unless a run has started and the category does not always
            // show the user.
            if (mCategory != null && mCategory.isAlwaysUserLocation()) {
                // 常に表示する
                mUserMarker.setAlpha(0.8f);
            } else
            if (mRun != null && mRun.getStatus() != Run.Status.READY) {
                mUserMarker.setAlpha(0.0f);
            } else {
                mUserMarker.setAlpha(0.8f);
            }

        } else {
            mUserMarker.setPosition(userPosition);
        }

        if (mRun != null && mRun.getStatus() == Run.Status.RUNNING) {
            // 新しくて精度の良い位置のみ距離に加算する
            long deltaTime = Math.abs(System.currentTimeMillis() - location.getTime());

            // Only positions less than 10 s old with accuracy better than 40 m count. The first
            // one only sets the baseline with a distance of 0; each later one adds its
            // straight-line step to the run's distance.
            if (deltaTime < 10000L && location.getAccuracy() < 40) {
                float distance = 0.0f;
                if (mLastMeasuredLocation != null) {
                    distance = location.distanceTo(mLastMeasuredLocation);
                    mRun.addDistanceMeters(distance);
                }
                mLastMeasuredLocation = location;

                // The step is added to the running sum only when a point was saved before; the
                // first qualifying position uploads at once. Steps of 8, 7 and 6 m add up to 21 m,
                // which passes the 20 m threshold, uploads on the third position and resets the
                // sum.
                if (mLastSavedLocation == null ||
                        (mDeltaFromLastSavedLocation += distance) > STOP_THRESHOLD_DISTANCE) {

                    saveLocation(location, false, false);

                    mLastSavedLocation = location;
                    mDeltaFromLastSavedLocation = 0.0f;
                }
            }
        }

        // Spot detection runs on every position whatever the run state. That is how the start spot
        // becomes near before a run and how auto punches fire.
        updateSpotsForCurrentGpsLocation();

        // Has to come after updateSpots, which refreshes the mDistanceToNearestSpot that the zone
        // is based on.
        updateLocationUpdateIntervalIfNeeded();

        updateDistanceLabel();
        updatePointsLabel();
        updateSpotsLabel();
        updatePaceLabel();
        updateGpsLabel();
        updateButtons();
    }


    /**
     * Sets the map up for play: no indoor maps, buildings, traffic, toolbar, zoom controls or
     * tilt, a style without labels, and handlers for markers and info windows. It ends by calling
     * setupCourse, so course loading always starts after the map exists.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        mMap = map;
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        // The 200 px top padding keeps the map's own controls and camera centring below the top
        // panel that overlays the map.
        mMap.setPadding(0, 200, 0, 0);

        MapStyleOptions options = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_no_labels);
        mMap.setMapStyle(options);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setInfoWindowAdapter(new TextInfoWindowAdapter(this));

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // タップしたマーカーのタグ
                Object object = marker.getTag();
                // Untagged markers keep the map's default click handling. Tagged ones, spots and
                // other players, open their info window and consume the click, so the map's
                // default handling is skipped.
                if (object == null) {
                    return false;
                }

                // Show the Info Window
                marker.showInfoWindow();

                // スポットの画像を表示する
                if (object instanceof Spot) {
                    Spot spot = (Spot) object;
                    showSpotImage(spot);
                }

                // true: 既定の動作を抑制する
                return true;
            }
        });

        // 吹き出しをタップしたときの処理
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // タップしたマーカーのタグ
                Object object = marker.getTag();
                // Tapping a spot's info window opens the spot detail dialog; other tagged markers
                // do nothing here.
                if (object == null) {
                    return;
                }

                if (object instanceof Spot) {
                    Spot spot = (Spot) object;
                    showSpotDetailFragment(spot);
                }
            }
        });

        // 吹き出しを閉じたとき、地図をタップしたときは画像を消す
        mMap.setOnInfoWindowCloseListener(marker -> mSpotImageView.setImageBitmap(null));
        // Closing an info window or tapping the map clears the spot image that showSpotImage or a
        // near camera spot filled.
        mMap.setOnMapClickListener(latLng -> mSpotImageView.setImageBitmap(null));

        setupCourse();
    }


    /**
     * Loads the spot's image into the overlay view, fitted and centred, with a placeholder while
     * it loads. A spot without a URL leaves the current image alone, and any exception is printed
     * and ignored.
     */
    private void showSpotImage(Spot spot) {
        try {
            String url = spot.getImageUrl();
            if (!TextUtils.isEmpty(url)) {
                FirebaseStorageUtils.loadImageFitCenter(this, url, mSpotImageView, R.drawable.placeholder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Animates a marker by replacing its icon every 16 ms with a rescaled copy.
     * CycleInterpolator(1) runs elapsed / onePulseDuration through a sine cycle, so t swings
     * between −1 and 1 and the scale between 0.95 and 1.05, repeating every onePulseDuration. The
     * runnable keeps reposting itself on its own Handler.
     */
    private void pulseMarker(final Bitmap markerIcon, final Marker marker,
                             final long onePulseDuration) {

        final Handler handler = new Handler();
        final long startTime = System.currentTimeMillis();

        final Interpolator interpolator = new CycleInterpolator(1);
        final float range = 0.05f;

        Runnable runnable = new Runnable() {   // 一定間隔でマーカーの大きさを変える
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / onePulseDuration);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaleBitmap(markerIcon, 1 + t * range)));
                handler.postDelayed(this, 16); // 60 fps
            }
        };
        handler.post(runnable);
    }


    /**
     * Nearest-neighbour scaling, because the filter flag is false. A 100×80 bitmap at 1.05 becomes
     * 105×84.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale),
                false);
    }


    /**
     * Draws a purple ring at latlng that grows from 30 m to 80 m radius while fading from opaque
     * to clear over 1 s, then repeats after a 2 s pause. The circle is created once and moved
     * later. If an animator already exists only the centre changes, so repeated calls do not stack
     * animations.
     */
    private void addPulsatingEffect(LatLng latlng) {
        if (mLastPulseCircle == null){
            this.mLastPulseCircle = mMap.addCircle(new CircleOptions()
                    .center(latlng)
                    .radius(30)
                    .strokeWidth(1.0f)
                    .strokeColor(Color.argb(255, 128, 0, 128)));
        } else {
            mLastPulseCircle.setCenter(latlng);
            mLastPulseCircle.setVisible(true);
        }

        if (mLastPulseAnimator != null) {
            return;
        }

        mLastPulseAnimator = ValueAnimator.ofFloat(0, 1);
        mLastPulseAnimator.setDuration(1000);
        mLastPulseAnimator.setStartDelay(0);
        // setFrameDelay is static in ValueAnimator, so it sets the frame delay hint for every
        // animator in the process, not just this one.
        ValueAnimator.setFrameDelay(100);
        mLastPulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // At animated value 0.5 the alpha is (1 − 0.5) × 255 = 127 and the radius 30 + 25
                // = 55 m.
                int currentAlpha = (int) ((1.0 - (float) valueAnimator.getAnimatedValue()) * 255.0);
                double r = 30 + 50 * (float) valueAnimator.getAnimatedValue();
                mLastPulseCircle.setRadius(r);
                mLastPulseCircle.setStrokeColor(Color.argb(currentAlpha, 128, 0, 128));
            }
        });

        mLastPulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the animator ends it restarts after a 2 s delay. The check skips the
                // restart once the field has been cleared or the animator is already running
                // again.
                if (mLastPulseAnimator != null && mLastPulseAnimator.isStarted() == false) {
                    mLastPulseAnimator.setStartDelay(2000);
                    mLastPulseAnimator.start();
                }
            }
        });
        mLastPulseAnimator.start();
    }


    /**
     * Stops the animation and strips its listeners, then clears the field so the next
     * addPulsatingEffect builds a fresh animator. The circle is only hidden, for reuse.
     */
    private void removePulsatingEffect() {
        if (mLastPulseAnimator != null) {
            mLastPulseAnimator.cancel();
            mLastPulseAnimator.removeAllUpdateListeners();
            mLastPulseAnimator.removeAllListeners();
            mLastPulseAnimator = null;
        }
        if (mLastPulseCircle != null) {
            mLastPulseCircle.setVisible(false);
        }
    }


    /**
     * Opens the spot detail dialog. User photos are shown in camera punch categories. The run is
     * passed only when it is running or finished, so a READY or missing run gives the dialog no
     * run.
     */
    private void showSpotDetailFragment(Spot spot) {

        if (spot == null) {
            return;
        }

        SpotDetailDialogFragment f = new SpotDetailDialogFragment();
        f.setSpot(spot);
        f.setEventId(mEventId);
        f.setShowsUserPhotos("camera".equals(mCategory.getPunchType()));
        // On the finish spot with 0 punched controls the buttons are hidden; every other spot
        // follows mCourse.hasQuizzes().
        boolean showsButtons = (spot.getType() == Spot.Type.FINISH && mRun != null && mRun.getNumPunchedControlSpots() == 0) ? false : mCourse.hasQuizzes();
        f.setShowsButtons(showsButtons);
        f.setMapActivity(this);

        if (mRun != null && (mRun.getStatus() == Run.Status.RUNNING || mRun.getStatus() == Run.Status.FINISHED)) {
            f.setRun(mRun);
        }

        f.show(getSupportFragmentManager(), "Spot");
    }


    /**
     * Loads everything a session needs as one chained Task. Each step starts only after the
     * previous one succeeds. Any failure, including the exception for an invalid course, goes
     * straight to the failure listener, which only closes the HUD. The final success handler sets
     * up play.
     */
    private void setupCourse() {
        // A screen that is already closing loads nothing.
        if (isFinishing()) {
            return;
        }
        // Determinate HUD. The steps move the bar to 1, 15, 30, 45, 60 or 70, 75, 80 and 90 before
        // it is dismissed.
        mHud = KProgressHUD.create(MapActivity.this)
                .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                .setLabel("Loading event...")
                .setMaxProgress(100)
                .show();
        mHud.setProgress(1);
        final DocumentReference eventRef = FirestoreUtils.getRootCollection("events").document(mEventId);
        eventRef.get()
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
                    @NonNull
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot documentSnapshot) {
                        Log.d("MapActivity", "got event");
                        // Event data is kept in mEvent for later steps: out-of-bounds,
                        // live-tracking flags, public status and the completion URL.
                        mEvent = Event.toObject(documentSnapshot);
                        mHud.setProgress(15);
                        mHud.setLabel("Loading category...");
                        return eventRef.collection("categories").document(mCategoryId).get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
                    @NonNull
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentSnapshot documentSnapshot) {
                        Log.d("MapActivity", "got category");
                        mCategory = Category.toObject(documentSnapshot);
                        // Categories without user location disable and dim the locate button.
                        // Continuous saver mode tints the GPS title orange.
                        if (mCategory.isNoUserLocation()) {
                            mLocateButton.setEnabled(false);
                            mLocateButton.setAlpha(0.3f);
                        }
                        if ("continuousSaver".equals(mCategory.getLocationTrackingMode())) {
                            mGpsTitleLabel.setTextColor(getResources().getColor(R.color.flat_color_orange));
                        }
                        // The no-limit preference puts every spot in reach by using
                        // Float.MAX_VALUE as the range. showCourseInfo still prints the category's
                        // own range.
                        if (RenriRexPreferences.getInstance().isPunchDistanceNoLimit()) {
                            mPunchRange = Float.MAX_VALUE;
                        } else {
                            mPunchRange = mCategory.getPunchRange();
                        }
                        mHud.setProgress(30);
                        mHud.setLabel("Loading course...");
                        return eventRef.collection("courses").document(mCategory.getCourse()).get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable DocumentSnapshot documentSnapshot) throws Exception {
                        Log.d("MapActivity", "DocumentSnapshot data: " + documentSnapshot.getData());
                        mCourse = Course.toObject(documentSnapshot);
                        // An invalid course shows the validation message and throws. That fails
                        // the chain, so no spots load and the button's course check blocks play.
                        if (!mCourse.isValid()) {
                            String msg = getString(R.string.course_not_set_correctly) + "\n" +
                                    mCourse.getValidationErrorMessage(MapActivity.this);
                            UiUtils.showAlertDialog(MapActivity.this, msg);
                            throw new Exception(msg);
                        }
                        mHud.setProgress(45);
                        mHud.setLabel("Loading spots...");
                        return eventRef.collection("spots").get();
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable QuerySnapshot querySnapshot) {
                        // Every spot document is parsed into a map keyed by document id and passed
                        // to initializeSpots. This comes before the quiz step, which looks spots
                        // up with getSpot.
                        Map<String, SpotData> spotDataMap = new HashMap<>();
                        for (DocumentSnapshot doc: querySnapshot) {
                            Log.d("MapActivity", doc.getId() + " => " + doc.getData());
                            SpotData spotData = SpotData.toObject(doc);
                            spotDataMap.put(doc.getId(), spotData);
                        }
                        initializeSpots(spotDataMap);

                        // Quizzes are fetched only when the course enables them and has a mapping;
                        // otherwise a null result tells the next step to skip them.
                        if (mCourse.hasQuizzes() && mCourse.getQuizzes() != null) {
                            mHud.setProgress(60);
                            mHud.setLabel("Loading quizzes...");
                            return eventRef.collection("quizzes").get();
                        } else {
                            mHud.setProgress(70);
                            return Tasks.forResult(null);
                        }
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable QuerySnapshot result) throws Exception {
                        if (result != null) {
                            Map<String, Quiz> quizzes = new HashMap<>();
                            for (DocumentSnapshot doc: result) {
                                Quiz quiz = new Quiz(doc.getId(), doc.getData());
                                quizzes.put(doc.getId(), quiz);
                            }

                            // The course maps a spot id either to a quiz id string or to a map
                            // with "quiz" and an optional numeric "point" that overrides the
                            // quiz's point value. Other value forms are skipped. A spot id that is
                            // not found is ignored, and an unknown quiz id sets a null quiz on the
                            // spot.
                            for (String spotId : mCourse.getQuizzes().keySet()) {
                                Object quizObj = mCourse.getQuizzes().get(spotId);
                                Quiz quiz = null;
                                if (quizObj instanceof String) {
                                    quiz = quizzes.get((String) quizObj);
                                } else if (quizObj instanceof Map) {
                                    Map<String, Object> quizMap = (Map) quizObj;
                                    quiz = quizzes.get((String) quizMap.get("quiz"));
                                    Object point = quizMap.get("point");
                                    if (quiz != null && point instanceof Number) {
                                        quiz.setPoint(((Number) point).intValue());
                                    }
                                } else {
                                    continue;
                                }
                                Spot spot = getSpot(spotId);
                                if (spot != null) {
                                    spot.setQuiz(quiz);
                                }
                            }
                        }

                        // Out-of-bounds areas are requested only when the event enables them, and
                        // then only documents with enabled set to true.
                        if (mEvent.getOutOfBoundsEnabled()) {
                            mHud.setProgress(75);
                            mHud.setLabel("Loading out of bounds...");
                            return eventRef.collection("outOfBounds")
                                    .whereEqualTo("enabled", true)
                                    .get();
                        } else {
                            return Tasks.forResult(null);
                        }
                    }
                })
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, Void>() {
                    @NonNull
                    @Override
                    public Task<Void> then(@Nullable QuerySnapshot result) throws Exception {
                        if (result != null) {
                            for (DocumentSnapshot doc: result) {
                                String type = doc.getString("type");
                                String stringNotation = doc.getString("stringNotation");
                                // Each area is drawn from its stringNotation as a polygon or as
                                // points; any other type is ignored.
                                if ("polygon".equals(type)) {
                                    drawOutOfBoundsPolygon(stringNotation);
                                } else if ("points".equals(type)) {
                                    drawOutOfBoundsPoints(stringNotation);
                                }
                            }
                        }

                        mHud.setProgress(80);
                        return getLoadRasterMapOverlayTask();
                    }
                })
                .onSuccessTask(new SuccessContinuation<Void, Void>() {
                    @NonNull
                    @Override
                    public Task<Void> then(@Nullable Void aVoid) throws Exception {
                        if (mRasterMapOverlay != null) {
                            mCopyrightLabel.setText(mRasterMapOverlay.getCopyright());
                        }
                        return getLoadVectorMapOverlayTask();
                    }
                })
                .onSuccessTask(new SuccessContinuation<Void, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable Void aVoid) throws Exception {
                        // Reference visits are fetched only for point courses, from the test or
                        // live activities collection that matches this session. They come in time
                        // order, so the start visit precedes any split computed from it.
                        if (mPaceReferenceActivityId != null && "point".equals(mCourse.getType())) {
                            mHud.setProgress(90);
                            mHud.setLabel("Loading reference activity...");
                            return (mIsTest ? FirestoreUtils.getRootCollection("activitiesTest") :
                                    FirestoreUtils.getRootCollection("activities"))
                                    .document(mPaceReferenceActivityId)
                                    .collection("visits")
                                    .orderBy("timestamp", Query.Direction.ASCENDING)
                                    .get();
                        } else {
                            return Tasks.forResult(null);
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(@Nullable QuerySnapshot querySnapshot) {
                        // Builds the reference splits. The start visit sets the base time,
                        // controls are keyed by their number and the finish by 0. A visit without
                        // a stored split gets one from its timestamp minus the start; a control
                        // 330 s after the start gets 330. Visits before any start keep a null
                        // split and are not recorded.
                        if (mPaceReferenceActivityId != null && querySnapshot != null) {
                            Map<Integer, Integer> splitsByControl = new HashMap<>();
                            long startTimestamp = 0l;
                            for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                                String type = doc.getString("type");
                                Long number = doc.getLong("number");
                                Long split = doc.getLong("split");
                                if (split == null && startTimestamp > 0) {
                                    Timestamp timestamp = doc.getTimestamp("timestamp");
                                    if (timestamp == null) {
                                        continue;
                                    }
                                    long diff = timestamp.toDate().getTime() - startTimestamp;
                                    split = diff / 1000l;
                                }
                                if ("start".equals(type)) {
                                    Timestamp timestamp = doc.getTimestamp("timestamp");
                                    if (timestamp != null) {
                                        startTimestamp = timestamp.toDate().getTime();
                                    }
                                } else if ("control".equals(type) && number != null && split != null) {
                                    splitsByControl.put(number.intValue(), split.intValue());
                                } else if ("finish".equals(type) && split != null) {
                                    splitsByControl.put(0, split.intValue());
                                }
                            }
                            mPaceRefSplitsByControlNum = splitsByControl;
                        }

                        // Speech is prepared only when something will be spoken: pace feedback or
                        // auto-punch announcements.
                        if (mPaceRefSplitsByControlNum != null || mCategory.hasAutoPunchType()) {
                            SpeechManager.getInstance(MapActivity.this).prepare();
                        }

                        showCourseInfo();

                        // In team mode a missing team number comes from the run when one exists,
                        // otherwise from the user's saved entry number. Only a positive number
                        // lets listenTeamActivity join a team.
                        if (mIsTeamScoreMode) {
                            if (mTeamNumber <= 0) {
                                if (mRun != null && mRun.getEntryNumber() > 0) {
                                    mTeamNumber = mRun.getEntryNumber(); // prioritize run's setting
                                } else {
                                    mTeamNumber = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
                                }
                            }
                            updateTeamHeader();
                            listenTeamActivity();
                        } else {
                            enableAlertForParticipants(false, "player");
                        }
                        // Beacon ranging starts only if some spot is beacon-enabled; see
                        // startBeaconReceiverIfNeeded.
                        startBeaconReceiverIfNeeded();

                        updateUi();

                        zoomToFitSpots(false);

                        // Other players appear on load only in team mode when the event allows it.
                        // Single players can switch them on from the menu.
                        if (mIsTeamScoreMode && !mEvent.getDisableDisplayOtherPlayers()) {
                            mShowsOtherPlayers = true;
                            showOtherPlayers(false);
                        } else {
                            mShowsOtherPlayers = false;
                        }

                        // The remote restore returns early because restoreActivityRemote starts
                        // the timer and closes the HUD itself. The mass-start banner and the
                        // paid-item check below are skipped on that path.
                        if (mActivityIdToRestore != null) {
                            restoreActivityRemote();
                            return;
                        } else {
                            try {
                                // A failed local restore clears both the partial run and the saved
                                // activity, so the next launch does not try the broken save again.
                                restoreActivityLocalIfNeeded();
                            } catch (Exception e) {
                                mRun = null; // remove only if autosaved but couldn't restore
                                RenriRexPreferences.getInstance().clearActivity();
                            }
                        }

                        // Mass-start and team screens tick from the moment they open, for the
                        // countdown, arming and team refresh. Other runs start the timer in
                        // startRun or in the restore.
                        if (mCategory.isMassStart() || mIsTeamScoreMode) {
                            startTimer();
                        }

                        // More than 5:03 before a mass start, a banner stays up until 5:01 is
                        // left, just before the five-minute arming window opens. With 600 s to go
                        // it is shown for 600 − 301 = 299 s.
                        if (mCategory.isMassStart()) {
                            long currentTime = System.currentTimeMillis();
                            long remainingTime = mCategory.getStartTime().getTime() - currentTime;
                            if (remainingTime > (5 * 60 + 3) * 1000) {
                                Snackbar.make(findViewById(android.R.id.content),
                                        R.string.toast_from_five_minutes_before_start_time,
                                        (int) (remainingTime - (5 * 60 + 1) * 1000))
                                        .setAction(R.string.close, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // this will hide immediately
                                            }
                                        })
                                        .show();
                            }
                        }

                        // Free categories finish loading here. Paid ones continue in
                        // setupPaidItem, which dismisses the HUD itself.
                        if (!mCategory.hasPaidItem() && !mPaymentNeeded) {
                            preloadSpotImages();
                            dismissHud();
                        } else {
                            setupPaidItem();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("MapActivity", "get failed with ", e);
                        dismissHud();
                    }
                });
    }


    /**
     * Finds the store package for the category's paid item, or the over-limit price package when
     * payment is due, then the user's valid invoices. Whatever the outcome, the always handler
     * locks map gestures while a purchase is still needed and refreshes the UI, which then shows
     * the price on the button.
     */
    private void setupPaidItem() {
        PurchaseUtils.getPackagesPromise("courses")
                .then(new DonePipe<List<Package>, List<Invoice>, Exception, Void>() {
                    @Override
                    public Promise<List<Invoice>, Exception, Void> pipeDone(List<Package> packages) {
                        String packageId = null;
                        if (mCategory.hasPaidItem()) {
                            packageId = mCategory.getPaidItemPackageId();
                        } else if (mPaymentNeeded) {
                            packageId = PurchaseUtils.getOverLimitPricePackageId();
                        }

                        // find the listed package with the paid item's identifier
                        if (packageId != null && packages != null) {
                            // Packages are matched by identifier; the first match is kept, and
                            // none leaves mPackage null so the button keeps its previous text.
                            for (Package pkg : packages) {
                                if (pkg.getIdentifier().equals(packageId)) {
                                    mPackage = pkg;
                                    break;
                                }
                            }
                        }

                        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                        if (currentUser != null) {
                            return PurchaseUtils.getValidInvoicesPromise(
                                    currentUser.getUid(), mEventId, mCategoryId);
                        } else {
                            return null;
                        }
                    }
                })
                .done(new DoneCallback<List<Invoice>>() {
                    @Override
                    public void onDone(List<Invoice> invoices) {
                        // Only an invoice for this exact category id unlocks play; the first match
                        // is kept.
                        if (invoices != null) {
                            for (Invoice i : invoices) {
                                if (mCategoryId.equals(i.getCategory())) {
                                    mInvoice = i;
                                    break;
                                }
                            }
                        }
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showToast(MapActivity.this, e.getLocalizedMessage());
                    }
                })
                .always(new AlwaysCallback<List<Invoice>, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, List<Invoice> resolved, Exception rejected) {
                        // While payment is due, scrolling, zooming and rotating are switched off.
                        // A successful purchase or invoice check turns them back on.
                        if (needsPurchase()) {
                            mMap.getUiSettings().setScrollGesturesEnabled(false);
                            mMap.getUiSettings().setZoomGesturesEnabled(false);
                            mMap.getUiSettings().setRotateGesturesEnabled(false);
                        }
                        updateUi();
                        preloadSpotImages();
                        dismissHud();
                    }
                });
    }


    /**
     * Builds the course info dialog from category, course and event settings. Point courses show
     * the length and an optional time limit. Other courses show the limit, the overtime penalty
     * and the total punch and quiz scores. It appears once after loading and again from the menu.
     */
    private void showCourseInfo() {
        if (mCourse == null || mCategory == null) {
            return;
        }
        StringBuffer message = new StringBuffer();
        message.append(getString(R.string.category)).append(": ").append(mCategory.getName()).append("\n");
        message.append(getString(R.string.course_type)).append(": ").append(mCourse.getTypeName(this)).append("\n");
        if (mCourse.isPointType()) {
            // The length is the straight-line sum from getTotalDistance; 2340 m prints as 2.34km.
            message.append(getString(R.string.course_length)).append(": ").append(String.format("%.2fkm", getTotalDistance()/1000f)).append("\n");
            if (mCategory.getDurationMinutes() > 0) {
                message.append(getString(R.string.time_limit)).append(": ").append(MathUtils.stringifyMinuteCount(mCategory.getDurationMinutes(), true)).append("\n");
            }
        } else {
            message.append(getString(R.string.time_limit)).append(": ").append(MathUtils.stringifyMinuteCount(mCategory.getDurationMinutes(), true)).append("\n");
            message.append(getString(R.string.overtime_penalty)).append(": ").append(mCategory.getPenaltyPerMinute()).append("pt / min\n");
            message.append(getString(R.string.total_control_numbers)).append(": ").append(mCourse.getTotalPunchScore()).append("pt\n");
            if (mCourse.hasQuizzes()) {
                message.append(getString(R.string.total_quiz_scores)).append(": ").append(mCourse.getTotalQuizScore()).append("pt\n");
            }
        }
        message.append(getString(R.string.punch_type)).append(": ").append(mCategory.getPunchTypeName(this)).append("\n");
        message.append(getString(R.string.punch_range)).append(": ").append(mCategory.getPunchRange()).append("m\n");
        // The control circle radius is 50 m times the course scale factor, truncated to an int; a
        // factor of 1.5 gives 75 m.
        message.append(getString(R.string.radius_of_control_circles)).append(": ").append((int) (50f * mCourse.getScaleFactor())).append("m\n");
        message.append(getString(R.string.location_tracking_mode)).append(": ").append(mCategory.getLocationTrackingModeName(this)).append("\n");
        message.append(getString(R.string.location_button)).append(": ").append(mCategory.isNoUserLocation() ? "Off" : "On").append("\n");
        message.append(getString(mEvent.getForceLiveTrack() ? R.string.live_tracking_always_on : R.string.live_tracking_selectable)).append("\n");
        message.append(getString(mEvent.getDisableDisplayOtherPlayers() ? R.string.show_other_players_disabled : R.string.show_other_players_enabled)).append("\n");

        if (mIsTeamScoreMode) {
            message.append(getString(R.string.maximum_team_size)).append(": ").append(mTeamSize).append("\n");
        } else {
            message.append(getString(mEvent.isEntryNumberRequired() ? R.string.entry_number_input_required : R.string.entry_number_input_option)).append("\n");
        }

        UiUtils.showInfoDialog(
                MapActivity.this,
                getString(R.string.course_info),
                message.toString()
        );
    }



    /**
     * Warms the image cache for every spot that has an image, so showSpotImage can show it quickly
     * during play. It runs once loading or the paid setup is done.
     */
    private void preloadSpotImages() {
        for (Spot spot : mAllSpots) {
            String imageUrl = spot.getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                FirebaseStorageUtils.preloadImage(this, imageUrl);
            }
        }
    }


    /**
     * Straight-line sum of the gaps between consecutive spots in mAllSpots order; fewer than two
     * spots gives 0. Actual routes between spots are not considered.
     */
    private double getTotalDistance() {
        double distance = 0.;
        if ((mAllSpots) == null || mAllSpots.size() < 2) return 0.;

        Spot prevSpot = null;
        for (Spot spot : mAllSpots) {
            if (prevSpot == null) {
                prevSpot = spot;
                continue;
            }
            Location prevLoc = prevSpot.getLocation();
            distance += prevLoc.distanceTo(spot.getLocation());
            prevSpot = spot;
        }

        return distance;
    }


    /**
     * Rebuilds a running session from Firestore. It reads the activity document, builds mRun and a
     * matching Activity from the loaded event, category and course plus the stored start date,
     * distance and entry number, then replays the visits as punches. setupCourse has to have
     * filled the course data first. On success it resumes the commands listener, the UI and the
     * timer.
     */
    private void restoreActivityRemote() {
        Log.d("MapActivity", "restoreActivityRemote");
        final DocumentReference actRef = FirestoreUtils.getRootCollection("activities").document(mActivityIdToRestore);
        Task<QuerySnapshot> actTask = actRef.get()
                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
                    @NonNull
                    @Override
                    public Task<QuerySnapshot> then(@Nullable DocumentSnapshot snapshot) throws Exception {
                        // A missing snapshot passes null down the chain, and the next step then
                        // does nothing.
                        if (snapshot == null) {
                            return Tasks.forResult(null);
                        }

                        Log.d("MapActivity", "activity snapshot:" + snapshot.getId());

                        mRun = new Run();
                        mRun.setActivityId(mActivityIdToRestore);
                        mRun.setCourseId(mCourse.getId());
                        mRun.setCourseType(mCourse.getType());
                        mRun.setCategoryId(mCategoryId);
                        mRun.setCategoryName(mCategory.getName());
                        mRun.setEventId(mEventId);
                        mRun.setEventName(mEvent.getName());
                        mRun.setCountry(mEvent.getCountry());
                        mRun.setSubdivision(mEvent.getSubdivision());
                        mRun.setLv2division(mEvent.getLv2division());
                        mRun.setUserId(FirebaseAuth.getInstance().getUid());
                        mRun.setNumControlSpots(mCourse.getNumControlSpots());
                        mRun.setCourseDurationSecs(mCategory.getDurationMinutes() * 60);
                        mRun.setPenaltyPerMinute(mCategory.getPenaltyPerMinute());
                        mRun.setLivePrivacy(Run.LivePrivacy.UNKNOWN);
                        // A run is public only for an open event: no entry or permissions
                        // required, no "view" ticket, and the event itself marked public.
                        // restoreActivityLocalIfNeeded and startRun repeat the same rule.
                        mRun.setIsPublic(!mEvent.isEntryRequired()
                                && !mEvent.getPermissionsEnabled()
                                && !"view".equals(mEvent.getTicketRequired())
                                && mEvent.isPublic());
                        mRun.setIsPaid(mCategory.hasPaidItem());
                        mRun.setIsTest(false);

                        Date startDate = snapshot.getDate("startDate");
                        mRun.setStartDate(startDate);

                        Double distance = snapshot.getDouble("distance");
                        if (distance != null) {
                            mRun.setDistanceMeters(distance);
                        }

                        // A stored entry number wins; otherwise the user's saved number for the
                        // event is used.
                        Long number = snapshot.getLong("entryNumber");
                        if (number != null) {
                            mRun.setEntryNumber(number.intValue());
                        } else {
                            mRun.setEntryNumber(CurrentUserInfo.getInstance().getEntryNumber(mEventId));
                        }

                        mRun.setTeamSize(mCategory.getTeamSize());
                        mRun.setLocationTrackingMode(mCategory.getLocationTrackingMode());
                        mRun.setPaceReferenceActivityId(snapshot.getString("paceReferenceActivityId"));
                        mRun.setAutoPhotoCheckEnabled(mEvent.isAutoPhotoCheckEnabled());

                        // This Activity mirrors the rebuilt run. It is registered with DataManager
                        // as the current activity, as the local restore does before any punch is
                        // replayed.
                        mActivityToRestore = new Activity();
                        mActivityToRestore.activityId = mActivityIdToRestore;
                        mActivityToRestore.startTime = mRun.getStartDate();
                        mActivityToRestore.courseId = mRun.getCourseId();
                        mActivityToRestore.courseType = mRun.getCourseType();
                        mActivityToRestore.categoryId = mRun.getCategoryId();
                        mActivityToRestore.eventId = mRun.getEventId();
                        mActivityToRestore.userId = mRun.getUserId();
                        mActivityToRestore.categoryName = mRun.getCategoryName();
                        mActivityToRestore.eventName = mRun.getEventName();
                        mActivityToRestore.country = mRun.getCountry();
                        mActivityToRestore.subdivision = mRun.getSubdivision();
                        mActivityToRestore.lv2division = mRun.getLv2division();
                        mActivityToRestore.status = "running";
                        mActivityToRestore.livePrivacy = null;
                        mActivityToRestore.isPublic = mRun.getIsPublic();
                        mActivityToRestore.isPaid = mRun.getIsPaid();
                        mActivityToRestore.isTest = false;
                        mActivityToRestore.skipped = mRun.isSkipped();
                        mActivityToRestore.entryNumber = mRun.getEntryNumber();
                        mActivityToRestore.teamSize = mRun.getTeamSize();
                        mActivityToRestore.locationTrackingMode = mRun.getLocationTrackingMode();
                        mActivityToRestore.paceReferenceActivityId = mRun.getPaceReferenceActivityId();

                        DataManager.getInstance().setCurrentActivity(mActivityToRestore);

                        // Visits are read in timestamp order, so punches are replayed in the order
                        // they happened. mRun's punch order decides getLastPunchedSpot and
                        // getNextSpot.
                        return actRef.collection("visits")
                                .orderBy("timestamp").get();

                    }
                });

        actTask.onSuccessTask(new SuccessContinuation<QuerySnapshot, Object>() {
            @NonNull
            @Override
            public Task<Object> then(@Nullable QuerySnapshot querySnapshot) throws Exception {
                if (querySnapshot == null) {
                    return Tasks.forResult(null);
                }

                Log.d("MapActivity", "visit snapshots:" + querySnapshot.getDocuments().size());

                List<Visit> visits = new ArrayList<>();
                // Each visit document becomes a Visit. Missing numeric fields keep their defaults,
                // and a "skipped" value that is not a Boolean counts as false. visitId holds the
                // full document path, so the punch can be linked back through
                // FirebaseFirestore.document.
                for (DocumentSnapshot ds : querySnapshot.getDocuments()) {
                    Visit visit = new Visit();

                    GeoPoint geo = ds.getGeoPoint("location");
                    if (geo != null) {
                        visit.latitude = geo.getLatitude();
                        visit.longitude = geo.getLongitude();
                    }

                    Double altitude = ds.getDouble("altitude");
                    if (altitude != null) {
                        visit.altitude = altitude;
                    }

                    Double userDistance = ds.getDouble("userDistance");
                    if (userDistance != null) {
                        visit.userDistance = userDistance;
                    }

                    Double distance = ds.getDouble("distance");
                    if (distance != null) {
                        visit.distance = distance;
                    }

                    Date timestamp = ds.getDate("timestamp");
                    visit.timestamp = timestamp;

                    String userId = ds.getString("user");
                    visit.userId = userId;

                    String spotId = ds.getString("spot");
                    visit.spotId = spotId;

                    String type = ds.getString("type");
                    visit.type = type;

                    Long number = ds.getLong("number");
                    if (number != null) {
                        visit.number = number.intValue();
                    }

                    String imageUrl = ds.getString("imageUrl");
                    visit.imageUrl = imageUrl;

                    String answer = ds.getString("quizAnswer");
                    visit.quizAnswer = answer;

                    Long correct = ds.getLong("quizCorrect");
                    if (correct != null) {
                        visit.quizCorrect = correct.intValue();
                    }

                    Long point = ds.getLong("quizPoint");
                    if (point != null) {
                        visit.quizPoint = point.intValue();
                    }

                    visit.visitId = ds.getReference().getPath();

                    Object skipped = ds.get("skipped");
                    if (skipped instanceof Boolean) {
                        visit.skipped = (Boolean) skipped;
                    } else {
                        visit.skipped = false;
                    }

                    visits.add(visit);

                    Log.d("MapActivity", "visit " + visit.type + " " + visit.number);
                }

                mActivityToRestore.setVisits(visits);

                // With no visits at all, not even the start was recorded, so the start spot is
                // punched at its own location. Free courses skip this, as they do in startRun.
                if (visits.size() == 0) {
                    if (!mCourse.isFreeType()) {
                        punchSpot(mStartSpot, mStartSpot.getLocation());
                        mStartSpot.markAsVisited();
                    }
                } else {
                    for (Visit visit : visits) {
                        // Visits are matched by spot id and number; visits for spots that are not
                        // in this course are dropped.
                        Spot spot = getSpot(visit.spotId, visit.number);
                        if (spot == null) {
                            continue;
                        }
                        Location location = new Location("location");
                        location.setLatitude(visit.latitude);
                        location.setLongitude(visit.longitude);

                        Punch punch = new Punch(spot, visit.number, location, visit.distance,
                                visit.timestamp, visit.skipped);
                        punch.setSplitSecs(visit.split);
                        punch.setPause(spot.getPauseOption());
                        punch.setPauseStartDate(visit.pauseStartDate);
                        punch.setPauseEndDate(visit.pauseEndDate);
                        punch.setImageUrl(visit.imageUrl);
                        punch.setVisitRef(FirebaseFirestore.getInstance().document(visit.visitId));
                        // A stored answer restores the quiz result. A positive quizCorrect earns
                        // the spot quiz's current point value, not a stored one.
                        if (spot.getQuiz() != null && visit.quizAnswer != null) {
                            punch.setQuizAnswer(visit.quizAnswer);
                            if (visit.quizCorrect > 0) {
                                punch.setQuizCorrect(true);
                                punch.setQuizPoint(spot.getQuiz().getPoint());
                            } else {
                                punch.setQuizCorrect(false);
                                punch.setQuizPoint(0);
                            }
                        }
                        punch.setCheckStatus(visit.checkStatus);
                        punch.setCheckMemo(visit.checkMemo);
                        punch.setCheckUserId(visit.checkUserId);
                        punch.setCheckDate(visit.checkDate);
                        punch.setAutoCheckEnabled(visit.autoCheckEnabled);
                        punch.setAutoCheckScore(visit.autoCheckScore);
                        punch.setAutoCheckExplanation(visit.autoCheckExplanation);
                        punch.setAutoCheckDate(visit.autoCheckDate);

                        mRun.addPunch(punch);
                        spot.markAsVisited();

                        // On point courses the leg line leading to each restored spot is marked as
                        // visited too.
                        if (mCourse.isPointType()) {
                            LegLine line = mLegLines.get(spot);
                            if (line != null) {
                                line.markAsVisited();
                            }
                        }
                    }
                }

                return Tasks.forResult(null);
            }
        }).addOnSuccessListener(new OnSuccessListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                Log.d("MapActivity", "onSuccess");

                // The commands listener starts only now, when mRun exists, so a force-end or
                // force-visit has a run to act on.
                startCommandsListener();

                updateUi();
                startTimer();
                preloadSpotImages();
                dismissHud();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("MapActivity", "onFailure");

                dismissHud();
            }
        });
    }


    /**
     * Rebuilds mRun from the locally saved activity and replays its visits as punches, like
     * restoreActivityRemote but without waiting on Firestore. It does nothing without a saved
     * activity and refuses while signed out.
     */
    private void restoreActivityLocalIfNeeded() {
        if (mActivityToRestore == null) {
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            UiUtils.showAlertDialog(this, "Failed to resume playing because you are logged out.");
            return;
        }

        DataManager.getInstance().setCurrentActivity(mActivityToRestore);

        mRun = new Run();
        mRun.setActivityId(mActivityToRestore.activityId);
        mRun.setCourseId(mCourse.getId());
        mRun.setCourseType(mCourse.getType());
        mRun.setCategoryId(mCategoryId);
        mRun.setCategoryName(mCategory.getName());
        mRun.setEventId(mEventId);
        mRun.setEventName(mEvent.getName());
        mRun.setCountry(mEvent.getCountry());
        mRun.setSubdivision(mEvent.getSubdivision());
        mRun.setLv2division(mEvent.getLv2division());
        mRun.setUserId(FirebaseAuth.getInstance().getUid());
        mRun.setNumControlSpots(mCourse.getNumControlSpots());
        mRun.setCourseDurationSecs(mCategory.getDurationMinutes() * 60);
        mRun.setPenaltyPerMinute(mCategory.getPenaltyPerMinute());
        mRun.setEntryNumber(CurrentUserInfo.getInstance().getEntryNumber(mEventId));
        mRun.setTeamSize(mCategory.getTeamSize());
        mRun.setLocationTrackingMode(mCategory.getLocationTrackingMode());
        mRun.setPaceReferenceActivityId(mActivityToRestore.paceReferenceActivityId);
        mRun.setAutoPhotoCheckEnabled(mEvent.isAutoPhotoCheckEnabled());

        mRun.setStartDate(mActivityToRestore.startTime);
        mRun.setLivePrivacy(Run.LivePrivacy.UNKNOWN);
        mRun.setIsPublic(!mEvent.isEntryRequired()
                && !mEvent.getPermissionsEnabled()
                && !"view".equals(mEvent.getTicketRequired())
                && mEvent.isPublic());
        mRun.setIsPaid(mCategory.hasPaidItem());
        mRun.setIsTest(mIsTest);

        // The saved end time becomes a finish or cancel date according to the saved status, so the
        // status check below sees a completed run.
        if (mActivityToRestore.endTime != null) {
            if (mActivityToRestore.status.equals("finished")) {
                mRun.setFinishDate(mActivityToRestore.endTime);
            } else if (mActivityToRestore.status.equals("cancelled")) {
                mRun.setCancelDate(mActivityToRestore.endTime);
            }
        }

        mRun.setDistanceMeters(mActivityToRestore.distance);

        List<Visit> visits = mActivityToRestore.getVisits();
        // Null visits (never saved) means the start is punched now; an empty list adds no punches
        // at all.
        if (visits == null) {
            if (!mCourse.isFreeType()) {
                punchSpot(mStartSpot, mStartSpot.getLocation());
                mStartSpot.markAsVisited();
            }
        } else {
            for (Visit visit : visits) {
                Spot spot = getSpot(visit.spotId, visit.number);
                if (spot == null) {
                    continue;
                }
                Location location = new Location("location");
                location.setLatitude(visit.latitude);
                location.setLongitude(visit.longitude);

                Punch punch = new Punch(spot, visit.number, location, visit.distance, visit.timestamp,
                        visit.skipped);
                punch.setSplitSecs(visit.split);
                punch.setPause(spot.getPauseOption());
                punch.setPauseStartDate(visit.pauseStartDate);
                punch.setPauseEndDate(visit.pauseEndDate);
                punch.setImageUrl(visit.imageUrl);
                punch.setVisitRef(FirebaseFirestore.getInstance().document(visit.visitId));
                if (spot.getQuiz() != null && visit.quizAnswer != null) {
                    punch.setQuizAnswer(visit.quizAnswer);
                    if (visit.quizCorrect > 0) {
                        punch.setQuizCorrect(true);
                        punch.setQuizPoint(spot.getQuiz().getPoint());
                    } else {
                        punch.setQuizCorrect(false);
                        punch.setQuizPoint(0);
                    }
                }
                punch.setCheckStatus(visit.checkStatus);
                punch.setCheckMemo(visit.checkMemo);
                punch.setCheckUserId(visit.checkUserId);
                punch.setCheckDate(visit.checkDate);
                punch.setAutoCheckEnabled(visit.autoCheckEnabled);
                punch.setAutoCheckScore(visit.autoCheckScore);
                punch.setAutoCheckExplanation(visit.autoCheckExplanation);
                punch.setAutoCheckDate(visit.autoCheckDate);

                mRun.addPunch(punch);
                spot.markAsVisited();

                if (mCourse.isPointType()) {
                    LegLine line = mLegLines.get(spot);
                    if (line != null) {
                        line.markAsVisited();
                    }
                }
            }
        }

        // A finished or cancelled save is cleared after rebuilding, so it is shown this once and
        // not resumed again.
        if (mRun.getStatus() == Run.Status.FINISHED || mRun.getStatus() == Run.Status.CANCELLED) {
            RenriRexPreferences preferences = RenriRexPreferences.getInstance();
            preferences.clearActivity();
        }

        startCommandsListener();

        updateUi();
        startTimer();
    }


    /**
     * Guards the main button. Category, active state, spots and a valid course all have to be in
     * place. Signed-in users continue to bottomButtonAction, in team mode only once the team
     * document has arrived; signed-out users are offered the login screen.
     */
    private void onBottomButtonClick() {
        if (mCategory == null) {
            UiUtils.showAlertDialog(this, "Failed to load category data.");
            return;
        }

        if (!mIsTest && mCategory.isInactive()) {
            UiUtils.showInfoDialog(this, getString(R.string.course_now_reference_only));
            return;
        }

        if (mAllSpots == null || mAllSpots.size() == 0) {
            UiUtils.showAlertDialog(this, "Failed to load course data.");
            return;
        }

        if (mCourse == null || !mCourse.isValid()) {
            UiUtils.showAlertDialog(this, getString(R.string.course_not_set_correctly));
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            if (mIsTeamScoreMode &&
                    mTeamActivitySnapshot == null) {
                UiUtils.showAlertDialog(this, R.string.info,
                        R.string.please_wait_a_moment);
                return;
            }

            bottomButtonAction(false);
        } else {
            mAlertDialog = UiUtils.createAlertDialogBuilder(this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.need_login_to_start)
                    .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MapActivity.this, AuthUiActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }


    /**
     * The one action behind the button and the shake gesture, branching on run state. Before a run
     * it handles access, purchase and start checks. During a run it punches, finishes, pauses or
     * resumes at the near spot. After a run it opens the result.
     */
    private void bottomButtonAction(boolean auto) {
        long now = System.currentTimeMillis();
        String userId = FirebaseAuth.getInstance().getUid();
        if (mRun == null || mRun.getStatus() == Run.Status.READY) { // まだ走り始めていない場合
            // Nothing in the not-started branch runs for a shake, so shaking can never start a
            // run.
            if (!auto) {
                if (!mPlayEnabled) {
                    UiUtils.showAlertDialog(MapActivity.this, R.string.info,
                            R.string.organizer_has_limited_your_access);
                    return;
                }
                // Purchase flow. It re-checks invoices on the server and either unlocks the map or
                // offers to buy. Once a mass start's maximum window has closed, the tap does
                // nothing.
                if (needsPurchase()) {
                    // マスドスタートで制限時間を過ぎている場合は何もしない
                    if (!mCategory.isMassStart() || mCategory.getStartTime().getTime() +
                            mCategory.getMaxDurationMinutes() * 60000L > now) {
                        if (!CurrentUserInfo.getInstance().isIdentified()) {
                            UiUtils.showInfoDialog(MapActivity.this,
                                    R.string.confirmation, R.string.login_to_proceed);
                            return;
                        }
                        mHud = KProgressHUD.create(MapActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .show();
                        final Context ctx = MapActivity.this;
                        PurchaseUtils.getValidInvoices(userId, mEventId, mCategoryId, new PurchaseUtils.InvoicesCallback() {
                            @Override
                            public void done(List<Invoice> invoices, Exception e) {
                                MapActivity.this.dismissHud();
                                if (e != null) {
                                    UiUtils.showAlertDialog(ctx, e.getLocalizedMessage());
                                    return;
                                }
                                // Any returned invoice counts as bought: it sets mPurchased and
                                // restores the map gestures.
                                if (invoices != null && invoices.size() > 0) {
                                    // 購入済み
                                    mPurchased = true;
                                    mMap.getUiSettings().setScrollGesturesEnabled(true);
                                    mMap.getUiSettings().setZoomGesturesEnabled(true);
                                    mMap.getUiSettings().setRotateGesturesEnabled(true);
                                    updateUi();
                                } else {
                                    // 未購入、もしくは購入済だが有効期限切れ
                                    mAlertDialog = UiUtils.createAlertDialogBuilder(ctx)
                                            .setTitle(R.string.confirmation)
                                            .setMessage(R.string.purchase_category_note)
                                            .setPositiveButton(R.string.proceed_to_purchase, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    purchase();
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, null)
                                            .show();
                                }
                            }
                        });
                        return;
                    }
                } else {
                    if (mCategory.isMassStart()) {
                        // マスドスタートでは開始1分後から制限時間内までのみ開始できる
                        long startTime = mCategory.getStartTime().getTime();
                        // For a mass start at S with a maximum of M minutes, a manual start is
                        // accepted from S + 60 s until just before S + M × 60 s. Taps outside that
                        // window do nothing; in the first minute startInAdvanceOrAtSpecifiedTime
                        // arms the run instead.
                        if (now < startTime || now < startTime + 60000L
                                || now >= startTime + mCategory.getMaxDurationMinutes() * 60000L) {
                            return;
                        }
                    }
                    // When an auto-punch run is already armed the tap does nothing, because
                    // reaching the start spot will start it.
                    if (!isAutoStartReady()) {
                        if (mIsTeamScoreMode) {
                            if (mTeamActivitySnapshot == null) {
                                UiUtils.showAlertDialog(MapActivity.this, R.string.info,
                                        R.string.please_wait_a_moment);
                                return;
                            }
                            // Team checks before joining: the team time over the maximum, this
                            // member already finished, or the team already full. A team with
                            // finished members asks for confirmation first, and that path always
                            // checks the login.
                            if (mCategory.getMaxDurationMinutes() * 60 < getTeamDurationSecs()) {
                                UiUtils.showAlertDialog(MapActivity.this, R.string.info,
                                        R.string.exceeded_maximum_time);
                                return;
                            }
                            int numRunningOrFinishedMembers = TeamActivityUtils.getNumRunningOrFinishedMembers(mTeamActivitySnapshot);
                            int numFinishedMembers = TeamActivityUtils.getNumFinishedMembers(mTeamActivitySnapshot);
                            Map<String, Object> teamMember = TeamActivityUtils.getTeamMemberForCurrentUser(mTeamActivitySnapshot);
                            if (teamMember != null && "finished".equals(teamMember.get("playStatus"))) {
                                UiUtils.showAlertDialog(MapActivity.this, R.string.info,
                                        R.string.you_have_already_completed_your_play_session);
                                return;
                            }
                            // numRunningOrFinishedMembers counts members who have taken a slot.
                            // With a team size of 3 and 3 such members the team is full, and the
                            // message depends on whether all 3 have finished.
                            if (numRunningOrFinishedMembers >= mTeamSize) {
                                String message = numFinishedMembers >= mTeamSize
                                        ? getString(R.string.this_teams_play_session_has_already_ended)
                                        : getString(R.string.this_team_has_reached_its_maximum_capacity);
                                UiUtils.showAlertDialog(MapActivity.this, getString(R.string.info), message);
                                return;
                            }
                            if (numFinishedMembers > 0) {
                                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                        .setTitle(R.string.confirmation)
                                        .setMessage(R.string.this_team_has_finished_members)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                checkAndStartRun(false, true);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                                return;
                            }
                        }
                        // Login is checked unless CommonUtils.isItadakiApp() returns true.
                        checkAndStartRun(false, !CommonUtils.isItadakiApp());
                    }
                }
            }
        } else if (mRun.getStatus() == Run.Status.RUNNING) { // 走っている場合
            // During a run that is only pre-armed for a mass start, taps before the start time do
            // nothing.
            if (mCategory.isMassStart() && now < mCategory.getStartTime().getTime()) {
                return; // マスドスタートの開始前
            }
            // A paused non-point course resumes instead of punching.
            if (!mCourse.isPointType() && mRun.isPaused()) {
                resumeAtSpotAction();
                return;
            }
            Location location = getLastLocation();
            final Spot nearSpot = mNearSpot;
            if (nearSpot != null) {
                if (nearSpot.getType() == Spot.Type.FINISH) {
                    // ゴール地点にいる場合
                    // 到達数が1つ以上必要
                    if (getNumPunchedControlSpots() <= 0) {
                        return;
                    }
                    // Point courses finish at once; other course types ask for confirmation first.
                    if (mCourse.isPointType()) {
                        confirmFinish(nearSpot);
                        return;
                    }
                    mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                            .setTitle(R.string.confirmation)
                            .setMessage(R.string.want_to_finish)
                            .setPositiveButton(R.string.finish_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmFinish(nearSpot);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    return;
                } else if (mNearSpot.isPauseSpot() && getLastPunchedSpot() != null) {
                    // ポーズスポットにいる場合
                    if (mNearSpot.getSpotId().equals(getLastPunchedSpot().getSpotId())) {
                        // 到着済の場合
                        Punch punch = mRun.getLastPunch();
                        // At the pause spot that was just punched: no pause start yet means pause,
                        // a start without an end means resume, and a completed pause cannot be
                        // repeated.
                        if (punch != null && punch.getPauseStartDate() == null) {
                            pauseAtSpotAction();
                            return;
                        }
                        if (punch != null && punch.getPauseEndDate() == null) {
                            resumeAtSpotAction();
                            return;
                        }
                        UiUtils.showInfoDialog(MapActivity.this,
                                getString(R.string.info), "You can not pause here any more.");
                        return;
                    }
                }
                // Punch, then upload the current position and record it as the last saved point,
                // so onLocationChanged measures its next upload from here.
                punchSpot(nearSpot, location);
                saveLocation(location, false, false);
                mLastSavedLocation = location;

                String punchType = mCategory.getPunchType();
                // Any punch type other than manual, auto or autoExceptFinish collects a photo:
                // through the spot detail dialog when the course has quizzes, otherwise by opening
                // the camera for this punch.
                if (!punchType.equals("manual") && !punchType.equals("auto") &&
                        !punchType.equals("autoExceptFinish")) { // カメラ有り
                    if (mCourse.hasQuizzes()) {
                        showSpotDetailFragment(nearSpot);
                        return;
                    }
                    startCameraForSpot(nearSpot);
                }
                return;
            }
            // フリー型で必要数に到達している場合は終了を確認する
            if (mCourse.isFreeType() && getNumPunchedControlSpots() >= mCourse.getNumControlSpots()) {
                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.want_to_finish_here)
                        .setPositiveButton(R.string.finish_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishRun();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return;
            }
            // Shakes stop here; the rest only explains why no punch happened.
            if (auto) {
                return;
            }
            // ポイント間の場合
            final Punch punch = mRun.getLastPunch();
            final Spot spot;
            boolean needsPhoto = false;
            if (mCategory.getPunchType().equals("camera") && punch != null) {
                spot = punch.getSpot();
                if (spot != null && spot.getType() == Spot.Type.CONTROL) {
                    if (TextUtils.isEmpty(punch.getImageUrl())) {
                        // 写真が無い場合
                        if (location != null && location.distanceTo(spot.getLocation()) < mPunchRange) {
                            // 戻った場合には写真を撮るよう促す
                            needsPhoto = true;
                        }
                    }
                }
            } else {
                spot = null;
            }
            if (needsPhoto) {
                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.you_have_not_taken_photo)
                        .setPositiveButton(R.string.take_photo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startCameraForSpot(spot);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                if (mCourse.isFreeType()) {
                    UiUtils.showInfoDialog(this, R.string.no_spot_nearby_tap_menu);
                } else {
                    UiUtils.showInfoDialog(this, R.string.no_spot_nearby);
                }
            }
        } else if (mRun.getStatus() == Run.Status.FINISHED || mRun.getStatus() == Run.Status.CANCELLED) {
            // 終了、中止された場合
            if (mIsTeamScoreMode && "running".equals(
                    TeamActivityUtils.getTeamPlayStatus(mTeamActivitySnapshot))) {
                // In team mode, leaving while teammates are still playing needs confirmation.
                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.this_team_has_other_members_playing_want_to_exit)
                        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showResult();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                showResult();
            }
        }
    }


    /**
     * Trial categories with at most two controls go straight to the results. Otherwise an
     * organizer completion URL, if set, opens in the browser after the result screen is launched;
     * that dialog cannot be cancelled. The map then closes.
     */
    private void showResult() {
        if (mCategory.isDurationMinutesForTrial() && mCourse.getNumControlSpots() <= 2) {
            doShowResultActivity();
            finish();
        } else {
            final String url = mEvent.getCompletionUrl();
            if (!TextUtils.isEmpty(url)) {
                mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.opens_organizer_specified_page_in_external_browser)
                        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doShowResultActivity();
                                UiUtils.openBrowser(MapActivity.this, url);
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                doShowResultActivity();
                finish();
            }
        }
    }


    /**
     * Team mode shows the team result with every member id. Single play needs both an activity id
     * and a user id and shows nothing without them.
     */
    private void doShowResultActivity() {
        if (mIsTeamScoreMode && mTeamActivitySnapshot != null) {
            Map teamMembers = TeamActivityUtils.getTeamMembers(mTeamActivitySnapshot);
            ArrayList userIds = teamMembers != null ? new ArrayList<>(teamMembers.keySet()) : null;
            UiUtils.showTeamResultActivity(this, mTeamActivitySnapshot.getId(), userIds, mIsTest, false);
        } else {
            if (!TextUtils.isEmpty(mRun.getActivityId()) && !TextUtils.isEmpty(mRun.getUserId())) {
                UiUtils.showResultActivity(this, mRun.getActivityId(), mRun.getUserId(), mRun.getIsTest(), false);
            }
        }
    }


    /**
     * After confirmation, marks the last punch as a "spot" pause starting now, saves the pause and
     * the run, and refreshes the near spot and the button. While the pause lasts, updateSpots
     * treats only that spot as near.
     */
    private void pauseAtSpotAction() {
        mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.want_to_pause_timing_here)
                .setPositiveButton(R.string.do_pause, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Punch punch = mRun.getLastPunch();
                        if (punch == null) {
                            return;
                        }
                        // ポーズを開始する
                        punch.setPause("spot");
                        punch.setPauseStartDate(new Date());
                        DataManager.getInstance().updatePauseDate(punch);
                        DataManager.getInstance().updateRun(mRun, false);
                        updateSpotsForCurrentLocation();
                        updateButtons();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }


    /**
     * Resuming requires the user to be back at the paused spot. Anywhere else the user can keep
     * the pause or undo it; undoing sets the end equal to the start, so the pause lasts zero
     * seconds.
     */
    private void resumeAtSpotAction() {
        final Punch punch = mRun.getLastPunch();
        if (punch == null) {
            return;
        }
        if (mNearSpot != null && mNearSpot.isPauseSpot() && getLastPunchedSpot() != null &&
                mNearSpot.getSpotId().equals(getLastPunchedSpot().getSpotId())) {
            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.want_to_resume_timing)
                    .setPositiveButton(R.string.do_resume, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ポーズを終了する
                            punch.setPause("spot");
                            punch.setPauseEndDate(new Date());
                            DataManager.getInstance().updatePauseDate(punch);
                            DataManager.getInstance().updateRun(mRun, false);
                            updateSpotsForCurrentLocation();
                            updateButtons();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.get_close_to_spot_to_resume_timing)
                    .setPositiveButton(R.string.ok_keep_paused, null)
                    .setNegativeButton(R.string.undo_pause, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                    .setTitle(R.string.confirmation)
                                    .setMessage(R.string.want_to_undo_pause_timing)
                                    .setPositiveButton(R.string.keep_paused, null)
                                    .setNegativeButton(R.string.undo_pause, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 終了日時を開始日時と同じにしてポーズを取り消す
                                            punch.setPause("spot");
                                            if (punch.getPauseStartDate() == null) {
                                                punch.setPauseStartDate(new Date());
                                            }
                                            punch.setPauseEndDate(punch.getPauseStartDate());
                                            DataManager.getInstance().updatePauseDate(punch);
                                            DataManager.getInstance().updateRun(mRun, false);
                                            updateSpotsForCurrentLocation();
                                            updateButtons();
                                        }
                                    })
                                    .show();
                        }
                    })
                    .show();
        }
    }


    /**
     * Finishes first, then shows the finish spot's details on quiz courses that have text, or
     * offers a finish photo in camera categories.
     */
    private void confirmFinish(Spot spot) {
        finishRun();

        if (mCourse.hasQuizzes() && !TextUtils.isEmpty(spot.getAbout())) {
            showSpotDetailFragment(spot);
        } else if (mCategory.getPunchType().equals("camera")) {
            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.take_photo_finish)
                    .setPositiveButton(R.string.take_photo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Punch punch = mRun.getPunch(spot);
                            if (punch == null) {
                                Toast.makeText(MapActivity.this, "Error", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startCameraWithPermission(punch);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }


    /**
     * Opens the camera for this spot's punch in the current run; a spot without a punch only shows
     * an error toast.
     */
    private void startCameraForSpot(Spot spot) {
        Punch punch = mRun.getPunch(spot);
        if (punch == null) {
            Toast.makeText(MapActivity.this, "Error", Toast.LENGTH_SHORT).show();
            return;
        }
        startCameraWithPermission(punch);
    }

    // 集団スタート時にスタートできる最小距離
    private static final float MASS_START_MANDATORY_RANGE_METERS = 250;


    /**
     * スタート指示。
     *
     * @param checkUserNickname ユーザーのニックネームをチェックするかどうか
     * @param checkLoginState   ログインをするかどうか
     */
    private void checkAndStartRun(final boolean checkUserNickname, final boolean checkLoginState) {
        // すでにスタートしている場合は何もしない
        if (mRun != null && mRun.getStatus() != Status.READY) {
            // Does nothing once the run has left READY, so a repeated tap or a second dialog
            // cannot start twice.
            return;
        }

        // 未ログインの場合はログインを促す
        if (checkLoginState && !CurrentUserInfo.getInstance().isIdentified()) {
            // Choosing to start without login calls back with the login check off and the nickname
            // stage unchanged.
            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.login_before_start_to_save_result)
                    .setPositiveButton(R.string.do_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(MapActivity.this, AuthUiActivity.class));
                        }
                    })
                    .setNegativeButton(R.string.start_without_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkAndStartRun(checkUserNickname, false);
                        }
                    })
                    .setNeutralButton(R.string.cancel, null)
                    .show();
            return;
        }

        // A start needs a known position. A beacon-derived location counts for 3 s after a
        // detection.
        Location lastLocation = getLastLocation();
        if (lastLocation == null) {
            UiUtils.showInfoDialog(MapActivity.this, R.string.could_not_get_location);
            return;
        }

        // 前回入力したエントリーナンバーを表示。なければnull。
        int entryNum = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
        // Prefill values for the dialogs; an entry number of 0 or less shows an empty field.
        String entryNumText = entryNum > 0 ? entryNum + "" : null;
        // 前回入力した表示名。なければnull
        String previousDisplayName = CurrentUserInfo.getInstance().getDisplayName(mEventId);

        // Proximity check for courses with a start spot. A GPS start needs the punch range,
        // widened to at least 250 m for a mass start: a range of 40 gives 250 and a range of 300
        // gives 300. A beacon start needs the location to equal the spot, which is what
        // onBeaconUpdated supplies. A start spot with neither mode never counts as close.
        if (!mCourse.isFreeType()) {
            float distFromStart = lastLocation.distanceTo(mStartSpot.getLocation());
            boolean okToStart;
            if (mStartSpot.isGpsEnabled()) {
                if (mCategory.isMassStart()) {
                    // 集団スタートの場合はスタートから250m(またはパンチ距離)以内にいればスタートできる
                    okToStart = distFromStart <= Math.max(MASS_START_MANDATORY_RANGE_METERS, mPunchRange);
                } else {
                    okToStart = distFromStart <= mPunchRange;
                }
            } else if (mStartSpot.isBeaconEnabled()) {
                // ビーコンの場合は位置がスポット位置とほぼ一致していればOK
                okToStart = distFromStart < 0.01;
            } else {
                okToStart = false;
            }
            // Away from the start, auto-punch categories collect name, entry number and live
            // choice now and create a Run that has not started. isAutoStartReady treats that as
            // armed, so reaching the start spot starts the run through punchAutomatically. Manual
            // categories offer to skip the start spot instead.
            if (!okToStart) {
                // スタート位置から離れている場合

                // 自動パンチ(カテゴリーオプション）が有効の場合
                if (mCategory.hasAutoPunchType()) {
                    // チーム対抗戦の場合は表示名・エントリー番号を変更できない
                    mAlertDialog = UiUtils.showDisplayNameInputDialog(MapActivity.this,
                            mEventId,
                            getString(R.string.start_button),
                            getString(R.string.not_close_to_start),
                            previousDisplayName,
                            !mIsTeamScoreMode,
                            entryNumText,
                            !mIsTeamScoreMode,
                            // イベントでエントリーナンバーが必須の場合、またはチーム対抗戦の場合は入力を強制
                            mEvent.isEntryNumberRequired() || mIsTeamScoreMode,
                            // フォースライブでない場合のみライブ共有を選択できる
                            !mEvent.getForceLiveTrack(),
                            // ラベルテキスト
                            getString(R.string.activate_live_tracking),
                            true,
                            // ボタンのテキスト
                            getString(R.string.auto_start),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ラン情報をここで作る
                                    mRun = new Run();
                                    // フォースライブの場合はライブ共有が強制。
                                    // そうでなければライブ共有のトグルに従う
                                    if (mEvent.getForceLiveTrack()) {
                                        mLivePrivacy = LivePrivacy.EVERYONE;
                                    } else {
                                        // トグルがON(which > 0)ならEVERYONE、OFFならPRIVATE
                                        mLivePrivacy = (which > 0) ? LivePrivacy.EVERYONE : LivePrivacy.PRIVATE;
                                    }
                                    updateButtons();
                                }
                            }
                    );
                } else {
                    mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                            .setTitle(R.string.confirmation)
                            .setMessage(R.string.get_close_to_start_or_skip_start)
                            .setPositiveButton(R.string.skip_start_spot, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    skipStartSpot();
                                }
                            })
                            .setNegativeButton(R.string.close, null)
                            .show();
                }
                return;
            }
        }

        String s = "";
        // Two passes. The first (checkUserNickname false) shows the name and entry dialog, whose
        // button calls back with true to reach startRun. Unless the event forces live tracking,
        // the toggle picks the live sharing mode, with which > 0 meaning on.
        if (checkUserNickname) {
            // スタート位置から十分近いまたはフリータイプで、入力済み
            startRun(false);
        } else {
            // チーム対抗戦の場合は表示名・エントリー番号を変更できない
            mAlertDialog = UiUtils.showDisplayNameInputDialog(MapActivity.this,
                    mEventId,
                    getString(R.string.start),
                    // フォースライブの場合はライブ共有が有効になる旨を表示
                    mEvent.getForceLiveTrack() ? getString(R.string.live_tracking_enabled_event) : s,
                    previousDisplayName,
                    !mIsTeamScoreMode,
                    entryNumText,
                    !mIsTeamScoreMode,
                    // イベントでエントリーナンバーが必須の場合、またはチーム対抗戦の場合は入力を強制
                    mEvent.isEntryNumberRequired() || mIsTeamScoreMode,
                    // フォースライブでない場合のみライブ共有を選択できる
                    !mEvent.getForceLiveTrack(), getString(R.string.activate_live_tracking),
                    true, getString(R.string.start_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // フォースライブの場合はライブ共有が強制。
                            // そうでなければライブ共有のトグルに従う
                            if (mEvent.getForceLiveTrack()) {
                                mLivePrivacy = LivePrivacy.EVERYONE;
                            } else {
                                // トグルがON(which > 0)ならEVERYONE、OFFならPRIVATE
                                mLivePrivacy = (which > 0) ? LivePrivacy.EVERYONE : LivePrivacy.PRIVATE;
                            }
                            checkAndStartRun(true, false);
                        }
                    }
            );
        }
    }


    /**
     * すべての条件が整った状態でラン開始処理
     *
     * @param manual スタートスポットを手動(スキップ)でパンチしたかどうか
     */
    private boolean startRun(boolean manual) {
        // A start is allowed only with no run or a READY one. It fills the Run from the loaded
        // event, category and course, saves it as a new activity, starts the commands listener,
        // punches the start spot, uploads the first position and starts the timer. It returns
        // false when the run has already started.
        if ((mRun != null) && (mRun.getStatus() != Status.READY)) {
            return false;
        }

        LoggingUtils.logStartPlayingCategory(mCategory);
        // ラン情報が未作成ならここで作る
        if (mRun == null) {
            // A Run created earlier by the auto-start dialog is reused here and filled in.
            mRun = new Run();
        }
        mRun.setCourseId(mCourse.getId());
        mRun.setCourseType(mCourse.getType());
        mRun.setCategoryId(mCategoryId);
        mRun.setCategoryName(mCategory.getName());
        mRun.setEventId(mEventId);
        mRun.setEventName(mEvent.getName());
        mRun.setCountry(mEvent.getCountry());
        mRun.setSubdivision(mEvent.getSubdivision());
        mRun.setLv2division(mEvent.getLv2division());
        mRun.setUserId(FirebaseAuth.getInstance().getUid());
        mRun.setNumControlSpots(mCourse.getNumControlSpots());
        mRun.setCourseDurationSecs(mCategory.getDurationMinutes() * 60);
        mRun.setPenaltyPerMinute(mCategory.getPenaltyPerMinute());

        mRun.setEntryNumber(CurrentUserInfo.getInstance().getEntryNumber(mEventId));

        mRun.setTeamSize(mCategory.getTeamSize());

        mRun.setLocationTrackingMode(mCategory.getLocationTrackingMode());

        // 自動写真判定オプションを反映
        mRun.setAutoPhotoCheckEnabled(mEvent.isAutoPhotoCheckEnabled());

        mRun.setPaceReferenceActivityId(mPaceReferenceActivityId);

        if (mCategory.isMassStart()) {
            // 集団スタートの場合は開始時刻がスタートタイム
            mRun.setStartDate(mCategory.getStartTime());
        } else {
            // 個別スタートの場合は開始時刻が現在時刻
            mRun.setStartDate(new Date());
        }

        // ダイアログで決定したライブ共有の可否を反映
        mRun.setLivePrivacy(mLivePrivacy);

        // 公開／非公開フラグを反映
        mRun.setIsPublic(!mEvent.isEntryRequired() && !mEvent.getPermissionsEnabled() && !"view".equals(mEvent.getTicketRequired()) && mEvent.isPublic());

        // 有料カテゴリの場合のフラグ
        mRun.setIsPaid(mCategory.hasPaidItem());

        // テスト実施のフラグ
        mRun.setIsTest(mIsTest);

        UploadManager.getInstance();
        // startCommandsListener below returns early while UploadManager has no current activity
        // reference, so it has to come after the new run is saved.
        DataManager.getInstance().saveNewRun(mRun);

        // スタート処理が確定した時点でコマンドのリスナーを始める
        startCommandsListener();

        Location lastLocation = getLastLocation();

        if (!mCourse.isFreeType()) {

            Date punchedTime;
            if (mIsMassStartReady) {
                // 集団スタートの場合はスタートのタイムスタンプはスタートタイム
                punchedTime = mCategory.getStartTime();
            } else {
                // それ以外はスタートのタイムスタンプは現在時刻
                punchedTime = new Date();
            }
            // manual=true records the start punch as skipped, as skipStartSpot does.
            punchSpot(mStartSpot, lastLocation, manual, punchedTime);

            // クイズがあればスタートスポットの詳細を表示する（集団スタートの場合は表示しない）
            if (mCourse.hasQuizzes() && !TextUtils.isEmpty(mStartSpot.getAbout()) && !mCategory.isMassStart()) {
                showSpotDetailFragment(mStartSpot);
            }
        }

        // スタート時点の最終位置をサーバーに保存
        saveLocation(lastLocation, true, false);
        mLastSavedLocation = lastLocation;

        // カテゴリがALWAYS_USER_LOCATIONのモードでない場合はユーザーマーカーを非表示にする
        if (!mCategory.isAlwaysUserLocation() && mUserMarker != null) {
            mUserMarker.setAlpha(0);
        }

        updateUi();

        startTimer();

        // 集団スタート待機中はバイブ等を行わない
        if (!mIsMassStartReady) {

            // A pre-armed mass start stays silent here; notifyStart gives the feedback once the
            // start time passes.
            vibrateShort();

            if (mCourse.isFreeType()) {
                UiUtils.showInfoDialog(MapActivity.this,
                        getString(R.string.you_have_started_free_type_course));
            }
        }

        return true;
    }


    // フィニッシュできた場合はtrue。それ以外はfalse。
    private boolean finishRun() {
        // A finish needs a RUNNING run and a known location. Courses with a finish spot also need
        // the user within range of it (GPS) or exactly at it (beacon); otherwise a hint dialog
        // appears and false is returned.
        if ((mRun == null) || (mRun.getStatus() != Status.RUNNING)) {
            return false;
        }

        Location lastLocation = getLastLocation();

        // Location未取得なら何もしない
        if (lastLocation == null) {
            UiUtils.showToast(MapActivity.this, R.string.could_not_get_location);
            return false;
        }

        if (!mCourse.isFreeType()) {
            float distFromFinish = lastLocation.distanceTo(mFinishSpot.getLocation());
            boolean okToFinish;
            if (mFinishSpot.isGpsEnabled()) {
                okToFinish = distFromFinish <= mPunchRange;
            } else if (mFinishSpot.isBeaconEnabled()) {
                // ビーコンの場合は位置がスポット位置とほぼ一致していればOK
                okToFinish = distFromFinish < 0.01;
            } else {
                okToFinish = false;
            }
            if (okToFinish) {
                // フィニッシュＳＰＯＴをパンチ
                punchSpot(mFinishSpot, lastLocation);
            } else {
                // フィニッシュＳＰＯＴ付近でない場合
                UiUtils.showInfoDialog(MapActivity.this, getString(R.string.get_close_to_finish));
                return false;
            }
        }

        LoggingUtils.logFinishPlayingCategory(mCategory);

        // 終了時刻を記録
        mRun.setFinishDate(new Date());

        // 終了時の最終位置をサーバーに保存
        saveLocation(lastLocation,false,true);
        mLastSavedLocation = lastLocation;

        // Team runs keep the timer going so the team time and the team panel keep updating after
        // this member finishes.
        if (!mIsTeamScoreMode) {
            // チーム対抗戦以外ではタイマーを止める
            stopTimer();
        }

        updateUi();

        // Finish feedback uses the punch-sound path, then location tracking, beacons and saving
        // shut the session down.
        vibrateWithPunchSound(null);

        stopLocationService();

        stopBeaconReceiver();

        saveRun();
        return true;
    }


    // 距離のチェックなしでフィニッシュする
    private void finishRunForce(Location fixedLocation, boolean fromSkipNextSpot) {
        // Finishes at the given location without any distance check; auto punch at the finish and
        // skipping to the finish use it. Only a RUNNING run with a location is finished. A skip
        // gets just a short vibration.
        if ((mRun != null) && (mRun.getStatus() == Status.RUNNING) && fixedLocation != null) {

            punchSpot(mFinishSpot, fixedLocation, fromSkipNextSpot, new Date());

            LoggingUtils.logFinishPlayingCategory(mCategory);

            // 終了時刻を記録
            mRun.setFinishDate(new Date());

            saveLocation(fixedLocation, false, true);
            mLastSavedLocation = fixedLocation;

            if (!mIsTeamScoreMode) {
                // チーム対抗戦以外ではタイマーを止める
                stopTimer();
            }

            updateUi();

            // スキップからの場合は短いバイブのみ、それ以外はパンチ音付き
            if (fromSkipNextSpot){
                vibrateShort();
            } else {
                vibrateWithPunchSound(null);
            }

            stopLocationService();

            stopBeaconReceiver();

            saveRun();
        }
    }


    // スタート前に中止して画面を閉じる
    private void cancelBeforeStart() {
        // Used while a mass start is armed but not yet started. After confirmation it stops the
        // timer, deletes the current activity through DataManager and closes, leaving no result.
        mAlertDialog = UiUtils.createAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.abort)
                .setMessage(R.string.confirm_abort)
                .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopTimer();
                        DataManager.getInstance().deleteCurrentActivity();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }


    /**
     * Records a cancel date on a running run and shuts down like finishRun, then saves; it returns
     * false when the run is not running. The abort menu, a force-end command and the full-team
     * dialog call it.
     */
    private boolean cancelRun() {
        if ((mRun == null) || (mRun.getStatus() != Status.RUNNING)) {
            return false;
        }

        LoggingUtils.logCancelPlayingCategory(mCategory);

        // 中止時刻を記録
        mRun.setCancelDate(new Date());

        if (!mIsTeamScoreMode) {
            // チーム対抗戦以外ではタイマーを止める
            stopTimer();
        }

        updateUi();

        vibrateShort();

        stopLocationService();

        stopBeaconReceiver();

        saveRun();
        return true;
    }


    // ラン中ならランを中止し、サーバー側のランの状態を確認して終了させる
    private void cancelRunIfActivityIsRunningOnServer() {
        // Used when the maximum time has passed. It cancels locally like cancelRun but hands the
        // final save to DataManager.checkRunningStatusAndFinishRun instead of saveRun.
        Log.d("MapActivity", "cancelRunIfActivityIsRunningOnServer " + (mRun != null ? mRun.getStatus() : null));

        if (mRun != null && (mRun.getStatus() == Status.RUNNING)) {
            LoggingUtils.logCancelPlayingCategory(mCategory);

            // 中止時刻を記録
            mRun.setCancelDate(new Date());

            if (!mIsTeamScoreMode) {
                // チーム対抗戦以外ではタイマーを止める
                stopTimer();
            }

            updateUi();

            vibrateShort();

            stopLocationService();

            stopBeaconReceiver();

            DataManager.getInstance().checkRunningStatusAndFinishRun(mRun);
        }
    }


    /**
     * Shows a saving HUD unless the activity is finishing, and tolerates a window that is already
     * gone. The HUD is dismissed when DataManager.finishRun reports back, whether it succeeded or
     * not.
     */
    private void saveRun() {
        if (!isFinishing()) {
            try {
                mHud = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Saving data...")
                        .show();
            } catch (WindowManager.BadTokenException e) {
                // ウィンドウが既に無効な場合は表示しない
            }
        }
        DataManager.getInstance().finishRun(mRun, new BooleanCallback() {
            @Override
            public void done(boolean success, Exception error) {
                dismissHud();
            }
        });
    }


    /**
     * 位置をサーバーにアップロードする
     *
     * @param location
     * @param isStartRun
     * @param isFinishRun
     */
    public void saveLocation(Location location, boolean isStartRun, boolean isFinishRun) {
        // Live sharing is on unless the user chose PRIVATE. A null choice, as after a restore,
        // counts as shared.
        boolean isLiveShared = (mLivePrivacy != LivePrivacy.PRIVATE);
        DataManager.getInstance().uploadLocation(location, isStartRun, isFinishRun, isLiveShared);
    }


    /**
     * A spot counts as punched if this run holds it or, in team mode, if a teammate's visit lists
     * its id. In team mode a control the team already took is therefore not punched again.
     */
    private boolean isPunchedSpot(Spot spot) {
        if (mRun != null && mRun.getPunchedSpots().contains(spot)) {
            return true;
        }
        if (mIsTeamScoreMode) {
            List<String> teamSpotIds = TeamActivityUtils
                    .getTeamVisitedControlSpotIds(mTeamActivitySnapshot);
            if (teamSpotIds != null && teamSpotIds.contains(spot.getSpotId())) {
                return true;
            }
        }
        return false;
    }


    // 最後にパンチしたスポットを取得する。なければnull。
    private Spot getLastPunchedSpot() {
        if (mRun == null) {
            return null;
        }
        List<Spot> punchedSpots = mRun.getPunchedSpots();
        if (punchedSpots.isEmpty()) {
            return null;
        } else {
            Spot lastPunchedSpot = punchedSpots.get(punchedSpots.size() - 1);
            return lastPunchedSpot;
        }
    }


    /**
     * Returns the first spot with the id, so for a spot used twice in a course the first
     * occurrence wins.
     */
    private Spot getSpot(String spotId) {
        if (mAllSpots == null) {
            return null;
        }
        for (Spot spot : mAllSpots) {
            if (spot.getSpotId().equals(spotId)) {
                return spot;
            }
        }
        return null;
    }


    /**
     * Matching the number as well tells apart entries that share one spot id.
     */
    private Spot getSpot(String spotId, int number) {
        if (mAllSpots == null) {
            return null;
        }
        for (Spot spot : mAllSpots) {
            if (spot.getSpotId().equals(spotId) && spot.getNumber() == number) {
                return spot;
            }
        }
        return null;
    }


    // 次のＳＰＯＴをスキップした場合の処理
    private void skipNextSpot() {
        // Skips the next expected spot. If it is the finish, the run ends through finishRunForce;
        // any other spot is punched as manual at the current position.
        if (mRun == null || mRun.getStatus() != Status.RUNNING) {
            return;
        }
        Spot nextSpot = getNextSpot();
        if (nextSpot != null) {
            Location lastLocation = getLastLocation();
            if (lastLocation == null) {
                UiUtils.showToast(MapActivity.this, R.string.could_not_get_location);
                return;
            }

            if (nextSpot.getType() == Spot.Type.FINISH) {
                // 次のスポットがフィニッシュの場合はフィニッシュする
                finishRunForce(lastLocation, true);
            } else {
                // フィニッシュ以外は手動でパンチする
                punchSpot(nextSpot, lastLocation, true, new Date());
            }
        }
    }


    // スタートスポットのパンチを省略し、表示名・エントリー番号入力後にスタートする
    private void skipStartSpot() {
        // Starts without reaching the start spot. It collects name, entry number and live choice,
        // then startRun(true) records the start punch as manual.
        if (mRun != null && mRun.getStatus() != Status.READY) {
            return;
        }

        int entryNum = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
        String entryNumText = (entryNum > 0) ? entryNum + "" : null;
        String previousDisplayName = CurrentUserInfo.getInstance().getDisplayName(mEventId);

        mAlertDialog = UiUtils.showDisplayNameInputDialog(this,
                mEventId,
                getString(R.string.confirmation),
                getString(R.string.skip_start_spot_message),
                previousDisplayName,
                !mIsTeamScoreMode,
                entryNumText,
                !mIsTeamScoreMode,
                mEvent.isEntryNumberRequired() || mIsTeamScoreMode,
                // フォースライブでない場合のみライブ共有を選択できる
                !mEvent.getForceLiveTrack(),
                // ラベルテキスト
                getString(R.string.activate_live_tracking),
                true,
                // ボタンのテキスト
                getString(R.string.start_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mEvent.getForceLiveTrack()) {
                            // 強制ライブの場合はトグルにかかわらず共有ON
                            mLivePrivacy = LivePrivacy.EVERYONE;
                        } else {
                            mLivePrivacy = (which > 0) ? LivePrivacy.EVERYONE : LivePrivacy.PRIVATE;
                        }
                        startRun(true);
                    }
                });
    }


    /**
     * 手動でないパンチ。
     *
     * @param spot
     * @param currentLocation
     */
    @Override
    public boolean punchSpot(Spot spot, Location currentLocation) {
        // Non-manual punch at the current time, used by GPS, beacons, restores and force-visit
        // commands.
        return punchSpot(spot, currentLocation, false, new Date());
    }


    /**
     * スポットをパンチする。パンチ済みのスポットはパンチしない。
     *
     * @param spot
     * @param currentLocation
     * @param isManual
     * @param time パンチ時刻
     */
    public synchronized boolean punchSpot(final Spot spot, final Location currentLocation, boolean isManual, Date time) {
        // パンチ済みの場合は何もせずfalse
        if (isPunchedSpot(spot)) {
            return false;
        }
        // スタートスポット以外はラン中でなければパンチしない
        if (spot.getType() != Spot.Type.START && (mRun == null || mRun.getStatus() != Status.RUNNING)) {
            // Only the start spot can be punched before the run is RUNNING.
            return false;
        }

        // スポット画像をクリア
        mSpotImageView.setImageBitmap(null);

        // スプリットデータをパンチに記録する
        Punch punch = new Punch(spot, spot.getNumber(), currentLocation, mRun.getDistanceMeters(), time, isManual);
        // The split is the run's elapsed seconds at this moment, and the punch stores the run
        // distance so far. The punch is added to the run before the punch and the run are saved.
        punch.setSplitSecs(mRun.getDurationSecsInt());
        punch.setPause(spot.getPauseOption());
        mRun.addPunch(punch);
        DataManager.getInstance().savePunch(punch);
        DataManager.getInstance().updateRun(mRun, false);

        spot.markAsVisited();

        if (mCourse.isPointType() && mLegLines != null) {
            // ポイント型の場合は区間線を訪問済みにする
            LegLine lineToPunchedSpot = mLegLines.get(spot);
            if (lineToPunchedSpot != null) {
                lineToPunchedSpot.markAsVisited();
            }
        }

        updateUi();

        // With a reference split for this spot's number, a short punch sound plays and the pace is
        // spoken 2 s later. diff is own split minus reference, so 600 s against 650 s speaks −50,
        // ahead. A missing or zero reference falls back to the normal punch feedback.
        if (mPaceReferenceActivityId != null && mPaceRefSplitsByControlNum != null && spot.getType() != Spot.Type.START) {
            // ペース基準のスプリットとの差を読み上げる
            Integer paceRefSplit = mPaceRefSplitsByControlNum.get(spot.getNumber());
            if (paceRefSplit != null && paceRefSplit > 0) {
                final int diff = punch.getSplitSecs() - paceRefSplit;

                vibrateShort();
                playShortPunchSound();

                // パンチ音のあと２秒遅れて読み上げ開始
                final Spot finalSpot = spot;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SpeechManager.getInstance(MapActivity.this)
                                .speakPace(finalSpot.getNumber(), diff, punch.getSplitSecs());
                    }
                }, 2000);
            } else {
                vibrateWithPunchSound(punch);
            }

        } else if (isManual) {
            vibrateWithPunchSound(punch);
        } else {
            vibrateWithPunchSound(punch);
        }

        // A local notification may follow, under the rules in showLocalNotification.
        showLocalNotification(spot);

        return true;
    }


  /**
   * Posts a play notification for a start, control or finish punch. It skips when data is missing,
   * notifications are off, a mass start is only armed, or the screen is in front in a category
   * without auto punch. The body has the score (non-point courses), punched over total controls,
   * and elapsed or remaining time.
   */
  private void showLocalNotification(Spot spot) {
    if (spot == null || mRun == null || mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
      return;
    }
    if (mIsMassStartReady) {
      return;
    }
    Lifecycle.State appState = getLifecycle().getCurrentState();
    if (appState.isAtLeast(Lifecycle.State.RESUMED)) {
      if (!mCategory.hasAutoPunchType()) {
        // In the foreground without auto punch, no notification is shown.
        return;
      }
    }

    String notificationTitle;
    if (spot.getType() == Spot.Type.START) {
      notificationTitle = getString(R.string.notification_started);
    } else if (spot.getType() == Spot.Type.CONTROL) {
      String spotName =
          spot.getLabel() != null ? spot.getLabel() : String.valueOf(spot.getNumber());
      notificationTitle =
          String.format(getString(R.string.notification_punched_format), spotName);
    } else if (spot.getType() == Spot.Type.FINISH) {
      notificationTitle = getString(R.string.notification_finished);
    } else {
      return;
    }

    if (spot.isPauseLegStart()) {
      getString(R.string.notification_paused);
    } else if (spot.isPauseLegEnd()) {
      getString(R.string.notification_resumed);
    }

    StringBuilder notificationBody = new StringBuilder();
    if (!mCourse.isPointType()) {
      notificationBody.append(mRun.getScore()).append(" pt").append(" \u2022 ");
    }

    // Free courses count every spot; other courses subtract the start and finish, so 12 spots show
    // "x / 10".
    int totalControlCount = mCourse.isFreeType()
        ? mAllSpots.size()
        : mAllSpots.size() - 2;
    notificationBody.append(getNumPunchedControlSpots())
        .append(" / ").append(totalControlCount)
        .append(" \u2022 ");

    if (mCourse.isPointType()) {
      long punchSecs = spot.getType() != Spot.Type.START
          ? mRun.getDurationSecsInt()
          : 0;
      notificationBody.append(MathUtils.stringifySecondCount(punchSecs));
    } else {
      // Remaining time on non-point courses. At the start punch it is the full limit, so 60
      // minutes gives 3600 s; a value of zero or less prints the time-exceeded text.
      long timeLeftSecs = (spot.getType() == Spot.Type.START)
          ? (mCategory.getDurationMinutes() * 60)
          : (mCategory.getDurationMinutes() * 60) - mRun.getDurationSecsInt();
      if (timeLeftSecs > 0) {
        notificationBody.append(
            String.format(getString(R.string.notification_score_time_format),
                MathUtils.stringifySecondCount(timeLeftSecs)));
      } else {
        notificationBody.append(getString(R.string.notification_time_limit_exceeded));
      }
    }
    NotificationUtils.showPlayActionNotification(
        this,
        this.getClass(),
        notificationTitle,
        notificationBody.toString());
  }


  /**
   * Saves a quiz answer from the spot dialog, then updates the run document.
   */
  @Override
  public void updateQuizAnswer(Punch punch) {
    DataManager.getInstance().updateQuizAnswer(punch);
    DataManager.getInstance().updateRun(mRun, false);
  }


  /**
   * Refreshes in dependency order: the near spot comes first, because the labels and the button
   * read mNearSpot and the punch counts.
   */
  private void updateUi() {
    updateSpotsForCurrentLocation();
    updateLabels();
    updateButtons();
    updateTeamPanel();
  }


  /**
   * 時間・距離・得点・チェックポイント数・ペース・GPSのラベル表示を更新
   */
  private void updateLabels() {
    updateTimeLabel();
    updateDistanceLabel();
    updatePointsLabel();
    updateSpotsLabel();
    updatePaceLabel();
    updateGpsLabel();
  }


  private void updateTimeLabel() {
    if (mIsTeamScoreMode) {
      updateTimeLabelForTeamPlay();
    } else {
      updateTimeLabelForSinglePlay();
    }
  }


  /**
   * 残り時間を更新 (個人戦用)
   */
  private void updateTimeLabelForSinglePlay() {
    // Picks what the time label counts: before a mass start, the countdown to it; on point
    // courses, elapsed time; on other courses, the limit minus elapsed time. Before any run on an
    // individual non-point course the full limit is shown.
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    // 個人用
    long remainingTimeSecs = 0;
    long nowMillis = System.currentTimeMillis();
    if (mRun == null || mRun.getStatus() == Run.Status.READY) {
      // Run初期化前
      if (mCategory.isMassStart()) {
        if (nowMillis < mCategory.getStartTime().getTime()) {
          // マススタート
          remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
        } else {
          // After a mass start with the run not started, point courses show the negative time
          // since the start. Other courses show minus the time still left: a 60-minute limit 10
          // minutes after the start gives −(3600 − 600) = −3000 s, drawn in flashing red.
          if (mCourse.isPointType()) {
            remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
          } else {
            // 時間切れ判定：制限時間 - (現在時刻 - マススタート開始時刻)
            remainingTimeSecs = -Math.abs((mCategory.getDurationMinutes() * 60)
                + ((mCategory.getStartTime().getTime() - nowMillis) / 1000));
          }
        }
      } else {
        if (mCourse.isPointType()) {
          remainingTimeSecs = 0;
        } else {
          // のんびり競技の場合は、残り時間 = 制限時間
          remainingTimeSecs = (mCategory.getDurationMinutes() * 60);
        }
      }
    } else {
      // Run初期化後
      if (mCategory.isMassStart()) {
        if (nowMillis < mCategory.getStartTime().getTime()) {
          // マススタートで、スタート前の場合
          remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
        } else {
          // マススタートで、スタート後の場合
          if (mCourse.isPointType()) {
            // マススタートのポイントゲームは単に経過時間を時間表示にする
            remainingTimeSecs = mRun.getDurationSecsInt();
          } else {
            // マススタートのポイントゲーム以外の場合

            // 残り時間 = 制限時間 - 積算時間
            remainingTimeSecs = (mCategory.getDurationMinutes() * 60)
                - mRun.getDurationSecsInt();
          }
        }
      } else {
        if (mCourse.isPointType()) {
          // のんびりポイントゲームの場合は積算時間
          remainingTimeSecs = mRun.getDurationSecsInt();
        } else {
          // マススタートでないのんびりポイントゲーム以外の場合

          // 残り時間 = 制限時間 - 積算時間
          remainingTimeSecs = (mCategory.getDurationMinutes() * 60)
              - mRun.getDurationSecsInt();
        }
      }
    }

    // Negative values alternate between red and half-transparent red every second; a paused run
    // alternates the two paused colours.
    if (remainingTimeSecs >= 0) {
      if (mRun != null && mRun.isPaused()) {
        if (System.currentTimeMillis() / 1000 % 2 == 0) {
          mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused));
        } else {
          mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused_light));
        }
      } else {
        mTimeLabel.setTextColor(getResources()
            .getColor(R.color.text_default_material_light_primary));
      }
    } else {
      if (System.currentTimeMillis() / 1000 % 2 == 0) {
        mTimeLabel.setTextColor(getResources().getColor(R.color.material_red_a200));
      } else {
        mTimeLabel.setTextColor(Color.parseColor("#80FF5252"));
      }
    }
    mTimeLabel.setText(MathUtils.stringifySecondCount(remainingTimeSecs));
  }


  /**
   * 残り時間を更新 (チームプレイ用)
   *
   * 残り時間（秒）= 制限時間（秒） - チームの積算時間（秒）で表示
   */
  private void updateTimeLabelForTeamPlay() {
    // Team version: remaining time is the limit minus the team's summed play time from
    // getTeamDurationSecs. Point courses show a placeholder. Until team time exists, the
    // mass-start countdown or this run's own time is used instead.
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    if (mCourse.isPointType()) {
      // ポイントゲームの場合は対応しない
      mTimeLabel.setText("-:--:--");
      return;
    }
    // 現在時刻・チームの積算時間
    long nowMillis = System.currentTimeMillis();
    long sumDurationSecs = getTeamDurationSecs();
    long remainingTimeSecs;

    // 残り時間
    if (mRun == null || mRun.getStatus() == Run.Status.READY) {
      // Run初期化前
      if (mCategory.isMassStart()) {
        if (nowMillis < mCategory.getStartTime().getTime()) {
          // マススタートで、スタート前の場合
          remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
        } else {
          // マススタートで、スタート済みの場合

          if (sumDurationSecs > 0) {
            // チーム戦
            long averageTimeSecs = sumDurationSecs;
            remainingTimeSecs = (mCategory.getDurationMinutes() * 60)
                - averageTimeSecs;
          } else {
            // 未だデータがない場合は、マススタート開始時刻からの単独戦の残り時間を表示
            remainingTimeSecs = -Math.abs((mCategory.getDurationMinutes() * 60)
                + ((mCategory.getStartTime().getTime() - nowMillis) / 1000));
          }
        }
      } else {
        long averageTimeSecs = sumDurationSecs;
        remainingTimeSecs = (mCategory.getDurationMinutes() * 60)
            - averageTimeSecs;
      }
    } else {
      // Run初期化後
      if (mCategory.isMassStart()) {
        if (nowMillis < mCategory.getStartTime().getTime()) {
          // マススタートで、スタート前の場合
          remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
        } else {
          // マススタートで、スタート後の場合

          if (sumDurationSecs > 0) {
            // チーム戦
            long averageTimeSecs = sumDurationSecs;
            remainingTimeSecs = (mCategory.getDurationMinutes() * 60L)
                - averageTimeSecs;
          } else {
            // 未だデータがない場合は、個人戦の残り時間を表示
            remainingTimeSecs = (mCategory.getDurationMinutes() * 60L)
                - mRun.getDurationSecsInt();
          }
        }
      } else {
        if (sumDurationSecs > 0) {
          long averageTimeSecs = sumDurationSecs;
          remainingTimeSecs = (mCategory.getDurationMinutes() * 60L)
              - averageTimeSecs;
        } else {
          // 未だデータがない場合は、個人戦の残り時間を表示
          remainingTimeSecs = (mCategory.getDurationMinutes() * 60L)
              - mRun.getDurationSecsInt();
        }
      }
    }

    // 表示
    if (remainingTimeSecs >= 0) {
      // Steady colour while this user is running or the team is not running. Otherwise the paused
      // colours flash, since teammates' time is still counting.
      if ((mRun != null && mRun.getStatus() == Run.Status.RUNNING) ||
          !TeamActivityUtils.isTeamRunning(mTeamActivitySnapshot)) {
        mTimeLabel.setTextColor(getResources()
            .getColor(R.color.text_default_material_light_primary));
      } else {
        if (System.currentTimeMillis() / 1000 % 2 == 0) {
          mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused));
        } else {
          mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused_light));
        }
      }
    } else {
      if (TeamActivityUtils.isTeamRunning(mTeamActivitySnapshot)) {
        if (System.currentTimeMillis() / 1000 % 2 == 0) {
          mTimeLabel.setTextColor(getResources().getColor(R.color.material_red_a200));
        } else {
          mTimeLabel.setTextColor(Color.parseColor("#80FF5252"));
        }
      } else {
        mTimeLabel.setTextColor(getResources().getColor(R.color.material_red_a200));
      }
    }
    mTimeLabel.setText(MathUtils.stringifySecondCount(remainingTimeSecs));
  }


  /**
   * Before a mass start shows the to-start caption; otherwise the run distance in km with two
   * decimals, so 1234 m reads 1.23 km.
   */
  private void updateDistanceLabel() {
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    if (mCategory.isMassStart() && mCategory.getStartTime().after(new Date())) {
      mDistanceLabel.setText(R.string.to_start_time_label);
      return;
    }

    if (mRun != null) {
      mDistanceLabel.setText(String.format("%.2f km", mRun.getDistanceMeters() / 1000.0));
    } else {
      mDistanceLabel.setText("0.00 km");
    }
  }


  /**
   * Point courses hide the score. The team score adds each punched control's number, plus the team
   * quiz points, minus the per-minute penalty for team time over the limit, rounding any part of a
   * minute up: 61 s over gives (61 + 59) / 60 = 2 minutes.
   */
  private void updatePointsLabel() {
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    if (mCourse.isPointType()) {
      // ポイントゲームの場合は獲得ポイントを非表示
      mMyScoreLabel.setVisibility(View.GONE);
      mMyScoreLabel.setText("");
      return;
    }

    // 獲得ポイント
    int myScore = 0;
    if (mRun != null) {
      myScore = mRun.getScore();
    }
    mMyScoreLabel.setVisibility(View.VISIBLE);
    mMyScoreLabel.setText(String.format("%d pt", myScore));

    // チーム戦の場合は、個人とチームの両方を表示
    if (mIsTeamScoreMode) {
      int teamScore = 0;
      if (mTeamActivitySnapshot != null) {
        // チーム戦 ... 獲得済みチェックポイントの得点の合計をチーム得点とする
        Collection<Spot> spots = mAllSpots;
        for (Spot spot : spots) {
          if (spot.getType() != Spot.Type.CONTROL || !isPunchedSpot(spot)) {
            continue;
          }
          // 獲得チェック位置ポイント
          teamScore += spot.getNumber();
        }
        // チームクイズポイント
        teamScore += TeamActivityUtils.getTeamQuizScore(mTeamActivitySnapshot);
        // チーム制限時間超過によるペナルティ
        int teamDurationSecs = getTeamDurationSecs();
        int limitTimeSecs = mCategory.getDurationMinutes() * 60;
        if (limitTimeSecs < teamDurationSecs) {
          int teamExtraMins = (teamDurationSecs - limitTimeSecs + 59) / 60;
          teamScore -= mCategory.getPenaltyPerMinute() * teamExtraMins;
        }
      }
      mMyScoreLabel.setText(String.format("%d", myScore));
      mTeamScoreLabel.setText(String.format("%d", teamScore));
      mFullScoreLabel.setText(String.format("%dpt", mCourse.getTotalPunchScore()));
    }
  }


  /**
   * Shows punched over total controls. Team mode splits this into own, team and total counts, such
   * as 2, 5 and "10cp". In single mode on point courses the text shrinks when the pace label is
   * shown as well.
   */
  private void updateSpotsLabel() {
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    int numControlSpots = mCourse.getNumControlSpots();
    if (numControlSpots <= 0) {
      mMySpotsLabel.setText("");
      return;
    }

    if (mIsTeamScoreMode) {
      mMySpotsLabel.setTextSize(20);
      mMySpotsLabel.setText(String.format("%d", mRun != null ? mRun.getNumPunchedControlSpots() : 0));
      mTeamSpotsLabel.setText(String.format("%d", getNumPunchedControlSpots()));
      mFullSpotsLabel.setText(String.format("%dcp", numControlSpots));
    } else {
      if (mCourse.isPointType()) {
        if (mPaceRefSplitsByControlNum == null || mPaceRefSplitsByControlNum.isEmpty()) {
          mMySpotsLabel.setTextSize(40);
          mMySpotsLabel.setText(String.format("%d/%d",
              getNumPunchedControlSpots(), numControlSpots));
        } else {
          mMySpotsLabel.setTextSize(28);
          mMySpotsLabel.setText(String.format("%d / %d",
              getNumPunchedControlSpots(), numControlSpots));
        }
      } else {
        mMySpotsLabel.setTextSize(18);
        mMySpotsLabel.setText(String.format("%d / %d", getNumPunchedControlSpots(), numControlSpots));
      }
    }
  }


  /**
   * Compares the latest punch's split with the reference for the same control count, or key 0 once
   * finished. A negative gap (ahead) is green and a positive one red; "?" in grey means a split is
   * missing. Before any control the gap shows 0. With 3 controls, 900 s against 960 s gives −60.
   */
  private void updatePaceLabel() {
    if (mPaceLabel == null) { return; }

    if (mPaceRefSplitsByControlNum == null || mPaceRefSplitsByControlNum.isEmpty()) {
      mPaceLabel.setVisibility(View.GONE);
      return;
    }
    mPaceLabel.setVisibility(View.VISIBLE);
    int gapToPace = 0;
    int numPunchedControlSpots = getNumPunchedControlSpots();
    if (numPunchedControlSpots != 0 && mRun != null) {
      Punch latestPunch = mRun.getLastPunch();
      if (latestPunch != null) {
        int splitSecs = latestPunch.getSplitSecs();
        // Once finished, the reference split is looked up with key 0.
        int controlNum = 0;
        if (mRun.getStatus() != Run.Status.FINISHED) {
          controlNum = numPunchedControlSpots;
        }
        Integer paceSplitSecs = mPaceRefSplitsByControlNum.get(controlNum);
        if (splitSecs > 0 && paceSplitSecs != null && paceSplitSecs > 0) {
          gapToPace = splitSecs - paceSplitSecs;
        } else {
          gapToPace = Integer.MAX_VALUE;
        }
      } else {
        gapToPace = Integer.MAX_VALUE;
      }
    }
    if (gapToPace == Integer.MAX_VALUE) {
      mPaceLabel.setText("?");
      mPaceLabel.setTextColor(getResources().getColor(R.color.gray));
    } else {
      mPaceLabel.setText(MathUtils.stringifyPaceDelta(gapToPace));
      if (gapToPace < 0) {
        mPaceLabel.setTextColor(getResources().getColor(R.color.flat_color_nephritis));
      } else if (gapToPace > 0) {
        mPaceLabel.setTextColor(getResources().getColor(R.color.flat_color_alizarin));
      } else {
        mPaceLabel.setTextColor(getResources().getColor(R.color.material_gray_850));
      }
    }
  }


  /**
   * Rates accuracy: under 48 m good, under 163 m fair, otherwise poor. No position, or a negative
   * accuracy, reads as no GPS. In smart tracking modes the title becomes "GPS " plus a glyph that
   * differs by mode and zone.
   */
  private void updateGpsLabel() {
    Location location = getLastLocation();
    if (location == null || location.getAccuracy() < 0) {
      mGpsStatusLabel.setText(R.string.gps_no);
      mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_alizarin));
    } else {
      // 測位精度に応じて GPS の状態を表示する
      if (location.getAccuracy() < 48F) {
        mGpsStatusLabel.setText(R.string.gps_good);
        mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_nephritis));
      } else if (location.getAccuracy() < 163F) {
        mGpsStatusLabel.setText(R.string.gps_fair);
        mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_sun_flower));
      } else {
        mGpsStatusLabel.setText(R.string.gps_poor);
        mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_orange));
      }
    }

    if (mCategory != null) {
      String trackingMode = mCategory.getLocationTrackingMode();
      if (trackingMode != null &&
          !"standard".equals(trackingMode) &&
          !"continuousSaver".equals(trackingMode)) {
        StringBuilder builder = new StringBuilder();
        builder.append("GPS ");

        // 現在のレベルを表示
        if ("smart1".equals(trackingMode)) {
          if (mCurrentDistanceZone == Consts.DistanceZone.VERY_NEAR) {
            builder.append("\u28F8");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.NEAR) {
            builder.append("\u2878");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.MID) {
            builder.append("\u2858");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.FAR) {
            builder.append("\u2848");
          } else {
            builder.append("\u2840");
          }
        } else if ("smart2".equals(trackingMode)) {
          if (mCurrentDistanceZone == Consts.DistanceZone.VERY_NEAR) {
            builder.append("\u28FC");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.NEAR) {
            builder.append("\u287C");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.MID) {
            builder.append("\u285C");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.FAR) {
            builder.append("\u284C");
          } else {
            builder.append("\u2844");
          }
        }
        mGpsTitleLabel.setText(builder.toString());
      }
    }
  }


  /**
   * True only for an existing READY run in an auto-punch category, which is the armed state the
   * auto-start dialog creates.
   */
  private boolean isAutoStartReady() {
    // 自動パンチの種目で、READY 状態であれば自動的に開始する。
    if (mRun == null) { return false; }
    if (mRun.getStatus() != Run.Status.READY) { return false; }
    return mCategory.hasAutoPunchType();
  }


  /**
   * Payment is due unless this is a test, the category has no paid item and no payment flag, a
   * purchase happened on this screen, or an invoice was found.
   */
  private boolean needsPurchase() {
    if (mIsTest) { return false; }
    if (!mCategory.hasPaidItem() && !mPaymentNeeded) { return false; }
    if (mPurchased) { return false; }
    return mInvoice == null;
  }


    /**
     * Sets the bottom button's text and colour from the run state, mass-start timing, purchase
     * need, near spot and team limits. It only changes appearance; bottomButtonAction checks again
     * on a tap. Before a run, the team limits are applied last, so they override the earlier
     * choice.
     */
    private void updateButtons() {
        if (mCourse == null || mCategory == null || mAllSpots == null) {
            return;
        }

        long now = System.currentTimeMillis();

        if (mRun == null || mRun.getStatus() == Run.Status.READY) {

            if (!mPlayEnabled) {
                mBottomButton.setText(R.string.get_ready_to_start);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                return;
            }
            else if (needsPurchase()) {
                // When a purchase is due, a closed mass start shows "closed"; otherwise the
                // package price once it has loaded.
                if (mCategory.isMassStart() &&
                        mCategory.getStartTime().getTime() + mCategory.getMaxDurationMinutes()*60000L <= now) {
                    mBottomButton.setText(R.string.start_closed);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
                else {
                    if (mPackage != null) {
                        mBottomButton.setText(mPackage.getProduct().getPrice().getFormatted());
                    }
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_belize_hole));
                }
                return;
            }
            else if (isAutoStartReady()) {
                mBottomButton.setText(R.string.ready_for_auto_start);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
            }
            else if (mCategory.isMassStart()) {
                long startTime = mCategory.getStartTime().getTime();
                if (now < startTime) {
                    if (!mCourse.isFreeType() && (mNearSpot == null || mNearSpot.getType() != Spot.Type.START)) {
                        mBottomButton.setText(R.string.get_close_to_start);
                        mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
                    }
                    else {
                        mBottomButton.setText(R.string.waiting_for_start);
                        mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
                    }
                }
                else if (now < startTime + 1L*60*1000) {
                    mBottomButton.setText(R.string.get_close_to_start);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
                }
                else if (now < startTime + mCategory.getMaxDurationMinutes()*60000L) {
                    mBottomButton.setText(R.string.get_ready_to_start);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
                }
                else {
                    mBottomButton.setText(R.string.start_closed);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
            }
            else {
                if (!mCourse.isFreeType() && (mNearSpot == null || mNearSpot.getType() != Spot.Type.START)) {
                    mBottomButton.setText(R.string.get_close_to_start);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
                }
                else {
                    mBottomButton.setText(R.string.get_ready_to_start);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
                }
            }

            if (mIsTeamScoreMode && (mTeamActivitySnapshot != null)) {
                Map<String, Object> member = TeamActivityUtils.getTeamMemberForCurrentUser(mTeamActivitySnapshot);
                if (mCategory.getMaxDurationMinutes() * 60 < getTeamDurationSecs()) {
                    mBottomButton.setText(R.string.start_closed);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                    return;
                }
                else if ((member != null) && "finished".equals(member.get("playStatus"))) {
                    mBottomButton.setText(R.string.start_closed);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                    return;
                }
                else if (TeamActivityUtils.getNumRunningOrFinishedMembers(mTeamActivitySnapshot) >= mTeamSize) {
                    mBottomButton.setText(R.string.capacity_reached);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                    return;
                }
            }
        }
        else if (mRun.getStatus() == Run.Status.FINISHED ||
                mRun.getStatus() == Run.Status.CANCELLED) {
            mBottomButton.setText(R.string.done);
            mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_wet_asphalt));
        }
        else if (mRun.getStatus() == Run.Status.RUNNING) {

            if (mCategory.isMassStart() && mCategory.getStartTime().getTime() > now) {
                mBottomButton.setText(R.string.ready_to_start);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_turquoise));
                return;
            }

            // The shake icon appears during a run when shake punching is on and the category does
            // not punch automatically. It is added only once and removed in every other case.
            if (RenriRexPreferences.getInstance().isPunchWithShakeGestureEnabled()
                    && !mCategory.hasAutoPunchType()
            ) {
                if (mBottomButton.getCompoundDrawables()[0] == null) {
                    Drawable shakePhone = ResourcesCompat.getDrawable(getResources(), R.drawable.shake_phone_white, null);
                    mBottomButton.setCompoundDrawablesWithIntrinsicBounds(shakePhone, null, null, null);
                }
            }
            else {
                mBottomButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }


            Spot lastSpot = getLastPunchedSpot();

            // A paused non-point course always reads "resume", in red only when the user is at the
            // paused spot.
            if (!mCourse.isPointType() && mRun.isPaused()) {
                mBottomButton.setText(R.string.resume_button);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));

                if (mNearSpot != null && mNearSpot.isPauseSpot() && lastSpot != null && mNearSpot.getSpotId().equals(lastSpot.getSpotId())) {
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));
                }
                else {
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
                return;
            }

            // No near spot: a free course with enough controls offers finish; otherwise a grey
            // punch label shows.
            if (mNearSpot == null) {
                if (mCourse.isFreeType() && getNumPunchedControlSpots() >= mCourse.getNumControlSpots()) {
                    mBottomButton.setText(R.string.finish_button);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
                }
                else {
                    mBottomButton.setText(R.string.punch);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
            }
            else if (mNearSpot.getType() == Spot.Type.FINISH && getNumPunchedControlSpots() > 0) {
                    mBottomButton.setText(R.string.finish_button);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pumpkin));
            }
            else if (mNearSpot.isPauseSpot() && lastSpot != null && mNearSpot.getSpotId().equals(lastSpot.getSpotId())) {
                Punch lastPunch = mRun.getLastPunch();
                if (lastPunch != null && lastPunch.getPauseStartDate() == null) {
                    mBottomButton.setText(R.string.pause_button);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));
                }
                else if (lastPunch != null && lastPunch.getPauseEndDate() == null) {
                    mBottomButton.setText(R.string.resume_button);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));
                }
                else {
                    mBottomButton.setText(R.string.punch);
                    mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
                }
            }
            else {
                mBottomButton.setText(R.string.punch);
                mBottomButton.setBackgroundColor(getResources().getColor(R.color.flat_color_peter_river));
            }
        }
    }


    /**
     * A beacon-derived location stays valid for 3 s after the last beacon-based near spot; after
     * that GPS takes over.
     */
    private boolean isBeaconLocationEffective() {
        return (System.currentTimeMillis() - mLastEffectiveBeaconTimestamp) < 3000L;
    }


    /**
     * Beacon position while its 3 s window is open, otherwise the latest GPS position, which may
     * be null.
     */
    @Override
    public Location getLastLocation() {
        if (isBeaconLocationEffective() && mLastEffectiveBeaconLocation != null) {
            return mLastEffectiveBeaconLocation;
        }
        else {
            return mLastGpsLocation;
        }
    }


    private void updateSpotsForCurrentLocation() {
        if (isBeaconLocationEffective() && mLastEffectiveBeaconLocation != null) {
            updateSpots(mLastEffectiveBeaconLocation, true);
        }
        else {
            updateSpotsForCurrentGpsLocation();
        }
    }


    /**
     * GPS positions are ignored for spot detection while a beacon location is fresh, so a GPS
     * reading cannot clear a near spot found by beacon.
     */
    private void updateSpotsForCurrentGpsLocation() {
        if (isBeaconLocationEffective()) {
            return;
        }

        updateSpots(mLastGpsLocation, false);
    }


    /**
     * Recomputes mNearSpot from a location and reacts when it changes: auto punch, camera preview
     * or a buzz. Point courses look only at the next spot, other courses scan for the nearest
     * eligible spot, and a paused run only considers the paused spot. It shares the instance lock
     * with punchSpot.
     */
    private synchronized void updateSpots(Location currentLocation, boolean beaconLocation) {
        if (mCourse == null || mCategory == null || mAllSpots == null) {
            return;
        }

        Log.d("MapActivity", "updateSpots " + (beaconLocation ? "beacon" : "gps"));
        if (mRun != null && (mRun.getStatus() == Run.Status.FINISHED || mRun.getStatus() == Run.Status.CANCELLED)) {
            return;
        }
        if (currentLocation == null) {
            return;
        }

        Spot previousNearSpot = mNearSpot;
        Spot previousWrongNearSpot = mWrongNearSpot;

        // special case for time-stamping a pause
        Spot timeStampSpot = null;
        // The spot of the last punch, used to keep a paused spot near and to notice the user
        // leaving it.
        if (mRun != null) {
            Punch lastPunch = mRun.getLastPunch();
            if (lastPunch != null) {
                timeStampSpot = lastPunch.getSpot();
            }
        }

        mNearSpot = null;

        if (mCourse.isPointType()) {
            Spot nextSpot = getNextSpot();
            if (nextSpot != null) {
                float distance = currentLocation.distanceTo(nextSpot.getLocation());

                float range = mPunchRange;
                // A mass-start start spot accepts up to max(250 m, range), as checkAndStartRun
                // does.
                if (nextSpot.getType() == Spot.Type.START && mCategory.isMassStart()) {
                    range = Math.max(250f, mPunchRange);
                }

                if (distance <= range) {
                    mNearSpot = nextSpot;
                }
                // The distance to the next spot is kept even when out of range; it drives the
                // update-interval zone.
                mDistanceToNearestSpot = distance;
            }
        }
        else if (mRun == null || !mRun.isPaused()) {
            float minDistance = Float.MAX_VALUE;
            Spot nearestSpot = null;
            for (Spot spot : mAllSpots) {
                // Punched spots are skipped, except on quiz courses without auto punch, and for
                // the last punched pause spot whose pause has not ended yet.
                if (isPunchedSpot(spot) && (!mCourse.hasQuizzes() || mCategory.hasAutoPunchType())) {
                    if (mRun != null) {
                        Punch lastPunch = mRun.getLastPunch();
                        if (lastPunch == null ||
                                timeStampSpot == null ||
                                !spot.getSpotId().equals(timeStampSpot.getSpotId()) ||
                                !spot.isPauseSpot() ||
                                lastPunch.getPauseEndDate() != null) {
                            continue;
                        }
                    }
                    else {
                        continue;
                    }
                }

                float distance = currentLocation.distanceTo(spot.getLocation());
                // Before a run only the start spot counts, taking the first one found. During a
                // run the nearest control wins, and the finish joins once at least one control is
                // punched.
                if (mRun == null || mRun.getStatus() == Run.Status.READY) {
                    if (spot.getType() == Spot.Type.START) {
                        minDistance = distance;
                        nearestSpot = spot;
                        break;
                    }
                }
                else if (mRun.getStatus() == Run.Status.RUNNING) {
                    if (spot.getType() == Spot.Type.CONTROL) {
                        if (distance < minDistance) {
                            minDistance = distance;
                            nearestSpot = spot;
                        }
                    }
                    else if (spot.getType() == Spot.Type.FINISH && getNumPunchedControlSpots() > 0) {
                        if (distance < minDistance) {
                            minDistance = distance;
                            nearestSpot = spot;
                        }
                    }
                }
            }

            float range = mPunchRange;
            if ((nearestSpot != null) && (nearestSpot.getType() == Spot.Type.START && mCategory.isMassStart())) {
                range = Math.max(250f, mPunchRange);
            }

            if (nearestSpot != null && minDistance <= range) {
                mNearSpot = nearestSpot;
            } else {
                mNearSpot = null;
            }

            // With no candidate the distance stays Float.MAX_VALUE, which determineZone places in
            // VERY_FAR.
            mDistanceToNearestSpot = minDistance;
        }
        else if (timeStampSpot != null) {
            // if paused, only the last punched spot can be near
            float distance = currentLocation.distanceTo(timeStampSpot.getLocation());
            if (distance <= mPunchRange) {
                mNearSpot = timeStampSpot;
            }

            mDistanceToNearestSpot = distance;
        }

        if (mNearSpot != null &&
                mNearSpot.getType() != Spot.Type.START &&
                mCategory.isMassStart() &&
                mCategory.getStartTime().getTime() > System.currentTimeMillis()) {
            // treat each non-start spot as not-a-near-spot before the start time
            Log.d("MapActivity", "start time is in future");
            mNearSpot = null;
        }

        // A near spot has to accept the location's source: beacon locations need beacon-enabled
        // spots, and GPS locations need GPS-enabled spots.
        if (mNearSpot != null) {
            Log.d("MapActivity", "near spot found");
            if (beaconLocation) {
                if (!mNearSpot.isBeaconEnabled()) {
                    Log.d("MapActivity", "beacon location, but spot is not beacon enabled");
                    mNearSpot = null;
                }
            }
            else if (!mNearSpot.isGpsEnabled()) {
                Log.d("MapActivity", "gps location, but spot is not gps enabled");
                mNearSpot = null;
            }
        }

        if (mNearSpot != null) {
            // Refreshing the beacon timestamp only for a beacon-based near spot is what keeps
            // beacon locations in front for the next 3 s.
            if (beaconLocation) {
                mLastEffectiveBeaconTimestamp = System.currentTimeMillis();
                mLastEffectiveBeaconLocation = currentLocation;
            }

            Log.d("MapActivity", "nearSpot " + mNearSpot.getName());

            // While a non-point run is paused nothing is punched, even at a new spot.
            if (!mCourse.isPointType() && mRun != null && mRun.isPaused()) {
                // no punch while the run is paused
                return;
            }

            // Reacts only when a new, unpunched spot becomes near, so staying close to the same
            // spot does not repeat the feedback.
            if (mNearSpot != previousNearSpot && !isPunchedSpot(mNearSpot)) {
                if (mCategory.hasAutoPunchType()) {
                    punchAutomatically(currentLocation);
                }
                else if (mCategory.getPunchType().equals("camera")) {
                    if (mNearSpot.getType() != Spot.Type.START) {
                        showSpotImage(mNearSpot);
                    }
                    vibrateWithPunchSound(null);
                }
                else {
                    vibrateWithPunchSound(null);
                }
            }
        }
        else {
            if (!mCourse.isPointType() &&
                    mRun != null &&
                    mRun.isPaused() &&
                    timeStampSpot != null &&
                    previousNearSpot != null &&
                    previousNearSpot.getSpotId().equals(timeStampSpot.getSpotId()) &&
                    mReminderDialog == null) {
                // show a reminder when moving away from the pause spot while paused
                mReminderDialog = ((LovelyStandardDialog) new LovelyStandardDialog(this)
                        .setIcon(R.drawable.baseline_error_outline_white_36)
                        .setTopColorRes(R.color.flat_color_alizarin)
                        .setTitle(R.string.info)
                        .setMessage(R.string.get_close_to_spot_to_resume_timing_message)
                        .setCancelable(false))
                        .setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mReminderDialog = null;
                            }
                        });
                mReminderDialog.show();
            }

            // On auto-punch point courses, being within range of any other unpunched spot buzzes
            // an error, once for each new wrong spot. The start is excluded, and so is the finish
            // while it shares the start's id and no control is punched.
            if (mRun != null && mRun.getStatus() == Run.Status.RUNNING &&
                    mCourse.isPointType() && mCategory.hasAutoPunchType()) {
                mWrongNearSpot = null;
                for (Spot spot : mAllSpots) {
                    if (!isPunchedSpot(spot) &&
                            spot.getType() != Spot.Type.START &&
                            !(spot.getType() == Spot.Type.FINISH && mStartSpot.getSpotId().equals(mFinishSpot.getSpotId()) && mRun.getNumPunchedControlSpots() == 0) &&
                            currentLocation.distanceTo(spot.getLocation()) <= mPunchRange) {
                        mWrongNearSpot = spot;
                        break;
                    }
                }
                if ((mWrongNearSpot != null) && (mWrongNearSpot != previousWrongNearSpot)) {
                    vibrateLongWithErrorSound();
                }
            }
        }
    }


    /**
     * Acts on mNearSpot in auto-punch categories: it starts an armed run at the start spot,
     * punches controls, and finishes at the finish when allowed. The finish needs a punched
     * control and, unless this user punched one, more than 3 minutes since the start.
     * "autoExceptFinish" never finishes here.
     */
    private void punchAutomatically(Location currentLocation) {
        if (mRun == null || (mNearSpot == null) || !mCategory.hasAutoPunchType()) {
            return;
        }

        if (mRun.getStatus() == Run.Status.READY) {
            if (mNearSpot.getType() == Spot.Type.START) {
                startRun(false);
            }
        }
        else if (mRun.getStatus() == Run.Status.RUNNING) {
            if (mNearSpot.getType() == Spot.Type.FINISH) {
                if (!mCategory.getPunchType().equals("autoExceptFinish") &&
                        (getNumPunchedControlSpots() > 0) &&
                        ((mRun.getNumPunchedControlSpots() > 0) ||
                                (System.currentTimeMillis() - mRun.getStartDate().getTime()) > 3*60*1000)
                        ) {
                    finishRunForce(currentLocation, false);
                }
            }
            else {
                punchSpot(mNearSpot, currentLocation);
                saveLocation(currentLocation, false, false);
                mLastSavedLocation = currentLocation;
            }
        }
    }


    /**
     * A mass start can be armed up to 5 minutes before the start time.
     */
    private static final long MASS_START_IN_ADVANCE_MILLIS = 60 * 5 * 1000L;

    /**
     * The banner for an armed start appears only when more than 3 s are left.
     */
    private static final long SHOWS_COUNTDOWN_DIALOG_THRESHOLD_MILLIS = 3000L;


    /**
     * Returns the spot after the last punched one in mAllSpots order, the start when nothing is
     * punched, or null after the last spot. On point courses it is the only spot that updateSpots
     * and the beacons check.
     */
    private Spot getNextSpot() {
        if (mRun == null) {
            return mStartSpot;
        }
        List<Spot> punchedSpots = mRun.getPunchedSpots();
        if (punchedSpots.isEmpty()) {
            return mStartSpot;
        }
        Spot latestSpot = punchedSpots.get(punchedSpots.size() - 1);
        int index = mAllSpots.indexOf(latestSpot);
        if ((mAllSpots.size() - 1) <= index) {
            return null;
        }
        return mAllSpots.get(index + 1);
    }


    @Override
    public float getSpotRangeMeters() {
        return mPunchRange;
    }


    /**
     * Replaces any pending callbacks on mHandler with a one-second tick that reposts itself and
     * calls eachSecond until stopTimer or the activity finishes. Calling it again restarts the
     * cycle rather than adding a second one.
     */
    private void startTimer() {
        mIsTimerRunning = true;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                eachSecond();
                mHandler.postDelayed(this, 1000L);
            }
        }, 1000L);
    }


    private void stopTimer() {
        mIsTimerRunning = false;
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Per-second work: refreshes the labels and the status notification, handles mass-start arming
     * and the start moment, rebuilds team logs in the first second after a mass start, cancels a
     * run past the maximum time, and redraws other players.
     */
    private void eachSecond() {
        updateLabels();
        String appName = getString(R.string.app_name);
        StringBuilder sb = new StringBuilder();
        sb.append(mMySpotsLabel.getText().toString());
        if (mMyScoreLabel.getVisibility() == View.VISIBLE) {
            sb.append("  •  ").append(mMyScoreLabel.getText().toString());
        }
        sb.append("  •  ").append(mTimeLabel.getText().toString());
        NotificationUtils.showPlayStatusNotification(this, getClass(), appName, sb.toString());

        if (mCategory.isMassStart()) {
            long startTime = mCategory.getStartTime().getTime();
            long elapsedMillis = System.currentTimeMillis() - startTime;
            // The first tick after the start time ends the armed state and announces the start;
            // before that, each tick tries to arm.
            if (mIsMassStartReady && 0 < elapsedMillis) {
                mIsMassStartReady = false;
                notifyStart();
            } else {
                startInAdvanceOrAtSpecifiedTime();
            }
            updateButtons();
            if (mIsTeamScoreMode) {
                if (0 < elapsedMillis && elapsedMillis <= 1000) {
                    updateTeamLogs();
                    updateTeamPanel();
                }
            }
        }

        // getTeamDurationSecs is the team total in team mode and this run's time otherwise, so the
        // maximum applies to both. A 120-minute maximum cancels the run once the time goes past
        // 7200 s.
        if (mRun != null
                && mCategory.getMaxDurationMinutes() * 60L < getTeamDurationSecs()
                && mRun.getStatus() == Run.Status.RUNNING) {
            cancelRunIfActivityIsRunningOnServer();
            stopTimer();
            if (!isFinishing()) {
                String message = getString(R.string.exceeded_maximum_time);
                UiUtils.showInfoDialog(this, message);
            }
        }

        if (mShowsOtherPlayers) {
            refreshOtherPlayers();
        }
    }


    /**
     * Arms or starts a mass-start run automatically once every check passes. Play must be allowed
     * and no run started, and the time must lie between 5 minutes before and 1 minute after the
     * start. The user must be at the start spot unless the course is free, no purchase may be due,
     * and a team needs a free slot. Live sharing is forced on.
     */
    private void startInAdvanceOrAtSpecifiedTime() {
        if (!mPlayEnabled) {
            return;
        }
        if (mRun != null && mRun.getStatus() != Run.Status.READY) {
            return;
        }
        if (!mCategory.isMassStart()) {
            return;
        }
        long timeLeftMillis = mCategory.getStartTime().getTime() - System.currentTimeMillis();
        // Can get ready up to one minute after the start time
        if (timeLeftMillis > MASS_START_IN_ADVANCE_MILLIS || timeLeftMillis < -60000L){
            return;
        }
        if (!mCourse.isFreeType() && (mNearSpot == null || mNearSpot.getType() != Spot.Type.START)) {
            return;
        }
        if (needsPurchase()) {
            return;
        }
        if (mIsTeamScoreMode) {
            if (mTeamActivitySnapshot == null) {
                return;
            }
            if (TeamActivityUtils.getNumRunningOrFinishedMembers(mTeamActivitySnapshot) >= mTeamSize) {
                // Team activity is full
                return;
            }
            Map<String, Object> teamMember = TeamActivityUtils.getTeamMemberForCurrentUser(mTeamActivitySnapshot);
            if (teamMember != null && "finished".equals(teamMember.get("playStatus"))) {
                // Current user has already finished
                return;
            }
        }
        mLivePrivacy = Run.LivePrivacy.EVERYONE;
        // Before the start time the run is marked armed, so startRun stays silent and dates the
        // start punch at the category's start time.
        if (timeLeftMillis > 0) {
            mIsMassStartReady = true;
            if (timeLeftMillis > SHOWS_COUNTDOWN_DIALOG_THRESHOLD_MILLIS) {
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.toast_you_are_all_set, (int)(timeLeftMillis-1000))
                        .setAction(R.string.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Do nothing
                            }
                        })
                        .show();
            }
        }
        startRun(false);
    }


    /**
     * Marks the moment a pre-armed mass start begins: punch feedback, a started dialog and, for
     * courses with a start spot, the start notification that was held back while armed.
     */
    private void notifyStart() {
        vibrateWithPunchSound(null);
        if (mCourse.isFreeType()) {
            String message = getString(R.string.you_have_started_free_type_course);
            UiUtils.showInfoDialog(this, message);
        } else {
            String message = getString(R.string.you_have_started);
            UiUtils.showInfoDialog(this, message);
            showLocalNotification(mStartSpot);
        }
    }


    private void zoomIn() {
        if (mMap == null) return;
        CameraUpdate update = CameraUpdateFactory.zoomIn();
        mMap.animateCamera(update);
    }


    private void zoomOut() {
        if (mMap == null) return;
        CameraUpdate update = CameraUpdateFactory.zoomOut();
        mMap.animateCamera(update);
    }


    /**
     * Turns the camera by subtracting deltaDegrees from the bearing while keeping the target and
     * zoom. moveCamera applies it without animation, so the map follows the drag directly.
     */
    private void rotate(float deltaDegrees) {
        if (mMap == null) return;
        CameraPosition position = mMap.getCameraPosition();
        position = CameraPosition.builder().target(position.target)
                .bearing(position.bearing - deltaDegrees).zoom(position.zoom).build();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(position);
        mMap.moveCamera(update);
    }


    /**
     * Centres on a position under 10 s old; an older or missing one triggers a fresh high-accuracy
     * request.
     */
    private void locateButtonAction() {
        if (mMap == null) return;
        Location location = getLastLocation();
        if (location != null && location.getTime() > System.currentTimeMillis() - 1000*10) {
            moveToLocationAndShowUserMarker(location);
        } else {
            requestCurrentLocation();
        }
    }


    /**
     * Gets one high-accuracy position. Android R and later use getCurrentLocation; older releases
     * make a single-update request that removes itself. The result centres the map and is fed into
     * onLocationChanged like any other update.
     */
    private void requestCurrentLocation() {
        final FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).show();
            fused.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                    .addOnCompleteListener(this, task -> dismissHud())
                    .addOnSuccessListener(this, location -> {
                        if (location != null) {
                            moveToLocationAndShowUserMarker(location);
                            onLocationChanged(location);  /* Start from there */
                        } else {
                            UiUtils.showToast(MapActivity.this, R.string.could_not_get_location);
                        }
                    })
                    .addOnFailureListener(this, e -> UiUtils.showToast(MapActivity.this, R.string.could_not_get_location));
            return;  // Return here before procedure for older SDKs
        }
        mHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).show();
        fused.requestLocationUpdates(
                LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(0)
                        .setFastestInterval(0)
                        .setNumUpdates(1), new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                dismissHud();
                fused.removeLocationUpdates(this);
                if (!locationResult.getLocations().isEmpty()) {
                    Location location = locationResult.getLastLocation();
                    moveToLocationAndShowUserMarker(location);
                    onLocationChanged(location);  /* Start from there */
                } else {
                    UiUtils.showToast(MapActivity.this, R.string.could_not_get_location);
                }
            }
        }, Looper.getMainLooper());
    }


    /**
     * Centres the map and shows the user marker. During a run, unless the category always shows
     * the user, the marker fades from 0.8 to 0 over 1.6 s, so the position is revealed only
     * briefly.
     */
    private void moveToLocationAndShowUserMarker(Location location) {
        if (mMap == null) return;
        if (location == null) {
            UiUtils.showToast(this, R.string.could_not_get_location);
            return;
        }
        CameraUpdate update = CameraUpdateFactory.newLatLng(
                new LatLng(location.getLatitude(), location.getLongitude()));
        mMap.animateCamera(update);

        // Flash effect to highlight current user location
        if (mUserMarker != null) {
            mUserMarker.setAlpha(0.8f);
            if (mCategory == null || !mCategory.isAlwaysUserLocation()) {
                if (mRun != null && mRun.getStatus() != Run.Status.READY) {
                    ValueAnimator animator = ValueAnimator.ofFloat(0.8f, 0f);
                    animator.setDuration(1600);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mUserMarker.setAlpha((Float) animation.getAnimatedValue());
                        }
                    });
                    animator.start();
                }
            }
        }
    }


    /**
     * Builds the options menu from the current state. Clicks are matched by comparing label
     * strings, so the first branch whose label matches handles the item.
     */
    private void listButtonAction() {
        if (mAllSpots == null || mAllSpots.size() == 0) {
            UiUtils.showAlertDialog(this,"Failed to load course data.");
            return;
        }
        final String ITEM_SETTINGS = getString(R.string.app_settings);
        final String ITEM_SPOT_LIST = getString(R.string.spot_list);
        final String ITEM_PUNCH_LIST = getString(R.string.visited_spots);
        final String ITEM_FINISH = getString(R.string.finish);
        final String ITEM_SKIP_NEXT = getString(R.string.skip_next_spot);
        final String ITEM_GIVE_UP = getString(R.string.abort);
        final String ITEM_FIT = getString(R.string.zoom_to_fit_all);
        final String ITEM_INFO = getString(R.string.course_info);

        final String ITEM_TEAM_NAME = getString(R.string.update_team_name); // For team score category
        final String ITEM_CHANGE_NAME = getString(R.string.change_display_name_for_event); // For non-team score category
        final String ITEM_ENTRY_NUMBER = getString(CurrentUserInfo.getInstance().getEntryNumber(mEventId) > 0 ? R.string.update_entry_number : R.string.set_entry_number); // For non-team score category

        final String ITEM_BEACON_TEST = getString(R.string.test_detection_nearby_beacons);
        final String ITEM_SOUND_TEST = getString(R.string.test_auto_punch_sound);
        final String ITEM_SKIP_START = getString(R.string.skip_start_spot_usually_not_used);
        final String ITEM_IMPORT_GPX = getString(R.string.import_gpx);
        final String ITEM_SHOW_PLAYERS = getString(mIsTeamScoreMode
                ? R.string.show_other_team_members : R.string.show_other_players);
        final String ITEM_HIDE_PLAYERS = getString(mIsTeamScoreMode
                ? R.string.hide_other_team_members : R.string.hide_other_players);
        final String ITEM_CURRENT_PLAYERS = getString(mIsTeamScoreMode
                ? R.string.team_member_list : R.string.current_players);
        final String ITEM_CANCEL = getString(R.string.cancel);
        List<String> items = new ArrayList<>();
        if (/* For any candidate */ true) {
            items.add(ITEM_SETTINGS);
            items.add(ITEM_SPOT_LIST);
        }
        if (mRun != null
                && mRun.getStatus() == Run.Status.RUNNING) {
            // While a mass start is only armed, abort is the only run item offered, and it cancels
            // before the start.
            if (!mIsMassStartReady) {
                if (!mIsTeamScoreMode) {
                    items.add(ITEM_PUNCH_LIST); // Display personal punch list (not for team score)
                }
                if (mCourse.isFreeType()) {
                    items.add(ITEM_FINISH);
                } else if (mCourse.isPointType()) {
                    items.add(ITEM_SKIP_NEXT);
                }
            }
            items.add(ITEM_GIVE_UP);
        }
        items.add(ITEM_FIT);
        items.add(ITEM_INFO);
        if (mIsTeamScoreMode) {
            items.add(ITEM_PUNCH_LIST); // Display team punch list (for team score category)
            items.add(ITEM_TEAM_NAME);
        } else {
            items.add(ITEM_CHANGE_NAME);
            items.add(ITEM_ENTRY_NUMBER);
        }
        if (mBeaconManager != null) {
            items.add(ITEM_BEACON_TEST);
        }
        if (mCategory.hasAutoPunchType()) {
            items.add(ITEM_SOUND_TEST);
        }
        // Skip start and GPX import appear only while no Run object exists, so an armed auto-start
        // Run removes them.
        if (mRun == null) {
            if (!mCourse.isFreeType()) {
                items.add(ITEM_SKIP_START);
            }
            items.add(ITEM_IMPORT_GPX);
        }
        if (!mEvent.getDisableDisplayOtherPlayers()) {
            if (mShowsOtherPlayers) {
                items.add(ITEM_HIDE_PLAYERS);
            } else {
                items.add(ITEM_SHOW_PLAYERS);
            }
            if (mCategory != null && mCourse != null
                    && mAllActivities != null && mAllActivities.size() > 0) {
                items.add(ITEM_CURRENT_PLAYERS);
            }
        }
        // Admins get an item that deliberately throws a RuntimeException.
        if (CurrentUserInfo.getInstance().hasType("admin")) {
            items.add("CRASH");
        }
        items.add(ITEM_CANCEL);
        final String[] itemArray = items.toArray(new String[0]);
        mAlertDialog = UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.options)
                .setItems(itemArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = itemArray[which];
                        if (item.equals(ITEM_INFO)) {
                            showCourseInfo();
                        } else if (item.equals(ITEM_SETTINGS)) {
                            startPlaySettingsActivity();
                        } else if (item.equals(ITEM_SPOT_LIST)) {
                            SpotListDialogFragment fragment = new SpotListDialogFragment();
                            fragment.setSpots(mAllSpots);
                            fragment.show(getSupportFragmentManager(), "Spots");
                        } else if (item.equals(ITEM_FIT)) {
                            zoomToFitSpots(true);
                        } else if (item.equals(ITEM_BEACON_TEST)) {
                            BeaconDetectionDialogFragment fragment = new BeaconDetectionDialogFragment();
                            fragment.show(getSupportFragmentManager(), "Beacons");
                        } else if (item.equals(ITEM_SOUND_TEST)) {
                            playPunchSound();
                        } else if (item.equals(ITEM_PUNCH_LIST)) {
                            if (mIsTeamScoreMode) {
                                TeamPunchListDialogFragment fragment = new TeamPunchListDialogFragment();
                                fragment.setActivityAndSpots(mTeamActivitySnapshot, mAllSpots);
                                fragment.show(getSupportFragmentManager(), "TeamPunches");
                            } else {
                                PunchListDialogFragment fragment = new PunchListDialogFragment();
                                fragment.setPunches(mRun.getPunches());
                                fragment.show(getSupportFragmentManager(), "Punches");
                            }
                        } else if (item.equals(ITEM_GIVE_UP)) {
                            if (mIsMassStartReady) {
                                cancelBeforeStart();
                            } else {
                                checkGiveUp(true);
                            }
                        } else if (item.equals(ITEM_FINISH)) {
                            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                    .setTitle(R.string.want_to_finish_here)
                                    .setPositiveButton(R.string.finish_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishRun();
                                        }
                                    }).setNegativeButton(R.string.cancel, null)
                                    .show();
                        } else if (item.equals(ITEM_SKIP_NEXT)) {
                            mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                    .setTitle(R.string.skip_next_spot_message)
                                    .setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            skipNextSpot();
                                        }
                                    }).setNegativeButton(R.string.cancel, null)
                                    .show();
                        } else if (item.equals(ITEM_SKIP_START)) {
                            skipStartSpot();
                        } else if (item.equals(ITEM_IMPORT_GPX)) {
                            selectGpxFile();
                        } else if (item.equals(ITEM_CHANGE_NAME)) {
                            changeDisplayName();
                        } else if (item.equals(ITEM_ENTRY_NUMBER)) {
                            changeEntryNumber();
                        } else if (item.equals(ITEM_TEAM_NAME)) {
                            changeTeamName();
                        } else if (item.equals(ITEM_SHOW_PLAYERS)) {
                            showOtherPlayers(true);
                        } else if (item.equals(ITEM_HIDE_PLAYERS)) {
                            hideOtherPlayers();
                        } else if (item.equals(ITEM_CURRENT_PLAYERS)) {
                            PlayerListDialogFragment fragment = new PlayerListDialogFragment();
                            fragment.setActivities(mAllActivities,
                                    mCourse.isPointType(), mCategory.getDurationMinutes() * 60, mUsersCache);
                            fragment.show(getSupportFragmentManager(), "Players");
                        } else if (item.equals("CRASH")) {
                            throw new RuntimeException("Test Crash");
                        }
                    }
                })
                .show();
    }


  /**
   * Two-step abort: the first dialog reopens with the stronger message, and only the second
   * confirmation calls cancelRun. Neither dialog can be cancelled by tapping outside.
   */
  private void checkGiveUp(final boolean first) {
    int message_id = (first) ? R.string.want_to_abort_here : R.string.confirm_abort;
    mAlertDialog = UiUtils.createAlertDialogBuilder(this)
        .setCancelable(false)
        .setMessage(message_id)
        .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            if (first) {
              checkGiveUp(false);
            } else {
              cancelRun();
            }
          }
        })
        .setNegativeButton(R.string.no, null)
        .show();
  }


  /**
   * Stores the punch in mCurrentPunch for the camera result, then opens the camera if camera and
   * storage permission are both granted; otherwise it requests them with code 22.
   */
  @Override
  public void startCameraWithPermission(Punch punch) {
    mCurrentPunch = punch;
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == android.
        content.pm.PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
      showCamera();
    } else {
      requestCameraPermission();
    }
  }


  private void requestCameraPermission() {
    String[] permissions = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // 22: カメラ権限の要求コード
    ActivityCompat.requestPermissions(MapActivity.this,
        permissions,
        22);
  }


  /**
   * Continues the flow behind each request code, checking only the first result. Base location
   * granted on Android Q or later leads on to the background request; below Q tracking starts
   * directly. A denied location or Bluetooth request shows the denied dialog; a denied camera does
   * nothing.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 21) {
      // バックグラウンド位置情報
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startLocationService();
      } else {
        PermissionUtils.PermissionDeniedDialog.newInstance(true).show(
            getSupportFragmentManager(), "dialog");
      }
    } else if (requestCode == 20) {
      // 位置情報
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          startLocationService();
        } else {
          ActivityCompat.requestPermissions(this,
              new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
              21);
        }
      } else {
        PermissionUtils.PermissionDeniedDialog.newInstance(true).show(
            getSupportFragmentManager(), "dialog");
      }
    } else if (requestCode == 22) {
      // カメラ
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        showCamera();
      }
    } else if (requestCode == 23) {
      // ビーコン
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startRangingBeacons();
      } else {
        PermissionUtils.PermissionDeniedDialog.newInstance(true).show(
            getSupportFragmentManager(), "dialog");
      }

    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  /**
   * A picked GPX file goes to GpxImportHelper with the loaded course data; every result is also
   * passed to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // 103: GPXファイル選択
    if (requestCode == 103 && resultCode == RESULT_OK) {
      // ファイルのuriを取得
      if (resultData != null) {
        Uri uri = resultData.getData();
        if (uri != null) {
          new GpxImportHelper(this, mEvent, mCategory, mCourse, mStartSpot, mFinishSpot, mAllSpots,
              FirebaseAuth.getInstance().getUid(), mIsTest).importStep1(uri);
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, resultData);
  }


  @Override
  protected void updateImageUrl(Punch punch) {
    DataManager.getInstance().updateImageUrl(punch);
  }


  /**
   * Auto-punch categories get a long vibration and the sound type chosen in settings: 0 the full
   * sound, 2 a short sound with the split spoken 2 s later when it is positive, any other value
   * the short sound. Other categories get a short vibration and the short sound.
   */
  private void vibrateWithPunchSound(final Punch punch) {
    if (mCategory.hasAutoPunchType()) {
      // 自動プレイ
      vibrateLong();
      if (RenriRexPreferences.getInstance().getPunchSoundType() == 0) {
        playPunchSound();
      } else if (RenriRexPreferences.getInstance().getPunchSoundType() == 2) {
        playShortPunchSound();
        if (punch != null && punch.getSplitSecs() > 0) {
          // 2秒後にスプリットの読み上げ
          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              SpeechManager.getInstance(MapActivity.this).speakAutoPunch(
                  punch.getNumber(), punch.getSplitSecs());
            }
          }, 2000L);
        }
      } else {
        playShortPunchSound();
      }
    } else {
      vibrateShort();
      // 通常の短い音
      playShortPunchSound();
    }
  }


  /**
   * GoogleMap操作
   */
  @Override
  public void onCameraMove() {
    // All three camera callbacks give the scale bar the zoom and the centre latitude, since metres
    // per pixel depends on both.
    CameraPosition position = mMap.getCameraPosition();
    mScaleView.update(position.zoom, position.target.latitude);
  }


  @Override
  public void onCameraIdle() {
    CameraPosition position = mMap.getCameraPosition();
    mScaleView.update(position.zoom, position.target.latitude);
  }


  @Override
  public void onCameraChange(CameraPosition position) {
    mScaleView.update(position.zoom, position.target.latitude);
  }




  /**
   * Requires sign-in, then opens a chooser for any openable file; the choice comes back to
   * onActivityResult with code 103.
   */
  private void selectGpxFile() {
    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
      // ログインが必要であることを伝える
      mAlertDialog = UiUtils.createAlertDialogBuilder(this)
          .setTitle(R.string.confirmation)
          .setMessage(R.string.need_login_to_start)
          .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(MapActivity.this, AuthUiActivity.class);
              startActivity(intent);
            }
          })
          .setNegativeButton(R.string.cancel, null)
          .show();
    } else {
      Toast.makeText(this, R.string.import_gpx, Toast.LENGTH_SHORT).show();
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("*/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      startActivityForResult(Intent.createChooser(intent, getString(R.string.import_gpx)),
          103);
    }
  }


  /**
   * ニックネーム変更
   */
  public void changeDisplayName() {
    // Edits the display name for this event. The trimmed text, at most 40 characters, is saved
    // only when it is non-empty and different from before.
    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
      // ログインが必要であることを伝える
      UiUtils.showInfoDialog(this, getString(R.string.login_required));
    } else {
      final String orgDispname = CurrentUserInfo.getInstance().getDisplayName(mEventId);

      AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
      builder.setTitle(R.string.change_display_name_for_event);
      builder.setMessage(R.string.enter_new_display_name);
      final EditText input = new EditText(this);
      input.setInputType(InputType.TYPE_CLASS_TEXT);
      input.setText(orgDispname);
      input.setPadding(40, 20, 40, 20);
      input.setFilters(new InputFilter[]
          {new InputFilter.LengthFilter(40)});
      builder.setView(input);
      builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String dispname = input.getText().toString().trim();
          if (dispname.length() > 0 && !dispname.equals(orgDispname)) {
            CurrentUserInfo.getInstance().setDisplayName(dispname, mEventId);
          }
        }
      });
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });

      mAlertDialog = builder.show();
    }
  }


  /**
   * エントリ番号を変更
   */
  private void changeEntryNumber() {
    // Edits the entry number. During a run the current value comes from the run, and the run
    // document is updated too. Blank input saves 0.
    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
      // ログインが必要であることを伝える
      UiUtils.showInfoDialog(this, getString(R.string.login_required));
      return;
    }

    int orgNumber;

    if (mRun != null && mRun.getStatus() != Run.Status.READY) {
      orgNumber = mRun.getEntryNumber();
    } else {
      orgNumber = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
    }

    AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
    builder.setTitle((orgNumber > 0) ? R.string.update_entry_number : R.string.set_entry_number);
    builder.setMessage(R.string.update_entry_number_note);
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setHint(R.string.entry_number);
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
    if (orgNumber > 0) {
      input.setText(String.valueOf(orgNumber));
    }
    input.setPadding(40, 20, 40, 20);
    builder.setView(input);
    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        int number = 0;
        String s = input.getText().toString().trim();
        if (!TextUtils.isEmpty(s)) {
          number = Integer.parseInt(s);
        }
        CurrentUserInfo.getInstance().setEntryNumber(number, mEventId);
        if (mRun != null && mRun.getStatus() != Run.Status.READY) {
          // 走行中の走行レコードも更新する
          mRun.setEntryNumber(number);
          DataManager.getInstance().updateRun(mRun, true);
        }
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    mAlertDialog = builder.show();
  }


  /**
   * チーム名を変更
   */
  public void changeTeamName() {
    // Writes a new, non-empty and different team name straight to the team activity document; the
    // snapshot listener then shows it.
    if (!mIsTeamScoreMode || mTeamActivitySnapshot == null) {
      return;
    }
    final String orgTeamName = TeamActivityUtils.getTeamName(mTeamActivitySnapshot);

    AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
    builder.setTitle(R.string.update_team_name);
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setText(orgTeamName);
    input.setPadding(40, 20, 40, 20);
    input.setFilters(new InputFilter[]
        {new InputFilter.LengthFilter(40)});
    builder.setView(input);
    builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String newTeamName = input.getText().toString().trim();
        if (newTeamName.length() > 0 && !newTeamName.equals(orgTeamName)) {
          mTeamActivitySnapshot.getReference().update("teamName", newTeamName);
        }
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    mAlertDialog = builder.show();
  }


  /**
   * Buys the category package. First it creates a pending invoice valid until the end of the day
   * 30 days ahead (2592000000 ms). Store success marks it valid and unlocks the map; a user cancel
   * deletes it; an error stores the code and message in its status. Nothing happens unless the
   * user is identified and a package is loaded.
   */
  private void purchase() {
    if (CurrentUserInfo.getInstance().isIdentified()) {
      if (mPackage != null) {
        mHud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .show();
        long duration = 2592000000L; // 30日
        Date validUntil = CalendarUtils.getEndOfDay(new Date(System.currentTimeMillis() + duration));
        PurchaseUtils.createPendingInvoice("play", FirebaseAuth.getInstance().getUid(),
            mEventId, mEvent.getName(), mCategoryId, mCategory.getName(), validUntil, null,
            mPackage, new ObjectCallback<DocumentReference>() {
              @Override
              public void done(final DocumentReference dr, Exception e) {
                if (e != null) {
                  // 異常
                  dismissHud();
                  UiUtils.showAlertDialog(MapActivity.this, e.getLocalizedMessage());
                } else {
                  // 購入処理
                  Purchases.getSharedInstance().purchasePackage(MapActivity.this, mPackage,
                      new PurchaseCallback() {
                        @Override
                        public void onCompleted(StoreTransaction storeTransaction,
                            CustomerInfo customerInfo) {
                          // 購入完了
                          dr.update("valid", true, "status", "ok")
                              .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                  dismissHud();
                                  mPurchased = true;
                                  mMap.getUiSettings().setScrollGesturesEnabled(true);
                                  mMap.getUiSettings().setZoomGesturesEnabled(true);
                                  mMap.getUiSettings().setRotateGesturesEnabled(true);
                                  updateUi();
                                }
                              })
                              .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                  // エラー
                                  dismissHud();
                                  dr.update("status", "error " + e.getMessage());
                                  UiUtils.showAlertDialog(MapActivity.this,
                                      e.getLocalizedMessage());
                                }
                              });
                        }

                        @Override
                        public void onError(PurchasesError purchasesError,
                            boolean b) {
                          dismissHud();
                          if (b) {
                            // cancelled
                            dr.delete();
                            UiUtils.showInfoDialog(MapActivity.this,
                                R.string.cancelled_sentence);
                          } else {
                            // purchase error
                            dr.update("status", "error " + purchasesError.getCode()
                                + " " + purchasesError.getMessage());
                            UiUtils.showAlertDialog(MapActivity.this, purchasesError.getMessage());
                          }
                        }
                      });
                }
              }
            });
      }
    }
  }


  /**
   * Listens to the newest document in the activity's "commands" subcollection. "forceEnd" cancels
   * the run and tells the user; "forceVisit" punches the named spot if it is not punched yet, with
   * no location. Any earlier listener is removed first.
   */
  private void startCommandsListener() {
    DocumentReference activityRef = UploadManager.getInstance().getCurrentActivityRef();
    if (activityRef == null) {
      return;
    }
    CollectionReference commandsRef = activityRef.collection("commands");
    Query query = commandsRef.orderBy("timestamp", Query.Direction.DESCENDING).limit(1);

    if (mCommandsListener != null) {
      mCommandsListener.remove();
    }
    mCommandsListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
      @Override
      public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
        if (e != null) {
          Log.e("MapActivity", "Error fetching commands: ", e);
          return;
        }

        if (snapshots != null && !snapshots.isEmpty()) {
          DocumentSnapshot snapshot = snapshots.getDocuments().get(0);
          String type = snapshot.getString("type");
          if (type != null) {
            if (type.equals("forceEnd")) {
              Log.d("MapActivity", "Force end command received");
              cancelRun();
              UiUtils.showAlertDialog(MapActivity.this, getString(R.string.play_ended_by_event_organizer));
            } else if (type.equals("forceVisit")) {
              Log.d("MapActivity", "Force visit command received");
              String spotId = snapshot.getString("spotId");
              if (spotId != null) {
                Spot spot = getSpot(spotId);
                if (spot != null && !isPunchedSpot(spot)) {
                  punchSpot(spot, null);
                }
              }
            }
          }
        }
      }
    });
  }


  /**
   * Subscribes to activities of this event and category started within the last 12 hours (43200000
   * ms), limited to the user's team in team mode. The first snapshot draws markers at once; later
   * ones wait for the timer while it runs.
   */
  private void showOtherPlayers(final boolean showHud) {
    mShowsOtherPlayers = true;
    if (showHud) {
      mHud = KProgressHUD.create(MapActivity.this)
          .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
          .setCancellable(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              hideOtherPlayers();
          }
        })
          .show();
    }

    CollectionReference collection;
    if (mIsTest) {
      collection = FirestoreUtils.getRootCollection("activitiesTest");
    } else {
      collection = FirestoreUtils.getRootCollection("activities");
    }
    Query query;
    if (mIsTeamScoreMode && mTeamNumber > 0) {
      query = collection.whereEqualTo("event", mEventId)
          .whereEqualTo("category", mCategoryId)
          .whereEqualTo("entryNumber", mTeamNumber)
          .whereGreaterThan("startDate", new Date(System.currentTimeMillis() - 43200000L)) // 12時間前以降
          .orderBy("startDate", Query.Direction.ASCENDING);
    } else {
      query = collection.whereEqualTo("event", mEventId)
          .whereEqualTo("category", mCategoryId)
          .whereGreaterThan("startDate", new Date(System.currentTimeMillis() - 43200000L)) // 12時間前以降
          .orderBy("startDate", Query.Direction.ASCENDING);
    }

    mHasProcessedFirstSnapshot = false;

    if (mActivitiesListener != null) {
      mActivitiesListener.remove();
    }
    mActivitiesListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
      @Override
      public void onEvent(@Nullable QuerySnapshot snapshots,
          @Nullable FirebaseFirestoreException e) {
        dismissHud();
        if (snapshots == null) {
          return;
        }

        mLatestQuerySnapshot = snapshots;
        mAllActivities = mLatestQuerySnapshot.getDocuments();

        if (mIsTimerRunning && mHasProcessedFirstSnapshot) {
          // タイマー動作中
          return;
        }

        mHasProcessedFirstSnapshot = true;
        refreshOtherPlayers();
      }
    });
  }


    //
    // Other players
    //

    private void refreshOtherPlayers() {
        // Applies the latest snapshot's document changes to the player markers: an added document
        // with a position adds a marker, a modified one moves its marker or adds one if missing, a
        // removed one deletes it. Own activities and those not shared with everyone are skipped; a
        // missing privacy value is accepted.
        if (mLatestQuerySnapshot == null || mLatestQuerySnapshot.getDocumentChanges() == null
                || mLatestQuerySnapshot.getDocumentChanges().isEmpty()) {
            return;
        }
        for (DocumentChange change : mLatestQuerySnapshot.getDocumentChanges()) {
            final DocumentSnapshot doc = change.getDocument();
            final String documentId = doc.getId();
            String livePrivacy = doc.getString("livePrivacy");
            if (livePrivacy != null && !livePrivacy.equals("everyone")) {
                continue;
            }
            final String pUserId = doc.getString("user");
            if (pUserId == null || pUserId.equals(FirebaseAuth.getInstance().getUid())) {
                continue;
            }
            GeoPoint point = doc.getGeoPoint("lastLocation");
            boolean needsToAddMarker = false;
            if (change.getType() == DocumentChange.Type.ADDED) {
                if (point == null) {
                    continue;
                }
                needsToAddMarker = true;
            } else if (change.getType() == DocumentChange.Type.MODIFIED) {
                if (point == null) {
                    continue;
                }
                boolean found = false;
                for (Marker marker : mPlayerMarkers) {
                    Object tag = marker.getTag();
                    if (tag != null && tag instanceof DocumentSnapshot) {
                        String pDocId = ((DocumentSnapshot) tag).getId();
                        if (pDocId.equals(documentId)) {
                            found = true;
                            marker.setPosition(new LatLng(point.getLatitude(), point.getLongitude()));
                            // Non-point courses refresh the snippet with the score or DNF; point
                            // courses keep the start-time snippet.
                            if (!mCourse.isPointType()) {
                                updateMarkerSnippet(marker, doc);
                            }
                        }
                    }
                }
                if (!found) {
                    needsToAddMarker = true;
                }
            } else if (change.getType() == DocumentChange.Type.REMOVED) {
                // Remove marker
                for (Iterator<Marker> iterator = mPlayerMarkers.iterator(); iterator.hasNext();) {
                    Marker marker = iterator.next();
                    Object tag = marker.getTag();
                    if (tag != null && tag instanceof DocumentSnapshot) {
                        String pDocId = ((DocumentSnapshot) tag).getId();
                        if (pDocId.equals(documentId)) {
                            marker.remove();
                            iterator.remove();
                        }
                    }
                }
            }

            if (!needsToAddMarker) {
                continue;
            }

            // Add new marker
            int color = ActivityUtils.getColor(doc);
            final LatLng pos = new LatLng(point.getLatitude(), point.getLongitude());
            MarkerOptions options = new MarkerOptions()
                    .position(pos)
                    .icon(BitmapDescriptorFactory.fromBitmap(ActivityUtils.createPlayerBitmap(color)))
                    .anchor(0.5f, 0.5f)
                    .zIndex(1.0f);
            final Marker marker = mMap.addMarker(options);
            marker.setTag(doc);
            mPlayerMarkers.add(marker);

            updateMarkerSnippet(marker, doc);

            // Names come from the users cache, or from one fetch that then fills the cache.
            Map<String, Object> userInfo = mUsersCache.get(pUserId);
            if (userInfo != null) {
                String name = UserUtils.getDisplayName(userInfo, doc.getData(), mEventId);
                marker.setTitle(name);
                continue;
            }

            FirestoreUtils.getRootCollection("users")
                    .document(pUserId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            Map<String, Object> userInfo = documentSnapshot.getData();
                            String name = UserUtils.getDisplayName(userInfo, doc.getData(), mEventId);
                            marker.setTitle(name);
                            mUsersCache.put(pUserId, userInfo);
                        }
                    });
        }
        // The snapshot is cleared once applied, so the next tick does not apply the same changes
        // again.
        mLatestQuerySnapshot = null;
    }


    /**
     * Stops the listener, removes every player marker and clears the activity list; the menu then
     * offers "show" again.
     */
    private void hideOtherPlayers() {
        mShowsOtherPlayers = false;
        if (mActivitiesListener != null) {
            mActivitiesListener.remove();
            mActivitiesListener = null;
        }
        for (Iterator<Marker> iterator = mPlayerMarkers.iterator(); iterator.hasNext();) {
            Marker marker = iterator.next();
            marker.remove();
            iterator.remove();
        }
        mAllActivities = null;
    }


    /**
     * Point courses show the start time as HH:mm:ss. Other courses show DNF when cancelled,
     * otherwise the score, or "- pt" when there is no score.
     */
    private void updateMarkerSnippet(Marker marker, DocumentSnapshot doc) {
        if (mCourse.isPointType()) {
            Timestamp startDate = doc.getTimestamp("startDate");
            if (startDate != null) {
                marker.setSnippet("Start: " + DateFormat.format("HH:mm:ss", startDate.toDate()));
            }
            return;
        }
        
        if ("cancelled".equals(doc.getString("status"))) {
            marker.setSnippet(getString(R.string.dnf));
            return;
        } else {
            Long score = doc.getLong("score");
            if (score != null) {
                marker.setSnippet(String.format(Locale.US, "%d pt", score.intValue()));
                return;
            }
        }
        marker.setSnippet("- pt");
    }


    //
    // Detect beacons
    //
    private void startBeaconReceiverIfNeeded() {
        // Only courses with a beacon-enabled spot use Bluetooth. It watches the adapter state to
        // warn when Bluetooth goes off, warns now if it is already off, and starts ranging or asks
        // for scan permission with code 23.
        boolean hasBeaconSpot = false;
        for (Spot spot : mAllSpots) {
            if (spot.isBeaconEnabled()) {
                hasBeaconSpot = true;
                break;
            }
        }
        
        if (hasBeaconSpot) {
            final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBroadcastReceiver == null) {
                mBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            Log.d("MapActivity","Bluetooth state changed: " + btAdapter.getState());
                            if (btAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF
                                    && btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                                UiUtils.showAlertDialog(MapActivity.this, R.string.turn_on_bluetooth_in_this_course);
                            }
                        }
                    }
                };
            }
            registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            if (!btAdapter.isEnabled()) {
                UiUtils.showAlertDialog(this, R.string.turn_on_bluetooth_in_this_course);
            }
            if (PermissionUtils.hasBluetoothScanPermission(this)) {
                startRangingBeacons();
            } else {
                // 23: request code for the Bluetooth scan permission
                PermissionUtils.requestBluetoothScanPermissions(this, 23, false);
            }
        }
    }


    /**
     * Ranges beacons in a region with no identifiers. Only beacons with one particular service
     * UUID and type code are kept, each with its last-seen time. Entries older than 10 s expire,
     * and the rest go to onBeaconUpdated. A notice for beacon courses follows, with a shortcut to
     * the detection test.
     */
    private void startRangingBeacons() {
        if (mBeaconManager == null) {
            mBeaconManager = BeaconManager.getInstanceForApplication(this);
        }
        RangeNotifier rangeNotifier = new RangeNotifier() {
            @Override public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                Log.d("MapActivity", "didRangeBeaconsInRegion count:" + beacons.size());
                // The callback does nothing only when both the stored set and this batch are
                // empty; an empty batch still runs the expiry.
                if (mDetectedBeacons.size() != 0 || beacons.size() != 0) {
                    long now = System.currentTimeMillis();
                    for (Beacon beacon : beacons) {
                        if (beacon.getServiceUuid() == 0xfeaa && beacon.getBeaconTypeCode() == 0x00) {
                            // Removing before putting replaces the stored entry with this batch's
                            // Beacon object as well as the new time.
                            mDetectedBeacons.remove(beacon);
                            mDetectedBeacons.put(beacon, now);
                        }
                    }
                    for (Iterator<Map.Entry<Beacon, Long>> iterator = mDetectedBeacons //
                            .entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<Beacon, Long> entry = iterator.next();
                        long before = entry.getValue();
                        if (now - before > 1000 * 10) {
                            iterator.remove();
                        }
                    }
                    if (mDetectedBeacons.size() > 0) {
                        onBeaconUpdated(mDetectedBeacons.keySet());
                    }
                }
            }
        };
        mBeaconManager.addRangeNotifier(rangeNotifier);
        Region region = new Region("allRegion", null, null, null);
        mBeaconManager.startRangingBeacons(region);
        Log.d("MapActivity","Beacon receiver started");
        if (isFinishing()) {
            return;
        }
        LovelyStandardDialog dialog = new LovelyStandardDialog(this);
        dialog.setIcon(R.drawable.baseline_error_outline_white_36)
                .setTopColorRes(R.color.flat_color_alizarin)
                .setMessage(R.string.attention_message_for_beacon_courses)
                .setPositiveButton(R.string.close, null)
                .setNegativeButton(R.string.test_detection_nearby_beacons, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BeaconDetectionDialogFragment dialog = new BeaconDetectionDialogFragment();
                        dialog.show(getSupportFragmentManager(), "Beacons");
                    }
                }).show();
    }


    /**
     * Stops ranging in every region, drops the notifiers and the manager, and unregisters the
     * Bluetooth receiver. Each step checks for null, so repeated calls do nothing more.
     */
    private void stopBeaconReceiver() {
        if (mBeaconManager != null) {
            for (Region region : mBeaconManager.getRangedRegions()) {
                mBeaconManager.stopRangingBeacons(region);
            }
            mBeaconManager.removeAllRangeNotifiers();
            mBeaconManager = null;
        }
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        Log.d("MapActivity","Beacon receiver stopped");
    }


    /**
     * Turns detected beacons into a spot: the next spot on point courses, the paused spot while
     * paused, otherwise the first beacon-enabled spot in range that fits the run state. The spot's
     * own location then goes to updateSpots as a beacon location, which is why beacon start and
     * finish checks compare against the exact spot position.
     */
    private void onBeaconUpdated(Set<Beacon> beaconSet) {
        if (mCourse == null || mCategory == null || mAllSpots == null) {
            return;
        }
        if (mRun != null && (mRun.getStatus() == Run.Status.FINISHED
                || mRun.getStatus() == Run.Status.CANCELLED)) {
            return;
        }
        if (beaconSet.size() == 0) {
            return;
        }

        Spot detectedSpot = null;
        if (mCourse.isPointType()) {
            Spot spot = getNextSpot();
            if (BeaconUtils.checkInRange(spot, beaconSet)) {
                detectedSpot = spot;
            }
        } else {
            Spot spot = getLastPunchedSpot();
            if (mRun != null && mRun.isPaused() && spot != null) {
                if (BeaconUtils.checkInRange(spot, beaconSet)) {
                    detectedSpot = spot;
                }
            } else {
                for (Spot item : mAllSpots) {
                    if (!item.isBeaconEnabled()) {
                        continue;
                    }
                    if (isPunchedSpot(item)) {
                        Punch punch = mRun.getLastPunch();
                        if (punch == null || spot == null) {
                            continue;
                        } else {
                            // A punched spot is only detected again if it is the last punched
                            // pause spot and the pause has not ended yet.
                            if (item.getSpotId().equals(spot.getSpotId())) {
                                if (!item.isPauseSpot() || punch.getPauseEndDate() != null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                    if (!BeaconUtils.checkInRange(item, beaconSet)) {
                        continue;
                    }
                    if (mRun == null || mRun.getStatus() == Run.Status.READY) {
                        if (item.getType() == Spot.Type.START) {
                            detectedSpot = item;
                            break;
                        }
                    } else if (mRun.getStatus() == Run.Status.RUNNING) {
                        if (item.getType() == Spot.Type.CONTROL) {
                            detectedSpot = item;
                            break;
                        } else if (item.getType() == Spot.Type.FINISH){
                            if (getNumPunchedControlSpots() > 0) {
                                detectedSpot = item;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (detectedSpot != null) {
            Location fakeLocation = detectedSpot.getLocation();
            if (fakeLocation != null) {
                updateSpots(fakeLocation, true);
                updateDistanceLabel();
                updatePointsLabel();
                updateSpotsLabel();
                updatePaceLabel();
                updateGpsLabel();
                updateButtons();
            }
        }
    }


    //
    // Listen to team activity
    // 
    private void listenTeamActivity() {
        // Joins or fetches the team activity through the "createOrGetTeamActivity" Cloud Function,
        // then reads it from the server. Unless this account is playing on another device, a
        // snapshot listener keeps mTeamActivitySnapshot current. Each update can stop the run when
        // the team is full, then rebuilds the logs, the UI and the team-visited spots.
        if (mTeamActivitiyListener != null) {
            mTeamActivitiyListener.remove();
            mTeamActivitiyListener = null;
        }

        if (mTeamNumber <= 0 || mEventId == null || mCategoryId == null) {
            return;
        }
        final CollectionReference teamActivitiesRef = mIsTest
                ? FirestoreUtils.getRootCollection("teamActivitiesTest")
                : FirestoreUtils.getRootCollection("teamActivities");

        Map<String, Object> params = new HashMap<>();
        params.put("eventId", mEventId);
        params.put("eventName", mEvent.getName());
        params.put("categoryId", mCategoryId);
        params.put("categoryName", mCategory.getName());
        params.put("courseId", mCourse.getId());
        params.put("courseType", mCourse.getType());
        params.put("timeLimitSecs", mCategory.getDurationMinutes() * 60);
        params.put("penaltyPerMin", mCategory.getPenaltyPerMinute());
        params.put("teamId", String.valueOf(mTeamNumber));
        params.put("userId", FirebaseAuth.getInstance().getUid());
        params.put("deviceId", RenriRexPreferences.getInstance().getOrCreateDeviceId());
        params.put("displayName", CurrentUserInfo.getInstance().getDisplayName(mEventId));
        params.put("isTest", mIsTest);
        CloudFunctionsUtils
                .callFunctionPromise("createOrGetTeamActivity", params)
                .then(new DonePipe<Object, DocumentSnapshot, Exception, Void>() {
                    @Override
                    public Promise<DocumentSnapshot, Exception, Void> pipeDone(Object result) {
                        if (!(result instanceof Map)) {
                            return new DeferredObject<DocumentSnapshot, Exception, Void>()
                                    .reject(new Exception("invalid response"));
                        }
                        Map map = (Map) result;
                        String teamActivityId = (String) map.get("teamActivityId");
                        if (teamActivityId == null) {
                            return new DeferredObject<DocumentSnapshot, Exception, Void>()
                                    .reject(new Exception("invalid response"));
                        }
                        enableAlertForTeam(teamActivityId);
                        return FirestoreUtils.getDocumentPromise(teamActivitiesRef.document(teamActivityId), Source.SERVER);
                    }
                })
                .then(new DoneCallback<DocumentSnapshot>() {
                    @Override
                    public void onDone(DocumentSnapshot teamActivity) {
                        if (teamActivity == null) {
                            return;
                        }
                        // A joined, unfinished membership registered to another device id blocks
                        // this screen, and the only choice closes it.
                        Map<String, Object> selfMemberInfo = TeamActivityUtils.getTeamMemberForCurrentUser(teamActivity);
                        if (selfMemberInfo != null) {
                            Object playStatus = selfMemberInfo.get("playStatus");
                            if (!"finished".equals(playStatus)) {
                                String deviceId = (String) selfMemberInfo.get("deviceId");
                                if (deviceId != null) {
                                    String thisDeviceId = RenriRexPreferences.getInstance().getOrCreateDeviceId();
                                    if (!thisDeviceId.equals(deviceId)) {
                                        mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                                .setTitle(R.string.confirmation)
                                                .setMessage(R.string.this_account_is_already_joined_on_another_device)
                                                .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        stopTimer();
                                                        finish();
                                                    }
                                                })
                                                .show();
                                        return;
                                    }
                                }
                            }
                        }
                        mTeamActivitySnapshot = teamActivity;
                        mTeamActivitiyListener = teamActivity.getReference().addSnapshotListener(new EventListener<DocumentSnapshot>() {
                            @Override
                            public void onEvent(DocumentSnapshot teamActivity, FirebaseFirestoreException e) {
                                if (teamActivity == null) {
                                    return;
                                }
                                mTeamActivitySnapshot = teamActivity;

                                if (mRun != null && mRun.getStatus() == Run.Status.RUNNING) {
                                    if (!TeamActivityUtils.canCurrentUserContinuePlaying(
                                            teamActivity, mTeamSize)) {
                                        mAlertDialog = UiUtils.createAlertDialogBuilder(MapActivity.this)
                                                .setTitle(R.string.confirmation)
                                                .setMessage(R.string.this_team_has_reached_its_maximum_capacity)
                                                .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        cancelRun();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                                updateTeamLogs();
                                updateUi();
                                updateVisitedSpots();
                            }
                        });
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        Log.e("MapActivity", "Error calling getOrCreateTeamActivity: " + result.getLocalizedMessage());
                    }
                });
    }


    /**
     * Marks spots that teammates visited as visited on this map.
     */
    private void updateVisitedSpots() {
        if (mTeamActivitySnapshot == null) {
            return;
        }
        List<String> visitedSpotIds = TeamActivityUtils.getTeamVisitedControlSpotIds(mTeamActivitySnapshot);
        if (visitedSpotIds == null || visitedSpotIds.size() == 0) {
            // No team visit.
            return;
        }
        for (String spotId : visitedSpotIds) {
            Spot spot = getSpot(spotId);
            if (spot != null) {
                spot.markAsVisited();
            }
        }
    }



    /**
     * Returns the team play time in seconds. If the activity is not in team score mode (or the team
     * data is not loaded), returns the duration of the run document, or 0 without one.
     *
     * @return team play time
     */
    private int getTeamDurationSecs() {
        if (mIsTeamScoreMode && mTeamActivitySnapshot != null) {
            return TeamActivityUtils.getTeamDurationSecs(mTeamActivitySnapshot);
        } else if (mRun != null) {
            return mRun.getDurationSecsInt();
        }
        return 0;
    }


    /**
     * Returns the number of punched (by mine or team if the activity is in team score mode)
     * control spots. If the activity is not in team score mode (or the team data is not loaded),
     * returns the counter of the run document, or 0 without one.
     *
     * @return the number of punched control spots
     */
    private int getNumPunchedControlSpots() {
        // Team score data loaded?
        if (mIsTeamScoreMode && mTeamActivitySnapshot != null) {
            int num = 0;
            for (Spot spot : mAllSpots) {
                if (spot.getType() != Spot.Type.CONTROL) {
                    continue;
                }
                if (isPunchedSpot(spot)) {
                    num++;
                }
            }
            return num;
        } else {
            // Use simple counter in run document
            if (mRun != null) {
                return mRun.getNumPunchedControlSpots();
            } else {
                return 0;
            }
        }
    }


    /**
     * Show/hide and update the team panel.
     */
    private void updateTeamPanel() {
        if (mTeamPanel == null) {
            return;
        }
        if (mTeamActivitySnapshot == null) {
            // Waiting for snapshot
            return;
        }
        // A team panel needs team mode, a size above 1 and a positive team number; otherwise it is
        // hidden.
        if (!mIsTeamScoreMode || mTeamSize <= 1 || mTeamNumber <= 0) {
            mTeamPanel.setVisibility(View.GONE);
        } else {
            mTeamPanel.setVisibility(View.VISIBLE);
            updateTeamHeader();
            if (mTeamContentView.getVisibility() == View.VISIBLE) {
                updateTeamMemberText();
                updateTeamLogText();
            }
        }
    }


    /**
     * The header reads number, name, members/size and status, such as "3 Blue (2/4)" followed by
     * the status; without a name it uses the team word. The member count is at least 1. A running
     * team whose mass start is still ahead shows "ready".
     */
    private void updateTeamHeader() {
        if (mTeamHeaderLabel == null) {
            return;
        }

        // Summary in the panel header
        Map<String, Map<String, Object>> members = TeamActivityUtils.getTeamMembers(mTeamActivitySnapshot);
        int membersCount = members == null ? 1 : Math.max(1, members.size());
        String playStatus = TeamActivityUtils.getTeamPlayStatus(mTeamActivitySnapshot);
        String playStatusText;
        if ("ready".equals(playStatus)) {
            playStatusText = getString(R.string.team_member_status_waiting);
        } else if ("running".equals(playStatus)) {
            playStatusText = getString(R.string.team_member_status_playing);
            if (mCategory != null && mCategory.isMassStart()) {
                Date startDate = TeamActivityUtils.getTeamStartDate(mTeamActivitySnapshot);
                if (startDate != null && startDate.after(new Date())) {
                    playStatusText = getString(R.string.team_member_status_ready);
                }
            }
        } else if ("finished".equals(playStatus)) {
            playStatusText = getString(R.string.team_member_status_finished);
        } else if ("cancelled".equals(playStatus)) {
            playStatusText = getString(R.string.team_member_status_dnf);
        } else {
            playStatusText = "";
        }

        String mainText;
        String teamName = TeamActivityUtils.getTeamName(mTeamActivitySnapshot);
        if (teamName != null && teamName.length() > 0) {
            mainText = String.format(Locale.US,"%d %s", mTeamNumber, teamName);
        } else {
            mainText = String.format(Locale.US, "%s %d", getString(R.string.team), mTeamNumber);
        }
        mTeamHeaderLabel.setText(String.format(Locale.US, "%s (%d/%d) %s", mainText, membersCount, mTeamSize, playStatusText));
    }


    /**
     * Lists joined members ordered by join time, with missing times last. Each name is white and
     * followed by a bold, coloured status: finished or DNF once ended, ready or playing once
     * started, waiting before that.
     */
    private void updateTeamMemberText() {
        if (mTeamActivitySnapshot == null) {
            mTeamViewAdapter.setText(0, getString(R.string.loading));
            return;
        }

        mTeamViewAdapter.setText(0, "");
        Map<String, Map<String, Object>> members = TeamActivityUtils.getTeamMembers(mTeamActivitySnapshot);
        if (members == null || members.size() == 0) {
            return;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        List<Map<String, Object>> values = new ArrayList<>(members.values());
        Collections.sort(values, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                Timestamp lhsDate = ((Timestamp)lhs.get("joinedAt"));
                Timestamp rhsDate = ((Timestamp)rhs.get("joinedAt"));
                if (lhsDate == null && rhsDate == null) {
                    return 0;
                } else if (lhsDate == null) {
                    return 1;
                } else if (rhsDate == null) {
                    return -1;
                } else {
                    return lhsDate.compareTo(rhsDate);
                }
            }
        });
        for (Map<String, Object> memberData : values) {
            if (!"joined".equals(memberData.get("memberStatus"))) {
                continue;
            }
            sb.append((String)memberData.get("displayName"), new ForegroundColorSpan(Color.WHITE), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String playStatus = (String)memberData.get("playStatus");
            Timestamp startDate = (Timestamp)memberData.get("startDate");
            Timestamp endDate = (Timestamp)memberData.get("endDate");
            String playStatusText;
            int playStatusColor;
            if (endDate != null) {
                // Play stopped
                if ("finished".equals(playStatus)) {
                    playStatusText = getString(R.string.team_member_status_finished);
                    playStatusColor = ContextCompat.getColor(this, R.color.flat_color_silver);
                } else {
                    playStatusText = getString(R.string.team_member_status_dnf);
                    playStatusColor = ContextCompat.getColor(this, R.color.flat_color_alizarin);
                }
            } else if (startDate != null) {
                if (startDate.toDate().after(new Date()) && mCategory != null && mCategory.isMassStart()) {
                    // Ready (mass start)
                    playStatusText = getString(R.string.team_member_status_ready);
                    playStatusColor = ContextCompat.getColor(this, R.color.flat_color_emerald);
                } else {
                    // Playing
                    playStatusText = getString(R.string.team_member_status_playing);
                    playStatusColor = ContextCompat.getColor(this, R.color.flat_color_emerald);
                }
            } else {
                // Waiting
                playStatusText = getString(R.string.team_member_status_waiting);
                playStatusColor = ContextCompat.getColor(this, R.color.flat_color_sun_flower);
            }
            // Play status is bold and colored, after the member name.
            sb.append("  ");
            sb.append(playStatusText);
            sb.setSpan(new StyleSpan(Typeface.BOLD), sb.length() - playStatusText.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(playStatusColor), sb.length() - playStatusText.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");
        }
        mTeamViewAdapter.setText(0, sb);
    }


    /**
     * Renders mTeamLogs as grey timestamps over white messages; every entry after the first gets a
     * taller line break above its message.
     */
    private void updateTeamLogText() {
        mTeamViewAdapter.setText(1, "");

        if (mTeamActivitySnapshot == null || mTeamLogs == null) {
            return;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < mTeamLogs.size(); i++) {
            Map<String, Object> log = mTeamLogs.get(i);
            Date timestamp = (Date)log.get("timestamp");
            if (timestamp == null) {
                continue;
            }
            String message = (String)log.get("message");
            if (message == null) {
                continue;
            }
            String timestampText = DateFormat.format("yyyy-MM-dd HH:mm:ss", timestamp).toString();
            SpannableString timestampSpan = new SpannableString(timestampText);
            timestampSpan.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, timestampText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(timestampSpan);
            if (i == 0) {
                sb.append("\n");
            } else {
                SpannableString breakLine = new SpannableString("\n");
                breakLine.setSpan(new RelativeSizeSpan(1.5f), 0, breakLine.length(), 0);
                sb.append(breakLine);
            }
            SpannableString messageSpan = new SpannableString(message);
            messageSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(messageSpan);
            sb.append("\n");
        }
        mTeamViewAdapter.setText(1, sb);
    }


    /**
     * Builds the team log from visits and member times: control visits, starts already in the
     * past, and a finish or DNF at each end time. The entries are sorted by time, each control
     * appears once and is credited to the first member who punched it, and the result replaces
     * mTeamLogs.
     */
    private void updateTeamLogs() {
        if (mTeamActivitySnapshot == null) {
            return;
        }
        Map<String, Map<String, Object>> members = TeamActivityUtils.getTeamMembers(mTeamActivitySnapshot);
        Map<String, Map<String, Object>> visits = (Map<String, Map<String, Object>>)mTeamActivitySnapshot.get("visits");
        // Set of "control logs"
        Set<Map<String, Object>> logs = new HashSet<>();
        // "control logs" are excerpts from the visits of the team activity
        if (visits != null) {
            for (Map<String, Object> _visit : visits.values()) {
                final Map<String, Object> visit = _visit;
                if ("control".equals(visit.get("type"))) {
                    logs.add(new HashMap<String, Object>() {
                        {
                            put("timestamp", ((Timestamp) visit.get("timestamp")).toDate());
                            put("user", visit.get("user"));
                            put("type", "control");
                            put("spot", visit.get("spot"));
                        }
                    });
                }
            }
        }
        // Current time, to skip start logs that are still in the future
        Date now = new Date();
        if (members != null) {
            for (final String userId : members.keySet()) {
                Map<String, Object> memberData = members.get(userId);
                final Timestamp startTime = (Timestamp)memberData.get("startDate");
                final Timestamp endTime = (Timestamp)memberData.get("endDate");
                final String playStatus = (String)memberData.get("playStatus");
                if (startTime != null && startTime.toDate().before(now)) {
                    // Add log only if already started (not before the mass start)
                    logs.add(new HashMap<String, Object>() {
                        {
                            put("timestamp", startTime.toDate());
                            put("user", userId);
                            put("type", "start");
                        }
                    });
                }
                if (endTime != null) {
                    if ("finished".equals(playStatus)) {
                        logs.add(new HashMap<String, Object>() {
                            {
                                put("timestamp", endTime.toDate());
                                put("user", userId);
                                put("type", "finish");
                            }
                        });
                    } else {
                        logs.add(new HashMap<String, Object>() {
                            {
                                put("timestamp", endTime.toDate());
                                put("user", userId);
                                put("type", "dnf");
                            }
                        });
                    }
                }
            }
        }
        // Sort by timestamp (ascending)
        List<Map<String, Object>> sortedLogs = new ArrayList<>(logs);
        Collections.sort(sortedLogs, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                Date lhsDate = (Date)lhs.get("timestamp");
                Date rhsDate = (Date)rhs.get("timestamp");
                return lhsDate.compareTo(rhsDate);
            }
        });
        // Generate log messages
        Set<String> punchedControls = new HashSet<>(); // consider only once for each control punch
        List<Map<String, Object>> teamLogs = new ArrayList<>();
        for (Map<String, Object> entry : sortedLogs) {
            final String user = (String)entry.get("user");
            final String userName = members.get(user).get("displayName") != null ? members.get(user).get("displayName").toString() : "(noname)";
            final String message;
            final String type = (String)entry.get("type");
            if ("start".equals(type)) {
                message = String.format(Locale.US, getString(R.string.team_member_has_started_format), userName);
            } else if ("finish".equals(type)) {
                message = String.format(Locale.US, getString(R.string.team_member_has_finished_format), userName);
            } else if ("dnf".equals(type)) {
                message = String.format(Locale.US, getString(R.string.team_member_has_aborted_format), userName);
            } else if ("control".equals(type)) {
                final String spotId = (String)entry.get("spot");
                if (punchedControls.contains(spotId)) {
                    // Already punched by another team member.
                    // Do not show more than once.
                    continue;
                } else {
                    punchedControls.add(spotId);
                }
                Spot spot = getSpot(spotId);
                message = String.format(Locale.US, getString(R.string.team_member_has_scored_format),
                        userName, spot.getName(), spot.getNumber());
            } else {
                message = getString(R.string.unknown);
            }
            teamLogs.add(new HashMap<String, Object>() {
                {
                    put("timestamp", entry.get("timestamp"));
                    put("message", message);
                }
            });
        }
        mTeamLogs = teamLogs;
    }
}
