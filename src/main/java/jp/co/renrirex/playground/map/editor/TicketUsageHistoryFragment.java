/*
 * Lists the usage history of the admin's current ticket, newest first, from the ticketUsages
 * collection. The fragment builds a TicketUsageAdapter over a query filtered by ticket id and
 * ordered by createdDate descending. It attaches the adapter to a RecyclerView and swaps between
 * the list and an empty-list message as the data changes. Listening starts in onStart and stops in
 * onDestroy or when a new adapter replaces the old one.
 */
package jp.co.renrirex.playground.map.editor;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class TicketUsageHistoryFragment extends BaseAdminFragment {
    public static final String TAG = "TicketUsageHistory";
    /**
     * A single collection reference shared by all instances, used by getQuery.
     */
    private static final CollectionReference sUsageCollection = FirestoreUtils.getRootCollection("ticketUsages");

    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    private String mTicketId;
    private TicketUsageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained. Listening starts in onStart but stops only in onDestroy or
        // when the view is recreated, so the adapter keeps receiving updates while the screen is
        // stopped.
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ticket_usage, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView();
        // The ticket id must be set here, before getQuery is called on the next line, because the
        // query filters on it.
        mTicketId = mAdminActivity.getCurrentTicket().getId();
        // Because the instance is retained, an adapter from a previous view may still be
        // listening, so it is stopped before being replaced.
        if (mAdapter != null) mAdapter.stopListening();
        mAdapter = new TicketUsageAdapter(getQuery()) {
            @Override
            protected void onDataChanged() {
                // Called after each data change: an empty result hides the list and shows the
                // empty message, otherwise the reverse.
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
                // Query errors are shown as a short toast and logged under this fragment's tag.
                // The list itself is left unchanged.
                Toast.makeText(getActivity(), "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TicketUsageHistoryFragment.TAG, e.getLocalizedMessage());
            }
        };
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Draws a vertical divider between rows.
        DividerItemDecoration did = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(did);
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.usage_history);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter exists only once onActivityCreated has run, hence the null check.
        if (mAdapter != null) mAdapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) mAdapter.stopListening();
        super.onDestroy();
    }

    private Query getQuery() {
        // Filtering on ticket with an equality and ordering by createdDate together may need a
        // composite Firestore index.
        return sUsageCollection.whereEqualTo("ticket", mTicketId)
                .orderBy("createdDate", Query.Direction.DESCENDING);
    }
}
