/*
 * Lists the team results for one event and category. onCreate reads the event, category and flags
 * from the intent extras, then runs a single Firestore query. When the query succeeds, setupList
 * keeps only finished or cancelled runs that have a start date, sorts them newest first and hands
 * them to TeamResultAdapter. Tapping a row calls onResultSelected, which opens the result through
 * UiUtils. The export menu item is shown only to admins and calls the inherited exportCsv. The two
 * doExport overrides run the team or individual CSV export when all IDs are present. A failed
 * query is only logged, so the list stays unset.
 */
package jp.co.renrirex.playground.map.result.team;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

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

public class TeamResultListActivity extends BaseTeamResultListActivity implements OnTeamResultSelectedListener {
  /**
   * The KEY_ constants are the intent extra names that callers must supply.
   */
  public static final String KEY_EVENT_ID = "key_event_id";
  public static final String KEY_CATEGORY_ID = "key_category_id";
  public static final String KEY_CATEGORY_TYPE = "key_category_type";
  public static final String KEY_CATEGORY_NAME = "key_category_name";
  public static final String KEY_IS_TEST = "key_is_test";
  public static final String KEY_IS_ADMIN = "key_is_admin";
  public static final String KEY_IS_PAID_FEATURE_AVAILABLE = "key_is_paid_feature_available";
  private static final String TAG = "TeamResultListActivity";
  @BindView(R.id.list) RecyclerView mRecyclerView;
  @BindView(R.id.emptyTextView) TextView mEmptyListMessage;
  /**
   * These defaults are overwritten in onCreate. A missing boolean extra also reads as false.
   */
  private boolean mIsTest = false;
  private boolean mIsAdmin = false;
  private boolean mIsPaidFeatureAvailable = false;
  private TeamResultAdapter mAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_team_result_list);
    ButterKnife.bind(TeamResultListActivity.this);

    // The extras bundle must be present. A missing string extra leaves the matching field null.
    Bundle bundle = getIntent().getExtras();
    mEventId = bundle.getString(KEY_EVENT_ID);
    mCategoryId = bundle.getString(KEY_CATEGORY_ID);
    mCategoryType = bundle.getString(KEY_CATEGORY_TYPE);
    mCategoryName = bundle.getString(KEY_CATEGORY_NAME);
    mIsTest = bundle.getBoolean(KEY_IS_TEST);
    mIsAdmin = bundle.getBoolean(KEY_IS_ADMIN);
    mIsPaidFeatureAvailable = bundle.getBoolean(KEY_IS_PAID_FEATURE_AVAILABLE);

    getSupportActionBar().setTitle(R.string.results);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    // The query runs once per creation and not in onStart, so returning to this screen does not
    // fetch new results.
    Query mQuery = getQuery();
    mQuery.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
      @Override
      public void onComplete(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
          setupList(task.getResult().getDocuments());
        } else {
          // On failure nothing is shown. The adapter stays null, and onStart skips the refresh.
          Log.d(TAG, "Error getting documents: ", task.getException());
        }
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Rebinding every row re-runs the like and comment lookups, so the counts refresh after
    // returning from another screen. The check skips the refresh until the first query has filled
    // the list.
    if (null != mAdapter)
      mAdapter.notifyDataSetChanged();
  }

  private void setupList(List<DocumentSnapshot> documents) {
    List<TeamResult> teamResults = new ArrayList<>();
    for (DocumentSnapshot document : documents) {
      // Documents without data are skipped before they are turned into TeamResult objects.
      if (null == document.getData())
        continue;

      // Only finished or cancelled runs with a start date are listed
      TeamResult teamResult = new TeamResult(document);
      // The start-date check also guarantees that the newest-first sort below never calls
      // compareTo on a null date.
      if (("finished".equals(teamResult.status) || "cancelled".equals(teamResult.status)) && null != teamResult.startDate) {
        teamResults.add(teamResult);
      }
    }

    // Newest start date first
    teamResults.sort((TeamResult r1, TeamResult r2) -> r2.startDate.compareTo(r1.startDate));
    mAdapter = new TeamResultAdapter(this, teamResults, this);
    // The divider orientation comes from a throwaway LinearLayoutManager, whose default is
    // vertical, matching the manager set below.
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(TeamResultListActivity.this,
        new LinearLayoutManager(TeamResultListActivity.this).getOrientation());
    mRecyclerView.addItemDecoration(dividerItemDecoration);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(TeamResultListActivity.this));
    mRecyclerView.setAdapter(mAdapter);
  }

  @Override
  public void onDestroy() {
    if (null != mRecyclerView) {
      // Detaching the adapter lets the RecyclerView drop its holders and the adapter's reference
      // to this activity.
      mRecyclerView.setAdapter(null);
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_result_list, menu);
    final MenuItem exportItem = menu.findItem(R.id.export_button);
    // Hiding the item is the only admin gate, because onOptionsItemSelected checks just the item
    // ID before exporting.
    if (!mIsAdmin)
      exportItem.setVisible(false);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.export_button) {
      exportCsv();
      return true;
    } else if (item.getItemId() == android.R.id.home) {
      // Up navigation simply finishes, which returns to whichever activity lies below this one in
      // the stack.
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResultSelected(TeamResult teamResult) {
    // Passes the admin flag along, so the detail screen receives the same permission this list was
    // given.
    UiUtils.checkAndShowTeamResultActivity(this, teamResult, false, mIsAdmin);
  }

  private Query getQuery() {
    // Fetches only the most recently created runs, up to the Remote Config limit. setupList then
    // re-sorts them by start date on the device. Firestore needs a composite index for two
    // equality filters with this orderBy.
    long limit = RemoteConfigUtils.getCategoryActivityListLimit();
    return FirestoreUtils.getTeamActivitiesCollection(mIsTest).whereEqualTo("categoryId", mCategoryId).whereEqualTo("eventId", mEventId).orderBy("createdAt", Query.Direction.DESCENDING).limit(limit);
  }

  @Override
  protected void doExportTeamCsv() {
    // The export runs only when the event, category ID and category type are all set and the
    // activity is not finishing. Otherwise the request is silently ignored.
    if (null != mEventId && null != mCategoryId && null != mCategoryType && !isFinishing()) {
      exportCsvCommon(TeamResultExportUtils::exportResultCsv, "Results", "Results " + mCategoryName);
    }
  }

  @Override
  protected void doExportIndividualCsv() {
    if (null != mEventId && null != mCategoryId && null != mCategoryType && !isFinishing()) {
      // Differs from the team export only in the export function passed to exportCsvCommon. The
      // titles are the same.
      exportCsvCommon(ResultExportUtils::exportResultCsv, "Results", "Results " + mCategoryName);
    }
  }
}
