/*
 * Shows a leaderboard of team results for one event category. onCreate reads the event, category
 * and permission flags from the launching intent and runs a single Firestore query. setupList then
 * filters and ranks the returned documents and hands them to TeamLeaderboardAdapter, with this
 * activity as its row-tap listener. Tapping a row opens the result detail, and the admin-only
 * export menu item enters the base class's CSV export flow with a team or an individual exporter.
 */
package jp.co.renrirex.playground.map.result.team;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.ResultExportUtils;
import jp.co.renrirex.playground.export.TeamResultExportUtils;
import jp.co.renrirex.playground.map.model.TeamResult;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class TeamLeaderboardActivity extends BaseTeamResultListActivity implements OnTeamResultSelectedListener {
    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_CATEGORY_TYPE = "key_category_type";
    public static final String KEY_CATEGORY_NAME = "key_category_name";
    public static final String KEY_IS_ADMIN = "key_is_admin";
    public static final String KEY_IS_PAID_FEATURE_AVAILABLE = "key_is_paid_feature_available";
    private static final String TAG = "TeamLeaderboardActivity";
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;
    private TeamLeaderboardAdapter mAdapter;
    private boolean mIsAdmin = false;
    private boolean mIsPaidFeatureAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_team_leaderboard);
        ButterKnife.bind(this);

        // The launching intent must carry extras. A missing string key leaves its field null, and
        // a null event, category id or category type makes every later export return silently.
        final Bundle extras = getIntent().getExtras();
        mEventId = extras.getString(KEY_EVENT_ID);
        mCategoryId = extras.getString(KEY_CATEGORY_ID);
        mCategoryType = extras.getString(KEY_CATEGORY_TYPE);
        mCategoryName = extras.getString(KEY_CATEGORY_NAME);
        mIsAdmin = extras.getBoolean(KEY_IS_ADMIN);
        mIsPaidFeatureAvailable = extras.getBoolean(KEY_IS_PAID_FEATURE_AVAILABLE);

        final ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setTitle(R.string.leaderboard);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The query runs once per creation. On failure the error is only logged and no adapter is
        // set, so the list stays empty.
        getQuery().get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            setupList(task.getResult().getDocuments());
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebinds every visible row when the screen comes back to the foreground, which reruns
        // each row's like and comment lookups.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setupList(List<DocumentSnapshot> docs) {
        final List<TeamResult> results = new ArrayList<>();

        for (final DocumentSnapshot doc : docs) {
            // Only finished or cancelled results that have a start date are kept, because the
            // adapter formats startDate for every row.
            if (doc.getData() == null) continue;

            final TeamResult result = new TeamResult(doc);
            if ("finished".equals(result.status)
                    || "cancelled".equals(result.status)) {
                if (result.startDate != null) {
                    results.add(result);
                }
            }
        }

        // sort by score
        results.sort((o1, o2) -> {
            int score1 = o1.score;
            int score2 = o2.score;

            // Sorts by score, highest first, then by shorter duration on ties. A cancelled result
            // loses 100000000 points: a finished 40 pt result and a cancelled 90 pt one compare as
            // 40 against 90 - 100000000, so the finished one comes first. The adapter's rank
            // numbering depends on this order.
            if (!"finished".equals(o1.status)) {
                score1 -= 100000000;
            }
            if (!"finished".equals(o2.status)) {
                score2 -= 100000000;
            }

            if (score1 != score2) {
                return score2 - score1;
            } else {
                return o1.duration - o2.duration;
            }
        });

        mAdapter = new TeamLeaderboardAdapter(TeamLeaderboardActivity.this, results, this);

        // The divider takes its orientation from a throwaway LinearLayoutManager, which is
        // vertical by default, matching the layout manager set below.
        final DividerItemDecoration verticalDecoration = new DividerItemDecoration(this, new LinearLayoutManager(this).getOrientation());
        mRecyclerView.addItemDecoration(verticalDecoration);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        // Removing the adapter clears the RecyclerView's rows before the activity is torn down.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_result_list, menu);

        // Export is offered only when the launching intent marked the user as admin.
        final MenuItem it = menu.findItem(R.id.export_button);
        if (!mIsAdmin) {
            it.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.export_button) {
            exportCsv();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResultSelected(TeamResult teamResult) {
        // goto result detail
        UiUtils.checkAndShowTeamResultActivity(this, teamResult, false, mIsAdmin);
    }

    /**
     * Fetches the newest team activities for this category and event, up to the remote-configured
     * limit, ordered by creation time. Ranking by score happens afterwards in setupList, so only
     * results inside that newest window can appear.
     */
    private Query getQuery() {
        final long limit = RemoteConfigUtils.getCategoryActivityListLimit();

        return FirestoreUtils.getTeamActivitiesCollection(false)
                .whereEqualTo("categoryId", mCategoryId)
                .whereEqualTo("eventId", mEventId)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(limit);
    }

    @Override
    protected void doExportTeamCsv() {
        // The guard repeats exportCsvCommon's own check. Team export passes TeamResultExportUtils
        // and individual export passes ResultExportUtils. Both share the subject Leaderboard and a
        // text made of Leaderboard followed by the category name.
        if (mEventId == null || mCategoryId == null || mCategoryType == null || isFinishing()) return;

        exportCsvCommon(TeamResultExportUtils::exportLeaderboardCsv, "Leaderboard", "Leaderboard " + mCategoryName);
    }

    @Override
    protected void doExportIndividualCsv() {
        if (mEventId == null || mCategoryId == null || mCategoryType == null || isFinishing()) return;

        exportCsvCommon(ResultExportUtils::exportLeaderboardCsv, "Leaderboard", "Leaderboard " + mCategoryName);
    }
}
