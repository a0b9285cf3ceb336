/*
 * Shows a vertical list of Firestore documents returned by a query that subclasses build, with a
 * loading message while the query runs. reset stores the country, year, month and limit and
 * empties the list. loadDataIfNeeded, called from onResume or by a host, runs refresh only when
 * the list exists and is empty. refresh fills the list it shares with the adapter from
 * createAdapter, and ignores replies from any request that a later refresh has superseded.
 */
package jp.co.renrirex.playground.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

public abstract class BasePlayStatsFragment extends Fragment {

    @BindView(R.id.loadingTextView) TextView mLoadingMessage;
    @BindView(R.id.recyclerView) RecyclerView mRecyclerView;
    private BasePlayStatsAdapter mAdapter;

    protected String mCountry;
    protected int mYear;
    protected int mMonth;
    protected int mListLimit;

    /**
     * Created in onCreateView and handed to the adapter, so it stays null until the view exists;
     * refresh and the adapter both work on this one list object, so it must be changed in place
     * rather than replaced.
     */
    private List<DocumentSnapshot> mStatsList;
    /**
     * Counts refresh calls; each request captures its own number to tell later whether it is still
     * the latest one.
     */
    private int mRequestId;

    public BasePlayStatsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stats_list, container, false);
        ButterKnife.bind(this, rootView);

        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(manager);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Each new view gets a fresh empty list, so a recreated view starts empty and the next
        // onResume loads it again.
        mAdapter = createAdapter(mStatsList = new ArrayList<>());

        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // mAdapter outlives the view, and detaching it makes the RecyclerView unregister its
        // observer from the adapter, so the adapter no longer keeps the old view reachable.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadDataIfNeeded();
    }

    /**
     * Before onCreateView the list is null, so only the fields change and the load waits for
     * onResume; after it, clearing the list makes the next loadDataIfNeeded refetch.
     */
    public void reset(String country, int year, int month, int listLimit) {
        mCountry = country;
        mYear = year;
        mMonth = month;
        mListLimit = listLimit;
        if (mStatsList != null) {
            mStatsList.clear();
        }
    }

    public void loadDataIfNeeded() {
        // An empty query result also leaves the list empty, so the query reruns on each later
        // call, for example on every onResume.
        if (mStatsList != null && mStatsList.size() == 0) {
            refresh();
        }
    }

    /**
     * 表示を更新する
     */
    public void refresh() {
        // Needs onCreateView to have run, because it uses the list and the bound views directly.
        mStatsList.clear();
        mLoadingMessage.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        Query query = getQuery();
        // Null means the parameters are not complete yet; both views stay hidden and no request is
        // made.
        if (query == null) {
            return;
        }
        // 読み込み中を表示
        mLoadingMessage.setVisibility(View.VISIBLE);
        // Example: two refresh calls get ids 1 and 2; if the first reply arrives last, 1 != 2 and
        // it is dropped, so it cannot append its rows to the newer list.
        final int requestId = ++mRequestId;
        query.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot documentSnapshots) {
                        if (requestId != mRequestId) {
                            return;
                        }
                        // Rows are appended to the list that was cleared at the start of this
                        // refresh.
                        mStatsList.addAll(documentSnapshots.getDocuments());
                        if (mStatsList.size() > 0) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mRecyclerView.setVisibility(View.GONE);
                        }
                        // 読み込み中を非表示
                        mLoadingMessage.setVisibility(View.GONE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // 読み込み中を非表示
                        mLoadingMessage.setVisibility(View.GONE);
                        // On failure the error text is shown in an alert, and the list stays
                        // empty.
                        UiUtils.showAlertDialog(getContext(), e.getLocalizedMessage());
                    }
                });
    }

    private void pushFragment(DocumentSnapshot document) {

    }

    protected abstract BasePlayStatsAdapter createAdapter(List<DocumentSnapshot> dataset);
    protected abstract Query getQuery();
}
