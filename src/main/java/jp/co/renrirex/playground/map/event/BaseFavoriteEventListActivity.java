/*
 * Base screen that lists favorite events in a RecyclerView, either for a user passed in the intent
 * or for the signed-in user. onCreate chooses the user id, sets up the list and creates a
 * FavoriteEventAdapter that shares mEventIds. Subclasses supply reloadData, which runs on every
 * onResume. A selected row opens its event through UiUtils.
 */
package jp.co.renrirex.playground.map.event;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

public abstract class BaseFavoriteEventListActivity extends BaseActivity
    implements FavoriteEventAdapter.OnEventSelectedListener {

    /**
     * Intent extra naming whose favorites to show; it is read only when the intent has extras.
     */
    public static final String KEY_USER_ID = "key_user_id";

    private static final String TAG = "BaseFavoriteEventListActivity";

    @BindView(R.id.eventList) protected RecyclerView mRecyclerView;
    @BindView(R.id.emptyTextView) protected TextView mEmptyListMessage;

    protected String mUserId;
    protected List<String> mEventIds;
    protected FavoriteEventAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_list);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.favorite_events);

        Bundle extras = getIntent().getExtras();
        // Any extras bundle takes this branch, even one without the key, which leaves mUserId
        // null.
        if (extras != null) {
            // 渡されたユーザID
            mUserId = extras.getString(KEY_USER_ID);
        }
        else {
            // 自分のユーザIDを使う
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                mUserId = FirebaseAuth.getInstance().getUid();
            }
            else {
                // Without extras and without a signed-in user there is no user to show, so
                // onCreate throws.
                throw new IllegalArgumentException("Must pass extras");
            }
        }

        DividerItemDecoration dividerItem = new DividerItemDecoration(this,
                new LinearLayoutManager(this).getOrientation());
        mRecyclerView.addItemDecoration(dividerItem);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The same list instance goes to the adapter, so the adapter sees whatever is put into
        // mEventIds.
        mEventIds = new ArrayList<>();
        mAdapter = new FavoriteEventAdapter(this, mEventIds, this, mUserId);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, so the list picks up changes made
        // elsewhere.
        reloadData();
    }

    @Override
    public void onDestroy() {
        if (mRecyclerView != null) {
            // Detaching the adapter drops the RecyclerView's hold on it before the activity is
            // torn down.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen instead of navigating to a parent activity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public abstract void reloadData();

    @Override
    public void onEventSelected(DocumentSnapshot snapshot) {
        UiUtils.checkPermissionsAndShowEventActivity(this, snapshot);
    }
}
