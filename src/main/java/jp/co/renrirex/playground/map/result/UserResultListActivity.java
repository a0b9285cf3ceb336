/*
 * Lists one user's finished results from the Firestore "activities" collection, newest end date
 * first, and opens a result when a row is tapped. onCreate reads the user id, builds the query
 * from it and gives the query to a UserResultAdapter subclass. That subclass switches between the
 * list and an empty-list message on every data change and shows a toast on errors. startListening
 * is called in onStart and stopListening only in onDestroy, so updates keep arriving while the
 * screen is stopped.
 */
package jp.co.renrirex.playground.map.result;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import java.util.Date;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class UserResultListActivity extends AppCompatActivity implements OnResultSelectedListener{
    private static final String TAG = "UserResultListActivity";

    /**
     * Resolved once when the class loads and shared by every instance; getQuery narrows it down to
     * one user's rows.
     */
    private static final CollectionReference sResultCollection = FirestoreUtils.getRootCollection("activities");

    /**
     * Extra key the caller must set on the launching intent; onCreate reads it from getExtras()
     * without a null check, so the intent must carry extras.
     */
    public static final String KEY_USER_ID = "key_user_id";

    @BindView(R.id.list)
    RecyclerView mRecyclerView;

    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    private String mUserId;

    private UserResultAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_result_list);
        ButterKnife.bind(this);

        // The id must be set before the adapter is built below, because getQuery reads it at that
        // moment and the query keeps that value.
        mUserId = getIntent().getExtras().getString(KEY_USER_ID);

        getSupportActionBar().setTitle(R.string.history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mAdapter = new UserResultAdapter(getQuery(), this) {
            @Override
            protected void onDataChanged() {
                // Zero matching documents, for example a user with no finished results, hides the
                // list and shows the empty message instead.
                if (getItemCount() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyListMessage.setVisibility(View.VISIBLE);
                }else{
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyListMessage.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onError(FirebaseFirestoreException e) {
                Toast.makeText(UserResultListActivity.this, "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                        .show();
            }
        };

        // A new LinearLayoutManager is vertical by default, so the dividers match the vertical
        // manager installed two lines later.
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, new LinearLayoutManager(this).getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen; the event is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mAdapter != null) {
            mAdapter.startListening();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Listening stops and the RecyclerView drops the adapter before super.onDestroy runs.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    public void onResultSelected(DocumentSnapshot resultSnapshot) {
        UiUtils.checkAndShowResultActivity(this, resultSnapshot, false, false);
    }

    private Query getQuery() {
        // The row cap comes from Remote Config; for example, a value of 20 returns at most the 20
        // latest results.
        long categoryListLimit = RemoteConfigUtils.getCategoryActivityListLimit();

        // Only documents whose endDate is after the epoch match, which also leaves out documents
        // without an endDate. Firestore needs the first orderBy on the range-filtered field, so
        // endDate serves both roles, and the equality plus range pair needs a composite index.
        return sResultCollection
                .whereEqualTo("user", mUserId)
                .whereGreaterThan("endDate", new Date(0))
                .orderBy("endDate", Query.Direction.DESCENDING)
                .limit(categoryListLimit);
    }
}
