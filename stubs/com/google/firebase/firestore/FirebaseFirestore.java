// Stand-in for Firebase Cloud Firestore (a server): an in-memory document store with collections,
// sub-collections, queries, batches, transactions and snapshot listeners, answering through
// play-services-tasks Tasks completed on the main looper. A run gives it its data through the
// system property "playground.firestore.data", naming a JSON file that getInstance() loads once.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    /** System property naming the JSON file loaded at the first getInstance(). */
    public static final String DATA_PROPERTY = "playground.firestore.data";

    private static final int MAX_TRANSACTION_ATTEMPTS = 5;

    private static FirebaseFirestore instance;

    final DocumentStore store = new DocumentStore();

    private FirebaseFirestore() {
    }

    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        // No FirebaseApp is needed here. Firestore's getInstance() throws IllegalStateException
        // when the default FirebaseApp has not been initialized.
        if (instance == null) {
            instance = new FirebaseFirestore();
            String file = System.getProperty(DATA_PROPERTY);
            if (file != null && !file.isEmpty()) {
                instance.loadJson(new File(file));
            }
        }
        return instance;
    }

    /**
     * Empties the store and drops every snapshot listener (they receive nothing more). When called
     * before the first getInstance(), the data file named by the system property is not loaded.
     */
    public static synchronized void clearForTests() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        } else {
            instance.store.clear();
        }
    }

    /**
     * Loads documents from a JSON file: a top-level object whose keys are document paths
     * ("events/e1", "events/e1/categories/c1") and whose values are field maps. Inside,
     * {"$timestamp": "2026-05-01T09:00:00Z"} is a Timestamp, {"$geopoint": [35.6, 139.7]} a GeoPoint
     * and {"$ref": "users/u1"} a DocumentReference. Each listed document replaces any stored one
     * with the same path; others are kept. Listeners are told.
     */
    public void loadJson(@NonNull File file) {
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read Firestore data file " + file, e);
        }
        Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(text);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String path = keys.next();
                checkRelativePath(path);
                if (segmentCount(path) % 2 != 0) {
                    throw new IllegalArgumentException("Not a document path: " + path);
                }
                Object fields = fromJson(root.get(path));
                if (!(fields instanceof Map)) {
                    throw new IllegalArgumentException("The value of " + path + " must be an object of fields");
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) fields;
                documents.put(path, map);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid Firestore data file " + file + ": " + e.getMessage(), e);
        }
        store.putAll(documents);
    }

    private Object fromJson(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1) {
                if (object.has("$timestamp")) {
                    return parseTimestamp(object.getString("$timestamp"));
                }
                if (object.has("$geopoint")) {
                    JSONArray pair = object.getJSONArray("$geopoint");
                    return new GeoPoint(pair.getDouble(0), pair.getDouble(1));
                }
                if (object.has("$ref")) {
                    return document(object.getString("$ref"));
                }
            }
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json instanceof Number && !(json instanceof Double) && !(json instanceof Float)) {
            return ((Number) json).longValue();
        }
        return Values.toStorage(json);
    }

    /** ISO-8601 instant ("...Z" or with an offset); a local date-time or a date counts as UTC. */
    private static Timestamp parseTimestamp(String text) {
        Instant instant;
        try {
            instant = OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e1) {
            try {
                instant = LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
            } catch (DateTimeParseException e2) {
                instant = LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC);
            }
        }
        return new Timestamp(instant.getEpochSecond(), instant.getNano());
    }

    // ---- references ----

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        checkRelativePath(collectionPath);
        return new CollectionReference(this, collectionPath);
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        checkRelativePath(documentPath);
        return new DocumentReference(this, documentPath);
    }

    /** A query over every collection (at any depth) whose id is collectionId. */
    @NonNull
    public Query collectionGroup(@NonNull String collectionId) {
        if (collectionId == null) {
            throw new NullPointerException("Provided collection ID must not be null.");
        }
        if (collectionId.isEmpty() || collectionId.contains("/")) {
            throw new IllegalArgumentException("Invalid collectionId '" + collectionId
                    + "'. Collection IDs must not contain '/'.");
        }
        return Query.collectionGroup(this, collectionId);
    }

    // ---- writes ----

    @NonNull
    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * Runs updateFunction on the main looper, then applies its writes together if no document it
     * read changed meanwhile (else it runs again, up to 5 times). The task gets the function's
     * result, or the exception it threw, or the write's failure.
     */
    @NonNull
    public <TResult> Task<TResult> runTransaction(@NonNull Transaction.Function<TResult> updateFunction) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        // Firestore runs the update function on a background thread, which lets Transaction.get
        // block. This stub runs it on the main looper.
        MainThread.post(() -> attemptTransaction(updateFunction, source, 1));
        return source.getTask();
    }

    private <TResult> void attemptTransaction(Transaction.Function<TResult> updateFunction,
                                              TaskCompletionSource<TResult> source, int attempt) {
        Transaction transaction = new Transaction(this);
        TResult result;
        try {
            result = updateFunction.apply(transaction);
        } catch (Exception e) {
            source.setException(e);
            return;
        }
        FirebaseFirestoreException error = store.commit(transaction.mutations, transaction.reads);
        if (error instanceof DocumentStore.Conflict && attempt < MAX_TRANSACTION_ATTEMPTS) {
            MainThread.post(() -> attemptTransaction(updateFunction, source, attempt + 1));
        } else if (error != null) {
            source.setException(error);
        } else {
            source.setResult(result);
        }
    }

    /** Applies mutations at once (reads made afterwards see them) and reports on the main looper. */
    Task<Void> write(List<Mutation> mutations) {
        return write(mutations, null);
    }

    <T> Task<T> write(List<Mutation> mutations, T result) {
        FirebaseFirestoreException error = store.commit(mutations);
        // Success here means only that the in-memory commit is done. A Firestore write task stays
        // pending until the backend acknowledges it, even though local listeners see the write at
        // once.
        return error == null ? MainThread.succeed(result) : MainThread.fail(error);
    }

    // ---- paths ----

    /** A path relative to the database root or to a reference: non-empty slash-separated segments. */
    static void checkRelativePath(String path) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        if (path.isEmpty() || path.startsWith("/") || path.endsWith("/") || path.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not be empty, begin with"
                    + " '/', end with '/', or contain '//'");
        }
    }

    static int segmentCount(String path) {
        int count = 1;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                count++;
            }
        }
        return count;
    }
}
