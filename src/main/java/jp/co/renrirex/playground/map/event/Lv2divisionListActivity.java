/*
 * Lists the level 2 divisions of one subdivision that have public events, with the count for each,
 * and opens the event list for a tapped division. onCreate reads the country, subdivision and
 * title from the intent extras and loads the division names for that subdivision. It then queries
 * public events in that country and subdivision and, on success, counts them per division into a
 * Lv2divisionAdapter. As that adapter's listener, this activity starts EventListActivity with the
 * chosen code. A progress dialog covers the query.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.RegionUtils;
import jp.co.renrirex.playground.util.Strings;

public class Lv2divisionListActivity extends BaseActivity
        implements Lv2divisionAdapter.OnItemSelectedListener {

    private static final String TAG = "Lv2divisionListActivity";

    public static final String KEY_TITLE = "key_title";
    public static final String KEY_COUNTRY_CODE = "key_country_code";
    public static final String KEY_SUBDIVISION_CODE = "key_subdivision_code";
    public static final String KEY_FILTER = "key_filter";

    @BindView(R.id.areaList)
    RecyclerView mRecyclerView;

    private String mCountry;
    private String mSubdivision;
    private List<String> mFilter;
    private Lv2divisionAdapter mAdapter;
    /**
     * Division names keyed by code; only the key set is used here, as the list of known codes.
     */
    private Map<String, String> mLv2NamesByCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subdivision_list);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The launching intent must carry extras. Its country and subdivision codes drive both the
        // name lookup and the query filters.
        Bundle extras = getIntent().getExtras();
        mCountry = extras.getString(KEY_COUNTRY_CODE);
        mSubdivision = extras.getString(KEY_SUBDIVISION_CODE);
        mFilter = extras.getStringArrayList(KEY_FILTER);

        String title = extras.getString(KEY_TITLE);
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }

        // A separate LinearLayoutManager supplies its default vertical orientation for the
        // divider; the list gets its own manager below.
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this,
                new LinearLayoutManager(this).getOrientation());
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // get level 2 divisions by code
        mLv2NamesByCode = RegionUtils.getLv2divisionDictionary(this, mCountry, mSubdivision);
        // get number of events each level 2 division
        Query query = FirestoreUtils.getRootCollection("events")
                .whereEqualTo("public", true)
                .whereEqualTo("country", mCountry)
                .whereEqualTo("subdivision", mSubdivision)
                .orderBy("numLikes", Query.Direction.DESCENDING);

        // The dialog is dismissed in both the success and the failure listener, so it closes
        // whichever way the query ends.
        showProgressDialog();
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                dismissProgressDialog();
                // initialize a list of level 2 division codes including ""
                List<String> lv2Codes = new ArrayList<>();
                // The empty code collects events without a known division. It sorts before every
                // non-empty code, so that row comes first when it has events.
                lv2Codes.add("");
                lv2Codes.addAll(mLv2NamesByCode.keySet());
                // sort codes in alphabetical order
                Collections.sort(lv2Codes);
                // analyze and count number of events by level 2 division
                Map<String, Long> countsByLv2Code = new HashMap<>();
                for (DocumentSnapshot doc: snapshot.getDocuments()) {
                    // get level 2 division
                    String code = doc.getString("lv2division");
                    // if the level 2 division is null or its code is not defined,
                    // categorize the event to "not specified"
                    if (code == null || !lv2Codes.contains(code)) {
                        // For example, with known codes "a" and "b", events tagged "a", "a" and
                        // "z" plus one untagged event give the counts a→2 and ""→2.
                        code = "";
                    }
                    // increment the number of events associated to the level 2 division
                    Long count = countsByLv2Code.get(code);
                    if (count != null) {
                        countsByLv2Code.put(code, count + 1);
                    } else {
                        countsByLv2Code.put(code, 1L);
                    }
                }
                // initialize a list of map entries, which contains level 2 division code
                // and associated number of events
                List<Map.Entry<String, Long>> entries = new ArrayList<>();
                // iterate sorted level 2 division codes to prevent random ordering
                for (String code: lv2Codes) {
                    // get number of events by the definition code
                    Long count = countsByLv2Code.get(code);
                    // Divisions with no events get no row. In the example above the list is "" (2)
                    // then "a" (2), with "b" left out, and the numLikes ordering of the query has
                    // no effect on row order.
                    if (count != null && count > 0) {
                        // add an entry of level 2 division code and number of events to items
                        entries.add(new AbstractMap.SimpleEntry<>(code, count));
                    }
                }

                // initialize an adapter with list of entries
                mAdapter = new Lv2divisionAdapter(mCountry, mSubdivision, entries,
                        Lv2divisionListActivity.this);
                // The list has no adapter until this point, so it stays empty while loading and
                // after a failed query.
                mRecyclerView.setAdapter(mAdapter);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                dismissProgressDialog();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter drops the list's hold on the adapter, which in turn references
        // this activity as its listener.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes this activity, and the call still falls through to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(String code) {
        // Passes country, subdivision and division code as separate extras, including the empty
        // code for the not-specified row. The title is looked up again from the code.
        Intent intent = new Intent(this, EventListActivity.class);
        intent.putExtra("key_title",
                Strings.getLv2divisionName(mCountry, mSubdivision, code));
        intent.putExtra("key_country", mCountry);
        intent.putExtra("key_subdivision", mSubdivision);
        intent.putExtra("key_lv2division", code);
        startActivity(intent);

        // The slide animation is set only on API level 29 (Q) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }
}
