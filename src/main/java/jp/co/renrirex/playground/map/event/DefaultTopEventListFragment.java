/*
 * Shows the countries that have events in the inherited RecyclerView, inside a header-and-footer
 * adapter, and routes a selection to the next screen. onActivityCreated builds a name-sorted list
 * of display names for all ISO codes, plus a name-to-lowercase-code map. The EventUtils callback
 * keeps the countries that have a count, wraps a CountryAdapter and attaches the header view.
 * Activity broadcasts only rebind the rows that already exist.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import jp.co.renrirex.playground.util.recyclerview.RecyclerViewUtils;

/**
 * 国一覧を表示するトップイベント一覧画面.
 */
public class DefaultTopEventListFragment extends BaseTopEventListFragment implements CountryAdapter.OnItemSelectedListener {

    private static final String TAG = "DefaultTopEventListFragment";

    private CountryAdapter mCountryAdapter;
    private List<String> mAllCountryNames; // 国名一覧ソート済み
    /**
     * Display name to lowercase ISO code, read again in onItemSelected; if two codes share a name,
     * the later one wins.
     */
    Map<String, String> mCountryCodesByName; // 国コード

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 国一覧を取得して
        final String[] countries = Locale.getISOCountries();
        mAllCountryNames = new ArrayList<>();
        mCountryCodesByName = new HashMap<>();
        for (String country : countries) {
            final Locale locale = new Locale("", country);
            final String name = locale.getDisplayCountry();
            mAllCountryNames.add(name);
            mCountryCodesByName.put(name, country.toLowerCase(Locale.ROOT));
        }
        // The callback walks this sorted list, so rows appear in display-name order whatever order
        // the regions map has.
        Collections.sort(mAllCountryNames);

        mAreaRecyclerView.setHasFixedSize(true);
        mAreaRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // 国一覧を表示
        EventUtils.getAllCountries(new EventUtils.Callback() {
            @Override
            public void done(LinkedHashMap<String, Long> regions, Exception e) {
                // Without data, no adapter or header is attached.
                if (regions == null) {
                    return;
                }

                final List<Map<String, Object>> countries = new ArrayList<>();

                // オーダーは国名一覧に従う
                for (String country : mAllCountryNames) {
                    final String code = mCountryCodesByName.get(country);

                    // 開催数がないものは表示しない
                    final Long count = regions.get(code);
                    // Countries with no entry in regions are left out; a count of 0 is still
                    // listed.
                    if (count == null) {
                        continue;
                    }

                    final Map<String, Object> item = new HashMap<>();
                    item.put("name", country);
                    item.put("code", code);
                    item.put("count", count);
                    countries.add(item);
                }
                mCountryAdapter = new CountryAdapter(countries, DefaultTopEventListFragment.this);
                // Wrapping the country adapter is what lets RecyclerViewUtils place the header
                // above the rows.
                mHeaderAndFooterRecyclerViewAdapter =
                        new HeaderAndFooterRecyclerViewAdapter(mCountryAdapter);
                mAreaRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);

                // The section text is set only while the fragment is still added, because the text
                // comes from a resource; setHeaderView below runs in either case.
                if (DefaultTopEventListFragment.this.isAdded()) {
                    mHeaderView.setSectionText(mHeaderView.getContext()
                            .getString(R.string.countries));
                }

                RecyclerViewUtils.setHeaderView(mAreaRecyclerView, mHeaderView);
            }
        });
    }

    @Override
    public void onReceiveActivityBroadcast() {
        // Null until the first load finishes; rebinding re-checks each country's playing icon.
        if (mCountryAdapter != null) {
            mCountryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemSelected(String country, long count) {
        final String code = mCountryCodesByName.get(country);

        Intent intent;
        // More than 10 events, for example 11, opens the subdivision list; 10 or fewer opens the
        // event list. No transition animation is set here.
        if (count > 10) {
            // 子領域選択画面へ
            intent = new Intent(getActivity(), SubdivisionListActivity.class);
            intent.putExtra("key_title", country);
            intent.putExtra("key_country_code", code);
        } else {
            // イベント一覧へ
            intent = new Intent(getActivity(), EventListActivity.class);
            intent.putExtra("key_title", country);
            intent.putExtra("key_country", code);
        }
        startActivity(intent);
    }
}
