/*
 * Keeps one process-wide live list of pending join requests for the groups the user belongs to.
 * updateGroupIds swaps the Firestore snapshot listener when the set of group IDs changes, the
 * listener stores the latest pending membership documents, and each change is announced with a
 * "broadcast_membership_listener" local broadcast so screens can re-read the counts through the
 * getters. reset removes the listener and drops the instance.
 */
package jp.co.renrirex.playground.map.group;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.util.FirestoreUtils;

import org.apache.commons.collections4.CollectionUtils;

public class MembershipListener {
    private static final String TAG = "MembershipListener";

    /**
     * Created lazily under the class lock by getInstance and cleared by reset.
     */
    private static MembershipListener sInstance;
    private ListenerRegistration mRegistration;

    private Set<String> mJoinedGroupIds; //現在、参加しているgroupIds
    /**
     * Latest snapshot of pending memberships across all joined groups; null before the first event
     * and after the groups become empty.
     */
    private List<DocumentSnapshot> mPendingMemberships;

    public static synchronized MembershipListener getInstance() {

        if(sInstance == null) {
            sInstance = new MembershipListener();
        }

        return sInstance;
    }

    public static synchronized void reset() {
        if(sInstance != null) {
            if(sInstance.mRegistration != null) {
                sInstance.mRegistration.remove();
            }
            sInstance = null;
        }
    }

    public void updateGroupIds(Set<String> newGroupIds) {
        // Null and empty count as the same, so going from no groups to no groups sends nothing.
        if(CollectionUtils.isEmpty(mJoinedGroupIds) && CollectionUtils.isEmpty(newGroupIds)) {
            return;
        }

        // An equal set, such as {a, b} after {b, a}, keeps the running listener instead of
        // restarting it.
        if(mJoinedGroupIds != null && mJoinedGroupIds.equals(newGroupIds)) {
            return;
        }

        if(mRegistration != null) {
            mRegistration.remove();
        }

        mJoinedGroupIds = newGroupIds;

        // Leaving all groups clears the pending list and still broadcasts, so receivers can show
        // zero.
        if(CollectionUtils.isEmpty(mJoinedGroupIds)) {
            mPendingMemberships = null;
            final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(RenriRexApplication.getInstance());
            bm.sendBroadcast(new Intent("broadcast_membership_listener"));

            return;
        }

        mRegistration = FirestoreUtils.getRootCollection("memberships").whereIn("groupId", new ArrayList<>(mJoinedGroupIds)).whereEqualTo("status", "pending")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {

                    @Override
                    public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                        // Errors are ignored, leaving the previous list and sending no broadcast.
                        if(e != null) {
                            return;
                        }

                        mPendingMemberships = querySnapshot.getDocuments();
                        Log.d(TAG, "doc cnt:" + mPendingMemberships.size());
                        final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(RenriRexApplication.getInstance());
                        bm.sendBroadcast(new Intent("broadcast_membership_listener"));
                    }
                });
    }

    public int getNumberOfPendingMemberships() {
        if(mPendingMemberships != null) {
            return mPendingMemberships.size();
        } else {
            return 0;
        }
    }

    public int getNumberOfPendingMemberships(String groupId) {

        if(groupId == null) {
            return 0;
        }

        if(mPendingMemberships == null) {
            return 0;
        }

        // Counts only documents whose groupId field equals the argument; with five pending
        // documents of which two belong to this group, the result is 2.
        int cnt = 0;
        for(DocumentSnapshot doc: mPendingMemberships) {
            if(groupId.equals(doc.getString("groupId"))) {
                cnt += 1;
            }
        }

        return cnt;
    }
}
