/*
 * Lists groups read from the Firestore "groups" collection, optionally filtered by one country and
 * ordered by member count, and opens a tapped group's detail screen. The RecyclerView and
 * GroupAdapter are built in onViewCreated. Each onResume and each country choice in the filter
 * dialog calls reloadData, which shows a blocking spinner, fetches every document and filters on
 * the client. The chosen country code is kept in mCountryCode and applies to every later reload.
 * Menu items open the country filter, open an empty EditGroupFragment, or go back.
 */
package jp.co.renrirex.playground.map.group;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.RegionUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class GroupListFragment  extends Fragment {

  private static final String TAG = "GroupListFragment";

  @BindView(R.id.list) RecyclerView mRecyclerView;
  @BindView(R.id.emptyTextView) TextView mEmptyListMessage;
  private GroupAdapter mAdapter;

  /**
   * Null means no country filter; the field is set only from the filter dialog.
   */
  private String mCountryCode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // This fragment will handle menu events
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_group_list, vg, false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getActivity().setTitle(getString(R.string.find_groups));

    // set up the RecyclerView
    mRecyclerView.setHasFixedSize(true);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
    ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
    mRecyclerView.setLayoutManager(layoutManager);

    // add divider line
    DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
    mRecyclerView.addItemDecoration(itemDecoration);

    // Tapping a group replaces the content container with GroupFragment for that group id. The
    // transaction goes on the back stack, so Back returns to this list.
    mAdapter = new GroupAdapter(null, new GroupAdapter.OnSelectedListener() {
      @Override
      public void onSelected(Group group) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_fragment, GroupFragment.newInstance(group.getGroupId()))
                .addToBackStack(null)
                .commit();
      }
    });
    mRecyclerView.setAdapter(mAdapter);
  }

  @Override
  public void onDestroyView() {
    // Detaching the adapter releases it and its row views when the view is destroyed while the
    // fragment may stay on the back stack.
    if (mRecyclerView != null) {
      mRecyclerView.setAdapter(null);
    }

    super.onDestroyView();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_group_list, menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.item_filter) {
      showCountrySelectDialog();
      return true;
    } else if (itemId == R.id.item_create) {
      ((GroupTopActivity) getActivity()).setCurrentGroup(null);
      
      // The activity's current group was cleared just above, so the edit screen opens with no
      // group set.
      getActivity().getSupportFragmentManager()
              .beginTransaction()
              .replace(R.id.content_fragment, new EditGroupFragment())
              .addToBackStack(null)
              .commit();
      return true;
    } else if (itemId == android.R.id.home) {
      getActivity().onBackPressed();
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reloading on every resume also refreshes the list after coming back from a screen pushed on
    // the back stack.
    reloadData();
  }

  private void reloadData() {
    FragmentActivity activity = getActivity();
    // Without a live activity there is no context for the spinner, so nothing is fetched.
    if (activity == null || activity.isFinishing()) {
      return;
    }

    // The non-cancellable HUD blocks input until the success or failure handler dismisses it.
    final KProgressHUD hud = KProgressHUD.create(activity)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setDimAmount(0.5f)
            .show();

    FirestoreUtils.getRootCollection("groups").get()
            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
              @Override
              public void onSuccess(QuerySnapshot snapshot) {
                // If the activity finished while the request was in flight, the result is dropped
                // without touching any views.
                if (activity.isFinishing()) {
                  return;
                }
                hud.dismiss();
                List<Group> groups = new ArrayList<>();
                for (DocumentSnapshot document : snapshot.getDocuments()) {
                  // Documents lacking a memberCount field are skipped whatever their country.
                  if (document.getLong("memberCount") == null) {
                    continue;
                  }
                  // The match is exact string equality on the document's country field, so a
                  // document with no country appears only when no filter is set.
                  if (mCountryCode == null || mCountryCode.equals(document.getString("country"))) {
                    groups.add(Group.toObject(document));
                  }
                }

                // sort groups according to member count
                Collections.sort(groups, (o1, o2) -> o2.getMemberCount() - o1.getMemberCount());

                // After the descending sort by member count (for example, counts 5, 12 and 8
                // become 12, 8, 5), an empty result hides the list and shows the empty message
                // instead.
                if (groups.size() == 0) {
                  mEmptyListMessage.setVisibility(View.VISIBLE);
                  mRecyclerView.setVisibility(View.GONE);
                } else {
                  mEmptyListMessage.setVisibility(View.GONE);
                  mRecyclerView.setVisibility(View.VISIBLE);
                }

                // The adapter was created with null groups and receives its data here; the
                // explicit notify redraws the rows.
                mAdapter.setGroups(groups);
                mAdapter.notifyDataSetChanged();
              }
            })
            .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(Exception e) {
                if (activity.isFinishing()) {
                  return;
                }
                hud.dismiss();
                // A failure leaves the current list unchanged and shows the exception message in
                // an alert.
                UiUtils.showAlertDialog(getContext(), getString(R.string.error), e.getMessage());
              }
            });
  }

  private void showCountrySelectDialog() {
    final AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(getContext());
    builder.setTitle(R.string.select);

    final ArrayAdapter arrayAdapter = new ArrayAdapter(getContext(), android.R.layout.select_dialog_item);
    // The dialog shows the country map's keys, and a pick is mapped back to its code below.
    for (String country : RegionUtils.getCountryMap().keySet()) {
      arrayAdapter.add(country);
    }

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String country = (String) arrayAdapter.getItem(which);
        String countryCode = RegionUtils.getCountryMap().get(country);
        // The code is stored before reloadData, so the success handler filters with it. Cancel
        // only dismisses the dialog and leaves the filter as it was.
        mCountryCode = countryCode;
        reloadData();
      }
    });

    builder.show();
  }

}
