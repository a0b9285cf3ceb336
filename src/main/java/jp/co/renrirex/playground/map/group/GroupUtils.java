/*
 * Reads and writes group membership documents in Firestore and loads the groups a user belongs to.
 * Memberships are written under the ID groupId_userId with groupId, userId, role and status
 * fields, and approval, rejection, reset, role change, deletion and active creation all end by
 * recounting active members into the group's memberCount. Callback methods report from the
 * Firestore listeners, and the Promise variants wrap them by resolving or rejecting a jdeferred
 * Deferred once the callback fires. changeGroupOwner chains these promises so the new owner is
 * promoted before earlier owners are demoted.
 */
package jp.co.renrirex.playground.map.group;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;

import org.apache.commons.lang3.ObjectUtils;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class GroupUtils {

    /**
     * Queries the user's active memberships and hands back both the distinct group IDs and every
     * matching Membership; a null callback ends the call before any query. On failure both
     * collections are null and only the exception is set.
     */
    public static void getGroupIds(final String userId, final GroupIdsMembershipsCallback callback) {

        if(callback == null) {
            return;
        }

        FirestoreUtils.getRootCollection("memberships").whereEqualTo("userId", userId)
                .whereEqualTo("status", "active")
                .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // A set, so two memberships naming the same group give one ID.
                        Set<String> groupIds = new HashSet<>();
                        List<Membership> memberships = new ArrayList<>();
                        for(DocumentSnapshot doc:queryDocumentSnapshots.getDocuments()) {
                            Membership membership = Membership.toObject(doc);
                            // Memberships without a groupId still go into the list but add no ID,
                            // so the list can be longer than the set.
                            if(membership.getGroupId() != null) {
                                groupIds.add(membership.getGroupId());
                            }
                            memberships.add(membership);
                        }
                        callback.done(groupIds, memberships, null);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.done(null, null, e);
                    }
                });
    }

    /**
     * Discards the membership list and exposes only the group IDs; the promise is rejected with
     * the query's exception on failure.
     */
    public static Promise<Set<String>, Exception, Void> getGroupIdsPromise(final String userId) {

        final Deferred<Set<String>, Exception, Void> deferred = new DeferredObject<>();

        getGroupIds(userId, new GroupIdsMembershipsCallback() {
            @Override
            public void done(Set<String> groupIds, List<Membership> memberships, Exception e) {
                if(e != null) {
                    deferred.reject(e);
                } else {
                    deferred.resolve(groupIds);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Two-step load: active group IDs first, then those group documents in one
     * FirestoreUtils.getDocuments call. The memberships handed back are the ones from the first
     * step, not re-read.
     */
    public static void getGroups(String userId, final GroupsMembershipsCallback callback) {

        if(callback == null) {
            return;
        }

        getGroupIds(userId, new GroupIdsMembershipsCallback() {
            @Override
            public void done(Set<String> groupIds, final List<Membership> memberships, Exception e) {
                if(e != null) {
                    callback.done(null, null, e);
                    return;
                }

                // Skips the second read when the user has no active groups; both lists come back
                // empty, so memberships lacking a groupId are dropped in this case too.
                if(groupIds.size() == 0) {
                    callback.done(new ArrayList<Group>(), new ArrayList<Membership>(), null);
                    return;
                }

                // The ID list is built from a HashSet, so its order is not stable between calls.
                FirestoreUtils.getDocuments(
                        FirestoreUtils.getRootCollection("groups"),
                        new ArrayList<>(groupIds),
                        new ObjectCallback<List<DocumentSnapshot>>() {
                            @Override
                            public void done(List<DocumentSnapshot> docs, Exception e) {
                                // A failure in either step reaches the caller as null lists plus
                                // the exception.
                                if(e != null) {
                                    callback.done(null, null, e);
                                } else {
                                    List<Group> retGroups = new ArrayList<>();
                                    for(DocumentSnapshot doc : docs) {
                                        Group group = Group.toObject(doc);
                                        retGroups.add(group);
                                    }

                                    callback.done(retGroups, memberships, null);
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Lists a group's memberships, optionally filtered by status; a null status returns every
     * status. On failure the callback gets a null list and the exception.
     */
    public static void getMemberships(String groupId, String status, final ObjectCallback<List<Membership>> callback) {

        if(callback == null) {
            return;
        }

        Query query = FirestoreUtils.getRootCollection("memberships").whereEqualTo("groupId", groupId);
        if(status != null) {
            query = query.whereEqualTo("status", status);
        }
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                final List<Membership> memberships = new ArrayList<>();
                for(DocumentSnapshot doc: queryDocumentSnapshots.getDocuments()) {
                    Membership membership = Membership.toObject(doc);
                    memberships.add(membership);
                }
                // Orders by ascending roleId, then by joinedAt within equal roles;
                // ObjectUtils.compare puts a null joinedAt before any date. For roleIds 2, 1, 1
                // the two roleId-1 entries come first, earliest join first.
                Collections.sort(memberships, (m1, m2) -> {
                    int roleId1 = m1.getRoleId();
                    int roleId2 = m2.getRoleId();
                    if (roleId1 == roleId2) {
                        return ObjectUtils.compare(m1.getJoinedAt(), m2.getJoinedAt());
                    } else {
                        // Comparing explicitly instead of subtracting keeps the sign right for any
                        // pair of ints.
                        return (roleId1 < roleId2) ? -1 : 1;
                    }
                });
                callback.done(memberships, null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.done(null, e);
            }
        });
    }

    /**
     * Promise form of getMemberships; resolves with the sorted list or rejects with the query's
     * exception.
     */
    public static Promise<List<Membership>, Exception, Void> getMembershipsPromise(final String groupId, final String status) {

        final Deferred<List<Membership>, Exception, Void> deferred = new DeferredObject<>();

        getMemberships(groupId, status, new ObjectCallback<List<Membership>>() {
            @Override
            public void done(List<Membership> result, Exception e) {
                if(e != null) {
                    deferred.reject(e);
                } else {
                    deferred.resolve(result);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Reads the one membership document for the pair directly by its ID; a null callback skips the
     * read.
     */
    public static void getMembership(String groupId, String userId, final ObjectCallback<Membership> callback) {

        if ((callback == null)) {
            return;
        }

        // For groupId "g1" and userId "u9" this is "g1_u9", the same ID the create, update and
        // delete methods use.
        String docId = groupId + "_" + userId;
        FirestoreUtils.getRootCollection("memberships").document(docId).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // A missing document is not an error: the callback gets null for both the
                        // membership and the exception.
                        if(!documentSnapshot.exists()) {
                            callback.done(null, null);
                            return;
                        }

                        Membership membership = Membership.toObject(documentSnapshot);

                        callback.done(membership, null);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.done(null, e);
            }
        });
    }

    /**
     * Recomputes memberCount from scratch by counting the group's active memberships and writing
     * that number to the group document, so repeated calls after a change leave the same value.
     * The callback may be null.
     */
    private static void updateGroupMemberCount(String groupId, final BooleanCallback callback) {

        // onSuccessTask runs the update only after the query succeeds; a failure in either the
        // query or the update reaches the single failure listener below.
        FirestoreUtils.getRootCollection("memberships").whereEqualTo("groupId", groupId).whereEqualTo("status", "active").get()
                .onSuccessTask(new SuccessContinuation<QuerySnapshot, Void>() {
                    @Override
                    public Task<Void> then(QuerySnapshot querySnapshot) throws Exception {

                        // Every active membership document is downloaded just to take the size of
                        // the result.
                        int memberCount = querySnapshot.getDocuments().size();
                        return FirestoreUtils.getRootCollection("groups").document(groupId)
                                .update("memberCount", memberCount);
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if(callback != null) {
                            callback.done(true, null);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(callback != null) {
                            callback.done(false, e);
                        }
                    }
                });
    }

    /**
     * Writes a pending request for the user; memberCount is not touched because only active
     * members are counted. After the write, the callback receives the document as re-read by
     * getMembership.
     */
    public static void createPendingMembership(final String groupId, final String userId, final ObjectCallback<Membership> callback) {

        String docId = groupId + "_" + userId;
        DocumentReference docRef = FirestoreUtils.getRootCollection("memberships").document(docId);

        Map<String, Object> data = new HashMap<>();
        data.put("groupId", groupId);
        data.put("userId", userId);
        data.put("role", "member");
        data.put("status", "pending");
        data.put("createdAt", FieldValue.serverTimestamp());

        // set replaces any document already at this ID, so an earlier membership for the same pair
        // loses its other fields, such as joinedAt.
        docRef.set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        getMembership(groupId, userId, callback);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.done(null, e);
                        }
                    }
                });
    }

    /**
     * Like createPendingMembership but active at once with joinedAt set, so the member count is
     * refreshed before the document is re-read.
     */
    public static void createActiveMembership(final String groupId, final String userId, final ObjectCallback<Membership> callback) {

        String docId = groupId + "_" + userId;
        DocumentReference docRef = FirestoreUtils.getRootCollection("memberships").document(docId);

        Map<String, Object> data = new HashMap<>();
        data.put("groupId", groupId);
        data.put("userId", userId);
        data.put("role", "member");
        data.put("status", "active");
        data.put("createdAt", FieldValue.serverTimestamp());
        data.put("joinedAt", FieldValue.serverTimestamp());

        docRef.set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The recount's result is not passed on; the callback gets the re-read
                        // membership whether or not memberCount was updated.
                        updateGroupMemberCount(groupId, new BooleanCallback() {
                            @Override
                            public void done(boolean result, Exception e) {
                                getMembership(groupId, userId, callback);
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.done(null, e);
                        }
                    }
                });
    }

    /**
     * Turns a membership active and stamps joinedAt; the group's count is refreshed afterwards by
     * updateMembership.
     */
    public static void approveMembership(String groupId, String userId, final BooleanCallback callback) {

        Map<String, Object> map = new HashMap<>();
        map.put("status", "active");
        map.put("joinedAt", FieldValue.serverTimestamp());

        updateMembership(groupId, userId, map, callback);
    }

    /**
     * Only status changes; role and joinedAt stay as they were, and the recount drops this user if
     * they had been active.
     */
    public static void rejectMembership(String groupId, String userId, final BooleanCallback callback) {

        Map<String, Object> map = new HashMap<>();
        map.put("status", "rejected");

        updateMembership(groupId, userId, map, callback);
    }

    /**
     * Sets the membership back to pending, which also removes it from the active count.
     */
    public static void resetMembership(String groupId, String userId, final BooleanCallback callback) {

        Map<String, Object> map = new HashMap<>();
        map.put("status", "pending");

        updateMembership(groupId, userId, map, callback);
    }

    /**
     * Shared path of the status and role changes: applies the partial update to groupId_userId,
     * then recounts members. update, unlike set, fails when the document does not exist, so this
     * never creates a membership.
     */
    private static void updateMembership(final String groupId, String userId, Map<String, Object> map, final BooleanCallback callback) {

        String docId = groupId + "_" + userId;

        FirestoreUtils.getRootCollection("memberships")
                .document(docId)
                .update(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The caller gets the recount's outcome, so a successful membership update
                        // followed by a failed recount reports false with the recount's exception.
                        updateGroupMemberCount(groupId, new BooleanCallback() {
                            @Override
                            public void done(boolean result, Exception e) {
                                if(callback != null) {
                                    callback.done(result, e);
                                }
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(callback != null) {
                            callback.done(false, e);
                        }
                    }
                });
    }

    /**
     * Removes the membership document and then recounts active members, reporting the recount's
     * result the same way as updateMembership.
     */
    public static void deleteMembership(final String groupId, String userId, final BooleanCallback callback) {
        String docId = groupId + "_" + userId;

        FirestoreUtils.getRootCollection("memberships")
                .document(docId)
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        updateGroupMemberCount(groupId, new BooleanCallback() {
                            @Override
                            public void done(boolean result, Exception e) {
                                if(callback != null) {
                                    callback.done(result, e);
                                }
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if(callback != null) {
                            callback.done(false, e);
                        }
                    }
                });
    }

    /**
     * Changes only the role field; status stays as is, though the member count is still
     * recomputed.
     */
    public static void updateMembership(String groupId, String userId, String role, final BooleanCallback callback) {

        Map<String, Object> map = new HashMap<>();
        map.put("role", role);

        updateMembership(groupId, userId, map, callback);
    }

    /**
     * Promise form of the role change; resolves with the recount's boolean, or rejects with
     * whichever exception the update or the recount raised.
     */
    public static Promise<Boolean, Exception, Void> updateMembershipPromise(final String groupId, final String userId, final String role) {

        final Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        updateMembership(groupId, userId, role, new BooleanCallback() {
            @Override
            public void done(boolean result, Exception e) {
                if(e != null) {
                    deferred.reject(e);
                } else {
                    deferred.resolve(result);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Makes newOwnerId the owner and demotes every other active owner of the group to manager in
     * three chained steps: find current owners, promote the new one, then demote the rest in
     * parallel. Demotions start only after the promotion succeeds, so a failed promotion leaves
     * the existing owners unchanged.
     */
    public static void changeGroupOwner(final String groupId, final String newOwnerId, final BooleanCallback callback) {

        // Filled by the first step and read by the second; the promise chain guarantees that
        // order.
        final List<String> oldOwnerIds = new ArrayList<>();

        Query query = FirestoreUtils.getRootCollection("memberships").whereEqualTo("groupId", groupId).whereEqualTo("status", "active").whereEqualTo("role", "owner");
        FirestoreUtils.getDocumentsPromise(query).then(new DonePipe<QuerySnapshot, Boolean, Exception, Void>() {

            @Override
            public Promise<Boolean, Exception, Void> pipeDone(QuerySnapshot result) {

                for(DocumentSnapshot doc: result.getDocuments()) {
                    String userId = doc.getString("userId");
                    // The new owner may already be an owner; skipping them keeps the demotion step
                    // from undoing their promotion.
                    if (newOwnerId.equals(userId)) {
                        continue;
                    }
                    oldOwnerIds.add(userId);
                }

                // newOwnerId must already have a membership document, since the role change uses
                // update, which fails on a missing document.
                return GroupUtils.updateMembershipPromise(groupId, newOwnerId, "owner");
            }
        }).then(new DonePipe<Boolean, MultipleResults, Object, MasterProgress>() {

            @Override
            public Promise<MultipleResults, Object, MasterProgress> pipeDone(Boolean result) {

                List<Promise> promises = new ArrayList<>();
                for(String oldOwnerId: oldOwnerIds) {
                    promises.add(GroupUtils.updateMembershipPromise(groupId, oldOwnerId, "manager"));
                }

                // With no earlier owners there is nothing to wait on, so the step resolves at once
                // with an empty MultipleResults instead of calling when.
                if (promises.isEmpty()) {
                    return new DeferredObject<MultipleResults, Object, MasterProgress>().resolve(new MultipleResults(0)).promise();
                }

                // when settles after all demotions resolve or on the first rejection; the cast
                // lets its OneReject failure type flow into a chain whose failure type is Object.
                return (Promise) new AndroidDeferredManager().when(promises.toArray(new Promise[0])); //Promise<MultipleResults, OneReject, MasterProgress>を返却する
            }
        }).then(new DoneCallback<MultipleResults>() {

            @Override
            public void onDone(MultipleResults results) {
                if (callback != null) {
                    callback.done(true, null);
                }
            }
        }).fail(new FailCallback<Object>() {
            // Failures arrive as an Exception from the first two steps or as a rejection from
            // when, hence the Object type; FirestoreUtils.getRejectReason extracts the cause, and
            // anything that is not an Exception is wrapped in one using its string form.
            @Override
            public void onFail(Object result) {
                if (callback != null) {
                    Object reject = FirestoreUtils.getRejectReason(result);
                    Exception e = (reject instanceof Exception) ? (Exception) reject : new Exception(String.valueOf(reject));
                    callback.done(false, e);
                }
            }
        });
    }

    /**
     * On failure both collections are null and e holds the error.
     */
    public interface GroupIdsMembershipsCallback {
        void done(Set<String> groupIds, List<Membership> memberships, Exception e);
    }

    /**
     * On failure both lists are null and e holds the error, matching getGroupIds.
     */
    public interface GroupsMembershipsCallback {
        void done(List<Group> groups, List<Membership> memberships, Exception e);
    }
}
