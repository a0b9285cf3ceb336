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

public class MapActivity extends BaseMessageMapActivity implements
        OnMapReadyCallback, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, Punchable {

    private static final String TAG = "MapActivity";
    private boolean mIsTest = false;
    private boolean mPlayEnabled;
    private float mPunchRange = DEFAULT_PUNCH_RANGE;


    // firestore fields
    private String mActivityIdToRestore;
    public static final String KEY_RESTORE_LOCAL = "key_restore_local";
    public static final String KEY_RESTORE_REMOTE = "key_restore_remote";
    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_ACTIVITY_ID = "key_activity_id";
    public static final String KEY_IS_TEST = "key_is_test";
    public static final String KEY_PLAY_ENABLED = "key_play_enabled";
    public static final String KEY_PAYMENT_NEEDED = "key_payment_needed";
    public static final String KEY_TEAM_SIZE = "key_team_size";
    public static final String KEY_PACE_REFERENCE_ACTIVITY_ID = "key_pace_reference_activity_id";
    private Run mRun;
    private Invoice mInvoice;
    private com.revenuecat.purchases.Package mPackage;

    /**
     * This holds all activity snapshots received from Firestore.
     */
    private List<DocumentSnapshot> mAllActivities;
    private Activity mActivityToRestore;

    private Location mLastGpsLocation;
    private Location mLastMeasuredLocation;

    // location
    public final static float DEFAULT_PUNCH_RANGE = 40f;   // パンチの範囲（デフォルト値）
    private BroadcastReceiver mBroadcastReceiver;
    private BroadcastReceiver mLocationBroadcastReceiver;

    // constants
    public final static float DISTANCE_FILTER_TO_SAVE_LOCATION = 20f;       // 位置情報を保存するフィルタ距離
    /**
     * Fixes with a larger accuracy radius than 40 m are not stored.
     */
    public final static float HORIZONTAL_ACCURACY_TO_SAVE_LOCATION = 40f;  // 位置情報を保存するaccuracy値のしきい値

    // mass start
    public final static float START_RANGE_FOR_MASS_START = 250f;    // 集合スタートが有効な距離

    // pace
    private String mPaceReferenceActivityId;
    private Map<Integer, Integer> mPaceRefSplitsByControlNum;

    // multi-team
    public static final int START_TIME_PREPARATION_SECS = 300;      // スタート準備で5分前にはマップの画面に入っている
    public static final int START_TIME_BUFFER_SECS = 60;

    private boolean mIsMassStartReady = false;

    // handler
    private final Handler mHandler = new Handler();
    /**
     * The flag keeps the screen from running a second timer on the handler.
     */
    private boolean mIsTimerRunning = false;
    private KProgressHUD mHud = null;

    // spot
    private GestureDetector mDetector;
    private ImageView mSpotImageView;   // 近くのまたはパンチ時のスポットの画像

    // firestore
    private QuerySnapshot mLatestQuerySnapshot = null;

    // cache
    private Map<String, Map<String, Object>> mUsersCache = new HashMap<>();

    // gpx
    public final static int REQUEST_OPEN_GPX_FILE = 103;

    // dialog
    private LovelyStandardDialog mReminderDialog = null;
    private AlertDialog mAlertDialog = null;

    // shake gesture
    private static final long SHAKE_COOLDOWN_MS = 1000L;   // minimum interval between two shake punches
    private ShakeDetector mShakeDetector = null;
    private long mLastShakeTimestamp = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // The listener state is reset before this screen loads its own data.
        ActivityListener.reset();

        // The volume keys control the music stream while this screen is open.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The screen stays on for the whole run, so the map stays visible without touching the
        // phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Load the last saved activity
        RenriRexPreferences pref = RenriRexPreferences.getInstance();
        Activity activity = pref.loadActivity();

        // Retrieve data from Intent
        Bundle extras = getIntent().getExtras();
        // Without extras none of the start modes can be chosen, so the screen closes before any
        // key is read.
        if(extras == null) {
            finish();
            return;
        }
        boolean restoreLocal = extras.getBoolean(KEY_RESTORE_LOCAL);
        boolean restoreRemote = extras.getBoolean(KEY_RESTORE_REMOTE);

        Log.d(TAG, "onCreate: restore data:"+(activity != null)+" local:"+restoreLocal+ " remote:"+ restoreRemote);

        // The local restore wins over the remote one when both flags are set. If no saved activity
        // exists, nothing is restored in this branch.
        if(restoreLocal) {
            if(activity != null) {
                mActivityToRestore = activity;
                mEventId = mActivityToRestore.eventId;
                mCategoryId = mActivityToRestore.categoryId;
                mIsTest = mActivityToRestore.isTest;
                mPlayEnabled = true;
                mPaymentNeeded = false;
                mTeamSize = mActivityToRestore.teamSize;
                // A missing team size reads as 0, which gives normal mode just like 1.
                mIsTeamScoreMode = (mTeamSize > 1);
                mTeamNumber = mActivityToRestore.entryNumber;
                mPaceReferenceActivityId = mActivityToRestore.paceReferenceActivityId;
            }
        } else if(restoreRemote) {
            // A remote restore takes only the ids from the intent; team size, team number and pace
            // reference are not set in this branch.
            mActivityIdToRestore = extras.getString(KEY_ACTIVITY_ID);
            mEventId = extras.getString(KEY_EVENT_ID);
            mCategoryId = extras.getString(KEY_CATEGORY_ID);
            mIsTest = false;
            mPlayEnabled = true;
            mPaymentNeeded = false;
        } else {
            mEventId = extras.getString(KEY_EVENT_ID);
            mCategoryId = extras.getString(KEY_CATEGORY_ID);
            mIsTest = extras.getBoolean(KEY_IS_TEST);
            mPlayEnabled = extras.getBoolean(KEY_PLAY_ENABLED);
            mPaymentNeeded = extras.getBoolean(KEY_PAYMENT_NEEDED);
            mTeamSize = extras.getInt(KEY_TEAM_SIZE);
            mIsTeamScoreMode = (mTeamSize > 1);
            // In team score mode this is replaced below by the entry number from CurrentUserInfo.
            mTeamNumber = 0;    // 実際に走らせるときは0
            mPaceReferenceActivityId = extras.getString(KEY_PACE_REFERENCE_ACTIVITY_ID);

            // Enable to resume unsaved data if the same RUN as the Activity retrieved from the user settings is running
            if(activity != null) {
                // When the intent names both event and category, the saved activity is reused only
                // if it belongs to that same event and category.
                if(mEventId != null && mCategoryId != null) {
                    if(mEventId.equals(activity.eventId) && mCategoryId.equals(activity.categoryId))
                    {
                        mActivityToRestore = activity;
                    }
                } else {
                    // If either id is missing from the intent, the saved activity supplies the
                    // run. Play and payment flags still come from the intent.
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

        // Everything below, including the team number lookup, needs both ids.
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
        // The layout must be chosen before inflate(), because a ViewStub can be inflated only
        // once.
        if(mIsTeamScoreMode) {
            stub.setLayoutResource(R.layout.view_top_panal_team);
        } else {
            stub.setLayoutResource(R.layout.view_top_panal_normal);
        }
        View inflated = stub.inflate();

        // This cast assumes the stub sits in a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inflated.getLayoutParams();
        if(mIsTeamScoreMode) {
            params.setMargins(0,0,0,0);
        } else {
            // setMargins takes pixels, so this gap depends on screen density.
            params.setMargins(16,16,16,0);   // 上部に空間を作る
        }
        inflated.setLayoutParams(params);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Scale View
        mScaleView = findViewById(R.id.scaleView);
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
        // The pace label is looked up in whichever panel was inflated and may be absent, hence the
        // null check.
        if(mPaceLabel != null) {
            if(mPaceReferenceActivityId != null) {
                mPaceLabel.setVisibility(View.VISIBLE);
            } else {
                mPaceLabel.setVisibility(View.GONE);    // hide pace label in case of no ref activity
            }
        }
        // These labels are looked up only in team mode and stay null otherwise.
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
            mTeamViewAdapter = new TeamViewAdapter(this);
            mTeamViewAdapter.setText(0, getString(R.string.loading));
            viewPager.setAdapter(mTeamViewAdapter);

            TabLayout tabLayout = findViewById(R.id.tab_layout);
            // Tab titles are one-based: page 0 is shown as "OBJECT 1".
            new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> tab.setText("OBJECT " + (position + 1))
            ).attach();
        } else {
            mTeamPanel.setVisibility(View.GONE);
        }

        // Update UI for punch gesture
        updateShakeDetector();

        // onDown returns true so the touch listener claims the gesture. Otherwise later move
        // events would not reach the detector and onScroll would never fire.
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
                // A bar position other than LEFT or RIGHT leaves the angle at 0, so rotate() gets
                // 0.
                float bearingAngle = 0f;
                switch(position) {
                    case Gravity.LEFT: {
                        // 0.2 degrees per pixel: an upward drag of 50 px gives distanceY 50 and
                        // turns the map by 10.
                        bearingAngle = distanceY * 0.2f;
                        break;
                    }
                    case Gravity.RIGHT: {
                        // The sign is flipped on the right side, so the same 50 px upward drag
                        // turns by -10 there.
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

    @Override
    protected void onPlaySettingsChanged() {
        updateRotationBar();
        updateButtons();
        updateShakeDetector();
    }

    /**
     * This is called from onCreate and whenever play settings change. The detector is created once
     * and only its sensitivity is refreshed afterwards. Turning the gesture off stops it and drops
     * it.
     */
    private void updateShakeDetector() {
        if (RenriRexPreferences.getInstance().isPunchWithShakeGestureEnabled()) {
            if (mShakeDetector == null) {
                // This only builds the detector; it is started in onResume.
                mShakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
                    @Override
                    public void hearShake() {
                        long now = System.currentTimeMillis();
                        // The timestamp moves only when a shake passes the cooldown. Shakes at 0,
                        // 600 and 1100 ms give punches at 0 and 1100 ms.
                        if (now - mLastShakeTimestamp >= SHAKE_COOLDOWN_MS) {
                            // This is set before the dialog check, so a shake swallowed by an open
                            // dialog still starts a new 1000 ms cooldown.
                            mLastShakeTimestamp = now;
                            // ignore shakes while a dialog is shown
                            if (!isAnyDialogFragmentShowing()
                                    && mReminderDialog == null
                                    && (mAlertDialog == null || !mAlertDialog.isShowing())) {
                                Log.d(TAG, "Shake detected");
                                // The true argument marks this as a shake-triggered press, unlike
                                // the tap path in onBottomButtonClick.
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
     * The bar is shown only for LEFT or RIGHT. The same Gravity value positions it and picks the
     * drag sign in onScroll.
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

    @Override
    public void onBackPressed() {
        // back is disabled while a run is in progress
        if (mRun != null && mRun.getStatus() != Run.Status.READY) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * This may be called when no HUD was created or it is already hidden.
     */
    private void dismissHud() {
        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mShakeDetector != null) {
            // SENSOR_DELAY_GAME gives a faster sensor rate than the default, so short shakes are
            // not missed.
            mShakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    // permission codes
    private final static int PERMISSION_REQUEST_ACCESS_BASE_LOCATION = 20;
    private final static int PERMISSION_REQUEST_ACCESS_BACKGROUND_LOCATION = 21;
    private final static int PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE = 22;
    private final static int PERMISSION_REQUEST_BLUETOOTH_SCAN = 23;

    // beacon
    private BeaconManager mBeaconManager;
    private boolean mShowsOtherPlayers;
    private Map<Beacon, Long> mDetectedBeacons = new HashMap<>();
    /**
     * 10000 ms, ten seconds.
     */
    private final long EXPIRATION_TIME_MILLIS = 10000; // 10秒

    // Run
    private MapScaleView mScaleView;
    private ImageButton mLocateButton;
    private Button mBottomButton;
    private Location mLastEffectiveBeaconLocation;
    private long mLastEffectiveBeaconTimestamp;
    private float mDistanceToNearestSpot;
    private Location mLastSavedLocation;
    private float mDeltaFromLastSavedLocation;
    private Spot mNearSpot;
    private Spot mWrongNearSpot;
    private Consts.DistanceZone mCurrentDistanceZone;
    private Marker mUserMarker;
    private boolean mIsTeamScoreMode;
    private boolean mPurchased;
    private boolean mPaymentNeeded;
    private Run.LivePrivacy mLivePrivacy;

    // UI
    private View mTeamPanel;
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
    private ValueAnimator mLastPulseAnimator;
    private Circle mLastPulseCircle;

    // Firestore
    private ListenerRegistration mActivitiesListener;
    private ListenerRegistration mCommandsListener;
    private ListenerRegistration mTeamActivitiyListener;
    private DocumentSnapshot mTeamActivitySnapshot;
    private int mTeamSize;
    private int mTeamNumber;
    private List<Map<String, Object>> mTeamLogs;
    private boolean mHasProcessedFirstSnapshot = false;

}
