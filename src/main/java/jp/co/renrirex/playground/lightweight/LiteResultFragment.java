/*
 * Shows one lightweight activity from Firestore as header labels, a map of numbered visit markers
 * and the visit list kept by the parent list fragment; it can also build a new activity from
 * photos the user picks. onCreate resolves mActivityRef from the arguments, and onCreateView asks
 * for the map asynchronously. onMapReady then either opens a photo picker or loads the stored
 * activity through setupActivity, which also loads the linked event and the visits. Picker results
 * arrive in onActivityResult, where addVisitsFromUris or addVisitsFromImages turn the photos into
 * visits sorted by time. createActivityFromVisits then writes a new activity, or
 * updateActivityData recomputes the totals of an existing one. Menu actions rename, annotate, link
 * or unlink events, delete the activity, or share a screenshot that combines the root view, the
 * map and the full list.
 */
package jp.co.renrirex.playground.lightweight;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.AdvancedMarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapCapabilities;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PinConfig;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.model.LiteActivity;
import jp.co.renrirex.playground.lightweight.model.LiteSpot;
import jp.co.renrirex.playground.lightweight.model.LiteVisit;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.ExifUtils;
import jp.co.renrirex.playground.util.FileUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserUtils;

/**
 * A fragment that is also the map's ready callback, so loading only starts once a GoogleMap
 * exists. mActivity, mVisits, mAdapter, mRecyclerView, mEventSpots and mCurrentVisitForImagePicker
 * are not declared here and are shared with the parent fragment.
 */
public class LiteResultFragment extends LiteVisitListFragment implements OnMapReadyCallback {
    /**
     * Argument key holding the Firestore ID of an existing document in the liteActivities
     * collection.
     */
    public static final String KEY_ACTIVITY_ID = "activity_id";
    /**
     * Argument key that switches the fragment into import mode, where onMapReady opens a picker
     * instead of loading a stored activity.
     */
    public static final String KEY_PHOTO_IMPORT = "photo_import";


    /**
     * Request code checked in onRequestPermissionsResult; if the first permission in the result is
     * granted, the multi-image picker library is started.
     */
    private static final int PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE = 22;
    /**
     * Request code for the system multi-select picker used on API 33 and above; onActivityResult
     * handles it separately from the picker library's results.
     */
    private static final int PHOTO_PICKER_MULTIPLE_REQUEST_CODE = 1002;

    private TextView nameLabel;
    private TextView dateLabel;
    private TextView eventLabel;
    private TextView noteLabel;
    private TextView timeLabel;
    private TextView spotsLabel;
    private TextView scoreLabel;
    /**
     * Found in the child fragment manager; getFragmentScreenshot also reads its view to learn
     * where the map sits on screen.
     */
    private SupportMapFragment mMapFragment;
    /**
     * Stays null until onMapReady runs, so updateMapView, selectMarker and the screenshot all
     * depend on the map callback having fired.
     */
    private GoogleMap mMap;
    /**
     * Read from the arguments in onCreate; it decides what onMapReady does first.
     */
    private boolean mIsPhotoImport = false;

    /**
     * Markers currently drawn on the map, each tagged with its visit ID; updateMapView removes and
     * rebuilds them, and selectMarker searches them by tag.
     */
    protected List<Marker> mMarkers = new ArrayList<>();

    /**
     * Builds the viewing form, where onCreate turns the ID into a reference to the existing
     * liteActivities document.
     */
    public static LiteResultFragment newInstance(String activityId) {
        LiteResultFragment fragment = new LiteResultFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ACTIVITY_ID, activityId);
        fragment.setArguments(args);
        return fragment;
    }

    public static LiteResultFragment newInstanceByPhotoImport() {
        LiteResultFragment fragment = new LiteResultFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_PHOTO_IMPORT, true);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for the share
        // and more buttons.
        setHasOptionsMenu(true);

        // Get the id of the entry to view.
        Bundle bundle = getArguments();
        if (null != bundle) {
            String activityId = bundle.getString(KEY_ACTIVITY_ID);
            // With no ID the reference points at a new auto-ID document; document() only builds
            // the reference and writes nothing until createActivityFromVisits calls set.
            if (null != activityId)
                mActivityRef = FirestoreUtils.getRootCollection("liteActivities").document(activityId);
            else
                mActivityRef = FirestoreUtils.getRootCollection("liteActivities").document();
            // Import mode is stored separately because it also has a reference, just one without a
            // stored document behind it.
            mIsPhotoImport = bundle.getBoolean(KEY_PHOTO_IMPORT, false);
        }
        // When there are no arguments at all, no reference is built above, so a non-import screen
        // has nothing to load and closes itself.
        if (!mIsPhotoImport && null == mActivityRef) {
            Toast.makeText(getContext(), "Error: Activity ID not found", Toast.LENGTH_SHORT).show();
            if (null != getActivity())
                getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lite_result, container, false);
        nameLabel = view.findViewById(R.id.nameLabel);
        dateLabel = view.findViewById(R.id.dateLabel);
        eventLabel = view.findViewById(R.id.eventLabel);
        noteLabel = view.findViewById(R.id.noteLabel);
        timeLabel = view.findViewById(R.id.timeLabel);
        spotsLabel = view.findViewById(R.id.spotsLabel);
        scoreLabel = view.findViewById(R.id.scoreLabel);

        // SupportMapFragment を取得し、終わったら地図を使う準備ができたとして通知してもらうようにします
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // If the map fragment is absent, onMapReady never runs, so neither setupActivity nor the
        // photo picker is started from this view.
        if (null != mMapFragment)
            mMapFragment.getMapAsync(this);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        // The list is configured by the parent fragment; mRecyclerView must be assigned first
        // because that setup works on it.
        setupRecyclerView();
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map first lets setupActivity's callbacks and updateMapView draw on it later.
        mMap = googleMap;
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        // Only zoom and scroll gestures stay on; tilt, compass, toolbar and zoom buttons are
        // turned off, so the map works as a flat overview of the visits.
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.setPadding(0, 0, 0, 0);

        // Loads a raw-resource style without labels, so the markers and event spots are the main
        // content of the map.
        MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle_no_labels);
        mMap.setMapStyle(mapStyleOptions);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Loading is started here, not in onCreate, so the markers and spot objects drawn by the
        // callbacks always find a map.
        if (mIsPhotoImport) {
            showPhotoPicker();
        } else {
            setupActivity(true);
        }
    }

    /**
     * Fetches the activity document, converts it to mActivity, refreshes the labels and the menu,
     * then loads the linked event through setupEvent. True also reloads the visits through
     * setupVisits; false leaves mVisits as the caller filled it, which createActivityFromVisits
     * relies on right after an import. Does nothing without a reference.
     */
    private void setupActivity(boolean selectImageDuringCreation) {
        if (mActivityRef == null) return;

        // アクティビティデータを Firestore  から取得して更新
        mActivityRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                DocumentSnapshot activitySnapshot = task.getResult();
                mActivity = activitySnapshot.toObject(LiteActivity.class);
                updateLabels();
                // Triggers onPrepareOptionsMenu again, now with mActivity set, so the share and
                // more buttons can appear for the owner.
                getActivity().invalidateOptionsMenu();

                // マップにイベント情報を表示
                setupEvent(mActivity.getEventId(), (result, e) -> {
                    // Visits are reloaded inside the event callback, after the event data has been
                    // handled.
                    if (selectImageDuringCreation) setupVisits();

                    // イベントのチェックポイント（スポット）をマップ上に再描画
                    if (mEventSpots != null) {
                        // Each event spot draws its own map objects, scaled by the display density
                        // and an opacity factor of 1.0.
                        float density = DeviceUtils.getDisplayDensity();
                        for (LiteSpot spot : mEventSpots)
                            spot.addMapObjects(mMap, density, 1.0f);
                    }
                });
            } else {
                Log.e("LiteResultFragment", "Failed to load activity", task.getException());
            }
        });
    }

    /**
     * Turns the imported visits into a new finished activity. mVisits must already be sorted by
     * timestamp, as both addVisits methods leave it, so the first and last entries bound the
     * activity. With no visits, a toast is shown and the screen closes.
     */
    private void createActivityFromVisits() {
        if (mVisits.isEmpty()) {
            UiUtils.showToast(getContext(), "No photos found");
            if (null != getActivity())
                getActivity().onBackPressed();
            return;
        }

        // 設定するタイムスタンプから期間を計算
        Date startDate = mVisits.get(0).getTimestamp();
        Date endDate = mVisits.get(mVisits.size() - 1).getTimestamp();
        // Duration in whole seconds: a first photo at 10:00:00 and a last at 11:30:15 give 5415.
        long duration = (endDate.getTime() - startDate.getTime()) / 1000;

        mActivity = new LiteActivity();
        // The ID comes from the auto-ID reference created in onCreate, so the document and its
        // visits subcollection share it.
        mActivity.setId(mActivityRef.getId());
        mActivity.setUserId(FirebaseAuth.getInstance().getUid());
        mActivity.setSourceType("photoImport");
        mActivity.setStatus("finished");
        mActivity.setCreatedDate(new Date());   // 現在時刻
        mActivity.setStartDate(startDate);
        mActivity.setEndDate(endDate);
        mActivity.setLastPausedDate(null);
        mActivity.setPausedSecs(0.0);
        mActivity.setDuration((int) duration);
        // Every imported visit counts as a control spot, because both import methods set the type
        // to "control".
        mActivity.setNumControlSpots(mVisits.size());
        mActivity.setScore(0);
        // The score starts at 0 and is marked not fixed; the activity document is written without
        // waiting for the write to finish.
        mActivity.setScoreFixed(false);
        // mActivity をデータベースに書き込み
        mActivityRef.set(mActivity.toMap());

        // 各訪問をデータベースに書き込み、書き込み後に画像を保存
        for (LiteVisit visit : mVisits) {
            // Seconds since the first photo: a visit at 10:05:30 with a start of 10:00:00 stores
            // 330.
            int elapsedSecs = (int) ((visit.getTimestamp().getTime() - startDate.getTime()) / 1000);
            visit.setElapsedSecs(elapsedSecs);
            // The image is saved only after the visit document write succeeds, so updateVisitImage
            // runs against a document that already exists; a failed write saves no image.
            mActivityRef.collection("visits").document(visit.getId())
                    .set(visit.toMap())
                    .addOnSuccessListener(aVoid -> {
                        // もし画像が取れていれば
                        if (null != visit.bitmap)
                            updateVisitImage(visit, visit.bitmap, true);
                    })
            ;
        }

        // false keeps the freshly imported visits and their in-memory bitmaps instead of reloading
        // visits from the database.
        setupActivity(false);
        // Draws markers for the visits whose photos carried an EXIF location.
        updateMapView();
    }

    /**
     * Converts picked content URIs into control visits. The time comes from the first source that
     * gives one: EXIF original time, MediaStore DATE_TAKEN, DATE_ADDED, DATE_MODIFIED, the DATA
     * file's last-modified time, the DocumentFile last-modified time, and finally the current
     * time. The location comes only from EXIF. A URI that throws IOException is skipped. At the
     * end the whole list, old and new visits together, is sorted by timestamp.
     */
    private void addVisitsFromUris(List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        Context context = getContext();
        for (Uri uri : uris) {
            try {
                // EXIF から撮影日時を取得
                InputStream in = context.getContentResolver().openInputStream(uri);
                // The EXIF reader consumes the opened stream; the same exif object is used again
                // later for the location.
                ExifInterface exif = new ExifInterface(in);
                Date creationDate = ExifUtils.getOriginalDateTime(exif);

                // まだ取れなかったら ContentResolver からデータを取得する
                if (creationDate == null) {
                    // Request the file path and date fields of the image
                    String[] projection = {
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DATE_ADDED,
                            MediaStore.Images.Media.DATE_MODIFIED,
                            MediaStore.Images.Media.DATE_TAKEN,
                    };

                    // The MediaStore query is used only when EXIF had no original time.
                    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int filePathCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        int dateAddedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                        int dateModifiedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                        int dateTakenCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                        String filePath = cursor.getString(filePathCol);
                        // DATE_ADDED and DATE_MODIFIED are stored in seconds and DATE_TAKEN in
                        // milliseconds, so only the first two are scaled: 1700000000 s becomes
                        // 1700000000000 ms.
                        long dateAddedMSec = cursor.getLong(dateAddedCol) * 1000;   // in seconds
                        long dateModifiedMSec = cursor.getLong(dateModifiedCol) * 1000; // in seconds
                        long dateTakenMSec = cursor.getLong(dateTakenCol);  // in miliseconds

                        // Closed as soon as the values are read, before the fallback logic below
                        // runs.
                        cursor.close();

                        // dateModifiedMSec is reused as the chosen value, so DATE_TAKEN wins over
                        // DATE_ADDED, which wins over DATE_MODIFIED; for example, taken 0 and
                        // added 1700000000 s use the added time.
                        if (dateTakenMSec > 0) {
                            dateModifiedMSec = dateTakenMSec;
                        } else if (dateAddedMSec > 0) {
                            dateModifiedMSec = dateAddedMSec;
                        }

                        // Zero from every column falls through to the file on disk named by the
                        // DATA column.
                        if (dateModifiedMSec > 0) {
                            creationDate = new Date(dateModifiedMSec);
                        }
                        else {
                            // 最後の手段としてファイルの情報を取得（写真が古い場合アップロード時のファイル更新日付になるので、あまり適切ではないかも）
                            File file = new File(filePath);
                            if (file.exists() && creationDate == null) {
                                long modTime = file.lastModified();
                                if (modTime > 0)
                                    creationDate = new Date(modTime);
                            }
                        }
                    }
                }

                // Also reached when the MediaStore query returned no row, so the document's own
                // last-modified time is tried next.
                if (creationDate == null) {
                    // 最後の最後の手段としてDocumentFileのlastModifiedを使う
                    DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
                    if (documentFile != null && documentFile.exists()) {
                        long modTime = documentFile.lastModified();
                        if (modTime > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            creationDate = new Date(modTime);
                        }
                    }
                }

                // 今(new Date())にしてしまう
                if (creationDate == null) {
                    // When no source gave a time, the current moment is used, which places the
                    // photo at the end of the sorted list.
                    creationDate = new Date();
                }

                // If the location can be retrieved
                double[] latLong = ExifUtils.getLatLong(exif);

                // 画像を読み込んで縮小
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                // ImageUtils.resize is called with a 1000 by 1000 limit before the bitmap is kept
                // in memory.
                if (null != bitmap)
                    bitmap = ImageUtils.resize(bitmap, 1000, 1000);

                // document() only creates a fresh ID locally; the visit document itself is written
                // later by createActivityFromVisits or updateActivityData.
                DocumentReference ref = mActivityRef.collection("visits").document();
                LiteVisit visit = new LiteVisit();
                visit.setId(ref.getId());
                visit.setActivityId(mActivityRef.getId());
                visit.setTimestamp(creationDate);
                if (null != latLong)
                    visit.setLocation(new GeoPoint(latLong[0], latLong[1]));
                visit.setType("control");
                // The bitmap lives only on the visit object until updateVisitImage saves it after
                // the import.
                visit.bitmap = bitmap;   // 別途保存する
                mVisits.add(visit);
            } catch (IOException e) {
                // Continue with the next URI
            }
        }
        // Sort by time stamp
        mVisits.sort((lhs, rhs) -> lhs.getTimestamp().compareTo(rhs.getTimestamp()));
    }

    /**
     * Same conversion as addVisitsFromUris for file paths returned by the picker library: EXIF
     * original time, then FileUtils.getCreationDate, then the file's last-modified time. The
     * bitmap is decoded straight from the path within 1000 by 1000, and the list is sorted by
     * timestamp at the end.
     */
    private void addVisitsFromImages(List<Image> images) {
        if (images == null || images.isEmpty()) return;
        for (Image image : images) {
            try {
                File file = new File(image.getPath());

                ExifInterface exif = new ExifInterface(image.getPath());
                Date creationDate = ExifUtils.getOriginalDateTime(exif);

                // まだ取れなかったらファイルの作成日時から取得する
                if (creationDate == null)
                    creationDate = FileUtils.getCreationDate(getContext(), file);

                // 最後の手段
                if (creationDate == null)
                    creationDate = new Date(file.lastModified());

                // If the location can be retrieved
                double[] latLong = ExifUtils.getLatLong(exif);

                // 画像を読み込んで縮小
                Bitmap bitmap = ImageUtils.decodeFile(image.getPath(), 1000, 1000);

                // As in the URI version, this creates the visit's ID without writing anything yet.
                DocumentReference ref = mActivityRef.collection("visits").document();
                LiteVisit visit = new LiteVisit();
                visit.setId(ref.getId());
                visit.setActivityId(mActivityRef.getId());
                visit.setTimestamp(creationDate);
                if (null != latLong)
                    visit.setLocation(new GeoPoint(latLong[0], latLong[1]));
                // Each imported photo becomes a control visit, so it gets a number in
                // updateMapView and counts in updateActivityData.
                visit.setType("control");
                visit.bitmap = bitmap;   // 別途保存する
                mVisits.add(visit);
            } catch (IOException e) {
                // Continue with the next image
            }
        }
        // Sort by time stamp
        mVisits.sort((lhs, rhs) -> lhs.getTimestamp().compareTo(rhs.getTimestamp()));
    }

    /**
     * Refreshes both parts of the header; this fragment also calls it after new photos have been
     * added to an existing activity.
     */
    @Override
    protected void updateHeaderView() {
        updateLabels();
        updateMapView();
    }

    /**
     * ヘッダーのラベルを更新するメソッド
     */
    private void updateLabels() {
        // Returns early while the host is finishing or before any activity has loaded, so every
        // label below can assume mActivity is set.
        if (isFinishing() || null == mActivity) return;

        // Update name
        String userId = mActivity.getUserId();
        if (null != userId) {
            // The owner's display name comes from a separate users lookup, so nameLabel fills in
            // after the other labels, and only if the lookup succeeds.
            FirestoreUtils.getRootCollection("users").document(userId).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot snapshot) {
                            nameLabel.setText(UserUtils.getDisplayName(snapshot.getData(), null));
                        }
                    });
        }

        // Update date/time
        dateLabel.setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", mActivity.getStartDate()));

        // Event name
        StringBuilder title = new StringBuilder();
        // The event name and the activity title are joined with a bullet: "Spring Cup" and "Team
        // A" give "Spring Cup • Team A"; either part alone is shown by itself.
        if (!TextUtils.isEmpty(mActivity.getEventName()))
            title.append(mActivity.getEventName());
        // Activity title
        if (!TextUtils.isEmpty(mActivity.getTitle())) {
            if (title.length() > 0) title.append(" \u2022 ");
            title.append(mActivity.getTitle());
        }
        // Any title text is shown in white; with neither part, the untitled string is shown in
        // gray.
        if (title.length() > 0) {
            eventLabel.setText(title.toString());
            eventLabel.setTextColor(Color.WHITE);
        }
        // Untitled
        else {
            eventLabel.setText(R.string.untitled);
            eventLabel.setTextColor(Color.GRAY);
        }

        // Note
        noteLabel.setText(mActivity.getNote());
        // An empty note hides the label entirely instead of leaving a blank line.
        noteLabel.setVisibility(TextUtils.isEmpty(mActivity.getNote()) ? View.GONE : View.VISIBLE);

        // Duration
        timeLabel.setText(String.format(Locale.US, MathUtils.stringifySecondCount(mActivity.getDuration())));
        // Shows the control spot count with a "cp" suffix, for example "12 cp".
        spotsLabel.setText(String.format(Locale.US, "%d cp", mActivity.getNumControlSpots()));
        scoreLabel.setText(String.format(Locale.US, "%d pt", mActivity.getScore()));
        // The score stays gray until the activity's score is fixed, and turns white once it is.
        scoreLabel.setTextColor(mActivity.getIsScoreFixed() ? Color.WHITE : Color.GRAY);
    }

    /**
     * Rebuilds every marker from mVisits and then frames the camera on them. Does nothing before
     * the map is ready or once the host activity is gone.
     */
    private void updateMapView() {
        if (isFinishing() || null == mMap) return;
        Context context = getActivity();
        if (context == null) return;

        // Remove the existing markers.
        for (Marker marker : mMarkers)
            marker.remove();
        // The old markers are removed from the map first so a rebuild never leaves duplicates.
        mMarkers.clear();

        // Boundary
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Read once per rebuild to choose between advanced pin markers and classic default
        // markers.
        MapCapabilities capabilities = mMap.getMapCapabilities();
        // counter counts control visits in list order, including those without a location, so a
        // marker's number matches the visit's place among the control visits; a control visit
        // without a location followed by one with a location gives that marker "2".
        int counter = 0;
        // Counts only visits that got a marker, which decides how the camera is placed.
        int numPoints = 0;
        for (LiteVisit visit : mVisits) {
            // Increment the control spot counter
            if ("control".equals(visit.getType()))
                counter++;
            // Draw marker
            if (visit.getLocation() != null) {
                LatLng point = new LatLng(visit.getLocation().getLatitude(), visit.getLocation().getLongitude());

                int color = Color.GRAY;
                String glyphString = "";
                // These defaults are replaced in every branch below.
                float markerHue = 240;
                // S(スタート) または F(フィニッシュ) はグリフ文字列に入れる。
                if ("start".equals(visit.getType())) {
                    color = context.getResources().getColor(R.color.flat_color_emerald);
                    glyphString = "S";
                    markerHue = BitmapDescriptorFactory.HUE_GREEN;
                } else if ("finish".equals(visit.getType())) {
                    color = context.getResources().getColor(R.color.flat_color_alizarin);
                    glyphString = "F";
                    markerHue = BitmapDescriptorFactory.HUE_RED;
                } else {
                    // Any type other than start or finish takes the current counter as its glyph
                    // and blue as its color.
                    glyphString = String.valueOf(counter);
                    color = context.getResources().getColor(R.color.flat_color_peter_river);
                    markerHue = BitmapDescriptorFactory.HUE_BLUE;
                }

                Marker marker;
                // Advanced markers show the glyph inside a colored pin; otherwise a default marker
                // in the matching hue is used, with the glyph only as its title, which appears in
                // the info window.
                if (capabilities.isAdvancedMarkersAvailable()) {
                    // AdvancedMarker with PinConfig
                    PinConfig.Builder pinBuilder = PinConfig.builder();
                    pinBuilder.setBorderColor(color).setBackgroundColor(color).setGlyph(new PinConfig.Glyph(glyphString, Color.WHITE));
                    PinConfig pinConfig = pinBuilder.build();
                    AdvancedMarkerOptions markerOptions = new AdvancedMarkerOptions().icon(BitmapDescriptorFactory.fromPinConfig(pinConfig)).position(point);
                    marker = mMap.addMarker(markerOptions);
                } else {
                    MarkerOptions markerOptions = new MarkerOptions().title(glyphString).icon(BitmapDescriptorFactory.defaultMarker(markerHue)).position(point);
                    marker = mMap.addMarker(markerOptions);
                }
                // The visit ID tag is what selectMarker matches when a list row is chosen.
                marker.setTag(visit.getId());
                mMarkers.add(marker);

                // Incldue the point in the bounding box
                builder.include(point);
                numPoints++;
            }
        }

        // If there is at least one location point
        if (numPoints != 0) {
            // Resize the bounding box
            LatLngBounds bounds = builder.build();
            // If there is only one control spot
            if (numPoints == 1) {
                // A single point gives bounds with no extent, so the camera centers on it at zoom
                // 16 instead of fitting bounds.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 16));
            }
            // If there are more than one control spots
            else if (numPoints > 1) {
                // Two or more points are fitted inside the map view with a 100-pixel margin on
                // every side.
                int padding = 100; // offset from edges of the map in pixels
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        }
    }

    /**
     * マップの指定IDのマーカーをフォーカスするメソッド
     *
     * @param visitId visit ID
     */
    private void selectMarker(String visitId) {
        // Finds the first marker tagged with the visit ID, pans the camera to it and opens its
        // info window; a visit without a marker leaves the map unchanged.
        if (null == mMap || null == visitId) return;
        for (Marker marker : mMarkers) {
            if (visitId.equals(marker.getTag())) {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                marker.showInfoWindow();
                return;
            }
        }
    }

    /**
     * Focuses the visit's marker first, then lets the parent handle the row selection.
     */
    @Override
    public void onItemSelected(LiteVisit visit) {
        selectMarker(visit.getId());
        super.onItemSelected(visit);
    }


    /**
     * Firestoreからアクティビティを削除するメソッド
     */
    private void deleteActivity() {
        // Firestore does not delete subcollections along with their parent, so the visits are
        // fetched first and removed in the same batch as the activity document; the screen closes
        // only after the commit succeeds.
        if (null == mActivityRef || null == getActivity()) return;
        WriteBatch batch = FirebaseFirestore.getInstance().batch();

        // サブコレクションのドキュメントを個別に削除
        mActivityRef.collection("visits").get().addOnCompleteListener(task -> {
            // A failed fetch deletes nothing and only logs the error.
            if (task.isSuccessful()) {
                for (DocumentSnapshot snapshot : task.getResult())
                    batch.delete(snapshot.getReference());
                // メインドキュメントも削除バッチに含める
                batch.delete(mActivityRef);
                // The whole batch is applied together, so the visits and the activity are removed
                // in one commit.
                batch.commit().addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()) {
                        Toast.makeText(getContext(), "Activity deleted", Toast.LENGTH_SHORT).show();
                        // 前のビューへ戻る
                        getActivity().onBackPressed();
                    } else {
                        Log.e("LiteResultFragment", "Failed to delete activity", task1.getException());
                    }
                });
            } else {
                Log.e("LiteResultFragment", "Failed to retrieve visits", task.getException());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // ツールバーのタイトルを変更
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Sets the toolbar title each time the fragment resumes, since the host's action bar is
        // shared with other screens.
        actionBar.setTitle(R.string.activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lite_result, menu);
        // Initial visibilities
        MenuItem shareItem = menu.findItem(R.id.share_button);
        MenuItem moreItem = menu.findItem(R.id.more_button);
        // Both buttons start hidden because mActivity is not loaded yet when the menu is first
        // built.
        shareItem.setVisible(false);
        moreItem.setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Until the activity loads, the buttons keep their hidden state from onCreateOptionsMenu.
        if (null == mActivity) return;
        MenuItem shareItem = menu.findItem(R.id.share_button);
        MenuItem moreItem = menu.findItem(R.id.more_button);
        // If this is the user's entry
        if (isMyActivity()) {
            shareItem.setVisible(true);
            moreItem.setVisible(true);
            return;
        }

        shareItem.setVisible(false);
        moreItem.setVisible(false);
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        // Share visits button
        else if (item.getItemId() == R.id.share_button) {
            // Taps before the activity has loaded are consumed without doing anything.
            if (null == mActivity) return true;
            shareScreenImage();
            return true;
        }
        // Other action such as delete entry
        else if (item.getItemId() == R.id.more_button) {
            if (null == mActivity) return true;
            // The link label depends on whether an event is already linked.
            final String linkItemText = getString(mActivity.getEventId() != null ? R.string.link_to_another_event : R.string.link_activity_to_event);
            final String unlinkItemText = getString(R.string.unlink_activity_from_event);
            final String renameItemText = getString(R.string.edit_activity_name);
            final String editNoteItemText = getString(R.string.edit_note);
            final String addPhotosItemText = getString(R.string.add_photos);
            final String deleteItemText = getString(R.string.delete_activity);
            final String cancelItemText = getString(R.string.cancel);

            // The action list is built conditionally, so positions shift between activities; the
            // click handler therefore compares the chosen label text, not its index.
            List<String> actions = new ArrayList<>();
            // Linking needs at least one visit, because showSelectEventDialog finds nearby events
            // from visit locations.
            if (!mVisits.isEmpty()) actions.add(linkItemText);
            // Unlinking is offered only while an event is linked.
            if (mActivity.getEventId() != null) actions.add(unlinkItemText);
            actions.add(renameItemText);
            actions.add(editNoteItemText);
            // Adding photos is offered only for activities created by photo import.
            if ("photoImport".equals(mActivity.getSourceType())) {
                actions.add(addPhotosItemText);
            }
            actions.add(deleteItemText);
            actions.add(cancelItemText);
            final String[] items = actions.toArray(new String[0]);

            // Create the alert dialog
            AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(getContext());
            builder.setTitle(R.string.confirmation).setItems(items, (dialog, which) -> {
                // Cancel matches none of the branches, so choosing it only closes the dialog.
                final String item1 = items[which];
                // Link event
                if (linkItemText.equals(item1))
                    showSelectEventDialog();
                    // Unlink event
                else if (unlinkItemText.equals(item1))
                    reloadWithEvent(null);
                    // Rename activity
                else if (renameItemText.equals(item1))
                    editActivityName();
                    // Edit note
                else if (editNoteItemText.equals(item1))
                    editNote();
                    // Add photos (for photo import)
                else if (addPhotosItemText.equals(item1))
                    showPhotoPicker();
                    // Delete this entry
                else if (deleteItemText.equals(item1))
                    UiUtils.createAlertDialogBuilder(getContext()).setTitle(R.string.delete_activity).setMessage(R.string.confirm_delete).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                // Deletion runs only after this second confirmation dialog.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteActivity();
                                }
                            }
                    ).setNegativeButton(R.string.no, null).show();
            }).show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Edits the activity title in a dialog; the name is trimmed, and an empty name deletes the
     * field in Firestore while setting an empty local title.
     */
    private void editActivityName() {
        if (null == mActivity || null == mActivityRef) return;
        final EditText editText = new EditText(getContext());
        editText.setText(mActivity.getTitle());
        editText.setPadding(40, 20, 40, 20);
        final AlertDialog dialog = UiUtils.createAlertDialogBuilder(getContext())
                .setTitle(R.string.edit_activity_name)
                .setView(editText)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The positive button's listener is replaced after show(), because an AlertDialog's
        // buttons do not exist before that, and a button listener set this way keeps the dialog
        // open when validation fails.
        dialog.show();
        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString().trim();
                // Names longer than 40 characters after trimming are rejected with a toast and the
                // dialog stays open; exactly 40 is accepted.
                if (name.length() > 40) {
                    UiUtils.showToast(getContext(), "Activity name is too long");
                    return;
                }

                // Update the value on Firestore.
                mActivityRef.update("title", name.length() > 0 ? name : FieldValue.delete());
                // Update title locally.
                mActivity.setTitle(name);
                // The local copy and labels are updated right away without waiting for the
                // Firestore update to finish.
                updateLabels();
                dialog.dismiss();
            }
        });

    }

    /**
     * Edits the free-text note; it has no length limit, and an empty note after trimming deletes
     * the field in Firestore and hides the label.
     */
    private void editNote() {
        if (null == mActivity || null == mActivityRef) return;

        final EditText editText = new EditText(getContext());
        editText.setSingleLine(false);
        // Without an enter action on the keyboard, the Enter key inserts line breaks in the
        // multi-line field.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        editText.setText(mActivity.getNote());
        editText.setPadding(40, 20, 40, 20);

        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(getContext());
        builder.setTitle(R.string.edit_note)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming means a note of only spaces counts as empty and removes the
                        // field.
                        String newNote = editText.getText().toString().trim();
                        // Update the value on Firestore.
                        mActivityRef.update("note", newNote.length() > 0 ? newNote : FieldValue.delete());
                        // Update note locally.
                        mActivity.setNote(newNote);
                        updateLabels();
                    }
                })
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Recomputes the header values from mVisits: control spot count, summed score, whether every
     * control score is fixed, start time, duration and each visit's elapsed seconds. With true,
     * each visit is merged into its document and the activity document is updated. Control scores
     * of 10 and 20, one of them not fixed, give 30 points, not fixed.
     */
    @Override
    public void updateActivityData(boolean useDatabase) {
        if (null == mActivity) return;

        // ヘッダー計算のための変数
        Date startDate = mVisits.isEmpty() ? null : mVisits.get(0).getTimestamp();
        Date finishDate = mVisits.isEmpty() ? null : mVisits.get(mVisits.size() - 1).getTimestamp();
        int controlSpots = 0;
        int score = 0;
        // Starts as fixed and becomes false as soon as one control visit is not fixed; visits of
        // other types never change it.
        boolean scoreFixed = true;
        for (LiteVisit v : mVisits) {
            // Only control visits count toward the spot count and the score.
            if ("control".equals(v.getType())) {
                controlSpots++;
                score += v.getScore();
                if (!v.getIsScoreFixed())
                    scoreFixed = false;
            }

            // elapsedSecs は LiteVisit の getTimestamp() から再計算
            int elapsedSecs = (int) ((v.getTimestamp().getTime() - startDate.getTime()) / 1000);
            // Elapsed seconds are measured from the first visit in the list, which is the earliest
            // because the list is kept sorted.
            v.setElapsedSecs(elapsedSecs);
            // The merge keeps fields already stored in each visit document that are not part of
            // toMap.
            if (useDatabase)
                mActivityRef.collection("visits").document(v.getId())
                        .set(v.toMap(), SetOptions.merge());    // 訪問ドキュメントをマージしてアップロード
        }

        // ローカルコピーを更新
        mActivity.setNumControlSpots(controlSpots);
        mActivity.setScore(score);
        mActivity.setScoreFixed(scoreFixed);
        // Start and duration change only when there are visits; an empty list keeps the stored
        // values.
        if (startDate != null && finishDate != null) {
            mActivity.setStartDate(startDate);
            // A first visit at 09:00:00 and a last at 09:45:00 give a duration of 2700 seconds.
            mActivity.setDuration((int) ((finishDate.getTime() - startDate.getTime()) / 1000));
        }
        // ローカルコピーをアップロード
        if (useDatabase)
            mActivityRef.update(mActivity.toMap());
    }

    /**
     * Finds public events whose start day is today or earlier, newest first, and at most 1000 of
     * them. It keeps those with a location that lies near any visit location, and offers them in a
     * choice dialog; choosing one links it through reloadWithEvent. Does nothing when there are no
     * visits.
     */
    private void showSelectEventDialog() {
        // 訪問の位置情報を使用
        if (mVisits.isEmpty()) return;

        // The progress indicator is hidden again in both the success and the failure listener.
        showProgressHud();
        // Today's value is compared with each event's ymdStart field in the query.
        int todayYmd = CalendarUtils.getYmdIntegerValue(new Date());
        Query query = FirestoreUtils.getRootCollection("liteEvents")
                .whereEqualTo("public", true)
                .whereLessThanOrEqualTo("ymdStart", todayYmd)
                .orderBy("ymdStart", Query.Direction.DESCENDING)
                .orderBy("ymdEnd", Query.Direction.DESCENDING)
                .limit(1000);

        // ローカルで近くのイベントを選択
        query.get().addOnSuccessListener(querySnapshots -> {
            hideProgressHud();

            // 近くのイベントのスナップショット
            List<DocumentSnapshot> nearbySnaps = new ArrayList<>();

            for (DocumentSnapshot snapshot : querySnapshots.getDocuments()) {
                // Location of an event is required
                GeoPoint center = snapshot.getGeoPoint("location");
                // Events without a location field cannot be matched against visits and are
                // skipped.
                if (center == null)
                    continue;
                // Skip the event that is already linked.
                if (mActivity.getEventId() != null && mActivity.getEventId().equals(snapshot.getId()))
                    continue;
                // 訪問のいずれかがイベントの近く（半径の1.5倍以内）にある場合、候補に加える
                double radius = snapshot.getDouble("radius") != null ? snapshot.getDouble("radius") : 5000;
                boolean isNearby = false;
                for (LiteVisit visit : mVisits) {
                    // Visits without a location are ignored; the first nearby visit is enough to
                    // accept the event.
                    if (visit.getLocation() != null && MapUtils.getDistance(visit.getLocation(), center) < 1.5 * radius) {
                        isNearby = true;
                        break;
                    }
                }
                if (isNearby) {
                    nearbySnaps.add(snapshot);
                }
            }

            // 何も近くのイベントが見つからなかった場合、通知ダイアログを表示して終了
            if (nearbySnaps.isEmpty()) {
                // When nothing is near, an information dialog is shown and the activity stays
                // unchanged.
                UiUtils.showAlertDialog(getContext(), getString(R.string.info), getString(R.string.no_nearby_events_found));
                return;
            }

            // 近くのイベントが見つかった場合、選択ダイアログを表示する
            List<String> eventNames = new ArrayList<>();
            for (DocumentSnapshot snapshot : nearbySnaps) {
                eventNames.add(snapshot.getString("name"));
            }
            // Cancel is appended last, so its position equals nearbySnaps.size() and is filtered
            // out by the check below.
            eventNames.add(getString(R.string.cancel));
            String[] items = eventNames.toArray(new String[0]);
            new LovelyChoiceDialog(getActivity())
                    .setTopColorRes(R.color.flat_color_peter_river)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.select_rogaining_camera_event_message)
                    .setItems(items, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                        @Override
                        public void onItemSelected(int position, String item) {
                            // Ignore the cancel button
                            if (position < nearbySnaps.size()) {
                                // Positions below the cancel entry map one to one onto
                                // nearbySnaps, because the names were added in the same order.
                                reloadWithEvent(nearbySnaps.get(position));
                            }
                        }
                    }).show();
        }).addOnFailureListener(e -> {
            hideProgressHud();
            UiUtils.showAlertDialog(getContext(), getString(R.string.error), e.getMessage());
        });
    }

    /**
     * Links the activity to the given event, or unlinks it when the snapshot is null, by updating
     * eventId and eventName together. It returns early when the link would not change, and after a
     * successful update it reloads the activity, event and visits.
     */
    private void reloadWithEvent(DocumentSnapshot snapshot) {
        // イベントのリンクを更新する
        Map<String, Object> map = new HashMap<>();
        if (null != snapshot) {
            // 同じ eventId なら何もしない
            if (mActivity.getEventId() != null && mActivity.getEventId().equals(snapshot.getId())) {
                return;
            }
            // The event's name is copied into the activity so the header can show it without
            // reading the event.
            map.put("eventId", snapshot.getId());
            map.put("eventName", snapshot.getString("name"));
        }
        // 新しいeventIdがない場合（つまり、イベントのリンクを解除する場合）
        else {
            // eventId がすでに null なら何もしない
            if (mActivity.getEventId() == null)
                return;
            // Both fields are deleted rather than set to null, so the stored document no longer
            // has them.
            map.put("eventId", FieldValue.delete());
            map.put("eventName", FieldValue.delete());
        }

        // Hidden again in the completion listener, whether the update succeeded or not.
        showProgressHud();

        // データベースを更新し、更新されたフィールドをロード
        mActivityRef.update(map).addOnCompleteListener(task -> {
            hideProgressHud();
            // 更新されたデータをリロード
            if (task.isSuccessful()) {
                // true also reloads the visits, as setupActivity does on first load.
                setupActivity(true);
            } else {
                UiUtils.showAlertDialog(getContext(), getString(R.string.error), task.getException().getMessage());
            }
        });
    }

    /**
     * Takes a composited screenshot, writes it as a JPEG at quality 80 into the app cache
     * directory under a timestamped name, and opens a share chooser through a FileProvider content
     * URI. An I/O error is shown in an alert; a null screenshot does nothing.
     */
    private void shareScreenImage() {
        // getFragmentScreenshot() でスクリーンショットを取得し、
        // onScreenshotTaken() で画像を共有します。
        getFragmentScreenshot(new OnScreenshotTakenListener() {
            @Override
            public void onScreenshotTaken(Bitmap screenshot) {
                if (null != screenshot) {
                    try {
                        // ファイル名
                        String filename = "result_" + Strings.getTimestampString() + ".jpg";
                        // ファイルパスを組み立て
                        String filePath = getContext().getCacheDir().toString() + "/" + filename;
                        File file = new File(filePath);
                        // Creates the empty file that the stream below then writes into.
                        file.createNewFile();

                        FileOutputStream out = new FileOutputStream(file);
                        // Quality 80 on a 0 to 100 scale.
                        screenshot.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        out.flush();

                        // コンテンツURIに変換
                        Uri contentUri = FileProvider.getUriForFile(getContext(), "jp.co.renrirex.playground.fileprovider", file);
                        if (contentUri != null) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            shareIntent.setType("image/jpeg");
                            // The read grant lets the receiving app open the content URI for the
                            // cache file.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The chooser lets the user pick which app receives the image.
                            getContext().startActivity(Intent.createChooser(shareIntent, "Share Image"));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        UiUtils.showAlertDialog(getContext(), "Error", e.getMessage());
                    }
                }
            }
        });
    }

    /*
        撮影したスクリーンショットのBitmap（失敗時は null）を受け取るリスナー
     */
    public interface OnScreenshotTakenListener {
        /**
         * Receives the composited bitmap, or null when the root view was missing or the map
         * snapshot failed.
         */
        void onScreenshotTaken(Bitmap screenshot);

    }

    /*
        GoogleMap の snapshot() で地図を撮影し、ルートビューとリサイクラービューの画像と合成します。
     */
    public void getFragmentScreenshot(LiteResultFragment.OnScreenshotTakenListener callback) {
        // Combines three images on one canvas: the root view, the map snapshot at its on-screen
        // position, and the full list drawn at the list's position. The result is taller than the
        // screen whenever the list has rows scrolled out of view.
        View rootView = getView();
        if (null == rootView) {
            callback.onScreenshotTaken(null);
            return;
        }
        // The map's image is taken separately through GoogleMap.snapshot and painted over the root
        // view image at the map's position.
        mMap.snapshot(mapBitmap -> {
            if (null != mapBitmap) {
                Bitmap rootViewBitmap = getRootViewScreenshot();
                // リサイクラービュー用のBitmapを生成
                Bitmap recyclerViewBitmap = getBitmapFromRecyclerView(mRecyclerView);
                // The visible list height is swapped for its full rendered height: a root of 1800
                // px, a full list of 2400 px and a visible list of 900 px give 3300 px.
                int finalHeight = rootViewBitmap.getHeight() + (recyclerViewBitmap != null ? recyclerViewBitmap.getHeight() : 0) - mRecyclerView.getHeight();
                Bitmap finalBitmap = Bitmap.createBitmap(rootView.getWidth(), finalHeight, Bitmap.Config.ARGB_8888);
                Canvas finalCanvas = new Canvas(finalBitmap);
                finalCanvas.drawBitmap(rootViewBitmap, 0, 0, null);
                int[] rootViewCoords = new int[2];
                // Window coordinates are turned into offsets inside the root view by subtraction:
                // a map at window y 300 under a root at y 200 is drawn at y 100.
                rootView.getLocationInWindow(rootViewCoords);
                // GoogleMapをユーザーが見ている位置に重ね合わせ
                int[] mapViewCoords = new int[2];
                // 地図の位置情報を rootViewのxy位置で取得
                View mapView = mMapFragment.getView();
                if (null != mapView) {
                    mapView.getLocationInWindow(mapViewCoords);
                    finalCanvas.drawBitmap(mapBitmap, mapViewCoords[0] - rootViewCoords[0], mapViewCoords[1] - rootViewCoords[1], null);
                }
                // リサイクラービューをユーザーが見ている位置に重ね合わせ
                int[] recyclerViewCoords = new int[2];
                mRecyclerView.getLocationInWindow(recyclerViewCoords);
                // The full list image starts at the list's top edge and covers the visible rows
                // drawn in the root view image, extending into the added height below.
                if (null != recyclerViewBitmap)
                    finalCanvas.drawBitmap(recyclerViewBitmap, recyclerViewCoords[0] - rootViewCoords[0], recyclerViewCoords[1] - rootViewCoords[1], null);
                callback.onScreenshotTaken(finalBitmap);
            } else {
                // A failed map snapshot yields null, so shareScreenImage shares nothing.
                callback.onScreenshotTaken(null);
            }
        });
    }

    /**
     * Renders every adapter item into a fresh view holder instead of copying the attached rows, so
     * rows scrolled off screen appear in the image too. Every row is measured first, so the bitmap
     * is as tall as the rows and dividers: 3 rows of 120 px with a 2 px divider give 364 px. An
     * empty list gives no bitmap.
     */
    private Bitmap getBitmapFromRecyclerView(RecyclerView recyclerView) {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null == adapter || adapter.getItemCount() == 0) return null;

        final int itemCount = adapter.getItemCount();

        // Height of the divider drawable
        Drawable dividerDrawable = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.recycler_view_gray_divider);
        int dividerHeight = 0;
        if (dividerDrawable != null) {
            dividerHeight = dividerDrawable.getIntrinsicHeight();
        }

        // Calculate the total height of all items and divider height combined
        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        // There is one divider between each pair of rows, so n rows add n - 1 divider heights.
        int totalHeight = dividerHeight * (itemCount - 1);
        for (int i = 0; i < itemCount; i++) {
            // Each row gets its own new holder, bound directly by the adapter and never attached
            // to the recycler, so the visible rows are not disturbed.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            // Calculate the height of each item
            holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Laying out at the measured size makes getHeight in the drawing loop return the
            // measured height.
            holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
            holders.add(holder);
            totalHeight += holder.itemView.getMeasuredHeight();
        }
        Bitmap b = Bitmap.createBitmap(recyclerView.getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // The canvas is filled white before any row is drawn.
        canvas.drawColor(Color.WHITE); // background color
        int lastHeight = 0;

        // Draw each item and divider drawable manually
        for (int i = 0; i < itemCount; i++) {
            RecyclerView.ViewHolder holder = holders.get(i);
            holder.itemView.draw(canvas);
            // Moving the canvas origin down lets the next row draw at its own top-left corner.
            canvas.translate(0, holder.itemView.getHeight());
            lastHeight += holder.itemView.getHeight();
            // Draw the divider drawable if it's not the last item
            if (dividerDrawable != null && i < itemCount - 1) {
                int dividerTop = lastHeight;
                int dividerBottom = dividerTop + dividerHeight;
                dividerDrawable.setBounds(0, dividerTop, recyclerView.getWidth(), dividerBottom);
                dividerDrawable.draw(canvas);
                canvas.translate(0, dividerHeight);
                lastHeight += dividerHeight;
            }
        }
        return b;
    }

    /**
     * Renders the root view into a bitmap of its current size, drawing its background first or
     * white when it has none; returns null before the view exists.
     */
    private Bitmap getRootViewScreenshot() {
        View view = getView();
        if (null == view) return null;

        // Create a bitmap with the dimensions of the root view
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw the background color of the root view onto the canvas
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // Draw the contents of the root view onto the canvas
        view.draw(canvas);

        return bitmap;
    }

    /**
     * On API 33 and above, opens the system picker with multiple selection, whose result arrives
     * under PHOTO_PICKER_MULTIPLE_REQUEST_CODE. Older versions need both camera and storage-write
     * permission before the picker library is started; otherwise they ask for permission, and the
     * picker opens from onRequestPermissionsResult.
     */
    private void showPhotoPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent choosePictureIntent = new Intent(Intent.ACTION_PICK);
            choosePictureIntent.setType("image/*");
            choosePictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // The chooser's result comes back to this fragment's onActivityResult, not to the host
            // activity's.
            startActivityForResult(Intent.createChooser(choosePictureIntent, "Select Pictures"), PHOTO_PICKER_MULTIPLE_REQUEST_CODE);
        }
        // Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        else {
            // カメラと書き込み両方の権限を要求。
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // アクティビティ単位で画像を追加するため、選択中の訪問はなし
                mCurrentVisitForImagePicker = null;
                // 画像選択ライブラリを開始
                ImagePicker.create(LiteResultFragment.this).multi().start();
            } else {
                // カメラと書き込み両方の権限をリクエスト。
                requestCameraPermission();
            }
        }
    }

    /**
     * Only this fragment's permission code is handled here; other codes go to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE) {
            // Check if the first requested permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // アクティビティ単位で画像を追加するため、選択中の訪問はなし
                mCurrentVisitForImagePicker = null;
                // 画像選択ライブラリを開始
                ImagePicker.create(LiteResultFragment.this).multi().start();
            }
        } else {
            // Codes that are not this fragment's go to the parent unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Routes picker results: the system picker's code goes to the URI import, the picker library's
     * results go to the image import when no single visit is being edited, and everything else
     * goes to the parent. A new import that is cancelled or gets no images closes the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_PICKER_MULTIPLE_REQUEST_CODE) {
            // Multiple selected images are returned as clip data
            if (resultCode == Activity.RESULT_OK) {
                // Several images come as clip data, a single one as the data URI.
                if (data.getClipData() != null || data.getData() != null) {
                    // Several selections arrive as clip data, one as the data URI: three picked
                    // images give a count of 3, a single image gives 0 plus the data URI added
                    // below.
                    int count = data.getClipData() != null ? data.getClipData().getItemCount() : 0;
                    List<Uri> uris = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        // This returns the URI for the selected image
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        uris.add(uri);
                    }
                    // Added only without clip data, so the same image is never imported twice.
                    if (data.getClipData() == null) uris.add(data.getData());
                    // If this is an existing activity, add visits from the URIs
                    if (null != mActivity) {
                        // A copy of the list before the import lets the loop below find the newly
                        // added visits with contains, which compares items using equals.
                        List<LiteVisit> before = new ArrayList<>(mVisits);
                        addVisitsFromUris(uris);
                        // Writes the new visits and recomputed totals first; the images are saved
                        // afterwards.
                        updateActivityData(true);
                        // Only the visits just added save their images, as a new activity does.
                        for (LiteVisit visit : mVisits) {
                            if (!before.contains(visit)) updateVisitImage(visit, visit.bitmap, true);
                        }
                        // The list, header and map are refreshed after the new visits have been
                        // merged in by time.
                        mAdapter.notifyDataSetChanged();
                        updateHeaderView();
                    } else {
                        // If there is at least one image to import, create the activity
                        if (uris.size() > 0) {
                            // First, clear the visits to take in the imported images if it is a new activity.
                            mVisits.clear();
                            // Take the URIs and convert them into Visit objects and add them to mVisits
                            addVisitsFromUris(uris);
                            // Finalize the initialization.
                            createActivityFromVisits();
                        } else if (null == mActivity && null != getActivity()) {
                            // A result without any URI on a new import leaves the screen.
                            getActivity().onBackPressed();
                        }
                    }
                }
            } else if (null == mActivity && null != getActivity()) {
                // A cancelled or failed pick on a new import closes the screen; an existing
                // activity stays open.
                getActivity().onBackPressed();
            }
        }
        // LiteVisitListFragmentと共有
        else {
            // A visit chosen in the parent's list means the picker was opened for that one visit,
            // so the parent handles the result.
            if (mCurrentVisitForImagePicker != null) {
                super.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 553) { // ImagePicker のリクエストコード
                // 画像が選択された場合は取り込む
                if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                    // The library returns file-backed images, which go through the path-based
                    // import.
                    List<Image> images = ImagePicker.getImages(data);
                    // Without an activity this is a new import, so the list is cleared and the
                    // activity is created from the picked images alone.
                    if (null == mActivity) {
                        mVisits.clear();
                        addVisitsFromImages(images);
                        createActivityFromVisits();
                    } else {
                        // Same flow as the URI branch: find the new visits, save totals, then save
                        // only their images.
                        List<LiteVisit> before = new ArrayList<>(mVisits);
                        addVisitsFromImages(images);
                        updateActivityData(true);
                        for (LiteVisit visit : mVisits) {
                            if (!before.contains(visit)) updateVisitImage(visit, visit.bitmap, true);
                        }
                        mAdapter.notifyDataSetChanged();
                        updateHeaderView();
                    }
                } else if (null == mActivity && null != getActivity()) {
                    getActivity().onBackPressed();
                }
            } else {
                // Any other request code goes to the parent unchanged.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
