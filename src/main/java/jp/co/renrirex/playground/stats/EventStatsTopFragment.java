/*
 * Hosts three event ranking pages (duration, play count and user count) in a ViewPager2 with a
 * matching tab row, and keeps tab and page selection in step. The pager adapter creates each page
 * with the current filter values and records it by position. This lets resetFragments and reload
 * push new filters to pages that already exist and make them load. Pages created later receive the
 * filters in createFragment.
 */
package jp.co.renrirex.playground.stats;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import jp.co.renrirex.playground.R;

public class EventStatsTopFragment extends BaseStatsTopFragment {
    public EventStatsTopFragment() {}

    public static EventStatsTopFragment newInstance() {
        EventStatsTopFragment fragment = new EventStatsTopFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_stats, container, false);

        // Read by the pager adapter's getItemCount and by resetFragments; the three pages match
        // the three tabs added below.
        mNumPages = 3;

        mViewPager = (ViewPager2) rootView.findViewById(R.id.view_pager);
        mPagerAdapter = new EventStatsPagerAdapter(this);
        mViewPager.setAdapter(mPagerAdapter);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        // The tab order follows createFragment's positions: 0 is duration, 1 is play count, 2 is
        // user count.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rank_duration));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rank_play_count));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rank_user_count));

        // Selecting a tab moves the pager, and the page callback below selects the tab; the cycle
        // stops because selecting the tab that is already selected calls onTabReselected, which
        // does nothing.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Keeps the tab row in step when the user swipes between pages.
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mTabLayout.selectTab(mTabLayout.getTabAt(position));
            }
        });

        return rootView;
    }

    /**
     * Needs onCreateView to have run, since it reads mViewPager and mPagerAdapter. Only the page
     * on screen is reset, which clears its list so that loadDataIfNeeded refetches it.
     */
    public void reload() {
        int idx = mViewPager.getCurrentItem();

        BasePlayStatsFragment fragment = ((EventStatsPagerAdapter)mPagerAdapter).getFragment(idx);
        // The page at this position may not have been created yet; it will get the filters in
        // createFragment.
        if (fragment == null) {
            return;
        }

        fragment.reset(mCountry, mYear, mMonth, mListLimit);
        fragment.loadDataIfNeeded();
    }

    @Override
    protected void resetFragments() {
        for (int i = 0; i < mNumPages; i++) {
            BasePlayStatsFragment fragment = ((EventStatsPagerAdapter)mPagerAdapter).getFragment(i);
            if (fragment == null) {
                continue;
            }

            fragment.reset(mCountry, mYear, mMonth, mListLimit);
            fragment.loadDataIfNeeded();
        }
    }


    /**
     * Keeps each created page by position so the host can reach it later. createFragment adds new
     * pages to it, and getFragment adds pages restored from saved state.
     */
    private class EventStatsPagerAdapter extends FragmentStateAdapter {
        SparseArray<BasePlayStatsFragment> fragmentSparseArray = new SparseArray<>();

        public EventStatsPagerAdapter(Fragment host) {
            super(host);
        }

        @Override
        public Fragment createFragment(int position) {
            // Any position other than 0 or 1 gets the user count page; with three pages that is
            // position 2.
            BasePlayStatsFragment placeholder = null;
            if (position == 0) {
                placeholder = new EventDurationStatsFragment();
            } else if (position == 1) {
                placeholder = new EventPlayCountStatsFragment();
            } else {
                placeholder = new EventUserCountStatsFragment();
            }
            // The new page has no view yet, so its list is null and reset only stores the filters;
            // the page loads in its own onResume.
            placeholder.reset(mCountry, mYear, mMonth, mListLimit);
            fragmentSparseArray.put(position, placeholder);
            return placeholder;
        }

        @Override
        public int getItemCount() {
            return mNumPages;
        }

        /**
         * Returns null when the page was never created and no match is found among the host's
         * child fragments.
         */
        public BasePlayStatsFragment getFragment(int idx) {
            BasePlayStatsFragment fragment = fragmentSparseArray.get(idx);
            // A FragmentStateAdapter built on a fragment keeps its pages in that fragment's child
            // fragment manager, which can only be read while the host is added.
            if (fragment == null && EventStatsTopFragment.this.isAdded()) {
                for (Fragment f : EventStatsTopFragment.this.getChildFragmentManager().getFragments()) {
                    // A page is matched by its class through pageIndexOf; for example, a restored
                    // EventPlayCountStatsFragment matches idx 1 and is cached for later calls.
                    if (f instanceof BasePlayStatsFragment && pageIndexOf(f) == idx) {
                        fragment = (BasePlayStatsFragment) f;
                        fragmentSparseArray.put(idx, fragment);
                        break;
                    }
                }
            }
            return fragment;
        }

        /**
         * The comparison is on the exact class, so a subclass or any other fragment returns -1 and
         * never matches a page.
         */
        private int pageIndexOf(Fragment f) {
            if (f.getClass() == EventDurationStatsFragment.class) return 0;
            if (f.getClass() == EventPlayCountStatsFragment.class) return 1;
            if (f.getClass() == EventUserCountStatsFragment.class) return 2;
            return -1;
        }

    }
}
