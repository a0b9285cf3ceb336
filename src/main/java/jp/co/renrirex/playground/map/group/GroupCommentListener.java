package jp.co.renrirex.playground.map.group;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.FirestoreUtils;

/**
 * Process-wide watcher of the comments of the groups the current user is an active member of
 * (groups/{groupId}/comments, as CommentListActivity writes them). A group has unread comments
 * when its newest comment, written by someone else, is later than the read date kept in the
 * preferences. Changes are announced with the local broadcast "broadcast_group_comment_listener",
 * and receivers then read the state from here.
 */
public class GroupCommentListener {
    private static final String TAG = "GroupCommentListener";
    private static final String BROADCAST = "broadcast_group_comment_listener";

    private static GroupCommentListener sInstance;

    private final FirebaseAuth.AuthStateListener mAuthStateListener;
    private String mUserId;
    private ListenerRegistration mMembershipRegistration;

    private Set<String> mJoinedGroupIds = new HashSet<>(); //現在、参加しているgroupIds
    private final Map<String, ListenerRegistration> mCommentRegistrations = new HashMap<>();
    /** The newest comment of each joined group that has one. */
    private final Map<String, DocumentSnapshot> mLatestComments = new HashMap<>();

    public static synchronized GroupCommentListener getInstance() {
        if (sInstance == null) {
            sInstance = new GroupCommentListener();
        }
        return sInstance;
    }

    /**
     * Removes every Firestore listener and drops the instance. The next getInstance starts again
     * for the user signed in then.
     */
    public static synchronized void reset() {
        if (sInstance != null) {
            FirebaseAuth.getInstance().removeAuthStateListener(sInstance.mAuthStateListener);
            sInstance.stopListening();
            sInstance = null;
        }
    }

    /**
     * Marks the group's comments as read now and tells the receivers.
     */
    public static void updateGroupCommentReadDate(String groupId) {
        if (groupId == null) {
            return;
        }
        RenriRexPreferences.getInstance().setGroupCommentReadDate(groupId, new Date());
        sendBroadcast();
    }

    private GroupCommentListener() {
        // Follows the signed-in user: the joined groups are those of whoever is signed in.
        mAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                String userId = auth.getUid();
                if (userId == null ? mUserId == null : userId.equals(mUserId)) {
                    return;
                }
                listenMemberships(userId);
            }
        };
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener);
    }

    private void listenMemberships(String userId) {
        stopListening();
        mUserId = userId;
        if (userId == null) {
            sendBroadcast();
            return;
        }
        mMembershipRegistration = FirestoreUtils.getRootCollection("memberships")
                .whereEqualTo("userId", userId)
                .whereEqualTo("status", "active")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                        // On a listener error the groups watched so far stay as they were.
                        if (e != null || querySnapshot == null) {
                            return;
                        }
                        Set<String> groupIds = new HashSet<>();
                        for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                            String groupId = doc.getString("groupId");
                            if (groupId != null) {
                                groupIds.add(groupId);
                            }
                        }
                        updateGroupIds(groupIds);
                    }
                });
    }

    private void updateGroupIds(Set<String> newGroupIds) {
        if (mJoinedGroupIds.equals(newGroupIds)) {
            return;
        }
        // Groups left: stop watching and forget their comments.
        for (String groupId : new HashSet<>(mJoinedGroupIds)) {
            if (!newGroupIds.contains(groupId)) {
                ListenerRegistration registration = mCommentRegistrations.remove(groupId);
                if (registration != null) {
                    registration.remove();
                }
                mLatestComments.remove(groupId);
            }
        }
        // Groups joined: watch their newest comment.
        for (final String groupId : newGroupIds) {
            if (mCommentRegistrations.containsKey(groupId)) {
                continue;
            }
            ListenerRegistration registration = FirestoreUtils.getRootCollection("groups")
                    .document(groupId)
                    .collection("comments")
                    .orderBy("createdDate", Query.Direction.DESCENDING)
                    .limit(1)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                            if (e != null || querySnapshot == null) {
                                return;
                            }
                            if (querySnapshot.isEmpty()) {
                                mLatestComments.remove(groupId);
                            } else {
                                mLatestComments.put(groupId, querySnapshot.getDocuments().get(0));
                            }
                            Log.d(TAG, "comments of " + groupId + ": " + querySnapshot.size());
                            sendBroadcast();
                        }
                    });
            mCommentRegistrations.put(groupId, registration);
        }
        mJoinedGroupIds = newGroupIds;
        sendBroadcast();
    }

    private void stopListening() {
        if (mMembershipRegistration != null) {
            mMembershipRegistration.remove();
            mMembershipRegistration = null;
        }
        for (ListenerRegistration registration : mCommentRegistrations.values()) {
            registration.remove();
        }
        mCommentRegistrations.clear();
        mLatestComments.clear();
        mJoinedGroupIds = new HashSet<>();
    }

    private static void sendBroadcast() {
        LocalBroadcastManager.getInstance(RenriRexApplication.getInstance())
                .sendBroadcast(new Intent(BROADCAST));
    }

    /**
     * Whether any joined group has unread comments.
     */
    public boolean hasUnreadComments() {
        for (String groupId : mLatestComments.keySet()) {
            if (hasUnreadComments(groupId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the group's newest comment is someone else's and later than the group's read date.
     * A null id, a group not joined or no data yet gives false.
     */
    public boolean hasUnreadComments(String groupId) {
        if (groupId == null) {
            return false;
        }
        DocumentSnapshot latest = mLatestComments.get(groupId);
        if (latest == null) {
            return false;
        }
        if (mUserId != null && mUserId.equals(latest.getString("user"))) {
            return false;
        }
        Date createdDate = latest.getDate("createdDate");
        if (createdDate == null) {
            return false;
        }
        Date readDate = RenriRexPreferences.getInstance().getGroupCommentReadDate(groupId);
        return createdDate.after(readDate);
    }
}
