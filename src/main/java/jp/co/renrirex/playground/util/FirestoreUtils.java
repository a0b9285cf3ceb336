/*
 * Wraps Firestore's Task-based calls in jdeferred promises so callers can chain reads, writes,
 * queries and batch commits. Each promise method creates a DeferredObject, resolves it from the
 * task's success listener, rejects it with the task's exception, and returns only the read-only
 * promise. getDocuments starts one getDocumentPromise per id and joins them with a deferred
 * manager. checkPermissions uses getDocuments to load group documents and decide access for the
 * current Firebase user. deleteCollection repeats query-and-batch-delete rounds until the
 * collection is empty, and a boolean flag picks regular or test collection names.
 */
package jp.co.renrirex.playground.util;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

/**
 * Only static members; nothing is kept between calls.
 */
public class FirestoreUtils {
    /**
     * Top-level collection names; each has a test twin that the collection getters pick when their
     * debug flag is true.
     */
    public static final String COLLECTION_ACTIVITIES = "activities";
    public static final String COLLECTION_ACTIVITIES_TEST = "activitiesTest";
    public static final String COLLECTION_TEAM_ACTIVITIES = "teamActivities";
    public static final String COLLECTION_TEAM_ACTIVITIES_TEST = "teamActivitiesTest";

    /**
     * Resolves name against the default Firestore instance.
     */
    public static CollectionReference getRootCollection(String name) {
        return FirebaseFirestore.getInstance().collection(name);
    }

    /**
     * true selects activitiesTest and false selects activities, so test data stays in its own
     * collection.
     */
    public static CollectionReference getActivitiesCollection(boolean useDebugCollection) {
        return useDebugCollection ? getRootCollection(COLLECTION_ACTIVITIES_TEST) : getRootCollection(COLLECTION_ACTIVITIES);
    }

    public static CollectionReference getTeamActivitiesCollection(boolean useDebugCollection) {
        return useDebugCollection ? getRootCollection(COLLECTION_TEAM_ACTIVITIES_TEST) : getRootCollection(COLLECTION_TEAM_ACTIVITIES);
    }

    //DocumentReference

    public static Promise<DocumentSnapshot, Exception, Void> getDocumentPromise(DocumentReference docRef) {
        // Source.DEFAULT reads from the server and falls back to the local cache when offline.
        return getDocumentPromise(docRef, Source.DEFAULT);
    }

    /**
     * A missing document still resolves, with a snapshot whose exists() is false, so callers must
     * check it; only a failed read rejects.
     */
    public static Promise<DocumentSnapshot, Exception, Void> getDocumentPromise(DocumentReference docRef, Source source) {
        Deferred<DocumentSnapshot, Exception, Void> deferred = new DeferredObject<>();
        docRef.get(source)
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        deferred.resolve(documentSnapshot);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * set replaces the whole document with data, creating it if needed; the promise resolves with
     * true and never with false, so failure shows only as a rejection.
     */
    public static Promise<Boolean, Exception, Void> setDocumentPromise(DocumentReference docRef, Map<String, Object> data) {
        Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        docRef.set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        deferred.resolve(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Merge overwrites only the fields named in data and keeps the others; a missing document is
     * created.
     */
    public static Promise<Boolean, Exception, Void> setWithMergeDocumentPromise(DocumentReference docRef, Map<String, Object> data) {
        Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        docRef.set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        deferred.resolve(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * update changes only the given fields and fails when the document does not exist, which
     * rejects the promise.
     */
    public static Promise<Boolean, Exception, Void> updateDocumentPromise(DocumentReference docRef, Map<String, Object> data) {
        Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        docRef.update(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        deferred.resolve(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Tries update(updateData) first; if that task fails for any reason, not only a missing
     * document, it falls back to set(createData), which replaces the whole document. The promise
     * resolves true if either step succeeds and rejects with the set failure, so the update's
     * exception is not passed on.
     */
    public static Promise<Boolean, Exception, Void> updateOrCreateDocumentPromise(DocumentReference docRef, Map<String, Object> updateData, Map<String, Object> createData) {
        Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        docRef.update(updateData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        deferred.resolve(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        setDocumentPromise(docRef, createData)
                                .then(new DoneCallback<Boolean>() {
                                    @Override
                                    public void onDone(Boolean result) {
                                        deferred.resolve(true);
                                    }
                                })
                                .fail(new FailCallback<Exception>() {
                                    @Override
                                    public void onFail(Exception result) {
                                        deferred.reject(result);
                                    }
                                });
                    }
                });
        return deferred.promise();
    }

    /**
     * Resolves with exists(), so a missing document gives false rather than a rejection; only a
     * failed read rejects.
     */
    public static Promise<Boolean, Exception, Void> checkDocumentExistsPromise(DocumentReference docRef) {
        Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        docRef.get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        deferred.resolve(documentSnapshot.exists());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Runs the query once rather than as a listener and resolves with the full snapshot.
     */
    public static Promise<QuerySnapshot, Exception, Void> getDocumentsPromise(Query query) {
        Deferred<QuerySnapshot, Exception, Void> deferred = new DeferredObject<>();
        query.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot querySnapshot) {
                        deferred.resolve(querySnapshot);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Counts on the client: the whole result set is downloaded and size() taken, so a query
     * matching 120 documents reads all 120 to resolve 120.
     */
    public static Promise<Integer, Exception, Void> getCountPromise(Query query) {
        Deferred<Integer, Exception, Void> deferred = new DeferredObject<>();
        query.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot querySnapshot) {
                        deferred.resolve(querySnapshot.size());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Fire-and-forget: writes the query's count into fieldName of docRef once counting finishes;
     * neither a count failure nor the update's result reaches the caller.
     */
    public static void updateCount(DocumentReference docRef, String fieldName, Query query) {
        getCountPromise(query)
                .done(new DoneCallback<Integer>() {
                    @Override
                    public void onDone(Integer result) {
                        docRef.update(fieldName, result);
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {

                    }
                });
    }

    /**
     * Resolves true once the batch's writes are applied together; on failure it rejects and none
     * of them apply.
     */
    public static Promise<Boolean, Exception, Void> commitPromise(WriteBatch batch) {
        Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        batch.commit()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        deferred.resolve(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Deletes a collection's documents in rounds. Each round fetches at most batchSize documents,
     * deletes them in one WriteBatch and, after the commit succeeds, calls itself again. It ends
     * with done(true, null) when a fetch comes back empty, or done(false, e) on the first failed
     * fetch or commit, which leaves earlier rounds deleted. For example, 250 documents with
     * batchSize 100 take rounds of 100, 100 and 50, then an empty fetch. booleanCallback may be
     * null. Subcollections are not removed, since only document references are deleted.
     */
    public static void deleteCollection(final CollectionReference collection, final int batchSize, final BooleanCallback booleanCallback) {
        collection.limit(batchSize).get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot querySnapshot) {
                        if (querySnapshot.isEmpty()) {
                            if (booleanCallback != null) {
                                booleanCallback.done(true, null);
                            }
                            return;
                        }

                        List<DocumentSnapshot> snapshots = querySnapshot.getDocuments();
                        if (snapshots.size() == 0) {
                            if (booleanCallback != null) {
                                booleanCallback.done(true, null);
                            }
                            return;
                        }

                        WriteBatch batch = collection.getFirestore().batch();
                        for (DocumentSnapshot snapshot : snapshots) {
                            batch.delete(snapshot.getReference());
                        }
                        // The next round starts only after this commit succeeds, so its fetch no
                        // longer returns the documents just deleted.
                        batch.commit()
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        deleteCollection(collection, batchSize, booleanCallback);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        if (booleanCallback != null) {
                                            booleanCallback.done(false, e);
                                        }
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (booleanCallback != null) {
                            booleanCallback.done(false, e);
                        }
                    }
                });
    }

    /**
     * Decides whether the current user holds any of the given permissions on docSnap's resource
     * and answers once through booleanCallback, which must not be null. A missing or false
     * permissionsEnabled allows access. Otherwise the permissions map, group id to permission
     * name, is checked: an "all" entry with a requested value allows anyone, even when signed out.
     * Failing that, a signed-in user is allowed if listed in, or matching the email rule of, a
     * group whose value is requested. The answer may arrive synchronously or after the group
     * documents load.
     */
    public static void checkPermissions(final List<String> permissions, final DocumentSnapshot docSnap, final BooleanCallback booleanCallback) {
        Boolean isPermissionsEnable = docSnap.getBoolean("permissionsEnabled");
        if (isPermissionsEnable == null || !isPermissionsEnable) {
            booleanCallback.done(true, null);
            return;
        }

        // Access control is on but nothing is granted, so access is denied.
        Map<String, String> permissionMap = (Map<String, String>) docSnap.get("permissions");
        if (permissionMap == null) {
            booleanCallback.done(false, null);
            return;
        }

        // Only the key "all" can grant access here: with permissions [read], the entry all→read
        // passes and all→write does not.
        for (String key : permissionMap.keySet()) {
            if (key.equals("all") && permissions.contains(permissionMap.get(key))) {
                booleanCallback.done(true, null);
                return;
            }
        }

        // The group checks below need a uid or email, so a signed-out user is denied.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            booleanCallback.done(false, null);
            return;
        }

        // Keys whose value is requested; "all" cannot be among them because a matching "all" entry
        // has already returned. With no matching keys getDocuments yields an empty list and the
        // loop below denies.
        List<String> groupIds = new ArrayList<>();
        for (String key : permissionMap.keySet()) {
            String permission = permissionMap.get(key);
            if (permissions.contains(permission)) {
                groupIds.add(key);
            }
        }

        // Group documents are read in parallel; any failed read denies with that exception. A
        // missing group document has null fields and is skipped.
        getDocuments(FirestoreUtils.getRootCollection("groups"), groupIds, new ObjectCallback<List<DocumentSnapshot>>() {
            @Override
            public void done(List<DocumentSnapshot> groupSnapshots, Exception e) {
                if (groupSnapshots == null || e != null) {
                    booleanCallback.done(false, e);
                    return;
                }

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                for (DocumentSnapshot snapshot : groupSnapshots) {

                    // Only the keys of the users map count; their Boolean values are ignored.
                    Map<String, Boolean> users = (Map<String, Boolean>) snapshot.get("users");
                    if (users != null) {
                        for (String uid : users.keySet()) {
                            if (user.getUid().equals(uid)) {
                                booleanCallback.done(true, null);
                                return;
                            }
                        }
                    }

                    // The email rule needs both a domain match and, if given, a local-part pattern
                    // match.
                    Map<String, String> emailFormat = (Map<String, String>) snapshot.get("emailFormat");
                    if (emailFormat != null && user.getEmail() != null) {
                        String[] email = user.getEmail().split("@");
                        if (email.length == 2) {
                            String domain = emailFormat.get("domain");
                            if (email[1].equals(domain)) {
                                String localRegexp = emailFormat.get("localRegexp");
                                // String.matches requires the whole local part to match; a missing
                                // localRegexp accepts any local part in that domain.
                                if (localRegexp == null || email[0].matches(localRegexp)) {
                                    booleanCallback.done(true, null);
                                    return;
                                }
                            }
                        }
                    }
                }

                // No group granted access, so the user is denied.
                booleanCallback.done(false, null);
            }
        });
    }

    //CollectionReference

    public static Promise<List<DocumentSnapshot>, Exception, Void> getDocumentsPromise(CollectionReference colRef, List<String> docIds) {
        // getDocuments passes a non-null exception whenever the list is null, so the promise never
        // rejects with null.
        Deferred<List<DocumentSnapshot>, Exception, Void> deferred = new DeferredObject<>();
        getDocuments(colRef, docIds, new ObjectCallback<List<DocumentSnapshot>>() {
            @Override
            public void done(List<DocumentSnapshot> result, Exception e) {
                if (result != null) {
                    deferred.resolve(result);
                } else {
                    deferred.reject(e);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * Reads every id in docIds in parallel and calls objectCallback once, either with the
     * snapshots in docIds order or with null and the first failure. A duplicate id is fetched
     * twice and appears twice; a missing document arrives as a snapshot whose exists() is false.
     */
    public static void getDocuments(CollectionReference colRef, List<String> docIds, final ObjectCallback<List<DocumentSnapshot>> objectCallback) {
        int size = docIds.size();
        // Empty input answers at once, synchronously, with an empty list instead of waiting on
        // zero promises.
        if (size == 0) {
            objectCallback.done(new ArrayList<DocumentSnapshot>(), null);
            return;
        }

        List<Promise<DocumentSnapshot, Exception, Void>> promises = new ArrayList<>();
        for (String key : docIds) {
            promises.add(getDocumentPromise(colRef.document(key)));
        }
        // A raw array matches the varargs form of when(...).
        Promise[] promiseArray = promises.toArray(new Promise[0]);

        AndroidDeferredManager manager = new AndroidDeferredManager();
        manager.when(promiseArray).done(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults results) {
                List<DocumentSnapshot> snapshots = new ArrayList<>();
                // Index i of the combined results is the promise made for docIds at position i.
                for (int i = 0; i < results.size(); i++) {
                    snapshots.add((DocumentSnapshot) results.get(i).getResult());
                }
                objectCallback.done(snapshots, null);
            }
        }).fail(new FailCallback<OneReject>() {
            @Override
            public void onFail(OneReject reject) {
                // The rejection reason is typed Object; a reason that is not an Exception,
                // including null, becomes a message-less RuntimeException, so callers always get
                // an exception.
                if (reject.getReject() instanceof Exception) {
                    objectCallback.done(null, (Exception) reject.getReject());
                } else {
                    objectCallback.done(null, new RuntimeException());
                }
            }
        });
    }

    /**
     * Why a promise failed: a parallel when(...) rejects with a OneReject that wraps the reason,
     * a single step with the reason itself.
     */
    public static Object getRejectReason(Object rejection) {
        // Any other value, including null or a plain exception, comes back unchanged.
        return rejection instanceof OneReject ? ((OneReject) rejection).getReject() : rejection;
    }

}
