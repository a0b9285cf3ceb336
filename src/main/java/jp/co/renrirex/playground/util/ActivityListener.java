/*
 * Keeps a process-wide, live-updated list of running activities that started in the last 12 hours
 * and are visible to everyone, and answers location and event membership queries against it.
 * getInstance creates the single instance lazily; its field initializer registers a Firestore
 * snapshot listener whose callback filters each result, replaces the cached list and sends a local
 * broadcast so screens can query again. reset removes that listener and drops the instance, so the
 * next getInstance registers a new one with a fresh time window. Every query method returns false
 * until the first snapshot has arrived.
 */
package jp.co.renrirex.playground.util;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import jp.co.renrirex.playground.RenriRexApplication;

public class ActivityListener {

    private static final String TAG = "ActivityListener";

    /**
     * Guarded by the class lock, since getInstance and reset are both static synchronized.
     */
    private static ActivityListener sInstance = null;

    /**
     * Null until the first usable snapshot; after that it is replaced with a new list and never
     * changed in place, so a query loop keeps iterating the list it started with.
     */
    private List<DocumentSnapshot> mActivitySnapshots = null;

    /**
     * Document count of the last processed snapshot, checked together with the change list to skip
     * snapshots that carry nothing new.
     */
    private int mPrevCount = 0;

    /**
     * Instance field initializers run as part of the private constructor, so building the
     * singleton is what starts listening; the registration is kept only so reset can detach it.
     */
    private final ListenerRegistration mRegistration = getQuery()
            .addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                    // A null snapshot means the listen failed; reset detaches this listener and
                    // clears the singleton so a later getInstance starts over.
                    if (queryDocumentSnapshots == null) {
                        Log.e(TAG, "Error fetching documents: " + e.getLocalizedMessage());
                        reset();
                        return;
                    }
                    // The list is rebuilt whenever any document was added, removed or modified,
                    // even if the raw document count stays the same.
                    if (queryDocumentSnapshots.getDocuments().size() == mPrevCount
                            && queryDocumentSnapshots.getDocumentChanges().isEmpty()) {
                        return;
                    }
                    mPrevCount = queryDocumentSnapshots.getDocuments().size();
                    List<DocumentSnapshot> list = new ArrayList<>();
                    for (DocumentSnapshot snapshot : queryDocumentSnapshots.getDocuments()) {
                        String privacy = snapshot.getString("livePrivacy");
                        // A document with no livePrivacy field counts as public; any value other
                        // than "everyone" is left out.
                        if (privacy == null || privacy.equals("everyone")) {
                            /* Display only everyone */
                            list.add(snapshot);
                        }
                    }
                    mActivitySnapshots = list;
                    Log.d(TAG, "doc cnt:"+mActivitySnapshots.size());
                    LocalBroadcastManager manager = LocalBroadcastManager
                            .getInstance(RenriRexApplication.getInstance());
                    // Receivers registered for this action with LocalBroadcastManager learn that
                    // the list changed; the intent carries no data, so they read the list back
                    // through the query methods.
                    manager.sendBroadcast(new Intent("broadcast_activity_listener"));
                }
            });

    private ActivityListener() {

    }

    public static synchronized ActivityListener getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityListener();
        }
        return sInstance;
    }

    public static synchronized void reset() {
        Log.d(TAG, "reset");
        if (sInstance != null) {
            sInstance.mRegistration.remove();
            sInstance = null;
        }
    }

    private Query getQuery() {
        // The cutoff is fixed when the query is built: 12*60*60*1000 = 43,200,000 ms back from
        // now. It does not move forward while this listener lives; only reset followed by a new
        // instance sets a new one.
        long now = System.currentTimeMillis();
        long startDate = now - 12*60*60*1000;
        return FirestoreUtils.getRootCollection("activities")
                .whereEqualTo("status", "running")
                .whereGreaterThan("startDate", new Date(startDate));
    }

    /**
     * True when any cached activity's country field equals the argument exactly; an empty argument
     * or no data yet gives false.
     */
    public boolean playingInCountry(String country) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        if (mActivitySnapshots == null) {
            return false;
        }
        for (DocumentSnapshot snapshot : mActivitySnapshots) {
            if (country.equals(snapshot.getString("country"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Country and subdivision must match on the same document; an empty subdivision returns false
     * rather than falling back to a country-only match.
     */
    public boolean playingInCountry(String country, String subdivision) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        if (TextUtils.isEmpty(subdivision)) {
            return false;
        }
        if (mActivitySnapshots == null) {
            return false;
        }
        for (DocumentSnapshot snapshot : mActivitySnapshots) {
            if (country.equals(snapshot.getString("country"))
                    && subdivision.equals(snapshot.getString("subdivision"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a non-empty lv2division all three levels must match; with an empty one, only documents
     * that have no lv2division of their own match. Example: the query (JP, 13, "") matches a
     * document with country JP, subdivision 13 and no lv2division, but not one whose lv2division
     * is set.
     */
    public boolean playingInCountry(String country, String subdivision, String lv2division) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        if (TextUtils.isEmpty(subdivision)) {
            return false;
        }
        if (mActivitySnapshots == null) {
            return false;
        }
        for (DocumentSnapshot snapshot : mActivitySnapshots) {
            if (country.equals(snapshot.getString("country"))
                    && subdivision.equals(snapshot.getString("subdivision"))) {
                if (!TextUtils.isEmpty(lv2division)) {
                    if (lv2division.equals(snapshot.getString("lv2division"))) {
                        return true;
                    }
                } else {
                    if (TextUtils.isEmpty(snapshot.getString("lv2division"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches when the country is equal and the document's subdivision appears anywhere in the
     * list; a null or empty list returns false.
     */
    public boolean playingInCountry(String country, List<String> subdivisions) {
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        if (subdivisions == null || subdivisions.size() == 0) {
            return false;
        }
        if (mActivitySnapshots == null) {
            return false;
        }
        for (DocumentSnapshot snapshot : mActivitySnapshots) {
            if (country.equals(snapshot.getString("country"))
                    && subdivisions.contains(snapshot.getString("subdivision"))) {
                return true;
            }
        }
        return false;
    }

    public boolean playingEvent(String event) {
        if (TextUtils.isEmpty(event)) {
            return false;
        }
        if (mActivitySnapshots == null) {
            return false;
        }
        for (DocumentSnapshot snapshot : mActivitySnapshots) {
            if (event.equals(snapshot.getString("event"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Event and category must both match on the same document; an empty category gives false.
     */
    public boolean playingEvent(String event, String category) {
        if (TextUtils.isEmpty(event)) {
            return false;
        }
        if (TextUtils.isEmpty(category)) {
            return false;
        }
        if (mActivitySnapshots == null) {
            return false;
        }
        for (DocumentSnapshot snapshot : mActivitySnapshots) {
            if (event.equals(snapshot.getString("event"))
                    && category.equals(snapshot.getString("category"))) {
                return true;
            }
        }
        return false;
    }


}
