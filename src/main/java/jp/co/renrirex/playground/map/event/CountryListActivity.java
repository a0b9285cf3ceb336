/*
 * Lists the countries that have events, ordered by display name, and opens the next screen for the
 * chosen one. onCreate builds a sorted list of display names for every ISO country code, plus a
 * map from name to lowercase code. It then asks EventUtils for per-country counts, excluding the
 * country given in the intent. The callback keeps only the countries with a count and installs a
 * CountryAdapter. A choice with more than 10 events opens SubdivisionListActivity; otherwise it
 * opens EventListActivity.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.EventUtils;

/**
 * 国一覧選択画面.
 */
public class CountryListActivity extends AppCompatActivity
        implements CountryAdapter.OnItemSelectedListener {

    private static final String TAG = "CountryListActivity";

    /**
     * KEY_TITLE sets the action bar title; KEY_EXCLUDE_COUNTRY is passed on to
     * EventUtils.getAllCountries.
     */
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_EXCLUDE_COUNTRY = "key_exclude_country";

    @BindView(R.id.areaList) RecyclerView mRecyclerView;

    private String mExcludeCountry;
    private CountryAdapter mAdapter;
    private List<String> mAllCountryNames; // 国名一覧ソート済み
    /**
     * Display name to lowercase ISO code; if two codes share a display name, the later put
     * overwrites the earlier one.
     */
    Map<String, String> mCountryCodesByName; // 国コード

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subdivision_list);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The intent must carry extras, because getExtras is dereferenced without a check.
        final Bundle bundle = getIntent().getExtras();
        mExcludeCountry = bundle.getString(KEY_EXCLUDE_COUNTRY);
        final String title = bundle.getString(KEY_TITLE);
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }

        // 国名をソートして設定
        final String[] countries = Locale.getISOCountries();
        mAllCountryNames = new ArrayList<>();
        mCountryCodesByName = new HashMap<>();
        for (String country : countries) {
            // With an empty language, getDisplayCountry names the country in the default locale,
            // so both the row text and the sort order follow the device language.
            final Locale locale = new Locale("", country);
            final String name = locale.getDisplayCountry();
            mAllCountryNames.add(name);
            // Codes are lowercased, so the keys in the regions map must be lowercase for the
            // lookups in the callback to match.
            mCountryCodesByName.put(name, country.toLowerCase(Locale.ROOT));
        }
        // Sorting here fixes the row order, because the callback walks this list rather than the
        // regions map.
        Collections.sort(mAllCountryNames);

        // 区切り線とレイアウトを設定
        DividerItemDecoration divider = new DividerItemDecoration(this, new LinearLayoutManager(this).getOrientation());
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 国一覧表示
        EventUtils.getAllCountries(mExcludeCountry, new EventUtils.Callback() {
            @Override
            public void done(LinkedHashMap<String, Long> regions, Exception e) {
                // With no data, the list stays without an adapter, and the exception argument is
                // not used.
                if (regions == null) {
                    return;
                }

                final List<Map<String, Object>> countries = new ArrayList<>();

                // オーダーは国名一覧に従う
                for (String country : mAllCountryNames) {
                    final String code = mCountryCodesByName.get(country);

                    // 開催数がないものは表示しない
                    final Long count = regions.get(code);
                    // Countries missing from the result are dropped; a count of 0 is still listed,
                    // with an empty count label.
                    if (count == null) {
                        continue;
                    }

                    final Map<String, Object> item = new HashMap<>();
                    item.put("name", country);
                    item.put("code", code);
                    item.put("count", count);
                    countries.add(item);
                }
                // Each callback builds a fresh adapter rather than updating an existing one.
                mAdapter = new CountryAdapter(countries, CountryListActivity.this);
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mRecyclerView != null) {
            // Detaching the adapter releases the rows it holds before the activity is torn down.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow closes this screen; the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(String country, long count) {
        final String code = mCountryCodesByName.get(country);

        Intent intent;
        // For example, 11 events opens the subdivision list with key_country_code, and exactly 10
        // opens the event list with key_country; both screens receive the name as key_title.
        if (count > 10) {
            // 子領域選択画面へ
            intent = new Intent(CountryListActivity.this, SubdivisionListActivity.class);
            intent.putExtra("key_title", country);
            intent.putExtra("key_country_code", code);
        } else {
            // イベント一覧へ
            intent = new Intent(this, EventListActivity.class);
            intent.putExtra("key_title", country);
            intent.putExtra("key_country", code);
        }
        startActivity(intent);
        // The slide transition is applied only on API 29 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }
}
