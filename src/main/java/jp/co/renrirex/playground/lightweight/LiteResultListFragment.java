/*
 * Lists up to 500 liteActivities documents, newest startDate first, optionally narrowed by a user
 * id and/or an event id taken from the fragment arguments. The arguments are read in onCreate, the
 * query and adapter are built once in onCreateView, and the adapter listens for updates only
 * between onStart and onStop. With a user id the screen is titled as a history and rows show event
 * and title. Without one it is titled as results and rows show user information.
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
import jp.co.renrirex.playground.lightweight.model.LiteActivity;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class LiteResultListFragment extends BaseLiteFragment {

    /**
     * Argument keys. Either, both or neither may be set; a missing key leaves its filter off.
     */
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_EVENT_ID = "event_id";

    private RecyclerView recyclerView;
    private LiteResultListAdapter adapter;

    private String mUserId = null;
    private String mEventId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the action bar's up arrow.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            mUserId = args.getString(KEY_USER_ID);
            mEventId = args.getString(KEY_EVENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lite_result_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.recycler_view_gray_divider));
        recyclerView.addItemDecoration(itemDecoration);
        // Must run after onCreate has read the ids, because the query is built from them.
        setupRecyclerView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied each time the fragment comes to the front, including after a
        // detail fragment is popped off the back stack.
        if (mUserId != null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.history);
        } else {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.results);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like Back, which pops this fragment when it sits on the back
            // stack.
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setupRecyclerView() {
        Query collection = FirestoreUtils.getRootCollection("liteActivities");
        Query baseQuery;
        // Filters combine. Both ids give userId == u AND eventId == e; neither gives the whole
        // collection.
        if (mUserId != null) {
            baseQuery = collection.whereEqualTo("userId", mUserId);
        } else {
            baseQuery = collection;
        }
        if (mEventId != null) {
            baseQuery = baseQuery.whereEqualTo("eventId", mEventId);
        }
        // Only the 500 newest matches are fetched; older documents never appear.
        baseQuery = baseQuery.orderBy("startDate", Query.Direction.DESCENDING)
                .limit(500);

        FirestoreRecyclerOptions<LiteActivity> options = new FirestoreRecyclerOptions.Builder<LiteActivity>()
                .setQuery(baseQuery, LiteActivity.class)
                .build();

        // With a user filter every row belongs to the same user, so the rows show event and title
        // instead of user information.
        boolean showUser = mUserId == null;
        adapter = new LiteResultListAdapter(options, showUser);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is created in onCreateView. The null check covers a start with no view
        // created yet.
        if (adapter != null) {
            adapter.startListening();
        }
    }

    @Override
    public void onStop() {
        // Stops the Firestore snapshot listener while the fragment isn't visible; onStart resumes
        // it.
        super.onStop();
        if (adapter != null) {
            adapter.stopListening();
        }
    }
}
