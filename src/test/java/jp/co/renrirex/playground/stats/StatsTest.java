/*
 * Checks the play statistics screens against stats documents seeded in the store. The drawer's
 * stats screen ranks this month's players and events for the device's country, and a user's page
 * sums that user's runs for this year. Helpers build the stats documents as JSON fragments that
 * are joined into one store. Screens are opened by following the intents each click starts. Under
 * Robolectric's locale the country is us, so entries for jp, other months or last year must be
 * left out.
 */
package jp.co.renrirex.playground.stats;

import static jp.co.renrirex.playground.Screens.clickDrawerItem;
import static jp.co.renrirex.playground.Screens.clickRowWithText;
import static jp.co.renrirex.playground.Screens.drainStarted;
import static jp.co.renrirex.playground.Screens.follow;
import static jp.co.renrirex.playground.Screens.layout;
import static jp.co.renrirex.playground.Screens.nextStarted;
import static jp.co.renrirex.playground.Screens.texts;
import static jp.co.renrirex.playground.TestSupport.freshStore;
import static jp.co.renrirex.playground.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.user.UserActivity;
import jp.co.renrirex.playground.user.UserStatsActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Play statistics from the drawer's Stats and from a user's page, over the monthly stats
 * documents (statsUserPlay, statsEventPlay) that the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    // The app asks for this month's stats of the device's country (en-US under Robolectric).
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Calendar.MONTH counts from 0, so adding 1 gives 1 to 12 as stored in the documents.
     */
    private static final int MONTH = Calendar.getInstance().get(Calendar.MONTH) + 1;

    @Before
    public void setUp() {
        // Clears the cached user before each test so no signed-in state carries over.
        CurrentUserInfo.getInstance().clear();
    }

    /**
     * The month is always this month, while year and country vary to exercise the filters.
     */
    private static String userStats(String id, String userId, int year, String country, long distance,
            long duration, long visits, long plays) {
        return "\"statsUserPlay/" + id + "\": {\"userId\": \"" + userId + "\", \"year\": " + year
                + ", \"month\": " + MONTH + ", \"country\": \"" + country + "\", \"distance\": " + distance
                + ", \"duration\": " + duration + ", \"visitCount\": " + visits + ", \"playCount\": " + plays + "}";
    }

    private static String eventStats(String id, String name, String country, int month, long duration) {
        // The id serves as both document id and eventId; play and user counts are fixed at 3 and 2
        // because the tests only check duration.
        return "\"statsEventPlay/" + id + "\": {\"eventId\": \"" + id + "\", \"eventName\": \"" + name
                + "\", \"year\": " + YEAR + ", \"month\": " + month + ", \"country\": \"" + country
                + "\", \"duration\": " + duration + ", \"playCount\": 3, \"userCount\": 2}";
    }

    /** Hanako played twice this month, once in the US and once in Japan; Taro once in the US. */
    static final String PLAYERS = "{"
            + "\"users/hanako\": {\"displayName\": \"Hanako\"},"
            + "\"users/taro\": {\"displayName\": \"Taro\"},"
            + userStats("hanako-us", "hanako", YEAR, "us", 5200, 3000, 8, 1) + ","
            + userStats("hanako-jp", "hanako", YEAR, "jp", 4100, 2400, 4, 1) + ","
            + userStats("hanako-last-year", "hanako", YEAR - 1, "us", 7000, 3600, 10, 1) + ","
            + userStats("taro-us", "taro", YEAR, "us", 1500, 900, 3, 1)
            + "}";

    private static DrawerActivity start() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();
        // Drains the drawer's own started intents so nextStarted sees the one from the drawer
        // click.
        drainStarted(drawer);
        return drawer;
    }

    private static PlayStatsTopActivity openStats() {
        DrawerActivity drawer = start();
        // Drawer item 4 is the one expected to start PlayStatsTopActivity.
        clickDrawerItem(drawer, 4);
        Intent intent = nextStarted(drawer);
        assertEquals(PlayStatsTopActivity.class.getName(), intent.getComponent().getClassName());
        PlayStatsTopActivity stats = Robolectric.buildActivity(PlayStatsTopActivity.class, intent).setup().get();
        // Settle and layout alternate twice: the first pass lets the stats load, the second lays
        // out rows that appear only after loading.
        settle();
        layout(stats);
        settle();
        layout(stats);
        return stats;
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // follow builds the screen from the intent the last click started; layout then binds its
        // lists.
        T screen = follow(from, type);
        layout(screen);
        return screen;
    }

    /** The list of the stats page shown. */
    private static RecyclerView shownList(View root) {
        // Depth-first search for the first shown view with id recyclerView, so a list on a hidden
        // tab page is skipped.
        if (root.getId() == R.id.recyclerView && root.isShown()) {
            return (RecyclerView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = shownList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no shown list exists; callers assert non-null.
        return null;
    }

    @Test
    public void theStatsOfAPlayerWithTwoRunsAreRankedAndSummedOnTheirPage() throws Exception {
        freshStore(PLAYERS);

        PlayStatsTopActivity stats = openStats();

        // This month's players in the US, by visits: the run in Japan is not counted here.
        RecyclerView players = shownList(stats.findViewById(R.id.fragment_container));
        assertNotNull(players);
        // Ranked by US visits this month: 8 beats 3, so the first player is 1 and the second 2;
        // the jp entry's 4 visits are not added.
        assertEquals(List.of("1", "Hanako", "8", "2", "Taro", "3"), texts(players));

        clickRowWithText(stats, players, "Hanako");
        UserActivity page = open(stats, UserActivity.class);
        // Both runs of this year, in either country; last year's run is left out.
        List<String> shown = texts(page.findViewById(R.id.list));
        // The year total spans both countries: 5200 + 4100 = 9300 m is 9.3km, 3000 + 2400 = 5400 s
        // is 1h 30m, and 1 + 1 plays; last year's 7000 m is excluded.
        assertTrue(shown.toString(), shown.containsAll(List.of("Hanako", "This year",
                "9.3km \u2022 1h 30m \u2022 2plays")));

        clickRowWithText(page, page.findViewById(R.id.list), "This year");
        UserStatsActivity monthly = open(page, UserStatsActivity.class);
        // getShortMonths is indexed from 0, so MONTH - 1 gives this month's label.
        String month = new java.text.DateFormatSymbols(Locale.getDefault()).getShortMonths()[MONTH - 1];
        RecyclerView table = monthly.findViewById(R.id.list);
        // The first four cells are the year row and this month's row; both show 9.30 km because
        // all of this year's runs fall in this month.
        assertEquals(List.of(String.valueOf(YEAR), "9.30 km", month, "9.30 km"), texts(table).subList(0, 4));

        TabLayout tabs = monthly.findViewById(R.id.tabs);
        // The tab at index 3 switches the table to play counts, 1 + 1 = 2 for both the year and
        // the month.
        tabs.getTabAt(3).select();
        settle();
        layout(monthly);
        assertEquals(List.of(String.valueOf(YEAR), "2", month, "2"), texts(table).subList(0, 4));
    }

    @Test
    public void theEventsTabRanksThisMonthsEventsByDurationAndTiesShareARank() throws Exception {
        // Any month other than MONTH, kept in 1 to 12: January uses 2, every other month the one
        // before.
        int otherMonth = MONTH == 1 ? 2 : MONTH - 1;
        freshStore("{"
                + eventStats("hills", "Green Hills Score-O", "us", MONTH, 5400) + ","
                + eventStats("river", "Riverside Sprint", "us", MONTH, 5400) + ","
                + eventStats("castle", "Castle Walk", "us", MONTH, 1800) + ","
                + eventStats("bay", "Bay Rogaine", "jp", MONTH, 9000) + ","
                + eventStats("spring", "Spring Hike", "us", otherMonth, 9000)
                + "}");
        PlayStatsTopActivity stats = openStats();

        TabLayout tabs = stats.findViewById(R.id.tabs);
        // Tab index 1 shows events; settle and layout run twice, as in openStats, for the reload
        // after the switch.
        tabs.getTabAt(1).select();
        settle();
        layout(stats);
        settle();
        layout(stats);

        RecyclerView events = shownList(stats.findViewById(R.id.fragment_container));
        assertNotNull(events);
        // Other countries and months are left out; equal durations share the rank of the first.
        assertEquals(texts(events).toString(), 3, events.getAdapter().getItemCount());
        // Two events tie at 5400 s, so the second shows a blank rank, and the 1800 s event gets
        // rank 3, not 2.
        assertEquals(List.of("1", "", "3"), List.of(cell(events, 0, R.id.rank_text),
                cell(events, 1, R.id.rank_text), cell(events, 2, R.id.rank_text)));
        // Durations render as h:mm:ss: 5400 s is 1:30:00 and 1800 s is 0:30:00.
        assertEquals(List.of("1:30:00", "1:30:00", "0:30:00"), List.of(cell(events, 0, R.id.value_text),
                cell(events, 1, R.id.value_text), cell(events, 2, R.id.value_text)));
        assertEquals("Castle Walk", cell(events, 2, R.id.name_text));
    }

    private static String cell(RecyclerView list, int position, int id) {
        // A position with no bound row gives null, which the assertion reports with the row
        // number.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }
}
