/*
 * Admin screen that lists the passcodes of the ticket the admin activity currently holds. Once the
 * activity exists, the ticket snapshot is read from it and handed to the list adapter. Choosing a
 * row stores the chosen code on the activity, or null for a new one, and opens the
 * purchase-passcode screen; the menu's history item opens the usage history. refresh re-fetches
 * the ticket document and pushes the new snapshot to both the adapter and the activity.
 */
package jp.co.renrirex.playground.map.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class AdminTicketFragment extends BaseAdminFragment implements AdminPasscodeAdapter.OnSelectedListener {
    public static final String TAG = "AdminTicketFragment";

    private static final CollectionReference sTicketCollection = FirestoreUtils.getRootCollection("tickets");

    @BindView(R.id.list) RecyclerView mRecyclerView;

    private DocumentSnapshot mTicketSnap;
    private AdminPasscodeAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the snapshot and adapter across configuration changes, and
        // the options menu is needed for the history action.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ticket, container, false);
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only this reference is used later, by refresh, to reach the ticket document; the adapter
        // gets its own snapshot from the activity.
        mTicketSnap = mAdminActivity.getCurrentTicket();

        mAdapter = new AdminPasscodeAdapter(mAdminActivity.getCurrentTicket(), this);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        // The action bar title is set again on each resume. The host must be an AppCompatActivity
        // with a support action bar, or this throws.
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.passcodes);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_admin_ticket, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_history) {
            pushFragment(new TicketUsageHistoryFragment(), "TicketUsageHistory");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelected(String code) {
        // The code is stored on the activity before the next fragment is pushed; null means a new
        // passcode is being created.
        mAdminActivity.setCurrentPasscode(code);

        pushFragment(new PurchasePasscodeFragment(), "PurchasePasscodeFragment");
    }

    public void refresh() {
        // This does nothing until onActivityCreated has stored a ticket.
        if (mTicketSnap == null) return;

        showProgressHud();
        mTicketSnap.getReference().get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot snapshot) {
                // The progress indicator is hidden in both the success and the failure handlers.
                hideProgressHud();
                mAdapter.setTicket(snapshot);
                mAdminActivity.setCurrentTicket(snapshot);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                hideProgressHud();
                UiUtils.showAlertDialog(mAdminActivity, "Failed to refresh data.");
            }
        });
    }
}
