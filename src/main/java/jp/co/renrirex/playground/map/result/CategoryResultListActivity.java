/*
 * Lists the result documents of one category within one event and lets admins export them as CSV.
 * onCreate reads the ids and flags from the intent extras before building the adapter, because
 * getQuery uses mCategoryId, mEventId and mIsTest. onStart starts the adapter listening, and
 * onDestroy stops it and detaches it from the list. A tapped row goes to onResultSelected. The
 * export menu item runs exportCsv, which checks access and then calls doExportCsv to write the
 * file and offer it through a share chooser.
 */
package jp.co.renrirex.playground.map.result;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.Date;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.ResultExportCallback;
import jp.co.renrirex.playground.export.ResultExportUtils;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.SubscriptionUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class CategoryResultListActivity extends AppCompatActivity implements OnResultSelectedListener {

    private static final String TAG = "CategoryResultListActivity";

    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_CATEGORY_TYPE = "key_category_type";
    public static final String KEY_CATEGORY_NAME = "key_category_name";
    public static final String KEY_IS_TEST = "key_is_test";
    public static final String KEY_IS_ADMIN = "key_is_admin";
    public static final String KEY_IS_PAID_FEATURE_AVAILABLE = "key_is_paid_feature_available";

    @BindView(R.id.list)
    RecyclerView mRecyclerView;

    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    private CategoryResultAdapter mAdapter;

    private String mEventId;
    private String mCategoryId;
    private String mCategoryType;
    private String mCategoryName;
    private boolean mIsTest = false;
    private boolean mIsAdmin = false;
    private boolean mIsPaidFeatureAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_result_list);
        ButterKnife.bind(this);

        // getExtras is used without a null check, so the starting intent must carry extras. A
        // missing string key leaves its field null, and a missing boolean key gives false.
        Bundle extras = getIntent().getExtras();
        mEventId = extras.getString(KEY_EVENT_ID);
        mCategoryId = extras.getString(KEY_CATEGORY_ID);
        mCategoryType = extras.getString(KEY_CATEGORY_TYPE);
        mCategoryName = extras.getString(KEY_CATEGORY_NAME);
        mIsTest = extras.getBoolean(KEY_IS_TEST);
        mIsAdmin = extras.getBoolean(KEY_IS_ADMIN);
        mIsPaidFeatureAvailable = extras.getBoolean(KEY_IS_PAID_FEATURE_AVAILABLE);

        getSupportActionBar().setTitle(R.string.results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The anonymous subclass shows the empty message instead of the list whenever the adapter
        // holds no items, and turns query errors into a toast.
        mAdapter = new CategoryResultAdapter(this, getQuery(), this) {
            @Override
            protected void onDataChanged() {
                if (getItemCount() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyListMessage.setVisibility(View.VISIBLE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyListMessage.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onError(FirebaseFirestoreException e) {
                Toast.makeText(CategoryResultListActivity.this,
                        "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        // This LinearLayoutManager only supplies the default vertical orientation for the divider.
        // The list gets its own manager below.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                this, new LinearLayoutManager(this).getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_result_list, menu);
        MenuItem exportItem = menu.findItem(R.id.export_button);
        // Only admins see the export item, so exportCsv is reached only by admins through this
        // menu.
        if (!mIsAdmin) {
            exportItem.setVisible(false);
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
    public void onStart() {
        super.onStart();
        // The adapter is created in onCreate, which runs before onStart. notifyDataSetChanged
        // redraws any rows already held.
        if (mAdapter != null) {
            mAdapter.startListening();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Listening is not stopped here. It continues until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The adapter stops listening before it is detached, so no further query updates reach it.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    public void onResultSelected(DocumentSnapshot snapshot) {
        UiUtils.checkAndShowResultActivity(this, snapshot, mIsTest, mIsAdmin);
    }

    /**
     * The greater-than filter on endDate, together with the ordering on it, drops documents that
     * have no endDate. Rows come newest-ending first, capped by the limit from remote config. In
     * Firestore, equality filters combined with a range on another field typically need a
     * composite index.
     */
    private Query getQuery() {
        long listLimit = RemoteConfigUtils.getCategoryActivityListLimit();

        return FirestoreUtils.getActivitiesCollection(mIsTest)
                .whereEqualTo("category", mCategoryId)
                .whereEqualTo("event", mEventId)
                .whereGreaterThan("endDate", new Date(0L))
                .orderBy("endDate", Query.Direction.DESCENDING)
                .limit(listLimit);
    }

    private void exportCsv() {
        // Admins with the paid flag export directly. Everyone else waits for the subscription
        // check: an error shows an alert, an inactive plan shows an info dialog, and an active
        // plan exports. The callback may fire after the activity has finished, which doExportCsv
        // checks.
        if (mIsAdmin && mIsPaidFeatureAvailable) {
            doExportCsv();
        } else {
            SubscriptionUtils.checkProPlanActive(new BooleanCallback() {
                @Override
                public void done(boolean provisioned, Exception error) {
                    if (error != null) {
                        UiUtils.showAlertDialog(CategoryResultListActivity.this, error.getLocalizedMessage());
                    } else if (!provisioned) {
                        UiUtils.showInfoDialog(
                                CategoryResultListActivity.this, R.string.organizer_subscription_is_necessary);
                    } else {
                        doExportCsv();
                    }
                }
            });
        }
    }

    private void doExportCsv() {
        // Without event, category and category type there is nothing to export, and the method
        // returns without any message.
        if (mEventId == null || mCategoryId == null || mCategoryType == null) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                .setLabel("Exporting data...")
                .setMaxProgress(100)
                .show();
        // The progress bar runs from 0 to 100 and is set to 1 so it visibly starts. onProgress
        // scales a 0–1 fraction, so 0.42 becomes 42, and the cast truncates 0.999 to 99.
        hud.setProgress(1);

        ResultExportUtils.exportResultCsv(
                this, mEventId, mCategoryId, mCategoryType,
                new ResultExportCallback() {
                    @Override
                    public void onProgress(float progress) {
                        if (!isFinishing() && hud != null && hud.isShowing()) {
                            hud.setProgress((int) (progress * 100));
                        }
                    }

                    @Override
                    public void onDone(File file, Exception error) {
                        // The progress display is dismissed before either the share chooser or the
                        // error dialog opens.
                        if (!isFinishing() && hud != null && hud.isShowing()) {
                            hud.dismiss();
                        }

                        // Export counts as successful only when a file is returned with no error.
                        // Otherwise the error's message is shown, or "error" when no exception was
                        // given.
                        if (file != null && error == null) {
                            // getUriForFile needs this authority to match a FileProvider
                            // registered for the app. The read-permission flag lets the chosen app
                            // open the resulting content URI.
                            Uri uri = FileProvider.getUriForFile(
                                    CategoryResultListActivity.this,
                                    "jp.co.renrirex.playground.fileprovider",
                                    file);

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/csv");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Results");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Results " + mCategoryName);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(shareIntent, "Send File"));
                        } else {
                            String errorMessage = "error";
                            if (error != null) {
                                errorMessage = error.getMessage();
                            }
                            UiUtils.showAlertDialog(CategoryResultListActivity.this,
                                    "Error", errorMessage);
                        }
                    }
                });
    }

}
