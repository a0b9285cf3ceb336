/*
 * Admin screen that lists valid invoices of type "play" for the current event, newest first.
 * onCreate takes the event id from the admin activity, and onCreateView binds the list and
 * empty-message views. onActivityCreated builds a SalesHistoryAdapter from getQuery and attaches
 * it to the RecyclerView. onStart starts the adapter's listening and onDestroy stops it. Each time
 * the data changes, the adapter switches between showing the list and showing the empty message.
 */
package jp.co.renrirex.playground.purchase;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.editor.BaseAdminFragment;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class SalesHistoryFragment extends BaseAdminFragment {

    private static final String TAG = "SalesHistoryFragment";

    /**
     * Read once in onCreate; getQuery filters invoices by this value.
     */
    private String mEventId;

    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    private SalesHistoryAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the instance is retained, mAdapter survives activity recreation. This is why
        // onActivityCreated stops any earlier adapter before creating a new one.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mEventId = mAdminActivity.getCurrentEvent().getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Find views
        View view = inflater.inflate(R.layout.fragment_sales_history,
                container,
                false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView();

        // Set up Layout Manager
        RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity());

        // Adapter
        if (mAdapter != null) {
            // Stops the old adapter's listening so that two adapters do not both receive updates
            // after the activity is recreated.
            mAdapter.stopListening();
        }
        // A null listener means tapping a row has no effect.
        mAdapter = new SalesHistoryAdapter(getQuery(), null) {
            @Override
            protected void onDataChanged() {
                // An empty result hides the list and shows the message instead; any items reverse
                // this.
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
                // Query errors appear as a short toast and are also logged.
                Toast.makeText(getActivity(), "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, e.getLocalizedMessage());
            }
        };

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.sales_history);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard covers the case where onStart runs before any adapter exists.
        if (mAdapter != null) {
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Listening is stopped and the adapter detached before the fragment is torn down, so no
        // updates reach a destroyed view.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }

        super.onDestroy();
    }

    private Query getQuery() {
        // Without an event id there is nothing to filter by, so no query is built.
        if (mEventId == null) {
            return null;
        }

        // Equality filters on type, event and valid, combined with ordering by createdDate, need a
        // matching composite index in Firestore.
        return FirestoreUtils.getRootCollection("invoices")
                .whereEqualTo("type", "play")
                .whereEqualTo("event", mEventId)
                .whereEqualTo("valid", true)
                .orderBy("createdDate", Query.Direction.DESCENDING);
    }

}
