/*
 * Lists results from the sustainedActivities collection for one event and category, ranked by
 * score from highest down, in a RecyclerView under the no-time-limit leaderboard title. The ids
 * come from intent extras, and the query runs once in onCreate. On success
 * SustainedLeaderboardAdapter is built over the documents. On failure only the empty-message view
 * shows. The activity acts as the adapter's selection listener, so tapping a row opens
 * SustainedResultActivity for that result's document and user.
 */
package jp.co.renrirex.playground.map.result;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class SustainedLeaderboardActivity extends AppCompatActivity implements OnResultSelectedListener {
    private static final String TAG = "SustainedLeaderboardActivity";

    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_CATEGORY_ID = "key_category_id";

    @BindView(R.id.emptyTextView) TextView mEmptyListMessage;
    @BindView(R.id.list) RecyclerView mRecyclerView;

    private String mEventId;
    private String mCategoryId;
    private SustainedLeaderboardAdapter mAdapter;

    /**
     * One collection reference is created when the class is initialised and shared by every
     * instance.
     */
    private static final CollectionReference sResultCollection =
            FirestoreUtils.getRootCollection("sustainedActivities");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_result_list);
        ButterKnife.bind(this);
        final Bundle params = getIntent().getExtras();
        // Both ids are used as-is in the query's equality filters.
        mEventId = params.getString(KEY_EVENT_ID);
        mCategoryId = params.getString(KEY_CATEGORY_ID);
        // noinspection ConstantConditions
        getSupportActionBar().setTitle(R.string.leaderboard_no_time_limit);
        // noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // noinspection ConstantConditions
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Single fetch with no live updates, so results added later appear only when the screen is
        // reopened.
        getQuery().get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull final Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mEmptyListMessage.setVisibility(View.GONE);
                            setupList(task.getResult().getDocuments());
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                            mRecyclerView.setVisibility(View.GONE);
                            mEmptyListMessage.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Two equality filters plus an order on a third field; Firestore serves this combination only
     * with a matching composite index.
     */
    private Query getQuery() {
        return sResultCollection
                .whereEqualTo("category", mCategoryId)
                .whereEqualTo("event", mEventId)
                .orderBy("score", Query.Direction.DESCENDING);
    }

    private void setupList(final List<DocumentSnapshot> docs) {
        // The activity is passed both as context and as the OnResultSelectedListener that receives
        // row taps.
        mAdapter = new SustainedLeaderboardAdapter(this, docs, this);
        final DividerItemDecoration decoration = new DividerItemDecoration(
                this, new LinearLayoutManager(this).getOrientation());
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter before destruction releases its hold on the views; the null check
        // covers a view that was never bound.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResultSelected(final DocumentSnapshot document) {
        final Intent intent = new Intent(this, SustainedResultActivity.class);
        // The same key strings as ResultMapActivity's KEY_ACTIVITY_ID and KEY_USER_ID; the user id
        // comes from the result's user field.
        intent.putExtra("key_activity_id", document.getId());
        intent.putExtra("key_user_id", document.getString("user"));
        startActivity(intent);
        // The slide transition is applied only on Android 10 (API 29) and above; older versions
        // use the default animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }
}
