/*
 * Lists the signed-in user's groups and moves to the other group screens by replacing the
 * activity's content_fragment and adding a back-stack entry. The adapter starts empty; every
 * onResume sets the title and calls reloadData. reloadData asks GroupUtils.getGroups for the
 * user's groups while a modal progress HUD is shown, drops null entries, sorts the rest by name
 * and passes them to showGroups. showGroups switches between the list and the empty message and
 * hands the list to the adapter. Views and adapter are created in onCreateView and onViewCreated,
 * so reloadData must run after them.
 */
package jp.co.renrirex.playground.map.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * The signed-in user's groups (active memberships), sorted by name. Picking one opens its
 * GroupFragment; the menu leads to the list of all groups and to creating a group. The list is
 * reloaded on every resume, so returning from those screens shows joins, leaves and new groups.
 */
public class MyGroupListFragment extends Fragment {

    /**
     * Null until onCreateView runs; showGroups returns early while it is null.
     */
    private RecyclerView mRecyclerView;
    private TextView mEmptyListMessage;
    /**
     * A new adapter is built by each onViewCreated; showGroups replaces its whole list through
     * setGroups.
     */
    private GroupAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_group_list, container, false);
        mRecyclerView = view.findViewById(R.id.list);
        mEmptyListMessage = view.findViewById(R.id.emptyTextView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // The adapter starts with no groups; the first list comes from reloadData, which onResume
        // calls after the view exists. A tap opens the tapped group's GroupFragment by its id.
        mAdapter = new GroupAdapter(null, group -> showFragment(GroupFragment.newInstance(group.getGroupId())));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            // The next onViewCreated builds a fresh adapter, so the old one is detached from the
            // dying view here.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_my_group_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.item_find_groups) {
            showFragment(new GroupListFragment());
            return true;
        } else if (itemId == R.id.item_create) {
            // A group is created with the current user as its owner, so it needs a signed-in user.
            if (FirebaseAuth.getInstance().getUid() == null) {
                UiUtils.showInfoDialog(getContext(), R.string.login_required);
                return true;
            }
            // EditGroupFragment creates a new group when the activity holds no current group.
            ((GroupTopActivity) getActivity()).setCurrentGroup(null);
            // The cast above requires this fragment to be hosted by GroupTopActivity.
            showFragment(new EditGroupFragment());
            return true;
        } else if (itemId == android.R.id.home) {
            // The up button goes back like the back key and pops the entry that showFragment
            // added.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set here as the screens opened from this one set their own.
        getActivity().setTitle(R.string.groups);
        reloadData();
    }

    /**
     * Because the replacement goes on the back stack, pressing back returns here, and onResume
     * then reloads the list.
     */
    private void showFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_fragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void reloadData() {
        final FragmentActivity activity = getActivity();
        // A detached fragment has no activity; in that case, or while the activity is finishing,
        // no HUD is shown and nothing is loaded.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Nobody signed in: there are no memberships to look up.
        String userId = FirebaseAuth.getInstance().getUid();
        if (userId == null) {
            showGroups(new ArrayList<>());
            return;
        }

        // The HUD cannot be cancelled by the user, so the screen is blocked until the callback
        // dismisses it.
        final KProgressHUD hud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        GroupUtils.getGroups(userId, (groups, memberships, e) -> {
            // getContext and showGroups need an attached fragment, so a callback that arrives
            // after the fragment is removed does nothing.
            if (activity.isFinishing() || !isAdded()) {
                return;
            }
            hud.dismiss();
            if (e != null) {
                // On error the list keeps whatever it showed before.
                UiUtils.showAlertDialog(getContext(), getString(R.string.error), e.getMessage());
                return;
            }
            // A membership may name a group whose document no longer exists; it reads as null.
            List<Group> found = new ArrayList<>();
            for (Group group : groups) {
                if (group != null) {
                    found.add(group);
                }
            }
            // Example: "beta", null and "Alpha" sort to "Alpha", "beta", null.
            Collections.sort(found, (g1, g2) -> compareNames(g1.getName(), g2.getName()));
            showGroups(found);
        });
    }

    /**
     * Case-insensitive; groups without a name go last.
     */
    private static int compareNames(String n1, String n2) {
        // Trace: (null, "a") gives 1, so the unnamed group goes after; ("a", null) gives -1; two
        // nulls give 0.
        if (n1 == null) {
            return n2 == null ? 0 : 1;
        }
        if (n2 == null) {
            return -1;
        }
        return n1.compareToIgnoreCase(n2);
    }

    private void showGroups(List<Group> groups) {
        if (mRecyclerView == null) {
            return;
        }
        // An empty list shows only the message, and a non-empty one only the list.
        if (groups.isEmpty()) {
            mEmptyListMessage.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyListMessage.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        mAdapter.setGroups(groups);
        // The whole list is replaced, so every row is redrawn.
        mAdapter.notifyDataSetChanged();
    }
}
