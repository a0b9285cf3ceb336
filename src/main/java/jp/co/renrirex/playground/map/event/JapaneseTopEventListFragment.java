/*
 * Shows Japan's regions as a list, each region a fixed group of prefecture codes, with its event
 * count and an icon when the user is playing there. onActivityCreated first shows each region with
 * a count of zero, then asks EventUtils for event counts keyed by prefecture code. The callback
 * stores those counts, and updateItems rebuilds the rows with summed counts plus a trailing
 * overseas row and swaps in a new adapter. An activity broadcast only rebinds the current rows.
 * Tapping a region opens its prefecture list, and tapping the overseas row opens the country list
 * without Japan.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import jp.co.renrirex.playground.util.recyclerview.RecyclerViewUtils;

public class JapaneseTopEventListFragment extends BaseTopEventListFragment {

    private static final String TAG = "JpTopEventListFragment";

    /**
     * Seven groups of two-digit prefecture codes, "01" to "47", each code in one group. A group's
     * index is its regionIndex and picks its title, and its list becomes the key_filter extra on
     * tap. Adapter positions below JP_REGIONS.size() (7) are regions, and position 7 is the
     * overseas row.
     */
    private final static List<List<String>> JP_REGIONS =
            Arrays.asList(Arrays.asList("01", "02", "03", "04", "05", "06", "07"),
                    Arrays.asList("08", "09", "10", "11", "12", "13", "14"),
                    Arrays.asList("15", "16", "17", "18", "19",
                            "20", "21", "22", "23"),
                    Arrays.asList("24", "25", "26", "27", "28", "29", "30"),
                    Arrays.asList("31", "32", "33", "34", "35"),
                    Arrays.asList("36", "37", "38", "39"),
                    Arrays.asList("40", "41", "42", "43", "44",
                            "45", "46", "47"));

    // index by prefecture code
    private LinkedHashMap<String, Long> mNumEventsByPrefCode = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Placeholder rows with a count of 0 keep the list visible before counts arrive. No
        // overseas row is added here, so that row appears only after updateItems runs.
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < JP_REGIONS.size(); i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("regionIndex", i);
            item.put("prefCodes", JP_REGIONS.get(i));
            item.put("count", 0);
            items.add(item);
        }
        mHeaderAndFooterRecyclerViewAdapter = new HeaderAndFooterRecyclerViewAdapter(
                new AreaAdapter(getActivity(), items));
        mAreaRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);
        RecyclerViewUtils.setHeaderView(mAreaRecyclerView, mHeaderView);

        // get num events by prefecture code
        EventUtils.getAllPrefectures(new EventUtils.Callback() {
            @Override
            public void done(LinkedHashMap<String, Long> dict, Exception e) {
                // A null dictionary leaves the zero-count placeholders in place. Because of this
                // check, updateItems never runs against a null map.
                if (dict == null) {
                    return;
                }
                mNumEventsByPrefCode = dict;
                updateItems();
            }
        });
    }

    /**
     * Sums per-prefecture counts into each region. For example, if the map holds "01"→3 and "02"→2
     * and no other code of the first group, row 0 shows 5. Codes missing from the map add nothing.
     * These counts are Long while the placeholders hold Integer 0, which is why binding reads them
     * as Number.
     */
    private void updateItems() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < JP_REGIONS.size(); i++) {
            long count = 0;
            for (String pref: JP_REGIONS.get(i)) {
                if (mNumEventsByPrefCode.containsKey(pref)) {
                    count += mNumEventsByPrefCode.get(pref);
                }
            }
            Map<String, Object> item = new HashMap<>();
            item.put("regionIndex", i);
            item.put("prefCodes", JP_REGIONS.get(i));
            item.put("count", count);
            items.add(item);
        }
        // The overseas row at index 7 has an empty String as prefCodes rather than a list. Only
        // rows below JP_REGIONS.size() cast prefCodes, and its count of 0 leaves the count text
        // blank.
        Map<String, Object> item = new HashMap<>();
        item.put("regionIndex", JP_REGIONS.size());
        item.put("prefCodes", "");
        item.put("count", 0);
        items.add(item);

        // A fresh adapter replaces the old one instead of changing its list. swapAdapter with true
        // recycles the existing views so none keep old bindings. The header is set again on the
        // new wrapper, as in onActivityCreated.
        mHeaderAndFooterRecyclerViewAdapter = new HeaderAndFooterRecyclerViewAdapter(
                new AreaAdapter(getActivity(), items));
        mAreaRecyclerView.swapAdapter(mHeaderAndFooterRecyclerViewAdapter, true);
        RecyclerViewUtils.setHeaderView(mAreaRecyclerView, mHeaderView);
    }

    /**
     * Rebinds every row without rebuilding data, so the playing icon, which is read from
     * ActivityListener at bind time, shows the latest state. Nothing happens before an adapter is
     * set.
     */
    @Override
    public void onReceiveActivityBroadcast() {
        RecyclerView.Adapter adapter = mAreaRecyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    private final class AreaAdapter extends RecyclerView.Adapter {
        private final List<Map<String, Object>> mItemList;
        private final Context mContext;

        private AreaAdapter(Context context, List<Map<String, Object>> itemList) {
            mContext = context;
            mItemList = itemList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_cell_area, parent, false);
            ViewHolder holder = new ViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView titleView = holder.itemView.findViewById(R.id.title_text);
            TextView countText = holder.itemView.findViewById(R.id.count_text);
            ImageView playingImage = (ImageView)holder.itemView
                    .findViewById(R.id.playing_image_view);
            String title = null;
            Map<String, Object> item = mItemList.get(position);
            Log.d(TAG, "item:" + item);

            // check if user is playing in the region
            playingImage.setVisibility(View.GONE);
            // Rows below JP_REGIONS.size() are regions with a code list, and the row at exactly
            // that index is overseas. Any later position would get a null title and no icon.
            if (position < JP_REGIONS.size()) {
                // get region title
                title = Strings.getJapaneseRegionName((Integer)item.get("regionIndex"));
                // get prefecture codes
                @SuppressWarnings("unchecked")
                List<String> codes = (List<String>)item.get("prefCodes");
                // check if user is playing in the region
                if (ActivityListener.getInstance().playingInCountry("jp", codes)) {
                    playingImage.setVisibility(View.VISIBLE);
                }
            } else if (position == JP_REGIONS.size()) {
                // get overseas title
                title = "国外";
            }
            titleView.setText(title);
            // Placeholder counts are Integer and computed counts are Long, so both are read as
            // Number. A zero or missing count shows empty text rather than "0".
            Number count = (Number)item.get("count");
            if (count != null && count.intValue() > 0) {
                countText.setText(count.toString());
            } else {
                countText.setText("");
            }

            final String regionName = title;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A region tap passes that group's codes as key_filter, copied into an
                    // ArrayList because putStringArrayListExtra takes that type. The overseas tap
                    // instead asks CountryListActivity to exclude "jp".
                    if (position < JP_REGIONS.size()) {
                        ArrayList<String> codes = new ArrayList<>(JP_REGIONS.get(position));
                        Intent intent = new Intent(getActivity(), SubdivisionListActivity.class);
                        intent.putExtra("key_title", regionName);
                        intent.putExtra("key_country_code", "jp");
                        intent.putStringArrayListExtra("key_filter", codes);
                        startActivity(intent);

                        // The slide animation is set only on API level 29 (Q) and above; older
                        // devices keep the default transition.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                                    R.anim.slide_out_to_left);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), CountryListActivity.class);
                        intent.putExtra("key_title", regionName);
                        intent.putExtra("key_exclude_country", "jp");
                        startActivity(intent);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                                    R.anim.slide_out_to_left);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView mTitleView;
            private final ImageView mPlayingIcon;
            private final TextView mCountView;

            private ViewHolder(View itemView) {
                super(itemView);

                mTitleView = itemView.findViewById(R.id.title_text);
                mPlayingIcon = itemView.findViewById(R.id.playing_image_view);
                mCountView = itemView.findViewById(R.id.count_text);
            }
        }
    }
}
