/*
 * Shows the events a user has liked. onCreate picks the user, sets up the list and runs one
 * Firestore query on eventLikes; its success callback builds a FavoriteEventAdapter from the liked
 * event ids, or shows the empty message when there are none. A failed query also shows the empty
 * message, plus a toast. Tapping an entry comes back through onEventSelected, which hands the
 * event document to UiUtils, and the Up button finishes the activity.
 */
package jp.co.renrirex.playground.map.event;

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

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class FavoriteEventListActivity extends AppCompatActivity implements FavoriteEventAdapter.OnEventSelectedListener {

    private static final String TAG = "FavoriteEventListActivity";

    /**
     * Intent extra key for the id of the user whose likes are listed.
     */
    public static final String KEY_USER = "key_user";

    private FavoriteEventAdapter mAdapter;
    /**
     * Set once in onCreate before the query is built; both the query filter and the adapter use
     * it.
     */
    private String mUserId;

    @BindView(R.id.eventList)
    RecyclerView mRecyclerView;

    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_list);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.favorite_events);
        // Get user ID from extras, or fall back to the signed-in user
        Bundle extras = getIntent().getExtras();
        // Extras take priority over the signed-in user, so an Intent with extras that lack
        // KEY_USER leaves mUserId null rather than falling back.
        if (extras != null) {
            mUserId = extras.getString(KEY_USER);
        } else {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                // With neither extras nor a signed-in user there is no id to query, so the
                // activity stops with an exception.
                throw new IllegalArgumentException("Must pass extras");
            } else {
                mUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            }
        }

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
            new LinearLayoutManager(this).getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // RecyclerView
        mRecyclerView.setAdapter(mAdapter);

        // Newest likes come first; each like document is read for likedUser, likedDate and the
        // liked event's id under event.
        Query query = FirestoreUtils.getRootCollection("eventLikes")
            .whereEqualTo("likedUser", mUserId)
            .orderBy("likedDate", Query.Direction.DESCENDING);
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snaps) {
                // Keeps the query's order, so the adapter receives event ids from most to least
                // recently liked; a document without an event field adds null.
                List<String> likeEvents = new ArrayList<>();
                for (DocumentSnapshot snap : snaps.getDocuments()) {
                    likeEvents.add(snap.getString("event"));
                }
                if (likeEvents.size() > 0) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyListMessage.setVisibility(View.GONE);
                    // 結果をRecycleViewに表示する
                    mAdapter = new FavoriteEventAdapter(FavoriteEventListActivity.this, likeEvents, FavoriteEventListActivity.this, mUserId);
                    // A new adapter is built on each successful load, with this activity passed
                    // both as the context and as the selection listener.
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyListMessage.setVisibility(View.VISIBLE);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyListMessage.setVisibility(View.VISIBLE);
                Toast.makeText(FavoriteEventListActivity.this, "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // finish closes this screen, but the call still falls through to super so the
                // default handling also runs.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEventSelected(DocumentSnapshot event) {
        // The permission check and the opening of the event screen are left to UiUtils.
        UiUtils.checkPermissionsAndShowEventActivity(this, event);
    }

}
