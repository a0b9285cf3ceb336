// Part of the stand-in for Firebase Cloud Firestore: the in-memory database. Documents are kept by
// path ("events/e1/categories/c1") as maps in stored form; a stored map is never changed in place,
// every write puts a new one. Snapshot listeners are told after each committed write.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class DocumentStore {

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>(Values::comparePaths);
    private final List<Watch> watches = new ArrayList<>();

    /** The stored data of a document, or null. Callers must not change it. */
    synchronized Map<String, Object> get(String path) {
        return documents.get(path);
    }

    /** All documents in path order, as an independent list of (path, data) pairs. */
    synchronized List<Map.Entry<String, Map<String, Object>>> entries() {
        return new ArrayList<>(new LinkedHashMap<>(documents).entrySet());
    }

    /** Applies all mutations or none; returns the failure, or null on success. */
    FirebaseFirestoreException commit(List<Mutation> mutations) {
        return commit(mutations, null);
    }

    /**
     * As commit(mutations), but first checks that each path in expected still holds the very data
     * it held when read (null: missing); otherwise nothing is applied and a Conflict is returned.
     */
    FirebaseFirestoreException commit(List<Mutation> mutations, Map<String, Map<String, Object>> expected) {
        synchronized (this) {
            if (expected != null) {
                for (Map.Entry<String, Map<String, Object>> e : expected.entrySet()) {
                    if (documents.get(e.getKey()) != e.getValue()) {
                        return new Conflict(e.getKey());
                    }
                }
            }
            Timestamp now = Timestamp.now();
            Map<String, Map<String, Object>> staged = new HashMap<>();
            try {
                for (Mutation mutation : mutations) {
                    Map<String, Object> current = staged.containsKey(mutation.path)
                            ? staged.get(mutation.path) : documents.get(mutation.path);
                    staged.put(mutation.path, mutation.apply(current, now));
                }
            } catch (FirebaseFirestoreException e) {
                return e;
            }
            for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
                if (e.getValue() == null) {
                    documents.remove(e.getKey());
                } else {
                    documents.put(e.getKey(), e.getValue());
                }
            }
        }
        notifyWatches();
        return null;
    }

    /** Stores whole documents (already in stored form) as given, replacing any with the same path. */
    void putAll(Map<String, Map<String, Object>> newDocuments) {
        synchronized (this) {
            documents.putAll(newDocuments);
        }
        notifyWatches();
    }

    /** Empties the store and silences every listener. */
    void clear() {
        List<Watch> dropped;
        synchronized (this) {
            documents.clear();
            dropped = new ArrayList<>(watches);
            watches.clear();
        }
        for (Watch watch : dropped) {
            watch.stop();
        }
    }

    void addWatch(Watch watch) {
        synchronized (this) {
            watches.add(watch);
        }
        watch.schedule();
    }

    void removeWatch(Watch watch) {
        synchronized (this) {
            watches.remove(watch);
        }
        watch.stop();
    }

    private void notifyWatches() {
        List<Watch> current;
        synchronized (this) {
            current = new ArrayList<>(watches);
        }
        for (Watch watch : current) {
            watch.schedule();
        }
    }

    /** A transaction's commit found that a document it read has changed since. */
    static final class Conflict extends FirebaseFirestoreException {
        Conflict(String path) {
            super("Transaction failed: the document " + path + " changed after it was read",
                    FirebaseFirestoreException.Code.ABORTED);
        }
    }

    /**
     * A snapshot listener. schedule() asks for one check on the main looper (several writes before
     * it runs give one check); check() compares with what was last delivered and delivers if the
     * result changed, or always the first time.
     */
    abstract static class Watch implements ListenerRegistration {
        private final DocumentStore store;
        private boolean active = true;
        private boolean scheduled;

        Watch(DocumentStore store) {
            this.store = store;
        }

        synchronized void schedule() {
            if (!active || scheduled) {
                return;
            }
            scheduled = true;
            MainThread.post(() -> {
                synchronized (Watch.this) {
                    scheduled = false;
                    if (!active) {
                        return;
                    }
                }
                check();
            });
        }

        synchronized void stop() {
            active = false;
        }

        synchronized boolean isActive() {
            return active;
        }

        @Override
        public void remove() {
            store.removeWatch(this);
        }

        abstract void check();
    }
}
