/*
 * onCreate reads the event id and attaches an empty adapter. Every onResume queries again, so the
 * list is rebuilt each time the screen comes back. On success the query fills the adapter and
 * chooses between the list and the empty message. On failure it shows an alert, and a blocking
 * progress HUD covers the load either way.
 */
package jp.co.renrirex.playground.purchase;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.Query;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Arrays;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Play slot purchase history of one event ("key_event_id"): the valid "event" (play limit plan) and
 * "event_ext" (added players) invoices that EventPurchaseActivity stores through
 * PurchaseUtils.createPendingInvoice, newest first, or a message when there are none. Read only.
 */
public class EventPurchaseHistoryActivity extends AppCompatActivity {

    public static final String KEY_EVENT_ID = "key_event_id";

    private String mEventId;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListMessage;
    private EventPurchaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_purchase_history);

        // May be null. reloadData then shows the empty message without querying.
        mEventId = getIntent().getStringExtra(KEY_EVENT_ID);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.play_slot_purchase_history);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mRecyclerView = findViewById(R.id.list);
        mEmptyListMessage = findViewById(R.id.emptyTextView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // No listener: rows only show the invoices.
        mAdapter = new EventPurchaseAdapter(null, null);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so changes made while the
        // screen was hidden appear on return.
        reloadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mRecyclerView != null) {
            // Detaching the adapter lets the RecyclerView release its views before the activity
            // goes away.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    private void reloadData() {
        if (mEventId == null) {
            showList(false);
            return;
        }
        // The HUD cannot be cancelled, so the user waits until the query ends. The always branch
        // dismisses it after success and after failure.
        final KProgressHUD hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false).setDimAmount(0.5f).show();

        // In Firestore, whereIn and equality filters combined with orderBy on another field need a
        // matching composite index. Without one the query fails, and the fail branch shows
        // Firestore's message.
        Query query = FirestoreUtils.getRootCollection("invoices")
                .whereIn("type", Arrays.asList("event", "event_ext"))
                .whereEqualTo("event", mEventId)
                .whereEqualTo("valid", true)
                .orderBy("createdDate", Query.Direction.DESCENDING);
        FirestoreUtils.getDocumentsPromise(query)
                .done(querySnapshot -> {
                    // The whole list is replaced with the new snapshot, so notifyDataSetChanged
                    // redraws every row.
                    mAdapter.setInvoiceSnaps(querySnapshot.getDocuments());
                    mAdapter.notifyDataSetChanged();
                    // An empty result hides the list and shows the message instead.
                    showList(!querySnapshot.getDocuments().isEmpty());
                })
                .fail(e -> UiUtils.showAlertDialog(this, e.getLocalizedMessage()))
                .always((state, resolved, rejected) -> {
                    // No dismiss is attempted once the activity is finishing and its window is
                    // going away.
                    if (!isFinishing()) {
                        hud.dismiss();
                    }
                });
    }

    private void showList(boolean hasItems) {
        // Exactly one of the two views is visible at a time.
        mRecyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        mEmptyListMessage.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    }
}
