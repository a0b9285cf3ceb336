/*
 * Shows a group's memberships in three lists (pending, active and rejected) and lets the signed-in
 * user act on a tapped row. Each onResume calls refreshData, which loads the group document and
 * then its memberships. It sorts the memberships by status into three lists that back three
 * adapters, records the current user's own membership, and calls updateUi to decide which sections
 * appear. A tap goes through onSelected to a handler for that status, which loads the user
 * document and shows an action dialog. Each action calls GroupUtils and then either reloads
 * through refreshData or shows the error message.
 */
package jp.co.renrirex.playground.map.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.user.UserActivity;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Registered as the listener of all three MembershipAdapter instances, so taps from every list
 * arrive at the single onSelected method.
 */
public class GroupMemberListFragment extends Fragment implements MembershipAdapter.OnSelectedListener {

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_GROUP_ID = "groupId";

    /**
     * Filled by ButterKnife.bind in onCreateView. The three headers and the pending and rejected
     * lists are shown only when updateUi's permission test passes.
     */
    @BindView(R.id.pendingListHeader) TextView mPendingText;
    @BindView(R.id.pendingList) RecyclerView mPendingRecyclerView;
    @BindView(R.id.activeListHeader) TextView mActiveText;
    @BindView(R.id.activeList) RecyclerView mActiveRecyclerView;
    @BindView(R.id.rejectedListHeader) TextView mRejectedText;
    @BindView(R.id.rejectedList) RecyclerView mRejectedRecyclerView;

    /**
     * Set from the group document in refreshData and stays null until the first load succeeds.
     * Every permission check treats null as no permission.
     */
    private Group mGroup;
    private String mGroupId;
    /**
     * The row whose user id equals the signed-in FirebaseAuth uid. It is reset to null at the
     * start of each refresh, so handlers that require it return early while a load is in flight.
     */
    private Membership mMyMembership;

    /**
     * Each list is shared by reference with the adapter built over it in onViewCreated.
     * refreshData therefore clears and refills the lists in place; assigning a new list would
     * leave the adapter showing the old one.
     */
    private List<Membership> mPendingMemberships;
    private List<Membership> mActiveMemberships;
    private List<Membership> mRejectedMemberships;
    private MembershipAdapter mPendingAdapter;
    private MembershipAdapter mActiveAdapter;
    private MembershipAdapter mRejectedAdapter;

    /**
     * Passes the group id through the arguments bundle rather than a field, so the id is still
     * available when the framework re-creates the fragment from its saved state.
     */
    public static GroupMemberListFragment newInstance(String groupId) {
        GroupMemberListFragment fragment = new GroupMemberListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor. Callers use
     * newInstance so that the group id argument is set.
     */
    public GroupMemberListFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mGroupId stays null and the later Firestore lookups have no group id.
        if (getArguments() != null) {
            mGroupId = getArguments().getString(ARG_GROUP_ID);
        }
        // Needed for onOptionsItemSelected to receive the toolbar home button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = view.getContext();

        // getActivity() is dereferenced here without a null check; while a view is being created
        // the fragment is attached.
        getActivity().setTitle(getString(R.string.members));

        // The lists and adapters are created here because refreshData, reached from onResume after
        // this method, clears these lists and would fail on null.
        mPendingMemberships = new ArrayList<>();
        mActiveMemberships = new ArrayList<>();
        mRejectedMemberships = new ArrayList<>();
        // A single divider decoration instance is added to all three RecyclerViews.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);

        mPendingAdapter = new MembershipAdapter(mPendingMemberships, this);
        // The lists grow and shrink on every refresh, so no fixed size is declared.
        mPendingRecyclerView.setHasFixedSize(false);
        mPendingRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mPendingRecyclerView.addItemDecoration(dividerItemDecoration);
        mPendingRecyclerView.setAdapter(mPendingAdapter);

        mActiveAdapter = new MembershipAdapter(mActiveMemberships, this);
        mActiveRecyclerView.setHasFixedSize(false);
        mActiveRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mActiveRecyclerView.addItemDecoration(dividerItemDecoration);
        mActiveRecyclerView.setAdapter(mActiveAdapter);

        mRejectedAdapter = new MembershipAdapter(mRejectedMemberships, this);
        mRejectedRecyclerView.setHasFixedSize(false);
        mRejectedRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRejectedRecyclerView.addItemDecoration(dividerItemDecoration);
        mRejectedRecyclerView.setAdapter(mRejectedAdapter);
    }

    /**
     * Detaches the adapters before the fragment is destroyed. The null checks cover the case where
     * the view was never created, so the bound fields were never set.
     */
    @Override
    public void onDestroy() {
        if (mPendingRecyclerView != null) {
            mPendingRecyclerView.setAdapter(null);
        }
        if (mActiveRecyclerView != null) {
            mActiveRecyclerView.setAdapter(null);
        }
        if (mRejectedRecyclerView != null) {
            mRejectedRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (up) button behaves like back; all other items go to the default handling.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_group_member_list, container, false);
        // Binds the annotated fields to views inside root, which onViewCreated then configures.
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means the lists are current again after returning from
        // UserActivity or another screen.
        refreshData();
    }

    /**
     * Guard: no HUD or Firestore request is started when the fragment is detached or its activity
     * is closing.
     */
    private void refreshData() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Non-cancellable, dimmed spinner that blocks the screen until the always callback
        // dismisses it after success or failure.
        final KProgressHUD hud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        // State is cleared before loading so that memberships from the previous load cannot remain
        // in the lists or act as the user's own membership.
        mMyMembership = null;
        mPendingMemberships.clear();
        mActiveMemberships.clear();
        mRejectedMemberships.clear();

        DocumentReference groupDocRf = FirestoreUtils.getRootCollection("groups").document(mGroupId);
        // Two chained loads. pipeDone turns the resolved group snapshot into the membership
        // promise, so a rejection at either stage reaches the same fail callback, and the always
        // callback runs once for the whole chain.
        FirestoreUtils.getDocumentPromise(groupDocRf).then(new DonePipe<DocumentSnapshot, List<Membership>, Exception, Void>() {
            @Override
            public Promise<List<Membership>, Exception, Void> pipeDone(DocumentSnapshot result) {
                Group group = Group.toObject(result);
                // mGroup is stored before memberships are fetched, so it is already set when
                // onDone calls updateUi.
                mGroup = group;
                return GroupUtils.getMembershipsPromise(mGroupId, null);
            }
        })
        .then(new DoneCallback<List<Membership>>() {
            @Override
            public void onDone(List<Membership> result) {
                // Memberships whose status is not one of the three strings are left out of all
                // lists but can still become mMyMembership. Example: a row with status "active"
                // whose user id matches the signed-in uid goes into mActiveMemberships and is also
                // stored as mMyMembership.
                for (Membership membership : result) {
                    if ("active".equals(membership.getStatus())) {
                        mActiveMemberships.add(membership);
                    } else if ("pending".equals(membership.getStatus())) {
                        mPendingMemberships.add(membership);
                    } else if ("rejected".equals(membership.getStatus())) {
                        mRejectedMemberships.add(membership);
                    }
                    // When nobody is signed in, getUid gives null, no row matches, and
                    // mMyMembership stays null, which hides the management sections.
                    if (membership.getUserId().equals(FirebaseAuth.getInstance().getUid())) {
                        mMyMembership = membership;
                    }
                }
                updateUi();
            }
        })
        .fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                // The activity captured at the start may be closing by the time the load fails;
                // the alert is then skipped.
                if (activity.isFinishing()) {
                    return;
                }
                UiUtils.showAlertDialog(getActivity(), result.getLocalizedMessage());
            }
        })
        .always(new AlwaysCallback<List<Membership>, Exception>() {
            @Override
            public void onAlways(Promise.State state, List<Membership> resolved, Exception rejected) {
                // The HUD is dismissed only while its activity is still alive.
                if (activity.isFinishing()) {
                    return;
                }
                hud.dismiss();
            }
        });
    }

    /**
     * All lists are made visible first, and then the condition decides. Only when the group is
     * approval-only and the user is an owner or manager do the three headers appear with counts.
     * Otherwise only the active list is shown, with no header.
     */
    private void updateUi() {
        mPendingRecyclerView.setVisibility(View.VISIBLE);
        mActiveRecyclerView.setVisibility(View.VISIBLE);
        mRejectedRecyclerView.setVisibility(View.VISIBLE);
        if (mGroup == null || !mGroup.isApprovalOnly() || mMyMembership == null || !mMyMembership.isOwnerOrManager()) {
            mPendingText.setVisibility(View.GONE);
            mActiveText.setVisibility(View.GONE);
            mRejectedText.setVisibility(View.GONE);
            mPendingRecyclerView.setVisibility(View.GONE);
            mRejectedRecyclerView.setVisibility(View.GONE);

            // Only the active adapter is notified here because the other two lists are hidden.
            // Their backing lists were still refilled.
            mActiveAdapter.notifyDataSetChanged();
        } else {
            mPendingText.setVisibility(View.VISIBLE);
            mActiveText.setVisibility(View.VISIBLE);
            mRejectedText.setVisibility(View.VISIBLE);

            // Each header shows its label followed by the count in parentheses; three pending rows
            // give the label then "(3)". Locale.US keeps the digits in ASCII whatever the device
            // locale.
            mPendingText.setText(String.format(Locale.US, "%s (%d)", getString(R.string.member_status_pending), mPendingMemberships.size()));
            mActiveText.setText(String.format(Locale.US, "%s (%d)", getString(R.string.member_status_active), mActiveMemberships.size()));
            mRejectedText.setText(String.format(Locale.US, "%s (%d)", getString(R.string.member_status_rejected), mRejectedMemberships.size()));
            mPendingAdapter.notifyDataSetChanged();
            mActiveAdapter.notifyDataSetChanged();
            mRejectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dispatches on status. Null and unrecognised statuses do nothing. The active handler receives
     * the whole membership because its menu and the removal checks depend on the role; the other
     * two handlers need only the user id.
     */
    @Override
    public void onSelected(@Nullable Membership membership) {
        if (membership == null) {
            return;
        }
        if ("pending".equals(membership.getStatus())) {
            didPendingMembershipSelected(membership.getUserId());
        } else if ("active".equals(membership.getStatus())) {
            didActiveMembershipSelected(membership);
        } else if ("rejected".equals(membership.getStatus())) {
            didRejectedMembershipSelected(membership.getUserId());
        }
    }

    /**
     * Repeats updateUi's permission test, so a pending row can only be acted on under the same
     * conditions in which the pending list is visible. The user document is fetched to give the
     * dialog a display-name title.
     */
    private void didPendingMembershipSelected(final String userId) {
        if (userId == null) {
            return;
        }

        if (mGroup == null || !mGroup.isApprovalOnly() || mMyMembership == null || !mMyMembership.isOwnerOrManager()) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        DocumentReference userDocRf = FirestoreUtils.getRootCollection("users").document(userId);
        userDocRf.get()
            .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    // The callback runs asynchronously. It ignores a missing snapshot, a snapshot
                    // for another id, and an activity that closed while the request was in flight.
                    if (documentSnapshot == null || !documentSnapshot.getId().equals(userId) || activity.isFinishing()) {
                        return;
                    }

                    // The labels are resolved once and captured by onClick, which compares the
                    // tapped label by value because setItems reports only its index.
                    final String PROFILE = getString(R.string.profile);
                    final String APPROVE = getString(R.string.approve);
                    final String REJECT = getString(R.string.reject);
                    final String CANCEL = getString(R.string.cancel);

                    List<String> actionList = new ArrayList<>();
                    actionList.add(PROFILE);
                    actionList.add(APPROVE);
                    actionList.add(REJECT);
                    actionList.add(CANCEL);
                    // The index "which" maps back through this array to a label. CANCEL has no
                    // branch, so choosing it just closes the dialog.
                    final String[] items = actionList.toArray(new String[0]);

                    UiUtils.createAlertDialogBuilder(activity)
                            .setTitle(UserUtils.getDisplayName(documentSnapshot.getData(), null))
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String item = items[which];

                                    if (PROFILE.equals(item)) {
                                        showUserProfile(userId);
                                        return;
                                    }

                                    if (APPROVE.equals(item)) {
                                        approveMembership(userId);
                                        return;
                                    }

                                    if (REJECT.equals(item)) {
                                        // Rejection is not sent directly; rejectMembership first
                                        // asks for confirmation.
                                        rejectMembership(userId);
                                    }
                                }
                            })
                            .show();
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    UiUtils.showAlertDialog(activity, e.getLocalizedMessage());
                }
            });
    }

    /**
     * Offered for rejected rows under the same permission test as pending rows. The menu has
     * profile and revert to pending, and the revert goes through resetMembership.
     */
    private void didRejectedMembershipSelected(final String userId) {
        if (userId == null) {
            return;
        }

        // Without owner or manager rights on an approval-only group, tapping a rejected row does
        // nothing.
        if (mGroup == null || !mGroup.isApprovalOnly() || mMyMembership == null || !mMyMembership.isOwnerOrManager()) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        DocumentReference userDocRf = FirestoreUtils.getRootCollection("users").document(userId);
        userDocRf.get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (documentSnapshot == null || !documentSnapshot.getId().equals(userId) || activity.isFinishing()) {
                            return;
                        }

                        final String PROFILE = getString(R.string.profile);
                        final String REVERT = getString(R.string.revert_to_pending);
                        final String CANCEL = getString(R.string.cancel);

                        List<String> actionList = new ArrayList<>();
                        actionList.add(PROFILE);
                        actionList.add(REVERT);
                        actionList.add(CANCEL);
                        final String[] items = actionList.toArray(new String[0]);

                        UiUtils.createAlertDialogBuilder(activity)
                                .setTitle(UserUtils.getDisplayName(documentSnapshot.getData(), null))
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String item = items[which];

                                        if (PROFILE.equals(item)) {
                                            showUserProfile(userId);
                                            return;
                                        }

                                        if (REVERT.equals(item)) {
                                            // On success, resetMembership reloads the lists
                                            // through refreshData.
                                            resetMembership(userId);
                                        }
                                    }
                                })
                                .show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        UiUtils.showAlertDialog(activity, e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Requires that both the group and the user's own membership have loaded. Unlike the pending
     * and rejected handlers, it does not require the group to be approval-only.
     */
    private void didActiveMembershipSelected(final Membership membership) {
        if (membership == null || mGroup == null || mMyMembership == null) {
            return;
        }

        final String userId = membership.getUserId();

        // Users who are not owners or managers go straight to the profile, without fetching the
        // user document.
        if (!mMyMembership.isOwnerOrManager()) {
            showUserProfile(userId);
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        DocumentReference userDocRf = FirestoreUtils.getRootCollection("users").document(userId);
        userDocRf.get()
            .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    if (documentSnapshot == null || !documentSnapshot.getId().equals(userId) || activity.isFinishing()) {
                        return;
                    }

                    final String PROFILE = getString(R.string.profile);
                    final String CHANGE_TO_OWNER = getString(R.string.change_to_group_owner);
                    final String CHANGE_TO_MANAGER = getString(R.string.change_to_group_manager);
                    final String CHANGE_TO_MEMBER = getString(R.string.change_to_group_member);
                    final String REMOVE = getString(R.string.remove_from_group);
                    final String CANCEL = getString(R.string.cancel);

                    // The menu depends on the tapped row's role. A member gets change to owner and
                    // change to manager. A manager gets change to owner and change to member. An
                    // owner, or any other role, gets only profile, remove and cancel. Example:
                    // role "member" gives five items: profile, owner, manager, remove, cancel.
                    final String role = membership.getRole();
                    List<String> actionList = new ArrayList<>();
                    actionList.add(PROFILE);
                    if ("manager".equals(role) || "member".equals(role)) {
                        actionList.add(CHANGE_TO_OWNER);
                    }
                    if ("member".equals(role)) {
                        actionList.add(CHANGE_TO_MANAGER);
                    }
                    if ("manager".equals(role)) {
                        actionList.add(CHANGE_TO_MEMBER);
                    }
                    actionList.add(REMOVE);
                    actionList.add(CANCEL);
                    final String[] items = actionList.toArray(new String[0]);

                    UiUtils.createAlertDialogBuilder(activity)
                        .setTitle(UserUtils.getDisplayName(documentSnapshot.getData(), null))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String item = items[which];

                                if (PROFILE.equals(item)) {
                                    showUserProfile(userId);
                                    return;
                                }

                                if (CHANGE_TO_OWNER.equals(item)) {
                                    // Ownership transfer goes through changeGroupOwner instead of
                                    // updateMembershipRole.
                                    changeOwnerTo(userId);
                                    return;
                                }

                                if (CHANGE_TO_MANAGER.equals(item)) {
                                    updateMembershipRole(userId, "manager");
                                    return;
                                }

                                if (CHANGE_TO_MEMBER.equals(item)) {
                                    updateMembershipRole(userId, "member");
                                    return;
                                }

                                if (REMOVE.equals(item)) {
                                    // The whole membership is passed because removeMembership
                                    // checks the role and the user id before asking for
                                    // confirmation.
                                    removeMembership(membership);
                                }
                            }
                        })
                        .show();
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    UiUtils.showAlertDialog(activity, e.getLocalizedMessage());
                }
            });
    }

    /**
     * Opens the user screen with the id in the "key_user_id" extra. Nothing happens if the
     * activity is gone or closing.
     */
    private void showUserProfile(String userId) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("key_user_id", userId);
        activity.startActivity(intent);
    }

    /**
     * Approves immediately, without confirmation. On success the lists reload through refreshData.
     * On failure the error message is shown, which relies on e being non-null whenever result is
     * false.
     */
    private void approveMembership(String userId) {
        GroupUtils.approveMembership(mGroupId, userId, new BooleanCallback() {
            @Override
            public void done(boolean result, Exception e) {
                if (result) {
                    refreshData();
                } else {
                    UiUtils.showAlertDialog(getActivity(), e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Moves a rejected membership back to pending. Success and failure are handled the same way as
     * in approveMembership.
     */
    private void resetMembership(String userId) {
        GroupUtils.resetMembership(mGroupId, userId, new BooleanCallback() {
            @Override
            public void done(boolean result, Exception e) {
                if (result) {
                    refreshData();
                } else {
                    UiUtils.showAlertDialog(getActivity(), e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Asks for confirmation first. Only the positive button calls GroupUtils.rejectMembership; the
     * negative button has no listener and just dismisses the dialog.
     */
    private void rejectMembership(final String userId) {
        UiUtils.createAlertDialogBuilder(getActivity())
                .setTitle(R.string.confirm_reject_request)
                .setPositiveButton(R.string.reject, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GroupUtils.rejectMembership(mGroupId, userId, new BooleanCallback() {
                            @Override
                            public void done(boolean result, Exception e) {
                                if (result) {
                                    refreshData();
                                } else {
                                    UiUtils.showAlertDialog(getActivity(), e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The two local checks refuse, with a message and without any request, to remove the owner or
     * the signed-in user's own membership. Any other row needs confirmation before
     * deleteMembership is called.
     */
    private void removeMembership(final Membership membership) {
        if (membership == null) {
            return;
        }

        if ("owner".equals(membership.getRole())) {
            UiUtils.showAlertDialog(getActivity(), getString(R.string.group_owner_cannot_remove));
            return;
        }

        // Compares against the current uid, so a user cannot remove themselves through this list
        // even as a manager.
        if (membership.getUserId().equals(FirebaseAuth.getInstance().getUid())) {
            UiUtils.showAlertDialog(getActivity(), getString(R.string.cannot_remove_yourself_from_group));
            return;
        }

        UiUtils.createAlertDialogBuilder(getActivity())
                .setTitle(R.string.confirm_remove_from_group)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GroupUtils.deleteMembership(mGroupId, membership.getUserId(), new BooleanCallback() {
                            @Override
                            public void done(boolean result, Exception e) {
                                if (result) {
                                    refreshData();
                                } else {
                                    UiUtils.showAlertDialog(getActivity(), e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Makes newOwnerId the group owner through GroupUtils.changeGroupOwner, then reloads so that
     * the roles and menus reflect the change.
     */
    private void changeOwnerTo(final String newOwnerId) {
        GroupUtils.changeGroupOwner(mGroupId, newOwnerId, new BooleanCallback() {
            @Override
            public void done(boolean result, Exception e) {
                if (result) {
                    refreshData();
                } else {
                    UiUtils.showAlertDialog(getActivity(), e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * role is "manager" or "member", as chosen from the active-row menu. The fragment does not
     * validate it further.
     */
    private void updateMembershipRole(String userId, String role) {
        GroupUtils.updateMembership(mGroupId, userId, role, new BooleanCallback() {
            @Override
            public void done(boolean result, Exception e) {
                if (result) {
                    refreshData();
                } else {
                    UiUtils.showAlertDialog(getActivity(), e.getLocalizedMessage());
                }
            }
        });
    }
}
