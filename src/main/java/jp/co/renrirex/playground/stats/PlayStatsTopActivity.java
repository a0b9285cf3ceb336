/*
 * Holds one country, year and month and pushes them into two pages that stay added for the
 * activity's life. onCreate reads the country from preferences and the month from the clock or the
 * saved state, finds or creates both fragments by tag, hands them the filter and builds the tabs.
 * Selecting a tab only swaps which page is visible. Each menu dialog changes the country or the
 * month, then refreshes the subtitle and calls resetFragments again. Year, month and tab survive
 * recreation through the state bundle, while the country is read from preferences again.
 */
package jp.co.renrirex.playground.stats;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.RegionUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Monthly statistics for one country, opened from the drawer. Two tabs share one container: the
 * players ranked by visits (UserVisitStatsFragment) and the events ranked by duration, plays and
 * users (EventStatsTopFragment). The country and the month are picked from the options menu and
 * passed to both pages; the country is kept in the preferences.
 */
public class PlayStatsTopActivity extends AppCompatActivity {

    /**
     * The tags let onCreate find pages the FragmentManager restored after recreation.
     */
    private static final String TAG_USER_STATS = "user_stats";
    private static final String TAG_EVENT_STATS = "event_stats";

    /**
     * Keys of the saved state; the country is not among them because onCreate reads it from
     * preferences every time.
     */
    private static final String STATE_YEAR = "year";
    private static final String STATE_MONTH = "month";
    private static final String STATE_TAB = "tab";

    /**
     * Tab positions, matching the order in which onCreate adds the tabs.
     */
    private static final int TAB_USERS = 0;
    private static final int TAB_EVENTS = 1;

    // The month list reaches back to January of this year.
    private static final int MIN_YEAR = 2023;

    private TabLayout mTabLayout;
    private UserVisitStatsFragment mUserStatsFragment;
    private EventStatsTopFragment mEventStatsFragment;

    /**
     * A country code used as a Locale region in the subtitle; null or empty leaves the country out
     * of the subtitle.
     */
    private String mCountry;
    private int mYear;
    // 1-based, like the "month" field of the stats documents.
    private int mMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_stats_top);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.stats_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mCountry = RenriRexPreferences.getInstance().getStatsCountry();

        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, so adding 1 gives the 1-based month; MONTH 0, January,
        // becomes 1.
        mMonth = calendar.get(Calendar.MONTH) + 1;
        int tab = TAB_USERS;
        if (savedInstanceState != null) {
            // Saved values override the current month; the fallbacks apply only when a key is
            // absent.
            mYear = savedInstanceState.getInt(STATE_YEAR, mYear);
            mMonth = savedInstanceState.getInt(STATE_MONTH, mMonth);
            tab = savedInstanceState.getInt(STATE_TAB, TAB_USERS);
        }

        FragmentManager fm = getSupportFragmentManager();
        mUserStatsFragment = (UserVisitStatsFragment) fm.findFragmentByTag(TAG_USER_STATS);
        mEventStatsFragment = (EventStatsTopFragment) fm.findFragmentByTag(TAG_EVENT_STATS);
        // New pages are created unless both tags were found.
        if (mUserStatsFragment == null || mEventStatsFragment == null) {
            mUserStatsFragment = new UserVisitStatsFragment();
            mEventStatsFragment = EventStatsTopFragment.newInstance();
            // The pages take their filter values before their views exist; they load on resume.
            resetFragments();
            // commitNow adds both pages synchronously, and the hide call leaves only the selected
            // tab's page visible; a restored tab value of 1 hides the user page.
            fm.beginTransaction()
                    .add(R.id.fragment_container, mUserStatsFragment, TAG_USER_STATS)
                    .add(R.id.fragment_container, mEventStatsFragment, TAG_EVENT_STATS)
                    .hide(tab == TAB_USERS ? mEventStatsFragment : mUserStatsFragment)
                    .commitNow();
        } else {
            // Restored pages have lost their filter values.
            resetFragments();
        }

        mTabLayout = findViewById(R.id.tabs);
        // The second argument selects the tab. The listener is attached only after both tabs are
        // added, so this first selection does not call showPage and the visibility set above
        // stands.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.stats_players), tab == TAB_USERS);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.events), tab == TAB_EVENTS);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        updateActionBarSubtitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_YEAR, mYear);
        outState.putInt(STATE_MONTH, mMonth);
        // The tab is read from the TabLayout because no field tracks it.
        outState.putInt(STATE_TAB, mTabLayout.getSelectedTabPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_play_stats_top, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.item_country) {
            showCountrySelectDialog();
            return true;
        } else if (itemId == R.id.item_month) {
            showMonthSelectDialog();
            return true;
        } else if (itemId == android.R.id.home) {
            // Up finishes the activity instead of navigating to a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one page and hides the other. Both stay added, so each keeps its list and the event
     * page keeps its own tabs.
     */
    private void showPage(int position) {
        // Any position other than TAB_EVENTS shows the user page.
        Fragment shown = (position == TAB_EVENTS) ? mEventStatsFragment : mUserStatsFragment;
        Fragment hidden = (position == TAB_EVENTS) ? mUserStatsFragment : mEventStatsFragment;
        // commit() is asynchronous, unlike the commitNow in onCreate, so the switch takes effect
        // on a later main-thread pass.
        getSupportFragmentManager().beginTransaction()
                .show(shown)
                .hide(hidden)
                .commit();
    }

    /**
     * Passes the country and month to both pages, each with its own list limit from Remote Config.
     * Pages whose views exist reload at once; the others load when they resume.
     */
    private void resetFragments() {
        // This runs on create and after every dialog pick, so the list limits are read from Remote
        // Config each time rather than kept here.
        mUserStatsFragment.reset(mCountry, mYear, mMonth, RemoteConfigUtils.getUserStatsListLimit());
        mUserStatsFragment.loadDataIfNeeded();
        // Resets and reloads every event page already created.
        mEventStatsFragment.reset(mCountry, mYear, mMonth, RemoteConfigUtils.getEventStatsListLimit());
    }

    private void updateActionBarSubtitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // The subtitle reads "<short month> <year>, <country name>", with the month name taken
        // from CalendarUtils for the 1-based month.
        StringBuilder builder = new StringBuilder(monthLabel(mYear, mMonth));
        if (mCountry != null && !mCountry.isEmpty()) {
            // The code becomes a region-only Locale, so the country name is shown in the device's
            // default language.
            builder.append(", ").append(new Locale("", mCountry).getDisplayCountry());
        }
        actionBar.setSubtitle(builder.toString());
    }

    private static String monthLabel(int year, int month) {
        return CalendarUtils.getShortMonthName(month) + " " + year;
    }

    /**
     * Rows are the country names; the chosen country becomes the filter and is saved.
     */
    private void showCountrySelectDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.select_country);

        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        // The rows show the map's keys; a tapped row's key is looked up in the same map again to
        // get its code.
        arrayAdapter.addAll(RegionUtils.getCountryMap().keySet());

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String countryCode = RegionUtils.getCountryMap().get(arrayAdapter.getItem(which));
                // A key with no code leaves the filter, the preferences and the pages unchanged.
                if (countryCode == null) {
                    return;
                }
                // mCountry is set before the subtitle and pages are refreshed because both read
                // it.
                mCountry = countryCode;
                // Saving it here makes the next onCreate start with this country.
                RenriRexPreferences.getInstance().setStatsCountry(countryCode);
                updateActionBarSubtitle();
                resetFragments();
            }
        });
        builder.show();
    }

    /**
     * Rows count down from the current month to January of MIN_YEAR.
     */
    private void showMonthSelectDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.stats_select_month);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // months and the adapter are filled in step, so a tapped row index selects the matching
        // {year, month} pair.
        final List<int[]> months = new ArrayList<>();
        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        // Worked example: starting at month 2 of MIN_YEAR+1 gives months 2 and 1 of that year,
        // then 12 down to 1 of MIN_YEAR, 14 rows in all; the loop ends when the year drops below
        // MIN_YEAR, and a clock set before MIN_YEAR gives an empty list.
        while (year >= MIN_YEAR) {
            months.add(new int[] {year, month});
            arrayAdapter.add(monthLabel(year, month));
            // Pre-decrement: when the month falls to 0, it wraps to December of the previous year.
            if (--month == 0) {
                month = 12;
                year--;
            }
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picked month is not stored in preferences; it outlives recreation only
                // through the state bundle.
                int[] selected = months.get(which);
                mYear = selected[0];
                mMonth = selected[1];
                updateActionBarSubtitle();
                resetFragments();
            }
        });
        builder.show();
    }
}
