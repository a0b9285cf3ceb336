/*
 * Lists the categories of the admin activity's current event from a live Firestore query ordered
 * by displayOrder. From the list the user can open a category for editing, create a new one,
 * reorder them, or import an XML file into the event. onCreate caches the event snapshot from the
 * activity, and onActivityCreated fetches the "courses" purchase packages. Only after that request
 * settles, with success or failure, does loadData build the adapter, so the adapter gets whatever
 * packages were obtained. Before pushing the next fragment, a selection stores its state in the
 * activity (the current category or the category list), and the paid-feature flag from the
 * arguments is forwarded to the edit and create screens.
 */
package jp.co.renrirex.playground.map.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.revenuecat.purchases.Package;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class AdminCategoryListFragment extends BaseAdminFragment implements
        AdminCategoryAdapter.OnCategorySelectedListener {

    private static final String TAG = "AdminCategoryListFragment";

    /**
     * Shared by all instances; category queries are built beneath the current event's document in
     * this collection.
     */
    private static final CollectionReference sEventCollection = FirestoreUtils.getRootCollection("events");
    /**
     * Request code matched in onActivityResult to recognise the result of the file picker.
     */
    private static final int REQUEST_OPEN_XML_FILE = 1001;

    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    private AdminCategoryAdapter mAdapter;
    private DocumentSnapshot mEventSnapshot;
    /**
     * Stays false unless the arguments carry the flag; it is forwarded unchanged to the edit and
     * create fragments.
     */
    private boolean mPaidFeatureAvailable = false;
    /**
     * Null until the package request succeeds; loadData passes it to the adapter even when it is
     * still null after a failure.
     */
    private List<Package> mPackages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //デバイスの状態変化による再生成の対策
        setRetainInstance(true);

        setHasOptionsMenu(true);

        // Must be set before loadData and getQuery run, because both dereference this snapshot for
        // its type and id.
        mEventSnapshot = mAdminActivity.getCurrentEvent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args != null) {
            mPaidFeatureAvailable = args.getBoolean("key_paid_feature_available");
        }

        View rootView = inflater.inflate(R.layout.fragment_category_list, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Data loading is chained behind the package fetch. The always callback runs loadData on
        // success and on failure alike, so the list still appears when packages can't be fetched,
        // and the error only produces a toast.
        PurchaseUtils.getPackagesPromise("courses")
                .then(new DoneCallback<List<Package>>() {
                    @Override
                    public void onDone(List<Package> packages) {
                        mPackages = packages;
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        UiUtils.showToast(getContext(), error.getLocalizedMessage());
                    }
                })
                .always(new AlwaysCallback<List<Package>, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, List<Package> packages, Exception error) {
                        loadData();
                    }
                });
    }

    /**
     * Stops any previous adapter's listener before replacing it, so two Firestore listeners never
     * feed the same list. It then wires the new adapter into the RecyclerView and starts
     * listening, and passes the event's type string through to the adapter.
     */
    private void loadData() {
        // Setup categories
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
        mAdapter = new AdminCategoryAdapter(getQuery(), mEventSnapshot.getString("type"), this) {
            @Override
            protected void onDataChanged() {
                // Show/hide content if the query returns empty.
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
                // Show a toast on errors
                Toast.makeText(getActivity(),
                        "Error:" + e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        };
        mAdapter.setPackages(mPackages);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.startListening();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(R.string.edit_categories_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_admin_category_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Add and sort consume the item by returning true; import launches the picker and then
        // lets the superclass handle the item.
        if (id == R.id.add_button) {
            pushCreateCategoryFragment();
            return true;
        } else if (id == R.id.import_button) {
            createChooser();
        }else if (id == R.id.sort_button) {
            pushSortCategoryFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start listening for Firestore updates
        if (mAdapter != null) {
            // Resumes Firestore updates when the fragment becomes visible again; before loadData
            // has run, the adapter is null and nothing happens.
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Undoes loadData in reverse: the Firestore listener is stopped first, then the adapter is
        // detached from the list.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }

        if(mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    public void onCategorySelected(DocumentSnapshot categorySnapshot) {
        // The selected category is stored in the activity before the edit screen is pushed, so it
        // is in place when that screen starts.
        mAdminActivity.setCurrentCategory(categorySnapshot);

        Bundle args = new Bundle();
        args.putBoolean("key_paid_feature_available", mPaidFeatureAvailable);

        EditCategoryFragment fragment = new EditCategoryFragment();
        fragment.setArguments(args);

        pushFragment(fragment);
    }

    private void pushCreateCategoryFragment() {
        // Clears any category left from an earlier selection, so the activity holds no current
        // category while the create screen is shown.
        mAdminActivity.setCurrentCategory(null);

        Bundle args = new Bundle();
        args.putBoolean("key_paid_feature_available", mPaidFeatureAvailable);

        CreateCategoryFragment fragment = new CreateCategoryFragment();
        fragment.setArguments(args);

        pushFragment(fragment);
    }

    private void pushSortCategoryFragment() {
        // With no adapter or no items there is nothing to reorder, so the sort screen is not
        // opened.
        if (mAdapter == null) return;
        if(mAdapter.getItemCount() == 0) return;

        List<DocumentSnapshot> snapshots = new ArrayList<>();

        // Copies every loaded category, in its current displayOrder sequence, into the list the
        // activity holds for the sort screen; for example, three items give snapshots at positions
        // 0, 1 and 2.
        for(int i = 0; i < mAdapter.getItemCount(); i++) {
            snapshots.add(mAdapter.getCategorySnapshot(i));
        }

        mAdminActivity.setCurrentCategories(snapshots);
        SortCategoryListFragment fragment = new SortCategoryListFragment();
        pushFragment(fragment);
    }


    /**
     * Categories of the current event, read from its categories subcollection and sorted ascending
     * by displayOrder.
     */
    private Query getQuery() {
        return sEventCollection
                .document(mEventSnapshot.getId())
                .collection("categories")
                .orderBy("displayOrder");
    }


    private void createChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, and CATEGORY_OPENABLE limits the picker to documents that can
        // be opened as streams.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Open an xml file"), REQUEST_OPEN_XML_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, cancelled picks and results without a URI are ignored. A chosen
        // file only brings up a dialog warning that spots will be overwritten, and the import
        // starts only from its positive button.
        if (requestCode == REQUEST_OPEN_XML_FILE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri file = data.getData();
                if (file != null) {
                    UiUtils.createAlertDialogBuilder(mAdminActivity)
                            .setTitle(R.string.caution)
                            .setMessage(R.string.import_iof_xml_spots_will_be_overwritten)
                            .setPositiveButton("Import", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    importXml(file);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            }
        }
    }

    private void importXml(Uri file) {
        // Returns early when the URI is missing or no event is loaded; otherwise the import
        // targets the current event document's reference.
        if (file == null || mEventSnapshot == null) {
            return;
        }

        ImportIofXmlUtils.importXml(this, file, mEventSnapshot.getReference());
    }


}
