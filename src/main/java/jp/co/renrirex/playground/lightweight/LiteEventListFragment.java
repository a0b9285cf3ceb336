/*
 * Shows the public lite events as a list that follows a live Firestore query. onCreateView builds
 * the RecyclerView and then calls setupRecyclerView, which creates the adapter from the query.
 * onStart and onStop start and stop that adapter's listening, so they only do anything once
 * onCreateView has run. onResume sets the action bar title, and the home/up item hands control
 * back to the activity.
 */
package jp.co.renrirex.playground.lightweight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.Query;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.model.LiteEvent;
import jp.co.renrirex.playground.util.FirestoreUtils;

/**
 * The public lite events (liteEvents with public == true), latest start date first. Tapping an
 * event is handled by LiteEventListAdapter, which opens that event's result list.
 */
public class LiteEventListFragment extends BaseLiteFragment {

    /**
     * Assigned in onCreateView before setupRecyclerView runs, because setupRecyclerView attaches
     * the adapter to it.
     */
    private RecyclerView recyclerView;
    /**
     * Stays null until onCreateView has run, which is why onStart and onStop check it before use.
     */
    private LiteEventListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the home/up item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lite_event_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Vertical dividers match the vertical LinearLayoutManager set just above.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.recycler_view_gray_divider));
        recyclerView.addItemDecoration(itemDecoration);
        // Must come after recyclerView is assigned, since setupRecyclerView calls setAdapter on
        // it.
        setupRecyclerView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.events);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            // Returning true marks the item as handled, so the super call is skipped.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Events with the same ymdStart are ordered by ymdEnd, latest first. limit(500) caps the list,
     * so events beyond the first 500 in this order are never shown.
     */
    private void setupRecyclerView() {
        // Same ordering as the event pickers of LiteTopFragment and LiteResultFragment.
        Query query = FirestoreUtils.getRootCollection("liteEvents")
                .whereEqualTo("public", true)
                .orderBy("ymdStart", Query.Direction.DESCENDING)
                .orderBy("ymdEnd", Query.Direction.DESCENDING)
                .limit(500);

        // Each document is mapped to a LiteEvent by class, which relies on that class's
        // no-argument constructor and bean accessors.
        FirestoreRecyclerOptions<LiteEvent> options = new FirestoreRecyclerOptions.Builder<LiteEvent>()
                .setQuery(query, LiteEvent.class)
                .build();

        adapter = new LiteEventListAdapter(options);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // startListening attaches the query listener, and the adapter then updates the list as
        // documents change; onStop detaches it.
        if (adapter != null) {
            adapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.stopListening();
        }
    }
}
