/*
 * Shows one country's subdivisions with their event counts and sends a tap either to a Lv2division
 * list or straight to that subdivision's events. onCreate reads the country code, an optional
 * filter list and a title from the launching intent. It then loads the counts through EventUtils
 * behind a progress dialog. When the callback delivers the map, it is flattened into an ordered
 * entry list for SubdivisionAdapter, which calls back into onItemSelected with the tapped code.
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

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.RegionUtils;
import jp.co.renrirex.playground.util.Strings;

public class SubdivisionListActivity extends BaseActivity implements SubdivisionAdapter.OnItemSelectedListener {

    private static final String TAG = "SubdivisionListActivity";

    /**
     * Extras keys read in onCreate; the title is optional and replaces the action bar title only
     * when it is non-empty.
     */
    public static final String KEY_COUNTRY_CODE = "key_country_code";
    public static final String KEY_FILTER = "key_filter";
    public static final String KEY_TITLE = "key_title";

    @BindView(R.id.areaList) RecyclerView mRecyclerView;

    private String mCountry;
    /**
     * Passed unchanged to EventUtils.getAllSubdivisions along with the country code.
     */
    private List<String> mFilter;

    private SubdivisionAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subdivision_list);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle args = getIntent().getExtras();
        mCountry = args.getString(KEY_COUNTRY_CODE);
        mFilter = args.getStringArrayList(KEY_FILTER);
        String title = args.getString(KEY_TITLE);
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }

        DividerItemDecoration divider = new DividerItemDecoration(
                this,
                new LinearLayoutManager(this).getOrientation()
        );

        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        showProgressDialog();
        EventUtils.getAllSubdivisions(mCountry, mFilter, new EventUtils.Callback() {
            @Override
            public void done(LinkedHashMap<String, Long> subdivisionCodeToEventCount, Exception e) {
                dismissProgressDialog();

                // A null map leaves the list without an adapter, so the screen stays empty; the
                // progress dialog is already dismissed above, so it does not stay open.
                if (subdivisionCodeToEventCount == null) return;

                // Iterating the keySet of the LinkedHashMap keeps insertion order, so rows appear
                // in the order EventUtils produced them; e.g. {"13": 5, "27": 2} becomes the entry
                // 13=5 followed by 27=2.
                List<Map.Entry<String, Long>> entryList = new ArrayList<>();
                for (String subdivisionCode : subdivisionCodeToEventCount.keySet()) {
                    Map.Entry<String, Long> entry =
                            new AbstractMap.SimpleEntry<>(subdivisionCode, subdivisionCodeToEventCount.get(subdivisionCode));
                    entryList.add(entry);
                }
                mAdapter = new SubdivisionAdapter(mCountry, entryList, SubdivisionListActivity.this);
                mRecyclerView.setAdapter(mAdapter);
            }
        });

    }

    @Override
    public void onDestroy() {
        // Detaching the adapter drops the RecyclerView's reference to it before the activity goes
        // away.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen rather than navigating to a declared parent; other
        // items fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onItemSelected(String subdivisionCode) {
        // The next screen depends on whether RegionUtils finds Lv2divisions. Null or empty goes to
        // EventListActivity with the extras key_title, key_country and key_subdivision. Otherwise
        // Lv2divisionListActivity receives key_title, key_country_code and key_subdivision_code.
        List<Map> lv2divisionList = RegionUtils.getLv2divisionList(this, mCountry, subdivisionCode);
        if (lv2divisionList == null || lv2divisionList.isEmpty()) {
            Intent intent = new Intent(this, EventListActivity.class);
            intent.putExtra("key_title", Strings.getSubdivisionName(mCountry, subdivisionCode));
            intent.putExtra("key_country", mCountry);
            intent.putExtra("key_subdivision", subdivisionCode);
            startActivity(intent);
            // The slide animation is applied only on API 29 (Q) and later; older versions keep the
            // default transition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        } else {
            Intent intent = new Intent(this, Lv2divisionListActivity.class);
            intent.putExtra("key_title", Strings.getSubdivisionName(mCountry, subdivisionCode));
            intent.putExtra("key_country_code", mCountry);
            intent.putExtra("key_subdivision_code", subdivisionCode);
            startActivity(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        }


    }

}
