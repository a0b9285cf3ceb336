/*
 * Shows one group's screen: a header with the group's details and the viewer's membership, above a
 * list of entries for members, published events, recommended events and, for owners or managers,
 * event management. The group id comes from newInstance's arguments. Each onResume reloads the
 * group document and then fetches the viewer's membership and refreshes the comment badge, so
 * mGroup and mMyMembership are filled asynchronously and can be null before that. Those two fields
 * decide what the header shows, which menu items appear, and whether list taps and comment access
 * are allowed, while join, request, cancel and leave write the membership through GroupUtils.
 */
package jp.co.renrirex.playground.map.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.comment.CommentListActivity;
import jp.co.renrirex.playground.map.editor.AdminActivity;
import jp.co.renrirex.playground.map.event.EventListActivity;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.QrCodeFragment;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import jp.co.renrirex.playground.util.recyclerview.RecyclerViewUtils;

public class GroupFragment extends Fragment implements GroupItemAdapter.OnItemSelectedListener {

    /**
     * Key under which newInstance stores the group id and onCreate reads it back.
     */
    private static final String ARG_GROUP_ID = "groupId";

    @BindView(R.id.list)
    RecyclerView mRecyclerView;

    private GroupHeaderView mHeaderView;
    /**
     * Group document id, set only from the arguments in onCreate and used for every Firestore
     * lookup, intent extra and the share code string.
     */
    private String mGroupId;
    /**
     * Loaded group; null until the first successful read in refreshData, so the code that uses it
     * checks for null first.
     */
    private Group mGroup;
    /**
     * Viewer's membership in this group; null both before refreshMembership answers and when the
     * viewer has none, and joinButtonAction treats null as not a member.
     */
    private Membership mMyMembership;
    private GroupItemAdapter mAdapter;
    /**
     * Wraps mAdapter so the GroupHeaderView can be placed above the list items through
     * RecyclerViewUtils in initSubViews.
     */
    private HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;

    public GroupFragment() {
    }

    /**
     * Putting the id in the arguments bundle lets the system recreate the fragment with the same
     * group.
     */
    public static GroupFragment newInstance(String groupId) {
        GroupFragment fragment = new GroupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGroupId = getArguments().getString(ARG_GROUP_ID);
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        ButterKnife.bind(this, view);

        initSubViews();

        return view;
    }

    private void initSubViews() {
        Context context = getContext();

        // RecyclerView
        List<String> items = new ArrayList<>();
        // Starting list of four entries, where index 1 is an empty string used as a separator row;
        // refreshMembership rebuilds this same list and may append two more, and onItemSelected
        // relies on these positions.
        items.add(getString(R.string.members));
        items.add("");
        items.add(getString(R.string.published_group_events));
        items.add(getString(R.string.group_recommended_events));
        mAdapter = new GroupItemAdapter(items, this);
        // Tells the RecyclerView that adapter changes do not change its own size.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mHeaderAndFooterRecyclerViewAdapter = new HeaderAndFooterRecyclerViewAdapter(mAdapter);
        mRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);

        // The header's join button goes to joinButtonAction and its comment icon goes to
        // showComments.
        mHeaderView = new GroupHeaderView(context);
        mHeaderView.setButtonClickListener(view -> joinButtonAction());
        mHeaderView.setCommentClickListener(view -> showComments());
        RecyclerViewUtils.setHeaderView(mRecyclerView, mHeaderView);
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter drops the destroyed RecyclerView's hold on the adapters, which
        // this fragment keeps as fields after its view is gone.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_group, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Leave is shown only to an active member and Edit only to an owner or manager, and both
        // stay hidden while mMyMembership is null; refreshMembership calls invalidateOptionsMenu
        // so this runs again once the membership arrives.
        MenuItem leaveItem = menu.findItem(R.id.item_leave);
        if (leaveItem != null) {
            leaveItem.setVisible(mMyMembership != null && mMyMembership.isActive());
        }

        MenuItem editItem = menu.findItem(R.id.item_edit);
        if (editItem != null) {
            editItem.setVisible(mMyMembership != null && mMyMembership.isOwnerOrManager());
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Share opens QrCodeFragment with the group name as title (null if the group is not loaded
        // yet), a QR string built by appending mGroupId to the app's group view prefix, and a
        // note; it is added to the back stack so back returns here.
        if (itemId == R.id.item_share) {
            Fragment fragment = new QrCodeFragment();
            Bundle args = new Bundle();
            args.putString("key_title", mGroup != null ? mGroup.getName() : null);
            args.putString("key_qr_string", "renrirex://group/view/" + mGroupId);
            args.putString("key_note",
                    getString(R.string.read_qr_code_to_display_group));
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_fragment, fragment)
                    .addToBackStack(null)
                    .commit();
            return true;
        } else if (itemId == R.id.item_leave) {
            leaveGroup();
            return true;
        } else if (itemId == R.id.item_edit) {
            // Edit needs the loaded group, which is handed to the host activity before
            // EditGroupFragment replaces this fragment; the host must be GroupTopActivity for the
            // cast to work, and with mGroup still null the item falls through to the superclass.
            if (mGroup != null) {
                ((GroupTopActivity) getActivity()).setCurrentGroup(mGroup);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_fragment, new EditGroupFragment())
                        .addToBackStack(null)
                        .commit();
                return true;
            }
        } else if (itemId == android.R.id.home) {
            // The toolbar home arrow acts as back.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume brings the screen up to date after returning from the screens
        // opened here.
        refreshData();
    }

    /**
     * Reads the group document once. Only on success does it set mGroup, the activity title and
     * the header, and only then start refreshMembership and refreshCommentBadge, so both run with
     * mGroup set; no failure listener is attached, so a failed read leaves the previous state.
     */
    private void refreshData() {
        FirestoreUtils.getRootCollection("groups")
                .document(mGroupId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        mGroup = Group.toObject(documentSnapshot);
                        // The activity can be gone when the read finishes, so the title is set
                        // only while the fragment is attached.
                        if (getActivity() != null) {
                            getActivity().setTitle(mGroup.getName());
                        }
                        mHeaderView.setGroup(mGroup);
                        refreshMembership();
                        refreshCommentBadge();
                    }
                });
    }

    /**
     * Fetches the viewer's membership for this group by the Firebase Auth uid, then updates the
     * header, the options menu and the list in that order.
     */
    private void refreshMembership() {
        GroupUtils.getMembership(mGroupId, FirebaseAuth.getInstance().getUid(),
                new ObjectCallback<Membership>() {
                    @Override
                    public void done(Membership membership, Exception e) {
                        Context context = getContext();
                        // A null context means the fragment is no longer attached, so the result
                        // is dropped before any UI work.
                        if (context == null) {
                            return;
                        }

                        if (e != null) {
                            UiUtils.showAlertDialog(context, e.getMessage());
                            return;
                        }

                        mMyMembership = membership;
                        mHeaderView.setMembership(mMyMembership);
                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }

                        // Rebuilds the list from scratch: the same four entries for everyone, plus
                        // for owners or managers a second separator at index 4 and the management
                        // entry at index 5, matching the positions onItemSelected checks.
                        List<String> items = new ArrayList<>();
                        items.add(context.getString(R.string.members));
                        items.add("");
                        items.add(context.getString(R.string.published_group_events));
                        items.add(getString(R.string.group_recommended_events));
                        if (mMyMembership != null && mMyMembership.isOwnerOrManager()) {
                            items.add("");
                            items.add(context.getString(R.string.manage_group_events));
                        }
                        mAdapter.setItems(items);

                        // The members row at index 0 shows the group's member count as its
                        // subitem; for example, a count of 12 becomes the text 12.
                        mAdapter.setSubitemAt(0, "" + mGroup.getMemberCount());
                        // The pending-request badge on the members row is shown only to owners or
                        // managers, and only when MembershipListener reports more than zero
                        // pending memberships for this group; for other viewers the badge is not
                        // set here.
                        if (mMyMembership != null && mMyMembership.isOwnerOrManager()) {
                            int numberOfPendingMemberships = MembershipListener.getInstance()
                                    .getNumberOfPendingMemberships(mGroupId);
                            if (numberOfPendingMemberships > 0) {
                                mAdapter.setBadgeVisibilityAt(0, true);
                            } else {
                                mAdapter.setBadgeVisibilityAt(0, false);
                            }
                        }
                    }
                });
    }

    private void refreshCommentBadge() {
        // Badge state comes from GroupCommentListener's record of unread comments for this group;
        // showComments calls this again after marking the comments read.
        boolean hasUnreadComments = GroupCommentListener.getInstance().hasUnreadComments(mGroupId);
        if (hasUnreadComments) {
            mHeaderView.setBadgeVisibible(true);
        } else {
            mHeaderView.setBadgeVisibible(false);
        }
    }

    /**
     * Positions follow the list built in initSubViews and refreshMembership: 0 is members, 1 and 4
     * are separators with no action, 2 is published events, 3 is recommended events and 5 is
     * management.
     */
    @Override
    public void onItemSelected(int position) {
        // Members, Published Group Events, Recommended Group Events
        if (position == 0 || position == 2 || position == 3) {
            // Members-only gate: when the group is not loaded yet or requires approval, rows 0, 2
            // and 3 are blocked unless the viewer is an active member, while for a loaded open
            // group anyone may open them.
            if (mGroup == null || mGroup.isApprovalOnly()) {
                if (mMyMembership == null || !mMyMembership.isActive()) {
                    UiUtils.showInfoDialog(getContext(),
                            R.string.this_feature_is_for_group_members_only);
                    return;
                }
            }
        }

        // The member list replaces this fragment and goes on the back stack, so back returns to
        // the group screen.
        if (position == 0) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_fragment, GroupMemberListFragment.newInstance(mGroupId))
                    .addToBackStack(null)
                    .commit();
        } else if (position == 1) {
            // <separator>
        } else if (position == 2) {
            Intent intent = new Intent(getActivity(), EventListActivity.class);
            ArrayList<String> groupIds = new ArrayList<>();
            groupIds.add(mGroupId);
            // EventListActivity takes a list of group ids; here the list holds only this group's
            // id.
            intent.putStringArrayListExtra("key_group_id_list", groupIds);
            startActivity(intent);

            // The slide transition is applied only on Android 10 (API 29) and later; older
            // versions use the default animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left);
            }
        } else if (position == 3) {
            Intent intent = new Intent(getActivity(), GroupFavoriteEventListActivity.class);
            intent.putExtra("key_group_id", mGroupId);
            startActivity(intent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left);
            }
        } else if (position == 4) {
            // <separator>
        } else if (position == 5) {
            // Manage Group Events
            manageGroupEvents();
        }
    }

    /**
     * Only an owner or manager of a loaded group gets the dialog; anyone else gets nothing, with
     * no message.
     */
    private void manageGroupEvents() {
        if (mGroup == null || mMyMembership == null
                || !mMyMembership.isOwnerOrManager()) {
            return;
        }

        final String groupEventsLabel = getString(R.string.group_events);
        final String recommendedLabel = getString(R.string.group_recommended_events);
        final String cancelLabel = getString(R.string.cancel);

        // Three choices are offered. The click handler compares the chosen label with the first
        // two, so Cancel starts nothing and the dialog just closes; this works only while those
        // three strings differ.
        List<String> implementedItems = new ArrayList<>();
        implementedItems.add(groupEventsLabel);
        implementedItems.add(recommendedLabel);
        implementedItems.add(cancelLabel);
        final String[] items = implementedItems.toArray(new String[0]);

        UiUtils.createAlertDialogBuilder(getActivity())
                .setTitle(R.string.manage_group_events)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the index of the tapped entry in items.
                        String actionName = items[which];
                        Intent intent = null;
                        if (groupEventsLabel.equals(actionName)) {
                            intent = new Intent(getActivity(), AdminActivity.class);
                            intent.putExtra("key_group_id", mGroupId);
                            // AdminActivity receives the group's two plan flags along with its id.
                            intent.putExtra("key_group_unlimited_users", mGroup.isUnlimitedUsers());
                            intent.putExtra("key_group_paid_feature_unlocked",
                                    mGroup.isPaidFeatureUnlocked());
                        } else if (recommendedLabel.equals(actionName)) {
                            intent = new Intent(getActivity(),
                                    GroupFavoriteEventListActivity.class);
                            intent.putExtra("key_group_id", mGroupId);
                            // key_is_admin set to true separates this entry from the plain row 3
                            // tap, which opens the same activity without the flag.
                            intent.putExtra("key_is_admin", true);
                        }
                        if (intent != null) {
                            startActivity(intent);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Does nothing without a membership and refuses an owner with a message; any other member must
     * confirm before the membership is deleted.
     */
    private void leaveGroup() {
        if (mMyMembership == null) {
            return;
        } else if ("owner".equals(mMyMembership.getRole())) {
            UiUtils.showAlertDialog(getContext(), getString(R.string.group_owner_cannot_leave));
            return;
        }

        UiUtils.createAlertDialogBuilder(getActivity())
                .setTitle(R.string.leave_group)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        GroupUtils.deleteMembership(mGroupId, FirebaseAuth.getInstance().getUid(),
                                new BooleanCallback() {
                                    @Override
                                    public void done(boolean success, Exception e) {
                                        if (e != null) {
                                            UiUtils.showAlertDialog(getContext(), e.getMessage());
                                            return;
                                        }
                                        // On success the screen is left through back navigation
                                        // rather than refreshed.
                                        getActivity().onBackPressed();
                                    }
                                });
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Branches on the current membership. With none, an unidentified user is told to log in, an
     * approval-only group gets a pending request, and an open group or one not loaded yet gets an
     * active membership straight away. A pending membership offers to cancel, while active and
     * rejected do nothing.
     */
    private void joinButtonAction() {
        if (mMyMembership == null) {
            if (!CurrentUserInfo.getInstance().isIdentified()) {
                UiUtils.showInfoDialog(getContext(), getString(R.string.info),
                        getString(R.string.login_required));
            } else if (mGroup != null && mGroup.isApprovalOnly()) {
                requestJoinAction();
            } else {
                joinAction();
            }
        } else if ("active".equals(mMyMembership.getStatus())) {
            // no-op
        } else if ("pending".equals(mMyMembership.getStatus())) {
            cancelJoinAction();
        } else if ("rejected".equals(mMyMembership.getStatus())) {
            // no-op
        }
    }

    /**
     * Stores the created membership and redraws the header from it; the list and menu are not
     * rebuilt until the next refreshMembership.
     */
    private void requestJoinAction() {
        GroupUtils.createPendingMembership(mGroupId, FirebaseAuth.getInstance().getUid(),
                new ObjectCallback<Membership>() {
                    @Override
                    public void done(Membership membership, Exception e) {
                        if (e != null) {
                            UiUtils.showAlertDialog(getContext(), e.getMessage());
                            return;
                        }
                        mMyMembership = membership;
                        mHeaderView.setMembership(mMyMembership);
                    }
                });
    }

    /**
     * Same as requestJoinAction, except the membership is created as active; the list and menu
     * wait for the next refresh.
     */
    private void joinAction() {
        GroupUtils.createActiveMembership(mGroupId, FirebaseAuth.getInstance().getUid(),
                new ObjectCallback<Membership>() {
                    @Override
                    public void done(Membership membership, Exception e) {
                        if (e != null) {
                            UiUtils.showAlertDialog(getContext(), e.getMessage());
                            return;
                        }
                        mMyMembership = membership;
                        mHeaderView.setMembership(mMyMembership);
                    }
                });
    }

    /**
     * Asks for confirmation first, then deletes the pending membership.
     */
    private void cancelJoinAction() {
        UiUtils.createAlertDialogBuilder(getActivity())
                .setTitle(R.string.cancel_request)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        GroupUtils.deleteMembership(mGroupId, FirebaseAuth.getInstance().getUid(),
                                new BooleanCallback() {
                                    @Override
                                    public void done(boolean success, Exception e) {
                                        if (e != null) {
                                            UiUtils.showAlertDialog(getContext(), e.getMessage());
                                            return;
                                        }
                                        // Clearing the field makes the header show the join button
                                        // again and lets the next join tap create a new
                                        // membership.
                                        mMyMembership = null;
                                        mHeaderView.setMembership(mMyMembership);
                                    }
                                });
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Comments are for active members only. The comment list is opened with the group document's
     * path as its parent.
     */
    private void showComments() {
        if (mMyMembership == null || !mMyMembership.isActive()) {
            UiUtils.showInfoDialog(getContext(), R.string.this_feature_is_for_group_members_only);
            return;
        }

        DocumentReference parentDocRef = FirestoreUtils.getRootCollection("groups")
                .document(mGroupId);
        Intent intent = new Intent(getContext(), CommentListActivity.class);
        intent.putExtra("key_parent_path", parentDocRef.getPath());
        startActivity(intent);
        // The read date is updated as soon as the list opens, so the badge refresh right after
        // hides it.
        GroupCommentListener.updateGroupCommentReadDate(mGroupId);
        refreshCommentBadge();
    }
}
