/*
 * Shows a list of public events, read once from the Firestore "events" collection and filtered by
 * criteria passed in the launching intent's extras. onCreate copies the extras into fields and
 * getQuery turns those fields into a query. The success callback drops some events on the client,
 * and sortData then orders the list in place. mEventSnaps is the same list the EventAdapter
 * displays, so each sort ends by notifying the adapter. The chosen sort type lives in
 * RenriRexPreferences: the options menu saves a new choice, re-sorts and updates the subtitle.
 * Tapping an event hands it to UiUtils.checkPermissionsAndShowEventActivity.
 */
package jp.co.renrirex.playground.map.event;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

public class EventListActivity extends BaseActivity implements EventAdapter.OnEventSelectedListener {

    private static final String TAG = "EventListActivity";

    /**
     * Intent extra keys read in onCreate. Where both a single value and a list exist, a non-empty
     * list takes precedence.
     */
    public static final String KEY_COUNTRY = "key_country";
    public static final String KEY_SUBDIVISION = "key_subdivision";
    public static final String KEY_LV2DIVISION = "key_lv2division";
    public static final String KEY_TYPE = "key_type";
    public static final String KEY_APP_ID = "key_app_id";
    public static final String KEY_OWNER_ID = "key_owner_id";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_TAG = "key_tag";
    public static final String KEY_TAG_LIST = "key_tag_list";
    public static final String KEY_TYPE_LIST = "key_type_list";
    public static final String KEY_GROUP_ID_LIST = "key_group_id_list";
    @BindView(R.id.eventList)
    RecyclerView mRecyclerView;
    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;
    /**
     * Created once in onCreate and shared by reference with the adapter. Filtering adds to it and
     * the sorts reorder it in place, so it must never be replaced.
     */
    private List<DocumentSnapshot> mEventSnaps;
    private EventAdapter mAdapter;
    private String mCountry;
    private String mSubdivision;
    /**
     * Null and "" mean different things. Null applies no lv2division filter. "" together with a
     * subdivision keeps only events that have no lv2division.
     */
    private String mLv2division;
    private String mOwnerId;
    private String mAppId;
    /**
     * These three lists are either null or non-empty, never empty. This lets later code use a null
     * check alone as "no criterion".
     */
    private List<String> mTags;
    private List<String> mTypes;
    private List<String> mGroupIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String title = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString(KEY_TITLE);
            mCountry = extras.getString(KEY_COUNTRY);
            mSubdivision = extras.getString(KEY_SUBDIVISION);
            mLv2division = extras.getString(KEY_LV2DIVISION);
            mAppId = extras.getString(KEY_APP_ID);
            mOwnerId = extras.getString(KEY_OWNER_ID);

            String tag = extras.getString(KEY_TAG);
            List<String> tagList = extras.getStringArrayList(KEY_TAG_LIST);
            // A non-empty list wins over a single value. For example, KEY_TAG_LIST ["a","b"] with
            // KEY_TAG "c" gives mTags = [a, b]. A lone tag becomes a fixed-size one-element list.
            if (tagList != null && tagList.size() > 0) {
                mTags = tagList;
            } else if (!TextUtils.isEmpty(tag)) {
                mTags = Arrays.asList(tag);
            }

            String type = extras.getString(KEY_TYPE);
            List<String> typeList = extras.getStringArrayList(KEY_TYPE_LIST);
            if (typeList != null && typeList.size() > 0) {
                mTypes = typeList;
            } else if (!TextUtils.isEmpty(type)) {
                mTypes = Arrays.asList(type);
            }

            // Group ids have no single-value fallback; only a non-empty list sets them.
            List<String> groupIdList = extras.getStringArrayList(KEY_GROUP_ID_LIST);
            if (groupIdList != null && groupIdList.size() > 0) {
                mGroupIds = groupIdList;
            }
        }

        // A missing or empty title falls back to the generic event string.
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle(R.string.event);
        }

        boolean showPublisher = false;
        // The adapter is told to show the publisher only for tag or type listings.
        if (mTags != null || mTypes != null) {
            showPublisher = true;
        }
        mEventSnaps = new ArrayList<>();
        mAdapter = new EventAdapter(this, mEventSnaps, this, showPublisher);

        DividerItemDecoration divider =
                new DividerItemDecoration(this, new LinearLayoutManager(this).getOrientation());
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // Hide data and display loading icon
        mRecyclerView.setVisibility(View.GONE);
        mEmptyListMessage.setVisibility(View.VISIBLE);
        showProgressDialog();

        Query query = getQuery();
        // This is a one-time fetch with no listener, so later changes in Firestore do not show
        // until the activity is created again.
        query.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshots) {
                        // Show data and remove loading icon
                        dismissProgressDialog();
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyListMessage.setVisibility(View.GONE);

                        for (DocumentSnapshot document : snapshots.getDocuments()) {
                            // 検索条件にGroupIdが含まれない場合
                            if (mGroupIds == null) {
                                // グループメンバー限定のイベントは表示しない
                                // GroupIdを渡す場合はグループイベントも表示
                                String groupId = document.getString("groupId");
                                Boolean groupMemberOnly = document.getBoolean("groupMemberOnly");
                                if (groupId != null && groupMemberOnly != null && groupMemberOnly) {
                                    continue;
                                }
                            }

                            // subdivisionが指定され、lv2divisionが空欄("")の場合
                            if (mSubdivision != null && "".equals(mLv2division)) {
                                // lv2divisionが設定されていないイベントのみ表示
                                if (TextUtils.isEmpty(document.getString("lv2division"))) {
                                    mEventSnaps.add(document);
                                }
                            } else {
                                // 全地区一覧を表示
                                mEventSnaps.add(document);
                            }
                        }
                        // sortData notifies the adapter itself, including on the early return for
                        // sort type 0.
                        sortData();

                        updateActionBarSubtitle();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dismissProgressDialog();
                        // On failure the alert shows the error and mEventSnaps stays empty.
                        UiUtils.showAlertDialog(EventListActivity.this, e.getLocalizedMessage());
                    }
                });
    }

    @Override
    public void onDestroy() {
        if (mRecyclerView != null) {
            // Detaching the adapter makes the RecyclerView drop its reference before the activity
            // is destroyed.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    private void sortData() {
        // Other values match no branch of the comparator, which then returns 0 and leaves the
        // order unchanged.
        int sortType = RenriRexPreferences.getInstance().getEventSortType();
        // 0: none, 1: published date, 3: name, 4: distance, 5: likes, 6: plays
        if (sortType == 0) {
            // Type 0 keeps the order the query returned.
            mAdapter.notifyDataSetChanged();
            mRecyclerView.getLayoutManager().scrollToPosition(0);
            return;
        } else if (sortType == 4) {
            // Distance sorting is asynchronous: sortDataByDistance re-sorts later, when the
            // location arrives. Meanwhile execution falls through to the Collections.sort below,
            // where type 4 compares as 0. If permission is missing, only the dialog appears and
            // the order stays as it is.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
                fusedLocationProviderClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // getLastLocation can yield null when no recent fix exists. The
                                // list then keeps its current order.
                                if (location == null) {
                                    Toast.makeText(EventListActivity.this,
                                            "Could not get your current location.",
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                sortDataByDistance(location);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(EventListActivity.this,
                                        e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                // Display the missing permission error dialog.
                PermissionUtils.PermissionDeniedDialog.newInstance(false)
                        .show(getSupportFragmentManager(), "dialog");
            }
        }

        // Collections.sort is stable, so elements that compare as equal keep their current
        // relative order.
        Collections.sort(mEventSnaps, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
                if (sortType == 3) {
                    String n1 = o1.getString("name");
                    String n2 = o2.getString("name");
                    // Events without a name go last. For example, [null, "b", "a"] becomes ["a",
                    // "b", null]. String.compareTo is case-sensitive, so "Zoo" sorts before
                    // "apple".
                    if (n1 == null) return n2 == null ? 0 : 1;
                    if (n2 == null) return -1;
                    return n1.compareTo(n2);
                } else if (sortType == 1) {
                    // Nullは最も古いものとみなして0:00にする。
                    Date d1 = o1.getDate("publishedDate");
                    if (d1 == null) {
                        d1 = o1.getDate("createdDate");
                    }
                    if (d1 == null) {
                        d1 = new Date(0);
                    }
                    Date d2 = o2.getDate("publishedDate");
                    if (d2 == null) {
                        d2 = o2.getDate("createdDate");
                    }
                    if (d2 == null) {
                        d2 = new Date(0);
                    }
                    // The dates are swapped so the newest comes first. An event with neither date
                    // counts as the epoch and sinks to the end.
                    return d2.compareTo(d1);
                } else if (sortType == 5) {
                    Long l1 = o1.getLong("numLikes");
                    Long l2 = o2.getLong("numLikes");
                    if (l1 == null) l1 = 0L;
                    if (l2 == null) l2 = 0L;
                    // A missing count counts as 0, and the order is descending: likes 5, null, 2
                    // gives 5, 2, null.
                    return l2.compareTo(l1);
                } else if (sortType == 6) {
                    Long n1 = o1.getLong("numPlays");
                    Long n2 = o2.getLong("numPlays");
                    if (n1 == null) n1 = 0L;
                    if (n2 == null) n2 = 0L;
                    return n2.compareTo(n1);
                }
                // Type 4 and unknown types land here and keep the current order.
                return 0;
            }
        });
        mAdapter.notifyDataSetChanged();
        mRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Sorts nearest first, using Location.distanceTo in metres. An event without a "location" gets
     * Double.MAX_VALUE, so it goes after every located event, and such events keep their relative
     * order.
     */
    private void sortDataByDistance(final Location loc) {
        Collections.sort(mEventSnaps, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
                GeoPoint p1 = o1.getGeoPoint("location");
                GeoPoint p2 = o2.getGeoPoint("location");
                double dist1 = Double.MAX_VALUE;
                if (p1 != null) {
                    dist1 = loc.distanceTo(MapUtils.toLocation(p1));
                }
                double dist2 = Double.MAX_VALUE;
                if (p2 != null) {
                    dist2 = loc.distanceTo(MapUtils.toLocation(p2));
                }
                return Double.compare(dist1, dist2);
            }
        });
        mAdapter.notifyDataSetChanged();
        mRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sort item consumes the event. The home item finishes the activity but still passes
        // the event on to super.
        if (item.getItemId() == R.id.sort_button) {
            showSortDialog();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSortDialog() {
        // published date, name, distance, likes, plays
        final int[] types = {
                1,
                3,
                4,
                5,
                6,
        };
        String[] names = new String[]{
                getString(R.string.sort_type_published_date),
                getString(R.string.sort_type_name),
                getString(R.string.sort_type_distance),
                getString(R.string.sort_type_num_likes),
                getString(R.string.sort_type_num_plays),
        };

        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.options)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int type = types[which];
                        // Saved first, because sortData and updateActionBarSubtitle both read the
                        // sort type back from preferences.
                        RenriRexPreferences.getInstance().setEventSortType(type);
                        sortData();
                        updateActionBarSubtitle();
                    }
                })
                .show();
    }

    private void updateActionBarSubtitle() {
        int sortType = RenriRexPreferences.getInstance().getEventSortType();
        // For type 0 the subtitle is never set.
        if (sortType == 0) {
            return;
        }
        String s = getString(R.string.sorted_by) + " " + Strings.getEventSortTypeName(this, sortType);
        getSupportActionBar().setSubtitle(s);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onEventSelected(final DocumentSnapshot eventSnap) {
        // Permission checks and opening the event are left to UiUtils.
        UiUtils.checkPermissionsAndShowEventActivity(this, eventSnap);
    }

    /**
     * Every query requires public == true, plus app == mAppId when one is given. After that only
     * the first present criterion applies, in this order: tags, types, country, owner, group ids.
     * For example, tags plus a country filters by tags alone. An equality filter combined with
     * orderBy on another field generally needs a composite index in Firestore.
     */
    private Query getQuery() {
        Query query = FirestoreUtils.getRootCollection("events")
                .whereEqualTo("public", true);

        if (mAppId != null) {
            query = query.whereEqualTo("app", mAppId);
        }

        if (mTags != null && mTags.size() > 0) {
            return query.whereArrayContainsAny("tags", mTags)
                    .orderBy("numLikes", Query.Direction.DESCENDING);
        }

        if (mTypes != null && mTypes.size() > 0) {
            return query.whereIn("type", mTypes)
                    .orderBy("displayOrder");
        }

        Query eventQuery;
        if (mCountry != null) {
            eventQuery = query.whereEqualTo("country", mCountry);
            // A subdivision applies only under a country, and lv2division only when it is
            // non-empty. The "" case is filtered in the success callback instead.
            if (mSubdivision != null) {
                eventQuery = eventQuery.whereEqualTo("subdivision", mSubdivision);
                if (!TextUtils.isEmpty(mLv2division)) {
                    eventQuery = eventQuery.whereEqualTo("lv2division", mLv2division);
                }
            }
            eventQuery = eventQuery.orderBy("numLikes", Query.Direction.DESCENDING);
            return eventQuery;
        } else if (mOwnerId != null) {
            // This branch adds no orderBy, so results come in Firestore's default document order
            // until sortData runs.
            eventQuery = query.whereEqualTo("owner", mOwnerId);
            return eventQuery;
        } else if (mGroupIds != null) {
            // The same mGroupIds also disables the group-only filter in onCreate.
            return query.whereIn("groupId", mGroupIds).orderBy("publishedDate", Query.Direction.DESCENDING);
        }
        // With no criterion, every public event is returned, limited to the app when one is set.
        return query;
    }
}
