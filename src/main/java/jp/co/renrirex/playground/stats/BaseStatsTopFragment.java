/*
 * Holds the tab layout, pager and filter values that stats top screens share. reset stores the
 * country, year, month and list limit, then calls resetFragments so the subclass can pass them on
 * to its pages. reload is left to the subclass.
 */
package jp.co.renrirex.playground.stats;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

public abstract class BaseStatsTopFragment extends Fragment {

    protected int mNumPages;
    protected TabLayout mTabLayout;
    protected ViewPager2 mViewPager;
    protected FragmentStateAdapter mPagerAdapter;

    protected String mCountry;
    protected int mYear;
    protected int mMonth;
    protected int mListLimit;

    public void reset(String country, int year, int month, int listLimit) {
        mCountry = country;
        mYear = year;
        mMonth = month;
        mListLimit = listLimit;
        resetFragments();
    }

    public abstract void reload();
    protected abstract void resetFragments();
}
