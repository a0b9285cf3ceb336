/*
 * Shows a searchable list of public events that updates as the user types, waiting until input
 * pauses before searching. Each text change restarts a 400 ms timer on mHandler, and when it
 * fires, updateList sends the trimmed text to the "tokenizeText" cloud function. The tokens that
 * come back become equality filters on the "events" collection. Matching documents are filtered
 * once more on the client, then copied into mEventSnaps, the list given to EventAdapter, followed
 * by notifyDataSetChanged. Tapping a row goes to onEventSelected.
 */
package jp.co.renrirex.playground.map.event;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CloudFunctionsUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class EventSearchFragment extends Fragment
        implements EventAdapter.OnEventSelectedListener {

    @BindView(R.id.search)
    EditText mEditView;

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    /**
     * Created once in onActivityCreated and passed to the adapter; later updates change this same
     * list in place instead of replacing it.
     */
    private List<DocumentSnapshot> mEventSnaps;
    private EventAdapter mAdapter;

    /**
     * The no-argument Handler posts to the looper of the thread that builds the fragment, so the
     * delayed search runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mLoadEventsRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the search if the bound EditText field is null.
            if (mEditView == null) {
                return;
            }
            updateList(mEditView.getText().toString());
        }
    };

    public static EventSearchFragment newInstance() {
        return new EventSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu below gets called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item from the options menu, so no menu actions show while this search
        // screen is visible.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_search, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mEventSnaps = new ArrayList<>();
        mAdapter = new EventAdapter(getActivity(), mEventSnaps, this, true);
        mRecyclerView.setAdapter(mAdapter);

        // The listener is added only after mEventSnaps and mAdapter exist, because any keystroke
        // can lead to updateList, which uses both.
        mEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 入力が止まってから検索する
                mHandler.removeCallbacks(mLoadEventsRunnable);
                // Removing the pending runnable first makes each keystroke restart the delay. For
                // example, typing "abc" with gaps under 400 ms gives one search, 400 ms after the
                // "c".
                mHandler.postDelayed(mLoadEventsRunnable, 400);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            // Detaches the adapter when the view is torn down, so the RecyclerView stops holding a
            // reference to it.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    private void updateList(String text) {
        // The empty check looks at the raw text and the length check at the trimmed text. "a" or "
        // a " (one trimmed character) clears the list without a request, while " ab " is searched
        // as "ab".
        if (TextUtils.isEmpty(text) || text.trim().length() < 2) {
            mEventSnaps.clear();
            mAdapter.notifyDataSetChanged();
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("text", text.trim());
        CloudFunctionsUtils.callFunctionPromise("tokenizeText", data)
            .then(new DonePipe<Object, QuerySnapshot, Exception, Void>() {
                @Override
                public Promise<QuerySnapshot, Exception, Void> pipeDone(Object result) {
                    // The function result is treated as a list of search tokens. An empty list is
                    // turned into a rejected promise, which goes to the fail callback and clears
                    // the list.
                    List<String> tokens = (List<String>) result;
                    if (tokens.size() == 0) {
                        return new DeferredObject<QuerySnapshot, Exception, Void>()
                                .reject(new Exception("No search tokens")).promise();
                    }
                    // The cap of 200 applies before the group filter in onDone, so fewer than 200
                    // rows may be shown.
                    Query query = FirestoreUtils.getRootCollection("events")
                            .whereEqualTo("public", true)
                            .limit(200);
                    for (String token : tokens) {
                        // Each token adds another equality filter on the searchTokens map, so a
                        // document must contain every token. Tokens ["tokyo","run"] require both
                        // searchTokens.tokyo and searchTokens.run to be true.
                        query = query.whereEqualTo("searchTokens." + token, true);
                    }
                    return FirestoreUtils.getDocumentsPromise(query);
                }
            })
            .done(new DoneCallback<QuerySnapshot>() {
                @Override
                public void onDone(QuerySnapshot querySnapshot) {
                    mEventSnaps.clear();
                    List<DocumentSnapshot> eventSnaps = new ArrayList<>();
                    for (DocumentSnapshot eventSnap : querySnapshot.getDocuments()) {
                        // グループメンバー限定のイベントは除去
                        String groupId = eventSnap.getString("groupId");
                        Boolean groupMemberOnly = eventSnap.getBoolean("groupMemberOnly");
                        // An event is kept unless it has a groupId and groupMemberOnly is exactly
                        // true; a missing flag counts as false. Example: groupId "g1" with flag
                        // true is dropped, and "g1" with no flag is kept.
                        if (TextUtils.isEmpty(groupId) || !Boolean.TRUE.equals(groupMemberOnly)) {
                            eventSnaps.add(eventSnap);
                        }
                    }
                    mEventSnaps.addAll(eventSnaps);
                    mAdapter.notifyDataSetChanged();
                }
            })
            .fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception exception) {
                    // Any failure, from tokenizing or from the query, empties the list instead of
                    // keeping results from an earlier search.
                    mEventSnaps.clear();
                    mAdapter.notifyDataSetChanged();
                }
            })
            .always(new AlwaysCallback<QuerySnapshot, Exception>() {
                @Override
                public void onAlways(Promise.State state, QuerySnapshot querySnapshot,
                                     Exception exception) {
            }
        });
    }

    @Override
    public void onEventSelected(DocumentSnapshot eventSnap) {
        UiUtils.checkPermissionsAndShowEventActivity(getActivity(), eventSnap);
    }

}
