/*
 * Runs one timed play session as a screen that starts, pauses, resumes and finishes a session
 * record stored in the "liteActivities" Firestore collection, each with "visits" documents beneath
 * it. Starting, checkpoints and finishing each add a visit, optionally with a camera photo and the
 * last known location, and a control visit near an event spot takes that spot's number as its
 * score. The status string "ready", "playing", "paused" or "finished" (a null session counts as
 * "ready") drives the buttons, the back key and what a new photo becomes. A one-second main-thread
 * handler loop redraws the clock and refreshes a stale location fix. An optional shake detector
 * opens the camera, and every visit change recounts the spot total and score and writes them back
 * to the session document.
 */
package jp.co.renrirex.playground.lightweight;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.GeoPoint;
import com.squareup.seismic.ShakeDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.model.LiteActivity;
import jp.co.renrirex.playground.lightweight.model.LiteSpot;
import jp.co.renrirex.playground.lightweight.model.LiteVisit;
import jp.co.renrirex.playground.map.camera.LiteCameraActivity;
import jp.co.renrirex.playground.map.camera.ResultHolder;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FileUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.GeoUtils;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Session record, visit list, adapter, event and its spots come from the parent class; this class
 * drives their state changes.
 */
public class LitePlayFragment extends LiteVisitListFragment {
    public static final String TAG = "LitePlayFragment";

    /**
     * Argument key for an event to play; with no key present a free session with no event is set
     * up.
     */
    public static final String KEY_EVENT_ID = "event_id";
    /**
     * Argument key for an existing session document id; when present the fragment reloads that
     * session instead of starting a new one.
     */
    public static final String KEY_ACTIVITY_ID = "activity_id";

    /**
     * Request codes that onActivityResult uses to tell the in-app camera result apart from the
     * external camera intent result.
     */
    public static final int LITE_CAMERA_ACTIVITY = 100;
    public static final int REQUEST_CAMERA = 101;

    public static final int PLAY_SETTINGS_ACTIVITY = 200;

    private TextView mTimeLabel;
    private Button mTimeButton;
    private TextView mSpotsLabel;
    private TextView mScoreLabel;
    private Button mPlayButton;
    private Button mFinishButton;
    private Button mCameraButton;

    private ConstraintLayout mPickerContainerView;

    private Toolbar mPickerToolbar;

    private TimePicker mTimePicker;

    /**
     * True when an existing session id was passed in, so onCreateView loads it from Firestore
     * instead of waiting for the play button.
     */
    private boolean mIsRestore = false;

    /**
     * Chosen time limit in seconds; 0 means no limit, which turns off both the over-limit red
     * blinking and any meaningful countdown.
     */
    private int mTimeLimitSeconds = 0;

    /**
     * When true the clock label shows seconds left before the limit, otherwise seconds elapsed;
     * the time button toggles it off and the picker's Done item turns it on.
     */
    private boolean mIsRemainingTime = false;

    /**
     * Created on the main thread with the fragment, so the timer ticks it posts run on the UI
     * thread and may touch views directly.
     */
    private final Handler mHandler = new Handler();

    /**
     * Guards updateLocation so only one fused-location request runs at a time; reset in both the
     * success and failure listeners.
     */
    private boolean mIsLocationUpdating = false;
    /**
     * Most recent non-null fix; its age decides refreshes in eachSecond, and it supplies visit geo
     * points, the session title lookup and photo EXIF tags.
     */
    private Location mLastKnownLocation = null;

    /**
     * Shakes heard within this many milliseconds of the last accepted one are ignored, so one
     * shake gesture opens the camera once.
     */
    private static final long SHAKE_COOLDOWN_MS = 1000;
    private ShakeDetector mShakeDetector = null;
    /**
     * Wall-clock time of the last accepted shake, compared against SHAKE_COOLDOWN_MS.
     */
    private long mLastShakeTimestamp = 0;

    /**
     * Absolute path of the temp file the external camera writes into; cleared before each launch
     * and read back in onActivityResult.
     */
    private String mCurrentPhotoPath;

    /**
     * Last dialog this screen showed; the shake listener checks whether it is still showing so a
     * shake cannot open the camera over a dialog.
     */
    private AlertDialog mAlertDialog = null;

    /**
     * A null eventId leaves the fragment with no arguments, so onCreate finds no ids and sets up a
     * fresh session with no event.
     */
    public static LitePlayFragment newInstanceWithEvent(@Nullable String eventId) {
        LitePlayFragment fragment = new LitePlayFragment();
        if (eventId != null) {
            Bundle args = new Bundle();
            args.putString(KEY_EVENT_ID, eventId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Builds a fragment that resumes an existing session document.
     */
    public static LitePlayFragment newInstanceWithActivity(@NonNull String activityId) {
        LitePlayFragment fragment = new LitePlayFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ACTIVITY_ID, activityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the ids and picks the session document: an existing id sets restore mode, otherwise
     * document() makes a new auto-id reference that is not written until doStart calls set. A
     * first location request is fired early so a fix is likely ready by the time play starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        String activityId = null;
        Bundle extras = getArguments();
        if (extras != null) {
            activityId = extras.getString(KEY_ACTIVITY_ID);
            mEventId = extras.getString(KEY_EVENT_ID);
        }

        // The session record stays null until restoreActivity loads it or doStart creates it;
        // every status check treats null as "ready".
        mActivity = null;
        if (activityId != null) {
            mIsRestore = true;
            mActivityRef = FirestoreUtils.getRootCollection("liteActivities").document(activityId);
        } else {
            mIsRestore = false;
            mActivityRef = FirestoreUtils.getRootCollection("liteActivities").document();
        }

        // Try to get the latest location.
        updateLocation(null);
    }

    /**
     * Binds the views, hides the finish and camera buttons until play begins, and sets up the
     * list, listeners, time picker and clock. It then either reloads the saved session or loads
     * the event.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lite_play, container, false);

        mTimeLabel = (TextView) view.findViewById(R.id.timeLabel);
        mTimeButton = (Button) view.findViewById(R.id.timeButton);
        mSpotsLabel = (TextView) view.findViewById(R.id.spotsLabel);
        mScoreLabel = (TextView) view.findViewById(R.id.scoreLabel);
        mPlayButton = (Button) view.findViewById(R.id.playButton);
        mFinishButton = (Button) view.findViewById(R.id.finishButton);
        mCameraButton = (Button) view.findViewById(R.id.cameraButton);

        // Update the camera button icon.
        if (RenriRexPreferences.getInstance().isLiteShakeToLaunchCameraEnabled()) {
            // The filled camera icon shows that shake-to-launch is on.
            mCameraButton.setForeground(getResources().getDrawable(R.drawable.lite_button_camera_fill));
        } else {
            mCameraButton.setForeground(getResources().getDrawable(R.drawable.lite_button_camera));
        }

        // Hide the finish button.
        mFinishButton.setAlpha(0f);

        // Hide the camera button.
        mCameraButton.setVisibility(View.GONE);

        // Configure the time picker.
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
        // A 24-hour picker lets the hour field act as a plain 0 to 23 hour count for the time
        // limit instead of a clock hour with AM/PM.
        mTimePicker.setIs24HourView(true);

        // Time picker container.
        mPickerContainerView = (ConstraintLayout) view.findViewById(R.id.pickerContainerView);

        // Configure the toolbar.
        mPickerToolbar = (Toolbar) view.findViewById(R.id.pickerToolbar);
        // The picker toolbar gets its menu and click handling in initializeTimePicker.
        mPickerToolbar.setTitle(R.string.time_limit);

        // Set up the recycler view.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        setupRecyclerView();

        // Handle button pushes.
        setButtonListeners();

        // initializeTimePicker must run after the picker, container and toolbar views are bound,
        // since it inflates their menu and hides the container.
        initializeTimePicker();
        updateTimeLabel();

        // Handle the back press.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackButtonPressed();
            }
        };
        // Registered with the view lifecycle owner, so the callback is removed with this view and
        // does not outlive it on the activity's dispatcher.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressedCallback);

        // Load the data from Firebase.
        if (mIsRestore) {
            // A restored session loads its own event inside restoreActivity, so setupEvent is only
            // called here for a new session started from an event.
            restoreActivity();
        } else if (mEventId != null) {
            setupEvent(mEventId, null);
        }

        return view;
    }

    /**
     * Loads the saved session and rebuilds the screen to match its status, with no action if the
     * document is missing or fails to parse. For "playing" and "paused" the timer restarts;
     * getElapsedSeconds works from stored dates, so the clock resumes at the right value.
     */
    private void restoreActivity() {
        mActivityRef.get().addOnSuccessListener(documentSnapshot -> {
            if (documentSnapshot.exists()) {
                mActivity = LiteActivity.toObject(documentSnapshot);
                if (mActivity != null) {
                    mEventId = mActivity.getEventId();
                    if (mActivity.getEventId() != null) {
                        // Visits are loaded only after the event setup reports success; if it
                        // fails, setupVisits is not called on this path.
                        setupEvent(mActivity.getEventId(), (success, exception) -> {
                            if (success) {
                                setupVisits();
                            }
                        });
                    } else {
                        setupVisits();
                    }

                    if (mActivity.getStatus().equals("playing")) {
                        mPlayButton.setForeground(getResources().getDrawable(R.drawable.lite_button_pause));
                        mFinishButton.setVisibility(View.GONE);
                        mCameraButton.setVisibility(View.VISIBLE);
                        startTimer();
                    } else {
                        // Puts the finish button in the end state that doPause animates to:
                        // shifted 120 dp right and fully opaque.
                        if (mActivity.getStatus().equals("paused")) {
                            mPlayButton.setForeground(getResources().getDrawable(R.drawable.lite_button_play));
                            mFinishButton.setVisibility(View.VISIBLE);
                            mFinishButton.setTranslationX(DeviceUtils.convertDpToPx(getContext(), 120));
                            mFinishButton.setAlpha(1f);
                            mCameraButton.setVisibility(View.VISIBLE);
                            // The timer also runs while paused, so the label keeps blinking in the
                            // paused colours.
                            startTimer();
                        } else if (mActivity.getStatus().equals("finished")) {
                            mPlayButton.setVisibility(View.GONE);
                            mFinishButton.setVisibility(View.GONE);
                            mCameraButton.setVisibility(View.GONE);
                            stopTimer();
                            updateTimeLabel();
                        }
                    }
                }
            }
        });
    }

    /**
     * The shake detector listens only while the fragment is resumed; onPause stops it, so the
     * sensor is not held in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mShakeDetector != null) {
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            mShakeDetector.start(sensorManager, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
    }

    /**
     * Stops the detector again in case the fragment is destroyed without a matching onPause having
     * stopped it.
     */
    @Override
    public void onDestroy() {
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lite_play, menu);
    }

    /**
     * The home arrow goes through the same status rules as the system back key.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackButtonPressed();
            return true;
        } else if (item.getItemId() == R.id.settings_button) {
            startLiteSettingsActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the shake detector the first time shake-to-launch is on and applies the current
     * sensitivity each time settings change; turning it off stops and drops the detector. Creating
     * it does not start listening; onResume calls start.
     */
    @Override
    protected void onLiteSettingsChanged() {
        if (RenriRexPreferences.getInstance().isLiteShakeToLaunchCameraEnabled()) {
            if (mShakeDetector == null) {
                // Opens the camera only when the cooldown has passed, no dialog from this screen
                // is showing, and the camera button is visible, which is only the case during play
                // or pause.
                mShakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
                    @Override
                    public void hearShake() {
                        long now = System.currentTimeMillis();
                        // With a cooldown of 1000 ms, a shake at t=1500 after one accepted at
                        // t=1000 is ignored, and one at t=2000 is accepted.
                        if (now - mLastShakeTimestamp >= SHAKE_COOLDOWN_MS) {
                            mLastShakeTimestamp = now;
                            if (!(mAlertDialog != null && mAlertDialog.isShowing())) {
                                Log.d(TAG, "Shake detected");
                                if (mCameraButton.getVisibility() == View.VISIBLE) {
                                    showCamera();
                                }
                            }
                        }
                    }
                });
            }
            int shakeSensitivity = RenriRexPreferences.getInstance().getShakeSensitivity();
            mShakeDetector.setSensitivity(shakeSensitivity);
            mCameraButton.setForeground(getResources().getDrawable(R.drawable.lite_button_camera_fill));
        } else {
            if (mShakeDetector != null) {
                mShakeDetector.stop();
            }
            // Dropping the reference lets onResume and onPause skip it until the setting is turned
            // back on.
            mShakeDetector = null;

            mCameraButton.setForeground(getResources().getDrawable(R.drawable.lite_button_camera));
        }
    }

    /**
     * Leaving is blocked while a session is playing or paused, so a running session cannot be
     * abandoned by the back key.
     */
    private void onBackButtonPressed() {
        if (mActivity == null || mActivity.getStatus().equals("ready")) {
            // Just dismiss the fragment.
            getParentFragmentManager().popBackStack();
        } else if (mActivity.getStatus().equals("finished")) {
            // Dismiss the fragment and show the result fragment.
            getParentFragmentManager().popBackStack();
            // The play screen is popped first, so the result screen replaces it and backing out of
            // results skips the finished play screen.
            LiteResultFragment fragment = LiteResultFragment.newInstance(mActivity.getId());
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            UiUtils.showToast(getContext(), getString(R.string.back_button_disabled_during_play));
        }
    }

    /**
     * Clears any pending ticks before posting, so repeated calls from restore and start never run
     * two one-second loops at once. The first tick comes one second after the call.
     */
    private void startTimer() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loop ends itself once the fragment is finishing, so no further view updates
                // or location requests are made.
                if (isFinishing()) {
                    return;
                }
                eachSecond();
                // Each tick reposts itself, so the loop runs until stopTimer or the finishing
                // check.
                mHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Passing null removes every pending callback and message on this handler, which holds only
     * timer ticks.
     */
    private void stopTimer() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called once a second by the timer loop.
     */
    private void eachSecond() {
        updateTimeLabel();
        // Refreshes the fix when there is none or it is older than 5*60*1000 = 300000 ms, five
        // minutes, by the fix's own timestamp.
        if (mLastKnownLocation == null
                || System.currentTimeMillis() - mLastKnownLocation.getTime() > 5 * 60 * 1000) {
            updateLocation(null);
        }
    }

    /**
     * The play button's action depends on the current status.
     */
    private void setButtonListeners() {
        mTimeButton.setOnClickListener(view -> {
            // In countdown mode a tap returns to the elapsed clock while keeping the limit; in
            // elapsed mode it opens the picker.
            if (mIsRemainingTime) {
                mIsRemainingTime = false;
                updateTimeButton();
                updateTimeLabel();
            } else {
                // The picker opens only once it is fully hidden; hideTimePicker sets GONE at the
                // end of its slide-out.
                if (mPickerContainerView.getVisibility() == View.GONE) {
                    showTimePicker();
                }
            }
        });

        mPlayButton.setOnClickListener(view -> {
            if (mActivity == null || mActivity.getStatus().equals("ready")) {
                startAction();
            } else if (mActivity.getStatus().equals("playing")) {
                pauseAction();
            } else if (mActivity.getStatus().equals("paused")) {
                resumeAction();
            }
        });

        mFinishButton.setOnClickListener(view -> {
            finishAction();
        });

        mCameraButton.setOnClickListener(view -> {
            showCamera();
        });
    }

    /**
     * Offers three choices. Option 0 opens the camera, and didTakePhoto then creates the start
     * visit and calls doStart. Option 1 starts without a photo. Option 2, cancel, falls to the
     * default case and does nothing.
     */
    private void startAction() {
        List<String> optionsList = new ArrayList<>();
        optionsList.add(getString(R.string.take_photo_and_start));
        optionsList.add(getString(R.string.start_without_taking_photo));
        optionsList.add(getString(R.string.cancel));
        String[] options = optionsList.toArray(new String[0]);

        mAlertDialog = UiUtils.createAlertDialogBuilder(getContext(), R.style.AlertDialogColoredListItemStyle)
                .setTitle(getString(R.string.start_button))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                showCamera();
                                break;

                            case 1:
                                // The start visit is created before doStart, while the session is
                                // still null, so it is typed "start" and no session update is sent
                                // for a session that does not exist yet.
                                createVisitWithImage(null);
                                doStart();
                                break;

                            default:
                                break;
                        }
                    }
                })
                .create();
        mAlertDialog.show();
    }

    private void pauseAction() {
        doPause();
    }

    private void resumeAction() {
        doResume();
    }

    /**
     * Asks before finishing; only option 0 finishes and any other choice does nothing.
     */
    private void finishAction() {
        List<String> optionsList = new ArrayList<>();
        optionsList.add(getString(R.string.finish));
        optionsList.add(getString(R.string.cancel));
        String[] options = optionsList.toArray(new String[0]);

        mAlertDialog = UiUtils.createAlertDialogBuilder(getContext(), R.style.AlertDialogColoredListItemStyle)
                .setTitle(getString(R.string.want_to_finish_here))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                doFinish();
                                break;

                            default:
                                break;
                        }
                    }
                })
                .create();
        mAlertDialog.show();
    }

    /**
     * Switches the buttons to play mode and builds a new session record for the reserved document
     * id, with status "playing" and start date equal to its created date. It writes the record,
     * starts the clock, then fetches a location so the session title can be set from a place name.
     */
    private void doStart() {
        mPlayButton.setForeground(getResources().getDrawable(R.drawable.lite_button_pause));
        mFinishButton.setVisibility(View.GONE);
        mCameraButton.setVisibility(View.VISIBLE);

        mActivity = new LiteActivity();
        mActivity.setId(mActivityRef.getId());
        mActivity.setUserId(FirebaseAuth.getInstance().getUid());
        mActivity.setEventId(mEventId);
        // Saves the event name with the session when an event is loaded.
        mActivity.setEventName(mEvent != null ? mEvent.getName() : null);
        mActivity.setSourceType("appPlay");
        mActivity.setStatus("playing");
        mActivity.setCreatedDate(new Date());
        mActivity.setStartDate(mActivity.getCreatedDate());
        mActivity.setEndDate(null);
        mActivity.setLastPausedDate(null);
        mActivity.setPausedSecs(0);
        mActivity.setDuration(0);
        mActivity.setNumControlSpots(0);
        mActivity.setScore(0);
        mActivity.setScoreFixed(false);

        // This set call creates the session document; the later updateActivityData calls only
        // update its fields.
        mActivityRef.set(mActivity.toMap());
        startTimer();
        // getAddress is called only if a fix is known when this request ends, whether from this
        // request or an earlier one.
        updateLocation(new ObjectCallback<Location>() {
            @Override
            public void done(Location object, Exception error) {
                if (mLastKnownLocation != null) {
                    getAddress();
                }
            }
        });
    }

    /**
     * Slides the finish button 120 dp right while fading it in over 300 ms, then records the pause
     * time. That time is what getElapsedSeconds subtracts while paused and what doResume turns
     * into paused seconds.
     */
    private void doPause() {
        mPlayButton.setForeground(getResources().getDrawable(R.drawable.lite_button_play));
        mFinishButton.setVisibility(View.VISIBLE);
        mFinishButton.setAlpha(0f);

        // The finish button is shown at alpha 0 first so the fade starts from invisible.
        int offset = DeviceUtils.convertDpToPx(getContext(), 120);

        ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(mFinishButton, "translationX", offset);
        moveAnimator.setDuration(300);
        moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(mFinishButton, "alpha", 1f);
        fadeAnimator.setDuration(300);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(moveAnimator, fadeAnimator);
        animatorSet.start();

        // The new status and pause time are uploaded at once so a reload resumes in the paused
        // state.
        mActivity.setStatus("paused");
        mActivity.setLastPausedDate(new Date());
        updateActivityData(true);
    }

    /**
     * Reverses the pause animation, moving the finish button back and fading it out, and adds the
     * length of the pause to the session's paused total.
     */
    private void doResume() {
        mPlayButton.setForeground(getResources().getDrawable(R.drawable.lite_button_pause));
        mFinishButton.setVisibility(View.VISIBLE);
        mFinishButton.setAlpha(1f);

        int offset = 0;

        ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(mFinishButton, "translationX", offset);
        moveAnimator.setDuration(300);
        moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(mFinishButton, "alpha", 0f);
        fadeAnimator.setDuration(300);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(moveAnimator, fadeAnimator);
        animatorSet.start();

        mActivity.setStatus("playing");
        // The long millisecond difference is divided by the int 1000 before it becomes a double,
        // so the pause counts in whole seconds: a pause of 2900 ms adds 2.
        double pausedSecs = (new Date().getTime() - mActivity.getLastPausedDate().getTime()) / 1000;
        mActivity.setPausedSecs(mActivity.getPausedSecs() + pausedSecs);
        mActivity.setLastPausedDate(null);
        updateActivityData(true);
    }

    /**
     * Hides all play controls, ends the session, adds the finish visit and uploads the result,
     * then offers a photo for that finish visit.
     */
    private void doFinish() {
        mPlayButton.setVisibility(View.GONE);
        mFinishButton.setVisibility(View.GONE);
        mCameraButton.setVisibility(View.GONE);

        // The status must be "finished" before createVisitWithImage runs, so the new visit is
        // typed "finish". didTakePhoto also relies on it being the last item in the visit list.
        mActivity.setStatus("finished");
        mActivity.setEndDate(new Date());
        stopTimer();
        updateTimeLabel();
        // The finish visit goes in without an image; a photo taken from the dialog below is
        // attached to it later by didTakePhoto.
        createVisitWithImage(null);

        updateActivityData(true);

        mAlertDialog = UiUtils.createAlertDialogBuilder(getContext(), R.style.AlertDialogColoredListItemStyle)
                .setTitle(getString(R.string.confirmation))
                .setMessage(getString(R.string.take_photo_finish))
                .setPositiveButton(getString(R.string.take_photo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showCamera();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .create();
        mAlertDialog.show();
    }

    /**
     * Adds the Cancel and Done items to the picker toolbar and starts the picker hidden.
     */
    private void initializeTimePicker() {
        mPickerToolbar.inflateMenu(R.menu.menu_lite_play_timer_picker);
        mPickerToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_cancel:
                        hideTimePicker();
                        return true;

                    case R.id.action_done:
                        hideTimePicker();

                        int minutes = mTimePicker.getMinute();
                        int hours = mTimePicker.getHour();

                        // Turns the picked hours and minutes into seconds: 1 h 30 m gives 3600 +
                        // 1800 = 5400.
                        mTimeLimitSeconds = hours * 3600 + minutes * 60;
                        mIsRemainingTime = true;
                        updateTimeButton();
                        updateTimeLabel();
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });
        mPickerContainerView.setVisibility(View.GONE);
    }

    /**
     * Sets the clock colour and text. Past the time limit the colour alternates each second
     * between red and half-transparent red, and while paused between the two paused colours;
     * otherwise it is white. The text shows remaining or elapsed seconds according to the
     * countdown flag.
     */
    private void updateTimeLabel() {
        long elapsedSecs = (long)getElapsedSeconds();
        long remainingSecs = mTimeLimitSeconds - elapsedSecs;
        // With a limit of 3600 and 3700 elapsed, remaining is -100, so the label blinks red even
        // in elapsed mode. A limit of 0 never blinks.
        if (mTimeLimitSeconds > 0 && remainingSecs < 0) {
            // remainingSecs is negative, elapsedSecs is ahead of timeLimitSecs
            long ts = System.currentTimeMillis() / 1000;
            // Even and odd wall-clock seconds pick the two colours, and the one-second timer
            // redraw makes the label blink.
            if (ts % 2 == 0) {
                mTimeLabel.setTextColor(getResources().getColor(R.color.material_red_a200));
            } else {
                mTimeLabel.setTextColor(Color.parseColor("#80" + "FF5252")); // 50% opacity
            }
        } else {
            if (mActivity != null && mActivity.getStatus().equals("paused")) {
                long ts = System.currentTimeMillis() / 1000;
                if (ts % 2 == 0) {
                    mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused));
                } else {
                    mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused_light));
                }
            } else {
                mTimeLabel.setTextColor(getResources().getColor(R.color.white));
            }
        }

        // In countdown mode a negative remaining count, such as -100, is passed on as it is.
        if (mIsRemainingTime) {
            mTimeLabel.setText(MathUtils.stringifySecondCount(remainingSecs));
        } else {
            mTimeLabel.setText(MathUtils.stringifySecondCount(elapsedSecs));
        }
    }

    /**
     * Called by the parent class to refresh the header; here that is the spot count and score
     * labels.
     */
    @Override
    protected void updateHeaderView() {
        updatePointsLabel();
    }

    /**
     * Draws the control-spot count and score, grey while any control visit's score is not fixed
     * and white once all are.
     */
    private void updatePointsLabel() {
        // Recounts the totals from the visit list without uploading, so the labels reflect visits
        // added locally.
        updateActivityData(false);
        int numControlSpots = (mActivity != null ? mActivity.getNumControlSpots() : 0);
        int score = (mActivity != null ? mActivity.getScore() : 0);
        mSpotsLabel.setText(String.format(Locale.US, "%d cp", numControlSpots));
        mScoreLabel.setText(String.format(Locale.US, "%d pt", score));
        if (mActivity != null && mActivity.getIsScoreFixed()) {
            mScoreLabel.setTextColor(Color.WHITE);
        } else {
            mScoreLabel.setTextColor(Color.GRAY);
        }
    }

    private void updateTimeButton() {
        if (mIsRemainingTime) {
            mTimeButton.setForeground(getResources().getDrawable(R.drawable.lite_button_hourglass));
        } else {
            mTimeButton.setForeground(getResources().getDrawable(R.drawable.lite_button_timer));
        }
    }

    /**
     * Computes play time as now minus start minus the paused total, minus the current pause span
     * when paused or finished with a pause date set. Start at 10:00:00, 60 paused seconds, now
     * 10:10:00 gives 540 s; if paused since 10:08:00 another 120 s is removed, giving 420 s.
     * Returns 0 before a session starts.
     */
    private double getElapsedSeconds() {
        if (mActivity != null && mActivity.getStartDate() != null) {
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - mActivity.getStartDate().getTime() - (long)(mActivity.getPausedSecs() * 1000);
            // Finish is reached from the paused state here, so the pause date stays set and the
            // finished clock stays frozen at the moment of the pause.
            if ((mActivity.getStatus().equals("paused")
                    || mActivity.getStatus().equals("finished"))
                    && mActivity.getLastPausedDate() != null) {
                elapsedTime -= currentTime - mActivity.getLastPausedDate().getTime();
            }
            return elapsedTime / 1000.0;
        } else {
            return 0;
        }
    }

    /**
     * Preloads the picker with the current limit, such as 5400 s as 1 h 30 m, or 3 h 0 m when no
     * limit is set. Then it raises the container above the other views and slides it up from
     * below.
     */
    private void showTimePicker() {
        if (mTimeLimitSeconds > 0) {
            mTimePicker.setHour((int)(mTimeLimitSeconds / 3600.0));
            mTimePicker.setMinute((int)(mTimeLimitSeconds % 3600 / 60.0));
        } else {
            mTimePicker.setHour(3);
            mTimePicker.setMinute(0);
        }

        mPickerContainerView.bringToFront();
        mPickerContainerView.setElevation(10.0f);

        mPickerContainerView.setVisibility(View.VISIBLE);
        // The picker starts one container height below its place and animates to 0, so it slides
        // up into view over 200 ms.
        mPickerContainerView.setTranslationY(mPickerContainerView.getHeight());
        mPickerContainerView.animate().translationY(0).setDuration(200).start();
    }

    /**
     * Slides the picker down by its height and sets GONE only when the animation ends, which is
     * what the time button waits for.
     */
    private void hideTimePicker() {
        mPickerContainerView.animate()
                .translationY(mPickerContainerView.getHeight())
                .setDuration(200)
                .withEndAction(() -> mPickerContainerView.setVisibility(View.GONE))
                .start();
    }

    /**
     * Builds a visit stamped with the current time, elapsed seconds and last fix, adds it to the
     * list at once and refreshes the labels, then writes it to Firestore. The visit type follows
     * the status: start when ready or null, finish when finished, otherwise control. A control
     * visit near an event spot takes that spot's number as its score.
     */
    private void createVisitWithImage(@Nullable final Bitmap bitmap) {
        final DocumentReference visitRef = mActivityRef.collection("visits").document();

        final LiteVisit visit = new LiteVisit();
        visit.setId(visitRef.getId());
        visit.setActivityId(mActivityRef.getId());
        visit.setTimestamp(new Date());
        // Elapsed time is floored to whole seconds, so 540.9 s becomes 540.
        visit.setElapsedSecs((int)Math.floor(getElapsedSeconds()));
        if (mLastKnownLocation != null) {
            visit.setLocation(new GeoPoint(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
        }
        // The visit keeps a 200x200 resized copy of the bitmap; the full bitmap is passed to
        // updateVisitImage after the write.
        if (bitmap != null) {
            // Make a thumbnail.
            visit.bitmap = ImageUtils.resize(bitmap, 200, 200);
        }

        if (mActivity == null || mActivity.getStatus().equals("ready")) {
            visit.setType("start");
        } else if (mActivity.getStatus().equals("finished")) {
            visit.setType("finish");
        } else {
            visit.setType("control");

            // Spot matching needs an event, its spot list and a location; without any of them the
            // control visit keeps its default score.
            if (mEventId != null && mEventSpots != null && visit.getLocation() != null) {
                LiteSpot nearestSpot = getNearestSpot(visit.getLocation());
                if (nearestSpot != null) {
                    // The nearest spot's number becomes the visit's score, and the spot id is
                    // stored as the estimated match.
                    visit.setScore(nearestSpot.getNumber());
                    visit.setEstimatedSpotId(nearestSpot.getId());
                }
            }
        }

        // The visit is shown before the Firestore write finishes, so the list and labels update at
        // once.
        mVisits.add(visit);
        mAdapter.notifyDataSetChanged();
        updatePointsLabel();

        // Finally, add the data to Firebase.
        visitRef.set(visit.toMap()).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The image is uploaded only after the visit document is written, and only when a
                // photo was taken.
                if (bitmap != null) {
                    updateVisitImage(visit, bitmap, false);
                }
            }
        });

        // Recounts and uploads the session totals; skipped for the start visit, which is created
        // before the session record exists.
        if (mActivity != null) {
            updateActivityData(true);
        }
    }

    /**
     * Asks the fused location client for the last known fix and stores it if non-null. Every early
     * exit and failure reports through the optional callback with an exception: finishing, no
     * context, a request already running, a null fix, or no fine-location permission.
     */
    private void updateLocation(@Nullable final ObjectCallback<Location> callback) {
        if (isFinishing()) {
            if (callback != null) {
                callback.done(null, new Exception("Fragment is finishing."));
            }
            return;
        }

        Context context = getContext();
        if (context == null) {
            if (callback != null) {
                callback.done(null, new Exception("Context is null."));
            }
            return;
        }

        // Overlapping calls, such as a timer refresh during a camera launch, are refused rather
        // than queued.
        if (mIsLocationUpdating) {
            if (callback != null) {
                callback.done(null, new Exception("Location is updating."));
            }
            return;
        }

        // Without fine-location permission no request is made and the stored fix stays as it was.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mIsLocationUpdating = true;
            FusedLocationProviderClient locationClient =
                    LocationServices.getFusedLocationProviderClient(context);
            locationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // The guard is cleared before the callback so a callback may start a
                            // new request.
                            mIsLocationUpdating = false;
                            if (location != null) {
                                mLastKnownLocation = location;
                                if (callback != null) {
                                    callback.done(location, null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.done(null, new Exception("Could not get your current location."));
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            mIsLocationUpdating = false;
                            if (callback != null) {
                                callback.done(null, e);
                            }
                        }
                    });
        } else {
            if (callback != null) {
                callback.done(null, new Exception("Location permission is not granted."));
            }
        }
    }

    /**
     * Turns the last fix into a place name on a background thread, since Geocoder lookups block.
     * It then sets the session title on the main thread and updates only the "title" field in
     * Firestore.
     */
    private void getAddress() {
        if (mLastKnownLocation != null) {
            final Context context = getContext();
            final double latitude = mLastKnownLocation.getLatitude();
            final double longitude = mLastKnownLocation.getLongitude();
            // Coordinates and context are copied into finals first, so the thread works from the
            // fix as it was at call time.
            new Thread(() -> {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                try {
                    List<Address> addresses = geocoder.getFromLocation(
                            latitude,
                            longitude,
                            1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        // Picks the most specific name available, in order: locality,
                        // sub-locality, admin area, then country; with none of them the title is
                        // left unchanged.
                        String locality = null;
                        if (address.getLocality() != null) {
                            locality = address.getLocality();
                        } else if (address.getSubLocality() != null) {
                            locality = address.getSubLocality();
                        } else if (address.getAdminArea() != null) {
                            locality = address.getAdminArea();
                        } else if (address.getCountryName() != null) {
                            locality = address.getCountryName();
                        }
                        if (locality != null) {
                            final String title = context.getString(R.string.lite_activity_title_format, locality);
                            // Posted to the main looper so the session record and Firestore update
                            // happen on the UI thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                mActivity.setTitle(title);
                                mActivityRef.update("title", mActivity.getTitle());
                            });
                        }
                    }
                } catch (IOException ignored) { }
            }).start();
        }
    }

    /**
     * Requests a fresh fix while the camera is open, so didTakePhoto is more likely to find a
     * recent location, then opens the external or in-app camera depending on the preference.
     */
    private void showCamera() {
        updateLocation(null);
        if (RenriRexPreferences.getInstance().usesExternalCamera()) {
            dispatchTakePictureIntent();
        } else {
            startCameraActivity();
        }
    }

    /**
     * The in-app camera passes its image back through ResultHolder, not the result intent, and
     * onActivityResult reads it there.
     */
    private void startCameraActivity() {
        Intent intent = new Intent(getContext(), LiteCameraActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, LITE_CAMERA_ACTIVITY);
    }

    /**
     * Launches the system camera to write a full-size photo into a new temp file shared through
     * the FileProvider authority. Its path is kept for onActivityResult.
     */
    private void dispatchTakePictureIntent() {
        mCurrentPhotoPath = null;
        Context context = getContext();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, an alert is shown and nothing is launched.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
            UiUtils.showAlertDialog(context, "Error no camera");
            return;
        }

        // If the temp file cannot be created the error is logged and no camera is launched,
        // leaving the path null.
        File photoFile = null;
        try {
            photoFile = FileUtils.createTempImageFile(context);
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        if (photoFile != null) {
            mCurrentPhotoPath = photoFile.getAbsolutePath();
            Uri photoURI = FileProvider.getUriForFile(context,
                    "jp.co.renrirex.playground.fileprovider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
    }

    /**
     * Routes both camera results into didTakePhoto as JPEG bytes plus a rotation in degrees.
     * Cancelled results and other request codes go to the parent class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LITE_CAMERA_ACTIVITY && resultCode == Activity.RESULT_OK) {
            didTakePhoto(ResultHolder.getImage(), ResultHolder.getRotation());
        } else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && mCurrentPhotoPath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and half height; a 4000x3000 photo becomes
            // 2000x1500, a quarter of the pixels.
            options.inSampleSize = 2;
            options.inJustDecodeBounds = false;

            Bitmap preview = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            if (preview != null) {
                int rotation = 0;
                try {
                    ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
                    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    // Only the three plain rotation tags are mapped; any other orientation value,
                    // or an unreadable file, leaves rotation 0.
                    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotation = 90;
                    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotation = 180;
                    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotation = 270;
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                // Re-encoded at JPEG quality 80 so this path hands didTakePhoto the same
                // byte-array form as the in-app camera.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                preview.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                didTakePhoto(baos.toByteArray(), rotation);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Decodes and rotates the photo, saves it to the device gallery and tags it with the last fix
     * in EXIF. The photo then becomes the start visit, the finish visit's image, or a new control
     * visit, depending on the status.
     */
    private void didTakePhoto(byte[] bytes, int rotation) {
        Context context = getContext();
        Bitmap image = null;
        if (bytes != null) {
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // A rotation of 0 skips the rotate step.
            if (rotation > 0) {
                image = ImageUtils.rotateImage(image, rotation);
            }
        }
        if (image != null) {
            try {
                // Any failure while saving or tagging shows the message in a toast; the visit
                // below is still created.
                String uri = MediaStore.Images.Media.insertImage(
                        context.getContentResolver(),
                        image,
                        "img_" + Strings.getTimestampString(),
                        null);
                // GPS tags are written only when the gallery insert returned a URI and a fix is
                // known; latitude below 0 is tagged S and longitude below 0 W.
                if (uri != null && mLastKnownLocation != null) {
                    String path = FileUtils.getRealImagePath(context, Uri.parse(uri));
                    double latitude = mLastKnownLocation.getLatitude();
                    double longitude = mLastKnownLocation.getLongitude();
                    ExifInterface exif = new ExifInterface(path);
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GeoUtils.convertToExifDmsString(latitude));
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GeoUtils.convertToExifDmsString(longitude));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
                    exif.saveAttributes();
                }
            } catch (Exception e) {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // Same order as the no-photo start in startAction: the start visit is created while the
        // session is still ready, then doStart creates the session.
        if (mActivity == null || mActivity.getStatus().equals("ready")) {
            createVisitWithImage(image);
            doStart();
        } else if (mActivity.getStatus().equals("finished")) {
            // doFinish added the finish visit just before offering the photo, so it is the last
            // item in the list.
            LiteVisit finishVisit = mVisits.get(mVisits.size() - 1);
            updateVisitImage(finishVisit, image, true);
        } else {
            createVisitWithImage(image);
        }
    }

    /**
     * Recounts the session totals from the visit list: control visits only, score summed, and
     * score fixed only if every control visit's score is fixed. Uploads them when asked. Visits
     * start, control 3 fixed, control 5 unfixed, finish give 2 spots, 8 points, not fixed. With no
     * control visits the result is 0 spots, 0 points, fixed.
     */
    @Override
    public void updateActivityData(boolean uploadData) {
        if (mActivity != null) {
            int numControlSpots = 0;
            int score = 0;
            boolean isScoreFixed = true;
            for (LiteVisit visit : mVisits) {
                if ("control".equals(visit.getType())) {
                    ++numControlSpots;
                    score += visit.getScore();
                    if (!visit.getIsScoreFixed()) {
                        isScoreFixed = false;
                    }
                }
            }
            mActivity.setNumControlSpots(numControlSpots);
            mActivity.setScore(score);
            mActivity.setScoreFixed(isScoreFixed);
            // Duration is stored in whole seconds from the same calculation the clock uses.
            mActivity.setDuration((int)Math.floor(getElapsedSeconds()));

            // Callers that only refresh labels pass false so the numbers are recomputed without a
            // Firestore write.
            if (uploadData) {
                mActivityRef.update(mActivity.toMap());
            }
        }
    }
}
