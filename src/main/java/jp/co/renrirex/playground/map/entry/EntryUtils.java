package jp.co.renrirex.playground.map.entry;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Holds no state: every member is static, and each Firestore call is asynchronous, so results
 * arrive only through the callback or promise passed in.
 */
public class EntryUtils {
    /**
     * Matches status by exact, case-sensitive comparison, so any other value, including the same
     * words in different case, gets the unknown label.
     */
    public static String getStatusName(@NonNull Context context, @NonNull String status) {
        String name;
        if ("pending".equals(status)) {
            name = context.getString(R.string.waiting_approval);
        }
        else if ("cancelled".equals(status)) {
            name = context.getString(R.string.cancelled);
        }
        else if ("accepted".equals(status)) {
            name = context.getString(R.string.approved);
        }
        else if ("rejected".equals(status)) {
            name = context.getString(R.string.rejected);
        }
        else {
            name = context.getString(R.string.unknown);
        }
        return name;
    }

    /**
     * Presence values are checked first, then "accepted" with its own all-approved label, and only
     * then does it fall back to getStatusName. So "accepted" never reaches getStatusName's
     * approved label, and null ends at the unknown label because every equals test fails.
     */
    public static String getStatusOrPresenceName(@NonNull Context context, @Nullable String statusOrPresence) {
        String name;
        if ("present".equals(statusOrPresence)) {
            name = context.getString(R.string.approved_joined);
        }
        else if ("absent".equals(statusOrPresence)) {
            name = context.getString(R.string.approved_absent);
        }
        else if ("unknown".equals(statusOrPresence)) {
            name = context.getString(R.string.approved_not_confirmed);
        }
        else if ("accepted".equals(statusOrPresence)) {
            name = context.getString(R.string.approved_all);
        }
        else {
            name = getStatusName(context, statusOrPresence);
        }
        return name;
    }

    /**
     * Promise版のgetEntries
     */
    public static Promise<List<Entry>, Exception, Void> getEntriesPromise(String eventId) {
        // Queries this one event with no category or user filter; a failure rejects the promise
        // and a success resolves it with the list, which may be empty.
        final Deferred<List<Entry>, Exception, Void> deferred = new DeferredObject<>();
        getEntries(eventId, null, null, new ObjectCallback<List<Entry>>() {
            @Override
            public void done(List<Entry> obj, Exception exception) {
                if (exception != null) {
                    deferred.reject(exception);
                    return;
                }
                deferred.resolve(obj);
            }
        });
        return deferred.promise();
    }

    /**
     * Forwards every filter, including status, to the five-argument getEntries; an empty eventIds
     * list resolves at once with an empty list.
     */
    public static Promise<List<Entry>, Exception, Void> getEntriesPromise(List<String> eventIds, String categoryId, String userId, String status) {
        final Deferred<List<Entry>, Exception, Void> deferred = new DeferredObject<>();
        getEntries(eventIds, categoryId, userId, status, new ObjectCallback<List<Entry>>() {
            @Override
            public void done(List<Entry> obj, Exception exception) {
                if (exception != null) {
                    deferred.reject(exception);
                    return;
                }
                deferred.resolve(obj);
            }
        });
        return deferred.promise();
    }

    /**
     * Builds one query on "entries" and ANDs the optional filters onto it; a null filter is simply
     * not applied.
     */
    public static void getEntries(@NonNull List<String> eventIds,
                                  @Nullable String categoryId, @Nullable String userId,
                                  @Nullable String status,
                                  @NonNull final ObjectCallback<List<Entry>> callback) {
        // An empty id list answers immediately and synchronously without querying; on every other
        // path the callback runs only after the query completes.
        if (eventIds.size() == 0) {
            callback.done(new ArrayList<>(), null);
            return;
        }
        Query db = FirestoreUtils.getRootCollection("entries");
        Query query;
        // A single id uses an equality filter; two or more use whereIn, so ["a", "b"] matches
        // entries of either event.
        if (eventIds.size() == 1) {
            query = db.whereEqualTo("eventId", eventIds.get(0));
        } else {
            query = db.whereIn("eventId", eventIds);
        }
        if (categoryId != null) {
            query = query.whereEqualTo("categoryId", categoryId);
        }
        if (userId != null) {
            query = query.whereEqualTo("userId", userId);
        }
        if (status != null) {
            query = query.whereEqualTo("status", status);
        }
        query.get()
            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot snapshot) {
                    List<Entry> entries = new ArrayList<>();
                    // Documents that Entry.toObject turns into null are dropped, so the list can
                    // be shorter than the snapshot.
                    for (DocumentSnapshot document : snapshot.getDocuments()) {
                        Entry entry = Entry.toObject(document);
                        if (entry != null) {
                            entries.add(entry);
                        }
                    }
                    callback.done(entries, null);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // On failure the list argument is null and only the exception is set.
                    callback.done(null, e);
                }
            });
    }

    /**
     * Overload without a status argument; passes null so no status filter is applied.
     */
    public static void getEntries(@NonNull List<String> eventIds,
                                  @Nullable String categoryId, @Nullable String userId,
                                  @NonNull final ObjectCallback<List<Entry>> callback) {
        getEntries(eventIds, categoryId, userId, null, callback);
    }

    static void getEntries(String eventId, String categoryId, String userId, ObjectCallback<List<Entry>> callback) {
        // Wraps the single id in an immutable one-element list, so it always takes the
        // equality-filter branch.
        getEntries(Collections.singletonList(eventId), categoryId, userId, null, callback);
    }

    /** イベントに対しての自分のエントリーすべて */
    public static void getMyEntries(String eventId, ObjectCallback<List<Entry>> callback) {
        // Passes a null category, so the current user's entries in every category come back.
        getMyEntries(eventId, null, callback);
    }

    public static void getMyEntries(@NonNull String eventId, @Nullable String categoryId, ObjectCallback<List<Entry>> callback) {
        // The signed-in uid becomes the userId filter; without it the query would return every
        // user's entries for the event.
        String userId = FirebaseAuth.getInstance().getUid();
        if (userId == null) {
            // ログインしていない場合は空配列
            callback.done(new ArrayList<>(), null);
            return;
        }
        getEntries(eventId, categoryId, userId, callback);
    }

    public static Promise<List<Entry>, Exception, Void> getMyEntriesPromise(@NonNull String eventId) {
        // Overload with no category filter.
        return getMyEntriesPromise(eventId, null);
    }
    public static Promise<List<Entry>, Exception, Void> getMyEntriesPromise(@NonNull String eventId, @Nullable String categoryId) {
        // Signed-out callers get a promise resolved with an empty list, not a rejection.
        final Deferred<List<Entry>, Exception, Void> deferred = new DeferredObject<>();
        getMyEntries(eventId, categoryId, new ObjectCallback<List<Entry>>() {
            @Override
            public void done(List<Entry> obj, Exception exception) {
                if (exception != null) {
                    deferred.reject(exception);
                    return;
                }
                deferred.resolve(obj);
            }
        });
        return deferred.promise();
    }

    /**
     * エントリーを更新する
     * @param status 変更するステータス値
     * @param presence 出欠の値
     * @param message メッセージ
     * @param isResponse ホストからの応答かどうか
     * @param callback 完了リスナー
     */
    public static void updateEntry(Entry entry,
                                   @Nullable String status, @Nullable String presence, @Nullable String message,
                                   boolean isResponse,
                                   final DoneCallback<Exception> callback) {
        // Targets the existing document by entry id; a Firestore update fails if that document
        // does not exist.
        final DocumentReference entryRef = FirestoreUtils.getRootCollection("entries")
                .document(entry.getId());
        // Only non-null arguments become fields, so a null status or presence leaves the stored
        // value unchanged.
        final Map<String,Object> update = new HashMap<>();
        if (status != null) {
            update.put("status", status);
        }
        if (presence != null) {
            update.put("presence", presence);
        }
        if (isResponse) {
            // 応答の場合はホストからのメッセージにする
            if (message != null) {
                update.put("responseMessage", message);
            }
            // A response always stamps the acting uid and the device's current time, even when no
            // message is given.
            update.put("hostUserId", FirebaseAuth.getInstance().getUid());
            update.put("responseDate", new Date());
        }
        else {
            if (message != null) {
                // A non-response message goes to requestMessage, so requester and host messages
                // live in separate fields.
                update.put("requestMessage", message);
            }
        }
        // The callback gets null on success or the task's exception on failure, and it runs only
        // after the write has finished.
        entryRef.update(update).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    callback.onDone(null);
                } else {
                    callback.onDone(task.getException());
                }
            }
        });
    }

    /**
     * Moves an entry to another category by writing the id and the copied name; each field is
     * written only when it is non-null.
     */
    public static void updateEntry(Entry entry,
                                   @Nullable String categoryId, @Nullable String categoryName,
                                   final DoneCallback<Exception> callback) {
        final DocumentReference entryRef = FirestoreUtils.getRootCollection("entries")
                .document(entry.getId());
        final Map<String,Object> update = new HashMap<>();
        if (categoryId != null) {
            update.put("categoryId", categoryId);
        }
        if (categoryName != null) {
            update.put("categoryName", categoryName);
        }
        entryRef.update(update).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    callback.onDone(null);
                } else {
                    callback.onDone(task.getException());
                }
            }
        });
    }

    /**
     * Resolves with true on success, so the Boolean carries no further information; failures
     * reject with the task's exception.
     */
    public static Promise<Boolean, Exception, Void> updateEntryPromise(Entry entry,
                                                                       @Nullable String status, @Nullable String presence, @Nullable String message,
                                                                       boolean isResponse) {
        final Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        updateEntry(entry, status, presence, message, isResponse, new DoneCallback<Exception>() {
            @Override
            public void onDone(Exception exception) {
                if (exception != null) {
                    deferred.reject(exception);
                    return;
                }
                deferred.resolve(true);
            }
        });
        return deferred.promise();
    }

    /**
     * 新規のエントリーを作る
     * @param event 対象のイベント（参照のためdenormalize)
     * @param callback 完了リスナー
     */
    public static void createEntry(@NonNull Event event, @NonNull Category category,
                                   @NonNull String status, @Nullable String requestMessage,
                                   final DoneCallback<Exception> callback) {
        final DocumentReference docRef = FirestoreUtils.getRootCollection("entries")
                .document();
        Map<String,Object> map = new HashMap<>();
        map.put("eventId", event.getId());
        // Event and category names are copied into the entry so that listings can show them
        // without reading those documents; the copies are set only here.
        map.put("eventName", event.getName());
        map.put("categoryId", category.getId());
        map.put("categoryName", category.getName());
        // The requester is the current Firebase user, and requestDate comes from the device clock
        // rather than the server.
        map.put("userId", FirebaseAuth.getInstance().getUid());
        map.put("status", status);
        map.put("requestDate", new Date());
        if (requestMessage != null) {
            map.put("requestMessage", requestMessage);
        }
        // set writes the map as the entire content of the new document.
        docRef.set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    callback.onDone(null);
                } else {
                    callback.onDone(task.getException());
                }
            }
        });
    }

    /**
     * Resolves with true once the new entry is written; the generated document id is not returned.
     */
    public static Promise<Boolean, Exception, Void> createEntryPromise(@NonNull Event event, @NonNull Category category,
                                                                       @NonNull String status, @Nullable String requestMessage) {
        final Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        createEntry(event, category, status, requestMessage, new DoneCallback<Exception>() {
            @Override
            public void onDone(Exception exception) {
                if (exception != null) {
                    deferred.reject(exception);
                    return;
                }
                deferred.resolve(true);
            }
        });
        return deferred.promise();
    }

    public static void cancelEntry(Entry entry, final DoneCallback<Exception> callback) {
        // Changes only the status field to "cancelled"; messages, dates and the other fields stay
        // as they were.
        FirestoreUtils.getRootCollection("entries")
                .document(entry.getId())
                .update("status", "cancelled")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            callback.onDone(null);
                        } else {
                            callback.onDone(task.getException());
                        }
                    }
                });
    }

    /**
     * Promise form of cancelEntry; it resolves with true on success.
     */
    public static Promise<Boolean, Exception, Void> cancelEntryPromise(Entry entry) {
        final Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        cancelEntry(entry, new DoneCallback<Exception>() {
            @Override
            public void onDone(Exception exception) {
                if (exception != null) {
                    deferred.reject(exception);
                    return;
                }
                deferred.resolve(true);
            }
        });
        return deferred.promise();
    }
}
