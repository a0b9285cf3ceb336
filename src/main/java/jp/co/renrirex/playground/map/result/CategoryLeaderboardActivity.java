package jp.co.renrirex.playground.map.result;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.ResultExportCallback;
import jp.co.renrirex.playground.export.ResultExportUtils;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.SubscriptionUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Leaderboard of one category of an event (individual play), ranked as the leaderboard export
 * ranks it: finished activities by score, highest first, then by time, shortest first; cancelled
 * ones after them in the same order, shown as DNF. Each player, and each positive entry number,
 * appears once, with its best run. The order is the same for every scoring type of the category:
 * on point courses the score is equal and the time decides. Admins can export it as CSV.
 */
public class CategoryLeaderboardActivity extends AppCompatActivity implements OnResultSelectedListener {
    private static final String TAG = "CategoryLeaderboardActivity";

    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_CATEGORY_TYPE = "key_category_type";
    public static final String KEY_CATEGORY_NAME = "key_category_name";
    public static final String KEY_IS_ADMIN = "key_is_admin";
    public static final String KEY_IS_PAID_FEATURE_AVAILABLE = "key_is_paid_feature_available";

    private RecyclerView mRecyclerView;
    private TextView mEmptyListMessage;
    private LeaderboardAdapter mAdapter;

    private String mEventId;
    private String mCategoryId;
    private String mCategoryType;
    private String mCategoryName;
    private boolean mIsAdmin = false;
    private boolean mIsPaidFeatureAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_leaderboard);
        mRecyclerView = findViewById(R.id.list);
        mEmptyListMessage = findViewById(R.id.emptyTextView);

        Bundle extras = getIntent().getExtras();
        mEventId = extras.getString(KEY_EVENT_ID);
        mCategoryId = extras.getString(KEY_CATEGORY_ID);
        mCategoryType = extras.getString(KEY_CATEGORY_TYPE);
        mCategoryName = extras.getString(KEY_CATEGORY_NAME);
        mIsAdmin = extras.getBoolean(KEY_IS_ADMIN);
        mIsPaidFeatureAvailable = extras.getBoolean(KEY_IS_PAID_FEATURE_AVAILABLE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.leaderboard);
            actionBar.setSubtitle(mCategoryName);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadLeaderboard();
    }

    /**
     * The leaderboard only ranks real play, so it reads the public activities collection.
     */
    private Query getQuery(String status) {
        return FirestoreUtils.getActivitiesCollection(false)
                .whereEqualTo("event", mEventId)
                .whereEqualTo("category", mCategoryId)
                .whereEqualTo("status", status)
                .orderBy("score", Query.Direction.DESCENDING)
                .orderBy("duration", Query.Direction.ASCENDING);
    }

    private void loadLeaderboard() {
        getQuery("finished").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> finishedTask) {
                if (!finishedTask.isSuccessful()) {
                    showError(finishedTask.getException());
                    return;
                }
                final List<DocumentSnapshot> finished = finishedTask.getResult().getDocuments();
                getQuery("cancelled").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> cancelledTask) {
                        if (!cancelledTask.isSuccessful()) {
                            showError(cancelledTask.getException());
                            return;
                        }
                        if (isFinishing() || isDestroyed()) return;
                        setupList(rankActivities(finished, cancelledTask.getResult().getDocuments()));
                    }
                });
            }
        });
    }

    /**
     * Finished activities first, then cancelled ones, each list already in ranking order. A
     * player's later (lower) entries are dropped, and so is an entry whose positive entry number
     * was already taken; a player is counted as seen even when their entry is dropped for its
     * number.
     */
    static List<DocumentSnapshot> rankActivities(List<DocumentSnapshot> finished, List<DocumentSnapshot> cancelled) {
        List<DocumentSnapshot> ranked = new ArrayList<>();
        Set<String> userIds = new HashSet<>();
        Set<Long> entryNumbers = new HashSet<>();
        List<DocumentSnapshot> all = new ArrayList<>(finished);
        all.addAll(cancelled);
        for (DocumentSnapshot activity : all) {
            String userId = activity.getString("user");
            if (userId == null || !userIds.add(userId)) {
                continue;
            }
            Long entryNumber = activity.getLong("entryNumber");
            if (entryNumber != null && entryNumber > 0 && !entryNumbers.add(entryNumber)) {
                continue;
            }
            ranked.add(activity);
        }
        return ranked;
    }

    private void setupList(List<DocumentSnapshot> ranked) {
        boolean empty = ranked.isEmpty();
        mRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmptyListMessage.setVisibility(empty ? View.VISIBLE : View.GONE);
        mAdapter = new LeaderboardAdapter(this, ranked, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void showError(Exception e) {
        Log.d(TAG, "Error getting documents: ", e);
        if (isFinishing() || isDestroyed()) return;
        mRecyclerView.setVisibility(View.GONE);
        mEmptyListMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from a result: rebinding fetches the like and comment counts again.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResultSelected(DocumentSnapshot snapshot) {
        UiUtils.checkAndShowResultActivity(this, snapshot, false, mIsAdmin);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_result_list, menu);
        // Export is offered to admins only.
        menu.findItem(R.id.export_button).setVisible(mIsAdmin);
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

    /**
     * Admins of an event with the paid feature export directly; otherwise an active pro plan is
     * needed.
     */
    private void exportCsv() {
        if (mIsAdmin && mIsPaidFeatureAvailable) {
            doExportCsv();
            return;
        }
        SubscriptionUtils.checkProPlanActive(new BooleanCallback() {
            @Override
            public void done(boolean provisioned, Exception error) {
                if (error != null) {
                    UiUtils.showAlertDialog(CategoryLeaderboardActivity.this, error.getLocalizedMessage());
                } else if (!provisioned) {
                    UiUtils.showInfoDialog(CategoryLeaderboardActivity.this, R.string.organizer_subscription_is_necessary);
                } else {
                    doExportCsv();
                }
            }
        });
    }

    private void doExportCsv() {
        if (mEventId == null || mCategoryId == null || mCategoryType == null || isFinishing()) {
            return;
        }
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                .setLabel("Exporting data...")
                .setMaxProgress(100)
                .show();
        hud.setProgress(1);

        ResultExportUtils.exportLeaderboardCsv(this, mEventId, mCategoryId, mCategoryType,
                new ResultExportCallback() {
                    @Override
                    public void onProgress(float progress) {
                        if (!isFinishing() && hud.isShowing()) {
                            hud.setProgress((int) (progress * 100));
                        }
                    }

                    @Override
                    public void onDone(File file, Exception error) {
                        if (!isFinishing() && hud.isShowing()) {
                            hud.dismiss();
                        }
                        if (file == null || error != null) {
                            UiUtils.showAlertDialog(CategoryLeaderboardActivity.this, "Error",
                                    error != null ? error.getMessage() : "error");
                            return;
                        }
                        Uri uri = FileProvider.getUriForFile(CategoryLeaderboardActivity.this,
                                "jp.co.renrirex.playground.fileprovider", file);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/csv");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Leaderboard");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Leaderboard " + mCategoryName);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "Send File"));
                    }
                });
    }
}
