/*
 * Shows the live positions of an event's players and organizers on a map and in two lists, fed by
 * two Firestore snapshot listeners. Player documents come from the subclass's getQuery. The first
 * player snapshot is drawn at once; later ones are parked in fields and applied by a one-second
 * Handler timer that runs from onStart to onStop and also re-sorts and refreshes the lists.
 * Organizer locations from userLocations updated within the last twelve hours are applied to their
 * markers as each snapshot arrives. Every marker carries its latest DocumentSnapshot as its tag,
 * which is how updates, removals, snippets and list taps find it, and each player marker trails a
 * polyline of its last minute of positions.
 */
package jp.co.renrirex.playground.map.live;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.BaseMessageMapActivity;
import jp.co.renrirex.playground.map.model.LatLngTime;
import jp.co.renrirex.playground.map.result.OnResultSelectedListener;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.ActivityUtils;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ResultUtils;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserUtils;

/**
 * リアルタイムのActivity状況を表示する基底画面.
 */
public abstract class BaseLiveMapActivity extends BaseMessageMapActivity
        implements OnResultSelectedListener, OnUserLocationSelectedListener {

    private static final String TAG = "BaseLiveMapActivity";
    /**
     * Age limit for points in a player's trail: updatePath drops any point older than 60 000 ms,
     * so a path shows about the last minute of movement.
     */
    public static final int LENGTH_MILLISECS = 60 * 1000;

    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_IS_ADMIN = "key_is_admin";
    public static final String KEY_IS_TEST = "key_is_test";

    @BindView(R.id.player_list)
    RecyclerView mPlayerRecyclerView;

    @BindView(R.id.organizer_list_header)
    TextView mOrganizerListHeader;

    @BindView(R.id.organizer_list)
    RecyclerView mOrganizerRecyclerView;

    @BindView(R.id.list_button)
    ImageButton mListButton;

    @BindView(R.id.zoom_in_button)
    ImageButton mZoomInButton;

    @BindView(R.id.zoom_out_button)
    ImageButton mZoomOutButton;

    protected LiveResultAdapter mResultAdapter;
    protected LiveUserLocationAdapter mUserLocationAdapter;

    /**
     * Drives the one-second timer; created with no explicit looper, so it posts to the thread that
     * constructs the activity. stopTimer clears every callback on this handler.
     */
    protected Handler mHandler = new android.os.Handler();

    /**
     * Player markers, matched to Firestore changes by the document id of the snapshot in each
     * marker's tag.
     */
    protected List<Marker> mPlayerMarkers = new ArrayList<>();
    /**
     * Organizer markers, matched to changes by the tag snapshot's "userId" field, not by document
     * id.
     */
    protected List<Marker> mOrganizerMarkers = new ArrayList<>();

    protected boolean mIsAdmin = false;
    protected boolean mIsTest = false;

    /**
     * Time of the last list refresh in epoch millis; zero lets the next refreshList call through
     * the 800 ms throttle.
     */
    protected long mListLastRefreshTime = 0;

    // 最後に受信したスナップショット（タイマーで反映後にnullにする）
    protected QuerySnapshot mLatestQuerySnapshot = null;

    // The last snapshot after the first one, applied to the map by the timer (the first is drawn at once)
    private QuerySnapshot mLatestMapSnapshot = null;

    /**
     * Set by the first player snapshot so only that one is drawn immediately; setupActivities
     * resets it so a new subscription draws its own first snapshot.
     */
    protected boolean mHasProcessedFirstSnapshot = false;

    /**
     * Sorted in place by refreshList before the result adapter is notified, and replaced wholesale
     * by updateTableWithSnapshot.
     */
    protected List<DocumentSnapshot> mSortedResultSnaps = new ArrayList<>();
    /**
     * Replaced with the full document list on every organizer snapshot; its emptiness decides
     * whether the organizer header is shown.
     */
    protected List<DocumentSnapshot> mSortedUserLocationSnaps = new ArrayList<>();

    /**
     * Trail polyline per activity document id; created along with a new player marker, removed
     * when the activity ends, is removed or becomes hidden.
     */
    protected final Map<String, Polyline> mPathByActivityId = new HashMap<>();
    /**
     * Trail points per activity id, newest first; kept in step with mPathByActivityId, and both
     * entries are always removed together.
     */
    protected final Map<String, List<LatLngTime>> mPointsByActivityId = new HashMap<>();

    protected ListenerRegistration mActivityListenerRegistration = null;
    protected ListenerRegistration mUserLocationListenerRegistration = null;

    /**
     * Binds the annotated views after setContentView, so the view fields are only usable once this
     * has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_map);

        ButterKnife.bind(this);
    }

    /**
     * 要: アクティビティの設定処理.
     * 概要: エントリー一覧リスト、マップ上にプレイヤーを配置する処理.
     */
    protected void setupActivities() {

        // Clears state from any earlier subscription so the new listener's first snapshot is drawn
        // at once and the list refresh is not throttled.
        mListLastRefreshTime = 0;
        mHasProcessedFirstSnapshot = false;
        mLatestMapSnapshot = null;

        // Detaches the old listener first; otherwise two listeners would feed the same snapshot
        // fields.
        if (mActivityListenerRegistration != null) {
            mActivityListenerRegistration.remove();
        }

        mActivityListenerRegistration = getQuery()
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                        // On a listener error Firestore passes a null snapshot; the update is
                        // skipped and the last drawn state stays on the map.
                        if (snapshots == null) {
                            Log.e(TAG, "Error fetching documents: " + e.getLocalizedMessage());
                            return;
                        }

                        // 最後のQuerySnapshotを更新
                        mLatestQuerySnapshot = snapshots;
                        // 一番最初のQuerySnapshotのときは、全件処理
                        if (!mHasProcessedFirstSnapshot) {
                            // The first snapshot reports every matching document as ADDED, so
                            // drawing it at once fills the map without waiting for the timer.
                            mHasProcessedFirstSnapshot = true;
                            // マップ表示モードマーカー描画
                            updateMapWithSnapshot(snapshots);
                        } else {
                            // Replaces any snapshot not yet applied, so at the next tick only the
                            // newest snapshot's document changes reach the map.
                            mLatestMapSnapshot = snapshots;
                        }
                    }
                });
    }

    /**
     * 要: 一覧リスト更新処理.
     * 概要: イベント全件用のテーブル一覧を更新する処理.
     * ここでのスナップは、全件の内容を保持する.
     */
    protected void updateTableWithSnapshot(QuerySnapshot snapshot) {

        // A null snapshot (nothing arrived since the last tick) keeps the current list and only
        // runs refreshList, which re-sorts and notifies the adapters.
        if (snapshot != null) {
            mSortedResultSnaps.clear();
            mSortedResultSnaps.addAll(snapshot.getDocuments());
        }

        // リストを更新する
        refreshList();
    }

    /**
     * 要: マップ表示モードマーカー更新処理.
     * 概要: Firestoreのアクティビティデータの更新時に、アクティビティのマーカーとパスライン更新処理を実施する.
     * @param snapshot
     */
    protected void updateMapWithSnapshot(QuerySnapshot snapshot) {

        // Set by each branch below: true means a new marker and trail are created for this
        // document after the branch.
        boolean addOrUpdate;

        // Called with null from eachSecond when no snapshot arrived after the first, in which case
        // the map is left as it is.
        if (snapshot != null) {

            for (DocumentChange diff : snapshot.getDocumentChanges()) {

                DocumentSnapshot userSnapshot = diff.getDocument();
                String activityId = userSnapshot.getId();

                // プライバシー設定をチェックし、「全員に表示」以外は非表示
                String livePrivacy = userSnapshot.getString("livePrivacy");
                // A missing livePrivacy counts as visible; with any other value except "everyone"
                // the document is handled as removed, so a player who hides is taken off the map.
                boolean hidden = livePrivacy != null && !livePrivacy.equals("everyone");

                // Documents without "lastLocation" are skipped on ADDED and MODIFIED, since a
                // marker needs a position; they get a marker on a later change that carries one.
                GeoPoint geoPoint = userSnapshot.getGeoPoint("lastLocation");

                // Hidden documents never enter the ADDED or MODIFIED branches; they fall into the
                // removal branch whatever their change type.
                if (diff.getType() == DocumentChange.Type.ADDED && !hidden) {
                    if (geoPoint == null) {
                        continue;
                    }
                    addOrUpdate = true;

                } else if (diff.getType() == DocumentChange.Type.MODIFIED && !hidden) {
                    if (geoPoint == null) {
                        continue;
                    }

                    // finished/cancelledの場合はパスを削除
                    String status = userSnapshot.getString("status");
                    // Dropping the trail here makes the animateMarkerAndPath call below move the
                    // marker only, because updatePath returns early once either map entry is gone.
                    if ("finished".equals(status) || "cancelled".equals(status)) {
                        Polyline path = mPathByActivityId.get(activityId);
                        if (path != null) {
                            path.remove();
                            mPathByActivityId.remove(activityId);
                        }
                        List<LatLngTime> points = mPointsByActivityId.get(activityId);
                        if (points != null) {
                            points.clear();
                            mPointsByActivityId.remove(activityId);
                        }
                    }

                    boolean isUpdated = false;
                    // Scans every player marker, so any marker whose tag has this document id is
                    // updated.
                    for (Marker marker : mPlayerMarkers) {
                        // 保持していたExtraDataを取得
                        DocumentSnapshot document = (DocumentSnapshot) marker.getTag();
                        if (document == null) {
                            continue;
                        }
                        if (document.getId().equals(userSnapshot.getId())) {
                            // 色情報がなければ取得して設定する
                            if (ActivityUtils.getColor(document) == Color.WHITE) {
                                int color = ActivityUtils.getColor(userSnapshot);
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(ActivityUtils.createPlayerBitmap(color)));
                                Polyline path = mPathByActivityId.get(activityId);
                                if (path != null) {
                                    path.setColor(color);
                                }
                            }
                            // Snapshotを最新に更新
                            marker.setTag(userSnapshot);

                            // スニペットを更新
                            updateMarkerSnippet(marker);

                            // アニメーションとパス描画
                            animateMarkerAndPath(marker, new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()), activityId);

                            isUpdated = true;
                        }
                    }
                    // A MODIFIED document with no marker, for example one that became visible
                    // again or just gained a location, gets a new marker like an ADDED one.
                    addOrUpdate = !isUpdated;

                } else if (diff.getType() == DocumentChange.Type.REMOVED || hidden) {
                    // Removes through the iterator so the list can shrink during the loop without
                    // a ConcurrentModificationException.
                    for (Iterator<Marker> iterator = mPlayerMarkers.iterator(); iterator.hasNext(); ) {
                        Marker marker = iterator.next();
                        // 保持していたExtraDataを取得
                        DocumentSnapshot document = (DocumentSnapshot) marker.getTag();
                        if (document == null) {
                            continue;
                        }
                        if (document.getId().equals(userSnapshot.getId())) {
                            marker.remove();
                            iterator.remove();
                        }
                    }
                    // Also covers hidden documents that never had a marker; the path and point
                    // lookups below then find nothing and do nothing.
                    addOrUpdate = false;

                    // マップ上からパスを削除
                    Polyline path = mPathByActivityId.get(activityId);
                    if (path != null) {
                        path.remove();
                        mPathByActivityId.remove(activityId);
                    }

                    List<LatLngTime> points = mPointsByActivityId.get(activityId);
                    if (points != null) {
                        points.clear();
                        mPointsByActivityId.remove(activityId);
                    }
                } else {
                    // Change types that reach here are ignored.
                    addOrUpdate = false;
                }

                if (addOrUpdate) {

                    // 1. マーカーを表示
                    int color = ActivityUtils.getColor(userSnapshot);
                    LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                    MarkerOptions option = new MarkerOptions();
                    option.position(latLng);
                    option.icon(BitmapDescriptorFactory.fromBitmap(ActivityUtils.createPlayerBitmap(color)));
                    // Centers the icon on the coordinate instead of its bottom edge.
                    option.anchor(0.5f, 0.5f);
                    option.zIndex(1.0f);
                    // The marker is tagged and listed right away so later changes in the same or
                    // following snapshots can find it by id.
                    Marker marker = mMap.addMarker(option);

                    // Snapshotを保持
                    marker.setTag(userSnapshot);

                    // マッピングを保持
                    mPlayerMarkers.add(marker);

                    // スニペット更新
                    updateMarkerSnippet(marker);

                    // ユーザの表記名を取得して設定
                    String user = userSnapshot.getString("user");
                    // ユーザ情報をフェッチ
                    FirestoreUtils.getRootCollection("users").document(user)
                            .get()
                            .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                @Override
                                public void onSuccess(DocumentSnapshot documentSnapshot) {
                                    String label = UserUtils.getDisplayName(documentSnapshot.getData(), userSnapshot.getData(), mEventId);
                                    marker.setTitle(label);
                                }
                            });

                    // 2. パス表示
                    Polyline path = mPathByActivityId.get(activityId);
                    // An existing trail for this id is kept unchanged; a new one starts with this
                    // single position, stamped with the current time so updatePath can age it out.
                    if (path == null) {
                        PolylineOptions polyOpts = new PolylineOptions();
                        polyOpts.add(latLng);
                        polyOpts.color(color);
                        // Line width of 3 scaled by the display density, so the stroke looks the
                        // same on screens of different densities.
                        polyOpts.width(3.0f * DeviceUtils.getDisplayDensity());
                        path = mMap.addPolyline(polyOpts);

                        mPathByActivityId.put(activityId, path);
                        LatLngTime firstPoint = new LatLngTime(latLng, System.currentTimeMillis());
                        List<LatLngTime> firstPointList = new ArrayList<>();
                        firstPointList.add(firstPoint);
                        mPointsByActivityId.put(activityId, firstPointList);
                    }
                }
            }
        }
    }

    /**
     * 要: ユーザの現在位置一覧監視.
     * 概要: イベントの運営ユーザの最新の現在位置情報をリアルタイムに監視する処理.
     *      位置情報の更新に合わせて、リスト表示とマップ表示を更新する.
     */
    protected void setupOrganizerLocations() {

        // Detaches the previous organizer listener so repeated calls do not stack listeners.
        if (mUserLocationListenerRegistration != null) {
            mUserLocationListenerRegistration.remove();
        }

        // イベントIDに一致し、12時間以内に更新されたユーザーを取得しリアルタイム監視
        Date twelveHoursAgo = new Date(System.currentTimeMillis() - (12 * 60 * 60 * 1000L));

        mUserLocationListenerRegistration = FirestoreUtils.getRootCollection("userLocations")
                .whereEqualTo("eventId", mEventId)
                .whereGreaterThan("timestamp", twelveHoursAgo)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                        // A null snapshot means the listener failed; the lists and organizer
                        // markers keep their last state.
                        if (snapshots == null) {
                            Log.e(TAG, "Error fetching documents: " + e.getLocalizedMessage());
                            return;
                        }

                        // The list always mirrors the whole current result set, while the loop
                        // below applies only the changes since the previous snapshot.
                        mSortedUserLocationSnaps.clear();
                        mSortedUserLocationSnaps.addAll(snapshots.getDocuments());

                        // リストを更新する
                        refreshList();

                        boolean addOrUpdate;

                        for (DocumentChange diff : snapshots.getDocumentChanges()) {

                            DocumentSnapshot userSnapshot = diff.getDocument();

                            // Documents without "userId" are skipped entirely, because markers are
                            // matched on that field.
                            String userId = userSnapshot.getString("userId");
                            if (userId == null) {
                                continue;
                            }

                            GeoPoint geoPoint = userSnapshot.getGeoPoint("location");
                            // Any status other than "active", including a missing one, draws the
                            // organizer with the grey border instead of red.
                            boolean isActive = "active".equals(userSnapshot.getString("status"));

                            Log.d(TAG, "diff.getType:" + diff.getType());

                            if (diff.getType() == DocumentChange.Type.ADDED) {
                                if (geoPoint == null) {
                                    continue;
                                }
                                addOrUpdate = true;

                            } else if (diff.getType() == DocumentChange.Type.MODIFIED) {
                                if (geoPoint == null) {
                                    continue;
                                }
                                boolean isUpdated = false;
                                for (Marker marker : mOrganizerMarkers) {
                                    // 保持していたExtraDataを取得
                                    DocumentSnapshot document = (DocumentSnapshot) marker.getTag();
                                    if (document == null) {
                                        continue;
                                    }
                                    // Matches on the "userId" field, so every marker whose tag has
                                    // that user id is moved and retagged.
                                    if (userId.equals(document.getString("userId"))) {
                                        // マーカーの見た目を更新
                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(ActivityUtils.createOrganizerBitmap(isActive ? 0xFFFF0000 : 0xFF888888)));

                                        // Snapshotを最新に更新
                                        marker.setTag(userSnapshot);

                                        // スニペットを更新
                                        updateMarkerSnippet(marker);

                                        // マーカー位置を更新
                                        marker.setPosition(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));

                                        isUpdated = true;
                                    }
                                }
                                // A MODIFIED location with no matching marker, for example one
                                // first added without a location, gets a new marker below.
                                addOrUpdate = !isUpdated;

                            } else if (diff.getType() == DocumentChange.Type.REMOVED) {
                                // Iterator removal lets matching markers leave the list during the
                                // loop.
                                for (Iterator<Marker> iterator = mOrganizerMarkers.iterator(); iterator.hasNext(); ) {
                                    Marker marker = iterator.next();
                                    // 保持していたExtraDataを取得
                                    DocumentSnapshot document = (DocumentSnapshot) marker.getTag();
                                    if (document == null) {
                                        continue;
                                    }
                                    if (userId.equals(document.getString("userId"))) {
                                        marker.remove();
                                        iterator.remove();
                                    }
                                }
                                addOrUpdate = false;
                            } else {
                                addOrUpdate = false;
                            }

                            if (addOrUpdate) {

                                // 色情報からマーカーアイコンを表示
                                int borderColor = isActive ? 0xFFFF0000 : 0xFF888888;
                                LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                                MarkerOptions option = new MarkerOptions();
                                option.position(latLng);
                                option.icon(BitmapDescriptorFactory.fromBitmap(ActivityUtils.createOrganizerBitmap(borderColor)));
                                option.anchor(0.5f, 0.5f);
                                option.zIndex(1.0f);
                                Marker marker = mMap.addMarker(option);
                                // Snapshotを保持
                                marker.setTag(userSnapshot);
                                mOrganizerMarkers.add(marker);

                                // スニペット更新
                                updateMarkerSnippet(marker);

                                // ユーザの表記名を取得して設定
                                // ユーザ情報をフェッチ
                                FirestoreUtils.getRootCollection("users").document(userId)
                                        .get()
                                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                            @Override
                                            public void onSuccess(DocumentSnapshot documentSnapshot) {
                                                String label = UserUtils.getDisplayName(documentSnapshot.getData(), userSnapshot.getData(), mEventId);
                                                marker.setTitle(label);
                                            }
                                        });
                            }
                        }
                    }
                });
    }


    /**
     * 要: アクティビティのマーカー＋スニペットの更新処理.
     * 概要: 見た目の変化用.
     * @param marker
     */
    protected void updateMarkerSnippet(Marker marker) {

        // Snippet text is rebuilt from the marker's tag each time, so it must be called after the
        // tag is replaced.
        if (marker != null) {
            DocumentSnapshot extraData = (DocumentSnapshot) marker.getTag();
            if (extraData == null) {
                // DocumentSnapshotが取得できない場合
                marker.setSnippet(null);

            } else {
                // Picks the format by the parent collection of the tagged document; documents from
                // any other collection leave the snippet unchanged.
                String collectionName = extraData.getReference().getParent().getId();
                if (collectionName.equals("userLocations")) {
                    updateMarkerSnippetForUserLocation(marker, extraData);
                } else if (collectionName.equals("activities")) {
                    updateMarkerSnippetForActivity(marker, extraData);
                }
            }
        }
    }

    /**
     * 要: ユーザロケーション（運営）用の、マーカーのスニペットの更新処理.
     * 概要: マーカーをクリックしたときに出す名称やキャプションの処理.
     * @param marker
     * @param extraData
     */
    protected void updateMarkerSnippetForUserLocation(Marker marker, DocumentSnapshot extraData) {

        // The text always starts with the organizer label, so every later part is preceded by a "
        // • " separator.
        StringBuilder sb = new StringBuilder();

        // 役割
        sb.append(getString(R.string.organizer));

        // ステータス
        String status = extraData.getString("status");
        // A missing status also counts as not active and adds the inactive note.
        if (!"active".equals(status)) {
            sb.append(" • ").append(getString(R.string.sharing_location_inactive));
        }

        // タイムスタンプ
        Date timestamp = extraData.getDate("timestamp");
        if (timestamp != null) {
            sb.append(" • ").append(TimeAgo.using(timestamp.getTime()));
        }

        // バッテリー残量
        Long batteryLevel = extraData.getLong("batteryLevel");
        if (batteryLevel != null) {
            int batteryPercent = batteryLevel.intValue();
            // Battery values outside 0–100 are left out. At 31 or more the battery glyph is used,
            // otherwise the warning glyph; for example 30 becomes the warning glyph followed by
            // "30%".
            if (batteryPercent >= 0 && batteryPercent <= 100) {
                if (sb.length() > 0) {
                    sb.append(" • ");
                }
                String batteryIcon = batteryPercent > 30 ? "🔋" : "❗";
                sb.append(batteryIcon).append(batteryPercent).append("%");
            }
        }

        marker.setSnippet(sb.toString());
    }

    /**
     * 要: アクティビティ（プレイヤー）用の、マーカーのスニペットの更新処理.
     * 概要: マーカーをクリックしたときに出す名称やキャプションの処理.
     * @param marker
     * @param extraData
     */
    protected void updateMarkerSnippetForActivity(Marker marker, DocumentSnapshot extraData) {

        // For example, a running point-course activity with no grossScore, no endDate and a
        // timestamp gives "S " then "• " and the relative time, because the first part finds an
        // empty builder and adds no separator.
        StringBuilder sb = new StringBuilder();

        String status = extraData.getString("status");
        // Only cancelled and finished get a status prefix; a running activity starts with an empty
        // builder.
        if ("cancelled".equals(status)) {
            sb.append(getString(R.string.dnf)).append(" ");
        } else if ("finished".equals(status)) {
            sb.append(getString(R.string.finished)).append(" ");
        }

        Date endDate = extraData.getDate("endDate");
        if (endDate != null) {
            sb.append("at ");
            sb.append(DateFormat.format("HH:mm:ss", endDate)).append(" ");
        }

        String courseType = extraData.getString("courseType");
        // On point courses the score appears only while running, with "S" standing in when
        // grossScore is missing or not positive; other course types always show "score pt", or "-
        // pt" when there is no score.
        if ("point".equals(courseType)) {
            // 走行中でグロススコアがない場合はスコア「S」を表示
            if ("running".equals(status)) {
                if (sb.length() > 0) {
                    sb.append("• ");
                }
                Long grossScore = extraData.getLong("grossScore");
                if (grossScore != null && grossScore > 0) {
                    sb.append(grossScore);
                } else {
                    sb.append("S");
                }
                sb.append(" ");
            }
        } else {
            if (sb.length() > 0) {
                sb.append("• ");
            }
            // スコアの表記
            Long score = extraData.getLong("score");
            if (score != null) {
                sb.append(score);
            } else {
                sb.append("-");
            }
            sb.append(" pt").append(" ");
        }

        // タイムスタンプ
        Date timestamp = extraData.getDate("timestamp");
        // The relative timestamp is shown only for running activities, since finished ones already
        // show their end time.
        if ("running".equals(status) && timestamp != null) {
            if (sb.length() > 0) {
                sb.append("• ");
            }
            sb.append(TimeAgo.using(timestamp.getTime()));
        }

        // バッテリー残量
        Long batteryLevel = extraData.getLong("batteryLevel");
        if (batteryLevel != null) {
            int batteryPercent = batteryLevel.intValue();
            // Same 0–100 range and 30 % threshold as the organizer snippet; out-of-range values
            // add nothing.
            if (batteryPercent >= 0 && batteryPercent <= 100) {
                if (sb.length() > 0) {
                    sb.append(" • ");
                }
                String batteryIcon = batteryPercent > 30 ? "🔋" : "❗";
                sb.append(batteryIcon).append(batteryPercent).append("%");
            }
        }

        marker.setSnippet(sb.toString());
    }

    /**
     * 要: マーカー移動アニメーションの処理.
     * 概要: ズームレベル15以上のときのみアニメーションを実行.
     * @param marker        対象のマーカー
     * @param newPos        移動先の位置
     * @param activityId    引数＆内部処理用のパス抽出用アクティビティID
     */
    private void animateMarkerAndPath(final Marker marker, final LatLng newPos, String activityId) {

        // Below zoom 15 the marker jumps and the trail is extended at once, with no animation.
        if (mMap.getCameraPosition().zoom < 15.0f) {  // ズームレベル15未満の場合
            marker.setPosition(newPos); // 即座に更新
            updatePath(newPos, activityId);
            return;
        }

        // アニメーション処理
        final android.os.Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = mMap.getProjection();
        // The start is taken through the map projection, which snaps it to the on-screen pixel the
        // marker occupies.
        final Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Linear progress over 500 ms: at 250 ms t is 0.5 and the marker sits halfway
                // between start and target.
                float t = interpolator.getInterpolation(elapsed / 500f);
                double lng = t * newPos.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * newPos.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Frames are posted every 100 ms, about six frames per move; the trail is only
                    // extended after the last frame, once t reaches 1.
                    handler.postDelayed(this, 100);
                } else {
                    updatePath(newPos, activityId);
                }
            }
        });
    }

    /**
     * 要: パスの更新処理
     * 概要: マップ上のパスを更新する. 移動ラインは1分間表示、それ以上のラインは削除.
     * @param latLng        位置情報
     * @param activityId    対象のアクティビティID
     */
    private void updatePath(LatLng latLng, String activityId) {

        // パス＋ポイントリストの取得
        Polyline path = mPathByActivityId.get(activityId);
        List<LatLngTime> points = mPointsByActivityId.get(activityId);
        // No trail exists once the activity has finished, been removed or hidden, so positions
        // stop being recorded for it.
        if (path == null || points == null) {
            return;
        }

        // 現在時刻
        long now = System.currentTimeMillis();

        // 昔の位置情報の削除
        for (Iterator<LatLngTime> iterator = points.iterator(); iterator.hasNext(); ) {
            LatLngTime point = iterator.next();
            if (now - point.timestamp > LENGTH_MILLISECS) {
                // 1分以上前の点を削除
                iterator.remove();
            }
        }

        // 新しい点を追加
        points.add(0, new LatLngTime(latLng, now));

        // 描画用の座標を更新
        List<LatLng> latLngList = new ArrayList<>();
        for (LatLngTime lt : points) {
            latLngList.add(lt.latLng);
        }

        // 線を更新(これだけでは1分たっても位置は変わらない)
        path.setPoints(latLngList);
    }

    @Override
    public void onStart() {

        super.onStart();

        // The timer runs only while the activity is visible; snapshots received while stopped are
        // held in the fields and applied on the first tick after onStart.
        startTimer();
    }

    @Override
    protected void onStop() {

        super.onStop();

        stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 要: ユーザ情報のスナップショットを1秒間隔で反映するタイマーを開始する.
     */
    protected void startTimer() {
        // The first tick comes one second after start, then every second, because each run posts
        // itself again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                eachSecond();
                // 次の1秒を設定
                mHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * ユーザスナップショット更新タイマーの停止
     */
    protected void stopTimer() {
        // Removes every pending callback on mHandler, which ends the repeating timer.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * タイマーのイベント処理
     */
    protected void eachSecond() {

        // テーブルもマークも最新＋差分で更新する（最低1秒間隔）
        updateTableWithSnapshot(mLatestQuerySnapshot);
        updateMapWithSnapshot(mLatestMapSnapshot);
        // Clearing after applying makes each parked snapshot's changes reach the map only once.
        mLatestMapSnapshot = null;

        // 最後のドキュメントは消しておく
        mLatestQuerySnapshot = null;
    }

    /**
     * 要: リストの更新処理.
     * 概要: プレイヤー一覧と運営一覧を更新する処理.
     */
    protected void refreshList() {

        // 指定の間隔より短い場合はリフレッシュ処理を実行しない
        long now = System.currentTimeMillis();
        // Refreshes at most once per 800 ms; with the one-second timer this lets each tick through
        // while collapsing organizer updates that arrive between ticks.
        if (now - mListLastRefreshTime <= 800) {
            return;
        }
        // 最終更新時刻を更新
        mListLastRefreshTime = now;

        if (mResultAdapter != null) {
            // コースタイプ取得
            String courseType = mCategory != null ? mCategory.getType() : null;

            // プレイヤーソート順を取得して適用
            int sortType = RenriRexPreferences.getInstance().getPlayerSortType();
            ResultUtils.sortActivities(mSortedResultSnaps, courseType, sortType);

            mResultAdapter.notifyDataSetChanged();
        }

        if (mUserLocationAdapter != null) {
            mUserLocationAdapter.notifyDataSetChanged();
        }

        // The organizer header is shown only when at least one organizer location is in the
        // current result set.
        if (mSortedUserLocationSnaps.isEmpty()) {
            mOrganizerListHeader.setVisibility(View.GONE);
        } else {
            mOrganizerListHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 要: マップズーム: 拡大処理.
     */
    protected void zoomIn() {

        // Both zoom actions do nothing until the map is ready.
        if (mMap == null) {
            return;
        }

        mMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    /**
     * 要: マップズーム: 縮小処理.
     */
    protected void zoomOut() {

        if (mMap == null) {
            return;
        }

        mMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    protected void showMarkerInfoWindow(Marker marker) {
        if (marker == null) {
            return;
        }
        // Rebuilding the snippet first makes the relative time and battery text current when the
        // window opens.
        updateMarkerSnippet(marker);
        marker.showInfoWindow();
    }

    /**
     * コースタイプがポイント制かどうかを判定
     * @return true: ポイントチェックイン制
     */
    public boolean isPointType() {
        if (mCourse == null) return false;
        return mCourse.isPointType();
    }

    /**
     * コース制限時間（秒）
     * @return int [sec]
     */
    public int getCourseDurationSecs() {
        if (mCategory == null) return 0;
        // Minutes times 60, for example 90 minutes gives 5400 seconds; 0 when no category is set.
        return mCategory.getDurationMinutes() * 60;
    }

    @Override
    public void onResultSelected(DocumentSnapshot resultSnap) {

        String uniqueId = resultSnap.getId();
        // Player rows and markers share the activity document id, so the row's id finds the
        // marker.
        selectMarker(uniqueId, mPlayerMarkers);
    }

    @Override
    public void onUserLocationSelected(DocumentSnapshot userLocationSnap) {

        String uniqueId = userLocationSnap.getId();
        selectMarker(uniqueId, mOrganizerMarkers);
    }

    private void selectMarker(String id, List<Marker> markers) {

        // 該当するマーカーを抽出する
        Marker marker = null;
        for (Marker m : markers) {
            Object tag = m.getTag();
            // Markers whose tag is missing or not a snapshot are skipped; the first marker whose
            // snapshot id matches wins.
            if (!(tag instanceof DocumentSnapshot)) {
                continue;
            }
            DocumentSnapshot prevUserLocationSnap = (DocumentSnapshot) tag;
            String prevUniqueId = prevUserLocationSnap.getId();
            if (prevUniqueId.equals(id)) {
                marker = m;
                break;
            }
        }

        // Nothing happens when no marker matches, for example for a hidden player or one without a
        // location.
        if (marker == null) {
            return;
        }

        // マーカーをセットし、インフォウインドウをオープン
        showMarkerInfoWindow(marker);

        // カメラを該当のマーカーに移す
        LatLng latLng = marker.getPosition();
        // Moves the camera at once to the marker; the zoom level is kept.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * ソートタイプのダイアログ表示処理.
     */
    protected void showSortDialog() {

        // The third item is cancel; index 2 matches no case, so choosing it only closes the
        // dialog.
        final String[] items = {getString(R.string.default_string), getString(R.string.entry_number), getString(R.string.cancel)};

        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.sort_by)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                updateSortType(0);
                                break;
                            case 1:
                                updateSortType(1);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * ソートタイプの更新処理.
     *
     * @param sortType
     */
    protected void updateSortType(int sortType) {

        // ソート順を保存
        if (RenriRexPreferences.getInstance().getPlayerSortType() != sortType) {
            RenriRexPreferences.getInstance().setPlayerSortType(sortType);

            // リスト更新
            if (mLatestQuerySnapshot == null && mResultAdapter != null) {
                // コースタイプ取得
                String courseType = mCourse != null ? mCourse.getType() : null;

                ResultUtils.sortActivities(mSortedResultSnaps, courseType, sortType);
                mResultAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {

        // Detaches both Firestore listeners before the activity goes away, so no snapshot
        // callbacks reach its markers or views afterwards.
        if (mActivityListenerRegistration != null) {
            mActivityListenerRegistration.remove();
        }
        if (mUserLocationListenerRegistration != null) {
            mUserLocationListenerRegistration.remove();
        }
        super.onDestroy();
    }

    /***********************************************
     *  Abstract Methods
     ***********************************************/

    protected abstract Query getQuery();
}
