/*
 * Lists the signed-in user's valid invoices from Firestore, newest first, and swaps the list for
 * an empty-message view when there are none. The adapter is built in onActivityCreated from
 * getQuery, starts listening in onStart and stops in onDestroy. Its onDataChanged and onError
 * hooks drive the visibility switch and the error toasts. The instance is retained across
 * configuration changes.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class PurchaseHistoryFragment extends Fragment {

    private static final String TAG = "PurchaseHistoryFragment";
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;
    private UserInvoiceAdapter mAdapter;

    public PurchaseHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the fragment is retained, mAdapter can outlive a recreated view, which is why
        // onActivityCreated stops an existing adapter before replacing it.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_purchase_history, container, false);
        /** Bind Fields **/
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        getView();

        // Stopping the old adapter first keeps two listeners from running on the same query after
        // a view is rebuilt.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
        // getQuery returns null when no user is signed in.
        mAdapter = new UserInvoiceAdapter(getQuery(), null) {
            @Override
            protected void onDataChanged() {
                // Zero items hides the list and shows the empty message; any item reverses that,
                // so exactly one of the two views is visible after each data change.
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
                // Errors are shown as a short toast and also logged under TAG.
                Toast.makeText(getActivity(), "Error:" + e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
                Log.e(TAG, e.getLocalizedMessage());
            }
        };

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.purchase_history);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onActivityCreated runs before onStart, so on the first start the adapter already exists
        // and begins listening here.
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
        // Listening stops only in onDestroy, not onStop, so the query keeps delivering changes
        // while the fragment is stopped.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    // region Private Methods
    private Query getQuery() {
        // getUid is null when nobody is signed in; the method then returns null instead of a
        // query.
        String uid = FirebaseAuth.getInstance().getUid();
        if(uid == null) return null;
        // Keeps only invoices whose user field equals the uid and whose valid flag is true,
        // ordered by createdDate with the newest first.
        return FirestoreUtils.getRootCollection("invoices")
                .whereEqualTo("user",uid)
                .whereEqualTo("valid", true)
                .orderBy("createdDate", Query.Direction.DESCENDING);
    }
    // endregion
}
