/*
 * Loads one user's play statistics from the Firestore "statsUserPlay" collection, sums them into
 * monthly totals, and shows them as a list grouped by year, with one tab per metric. onCreate
 * binds the views and fixes the month range from January 2023 to the current month. It then sets
 * up the tabs and the grouped adapter and starts the query. When the query completes, initData
 * fills the four per-month maps and refreshTable builds the list. A tab change only re-runs
 * refreshTable against the maps already built, and formatValue formats each number according to
 * the selected tab.
 */
package jp.co.renrirex.playground.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.xwray.groupie.GroupieAdapter;
import com.xwray.groupie.Section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class UserStatsActivity extends AppCompatActivity {
    public static final String KEY_USER_ID = "key_user_id";

    private static final String TAG = "UserStatsActivity";

    // インデックス一覧
    private static final int INDEX_DISTANCE = 0;         // 移動距離
    /**
     * Together with INDEX_DISTANCE above, these values follow the order in which onCreate adds the
     * tabs, so a tab's position selects the metric directly.
     */
    private static final int INDEX_DURATION = 1;         // 所要時間
    private static final int INDEX_VISIT_COUNT = 2;      // 訪問回数
    private static final int INDEX_PLAY_COUNT = 3;       // プレイ回数

    @BindView(R.id.tabs) TabLayout mTabLayout;
    @BindView(R.id.list) RecyclerView mRecyclerView;

    private GroupieAdapter mGroupAdapter;
    /**
     * Raw documents from the query; null until the query succeeds, and findStats treats null as no
     * documents.
     */
    private List<DocumentSnapshot> mStatsList;

    private String mUserId;

    /**
     * Inclusive range of months shown, with 1-based month numbers; the maximum is the current
     * month at creation, and both initData and refreshTable walk exactly this range.
     */
    int mMaxYear;
    int mMaxMonth;
    int mMinYear;
    int mMinMonth;
    /**
     * Position of the selected tab; both refreshTable and formatValue branch on it.
     */
    int mCurrentDisplayIndex;

    /**
     * Totals keyed by year and month as a six-digit string, for example March 2024 → "202403";
     * filled once by initData.
     */
    Map<String, Long> mDistanceByYearMonth;
    Map<String, Long> mDurationByYearMonth;
    Map<String, Long> mVisitCountByYearMonth;
    Map<String, Long> mPlayCountByYearMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_stats);
        ButterKnife.bind(this);

        // アクションバータイトル設定
        getSupportActionBar().setTitle(R.string.user_stats);

        // アクションバー アップ アイコンを表示
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // アップ アイコン領域をクリックしたときのイベントが飛んでくるようにする
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final Intent intent = getIntent();
        // The launching intent must carry extras; this id limits the query below to this user's
        // documents.
        mUserId = intent.getExtras().getString(KEY_USER_ID);

        Calendar calendar = Calendar.getInstance();
        mMaxYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to match the 1-based months used in the
        // keys and compared against the documents' month field.
        mMaxMonth = calendar.get(Calendar.MONTH) + 1;
        mMinYear = 2023;
        mMinMonth = 1;
        mCurrentDisplayIndex = 0;

        mDistanceByYearMonth = new HashMap<>();
        mDurationByYearMonth = new HashMap<>();
        mVisitCountByYearMonth = new HashMap<>();
        mPlayCountByYearMonth = new HashMap<>();

        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rank_distance));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rank_duration));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rank_visit_count));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rank_play_count));

        // Selecting a tab records its position and rebuilds the list from the cached maps; no new
        // query is made.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mCurrentDisplayIndex = tab.getPosition();
                refreshTable();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mGroupAdapter = new GroupieAdapter();
        // The grid takes its span count and per-item span sizes from the Groupie adapter, so
        // headers and rows lay out as the adapter defines.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, mGroupAdapter.getSpanCount());
        layoutManager.setSpanSizeLookup(mGroupAdapter.getSpanSizeLookup());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mGroupAdapter);

        Query query = FirestoreUtils.getRootCollection("statsUserPlay").whereEqualTo("userId", mUserId);
        // The query runs asynchronously; on failure the maps stay empty and the error message is
        // shown in a dialog.
        FirestoreUtils.getDocumentsPromise(query)
                .then(new DoneCallback<QuerySnapshot>() {
                    @Override
                    public void onDone(QuerySnapshot result) {
                        // initData must run before refreshTable, because refreshTable reads only
                        // the aggregated maps.
                        mStatsList = result.getDocuments();
                        initData();
                        refreshTable();
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showAlertDialog(UserStatsActivity.this, e.getLocalizedMessage());
                    }
            });
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter lets the RecyclerView drop its item views while the activity is
        // destroyed.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow closes this screen; the event is still passed on to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For each month in range, collects that month's documents through findStats and adds up each
     * field, skipping missing ones. A month with no documents still gets an entry of 0. Example:
     * two documents for 2024-03 with distance 1200 and 800 give "202403" → 2000.
     */
    private void initData() {
        for (int y = mMinYear; y <= mMaxYear; y++) {
            // Only the first year starts at mMinMonth and only the last year stops at mMaxMonth;
            // if they are the same year, both limits apply.
            final int firstMonth = (y == mMinYear) ? mMinMonth : 1;
            final int lastMonth = (y == mMaxYear) ? mMaxMonth : 12;
            for (int m = firstMonth; m <= lastMonth; m++) {
                long distance = 0;
                long duration = 0;
                long visitCount = 0;
                long playCount = 0;

                final List<DocumentSnapshot> stats = findStats(y, m);
                for (DocumentSnapshot stat : stats) {
                    final Long d        = stat.getLong("distance");      // 移動距離
                    final Long du       = stat.getLong("duration");      // 所要時間
                    final Long v        = stat.getLong("visitCount");    // 訪問カウント
                    final Long p        = stat.getLong("playCount");     // プレイカウント
                    if (d != null) distance += d;
                    if (du != null) duration += du;
                    if (v != null) visitCount += v;
                    if (p != null) playCount += p;
                }

                final String key = String.format(Locale.US, "%04d%02d", y, m);

                mDistanceByYearMonth.put(key, distance);
                mDurationByYearMonth.put(key, duration);
                mVisitCountByYearMonth.put(key, visitCount);
                mPlayCountByYearMonth.put(key, playCount);
            }
        }
    }

    /**
     * Clears and rebuilds the whole list, newest year first. Each year is a Section whose rows run
     * from its last month down to its first. For example, in May 2024 it shows 2024 (May to
     * January), then 2023 (December to January).
     */
    private void refreshTable() {
        mGroupAdapter.clear();

        for (int y = mMaxYear; y >= mMinYear; y--) {
            final UserStatsSectionHeaderItem headerItem = new UserStatsSectionHeaderItem(y + "");
            final Section section = new Section(headerItem);
            final int firstMonth = (y == mMinYear) ? mMinMonth : 1;
            final int lastMonth = (y == mMaxYear) ? mMaxMonth : 12;
            long total = 0;
            for (int m = lastMonth; m >= firstMonth; m--) {
                final String key = String.format(Locale.US, "%04d%02d", y, m);
                // A missing key leaves value null, which is shown as 0 and adds nothing to the
                // total.
                Long value = null;
                if (mCurrentDisplayIndex == INDEX_DISTANCE) {
                    value = mDistanceByYearMonth.get(key);
                } else if (mCurrentDisplayIndex == INDEX_DURATION) {
                    value = mDurationByYearMonth.get(key);
                } else if (mCurrentDisplayIndex == INDEX_VISIT_COUNT) {
                    value = mVisitCountByYearMonth.get(key);
                } else if (mCurrentDisplayIndex == INDEX_PLAY_COUNT) {
                    value = mPlayCountByYearMonth.get(key);
                }
                // Month labels follow the device locale, while numbers are formatted with
                // Locale.US.
                final String label = CalendarUtils.getShortMonthName(m, Locale.getDefault());
                section.add(new UserStatsRowItem(label, formatValue(value)));

                if (value != null) {
                    total += value;
                }
            }
            // The subtitle is set only after every row has been counted, so it shows the year's
            // sum of the selected metric.
            headerItem.setSubtitle(formatValue(total));
            mGroupAdapter.add(section);
        }
        mGroupAdapter.notifyDataSetChanged();
    }

    /**
     * Treats null as 0, so months without data still show a formatted zero.
     */
    private String formatValue(Long value) {
        final long valueP = (value != null) ? value : 0;
        return formatValue(valueP);
    }

    /**
     * Distance is divided by 1000 and shown with two decimals (12340 → "12.34 km"); duration goes
     * through MathUtils.stringifySecondCount; both counts are shown as plain integers.
     */
    private String formatValue(long value) {
        String str = null;
        if (mCurrentDisplayIndex == INDEX_DISTANCE) {
            str = String.format(Locale.US, "%.02f km", value / 1000.0);
        } else if (mCurrentDisplayIndex == INDEX_DURATION) {
            str = MathUtils.stringifySecondCount(value);
        } else if (mCurrentDisplayIndex == INDEX_VISIT_COUNT) {
            str = value + "";
        } else if (mCurrentDisplayIndex == INDEX_PLAY_COUNT) {
            str = value + "";
        }
        return str;
    }

    /**
     * Scans every fetched document for matching year and month fields; a document missing either
     * field is never matched, and a null mStatsList yields an empty list.
     */
    private List<DocumentSnapshot> findStats(int year, int month) {
        final List<DocumentSnapshot> list = new ArrayList<>();
        if (mStatsList != null) {
            for (DocumentSnapshot snapshot : mStatsList) {
                final Long y = snapshot.getLong("year");
                final Long m = snapshot.getLong("month");
                if ((y != null) && (m != null) && (y.intValue() == year) && (m.intValue() == month)) {
                    list.add(snapshot);
                }
            }
        }
        return list;
    }

}
