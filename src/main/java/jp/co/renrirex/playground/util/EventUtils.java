/*
 * Reads and writes event data in Firestore and turns event fields into display decisions. Both
 * count lookups query the newest document of eventCount and report through Callback. Likes live in
 * eventLikes under the id "<event id>_<user id>", which checkLikeEvent, likeEvent and unlikeEvent
 * share. likeEvent and unlikeEvent keep the event's numLikes in step with the like document inside
 * one transaction. Course loading and the like operations return jdeferred promises settled from
 * Firestore listeners, while checkPaidFeatureAvailable reports through a BooleanCallback.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class EventUtils {

    /**
     * Receives one of three results: a key-to-count map in display order, null with a null
     * exception when no count data exists, or null with the failure exception.
     */
    public interface Callback {
        void done(LinkedHashMap<String, Long> places, Exception e);
    }

    /**
     * Maps the stored permission codes play, view and none to localized labels, and any other
     * value, null included, to the unknown label.
     */
    public static String getPermissionName(Context context, String permission) {
        if ("play".equals(permission)) {
            return context.getString(R.string.allow_play);
        }
        if ("view".equals(permission)) {
            return context.getString(R.string.allow_display_map);
        }
        if ("none".equals(permission)) {
            return context.getString(R.string.block_after_approval);
        }
        return context.getString(R.string.unknown);
    }

    public static List<String> getPlayLimitedCountries() {
        // Lower-case codes, the same form getCountryCode produces.
        return List.of("jp", "kr");
    }

    /**
     * The checks run in order. The itadaki app and both sustained event types are never limited.
     * Any other event is limited only when its country is in getPlayLimitedCountries, compared
     * case-sensitively.
     */
    public static boolean isNumFreePlayersLimited(Event event) {
        if ("itadaki".equals(event.getApp())) {
            return false;
        }
        if (Event.TYPE_SUSTAINED.equals(event.getType())
                || Event.TYPE_SUSTAINED_MULTIPLE.equals(event.getType())) {
            return false;
        }
        return getPlayLimitedCountries().contains(event.getCountry());
    }

    public static void getAllCountries(final Callback callback) {
        getAllCountries(null, callback);
    }

    /**
     * Reads the public map of the newest eventCount document, whose keys are countries each
     * holding counts per region. Returns those countries sorted by code with their allRegion
     * totals. For example, {jp: {allRegion: 5}, kr: {allRegion: 0}} yields only jp=5, because
     * missing or non-positive totals are skipped.
     */
    public static void getAllCountries(final String exceptCountry, final Callback callback) {
        FirestoreUtils.getRootCollection("eventCount")
                .orderBy("createdDate", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        // An empty collection is reported as no data rather than as an error.
                        if (snapshot.getDocuments().size() == 0) {
                            callback.done(null, null);
                            return;
                        }
                        DocumentSnapshot lastDoc = snapshot.getDocuments().get(0);
                        Map<String, Object> data = (Map<String, Object>) lastDoc.get("public");
                        // LinkedHashMap keeps the sorted insertion order for the caller.
                        LinkedHashMap<String, Long> map = new LinkedHashMap<>();
                        List<String> countries = new ArrayList<>(data.keySet());
                        Collections.sort(countries);
                        for (String country : countries) {
                            // The comparison ignores case, so callers may pass the excluded code
                            // as "JP" or "jp"; a null or empty value excludes nothing.
                            if (!TextUtils.isEmpty(exceptCountry)
                                    && exceptCountry.equalsIgnoreCase(country)) {
                                continue;
                            }
                            // A country whose entry is absent is skipped rather than counted as
                            // zero.
                            Map<String, Long> counts = (Map<String, Long>) data.get(country);
                            if (counts != null) {
                                Long numAll = counts.get("allRegion");
                                if (numAll != null && numAll.intValue() > 0) {
                                    map.put(country, numAll);
                                }
                            }
                        }
                        callback.done(map, null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.done(null, e);
                    }
                });
    }

    /**
     * Returns the region counts under one country of the newest eventCount document, leaving out
     * the allRegion total. A non-empty allowlist keeps only the listed keys, while a null or empty
     * one keeps all. Missing public data or a missing country both report no data.
     */
    public static void getAllSubdivisions(String country, final List<String> allowlist, final Callback callback) {
        FirestoreUtils.getRootCollection("eventCount")
                .orderBy("createdDate", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        if (snapshot.getDocuments().size() == 0) {
                            callback.done(null, null);
                            return;
                        }
                        DocumentSnapshot lastDoc = snapshot.getDocuments().get(0);
                        Map<String, Object> data = (Map<String, Object>) lastDoc.get("public");
                        if (data == null) {
                            callback.done(null, null);
                            return;
                        }
                        Map<String, Object> countryData = (Map<String, Object>) data.get(country);
                        if (countryData == null) {
                            callback.done(null, null);
                            return;
                        }
                        LinkedHashMap<String, Long> map = new LinkedHashMap<>();
                        List<String> subdivisions = new ArrayList<>(countryData.keySet());
                        // Orders keys by the localized name from Strings.getSubdivisionName rather
                        // than by the raw key, so the map follows what the user reads.
                        Collections.sort(subdivisions, new Comparator<String>() {
                            @Override
                            public int compare(String s1, String s2) {
                                String t1 = Strings.getSubdivisionName(country, s1);
                                String t2 = Strings.getSubdivisionName(country, s2);
                                // Subdivisions without a name are sorted first
                                if (TextUtils.isEmpty(t1)) {
                                    return -1;
                                }
                                if (TextUtils.isEmpty(t2)) {
                                    return 1;
                                }
                                return t1.compareTo(t2);
                            }
                        });
                        for (String subdivision : subdivisions) {
                            if ((allowlist != null && allowlist.size() > 0 && !allowlist.contains(subdivision))
                                    || "allRegion".equals(subdivision)) {
                                continue;
                            }
                            // Each value under the country other than allRegion is cast straight
                            // to Long, so it must be stored as a number.
                            map.put(subdivision, (Long) countryData.get(subdivision));
                        }
                        callback.done(map, null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.done(null, e);
                    }
                });
    }

    /**
     * Prefectures are the subdivisions under "jp", with no allowlist filter.
     */
    public static void getAllPrefectures(final Callback callback) {
        getAllSubdivisions("jp", null, callback);
    }

    /**
     * Resolves with whether this user's like document for the event exists, using the same id
     * scheme as likeEvent.
     */
    public static Promise<Boolean, Exception, Void> checkLikeEvent(final DocumentReference event, String userId) {
        String docId = event.getId() + "_" + userId;
        DocumentReference doc = FirestoreUtils.getRootCollection("eventLikes").document(docId);
        return FirestoreUtils.checkDocumentExistsPromise(doc);
    }

    public static Promise<Set<Course>, Exception, Void> getCourses(String eventId) {
        // The promise is returned at once and is settled later from the Firestore listeners.
        final Deferred<Set<Course>, Exception, Void> deferred = new DeferredObject<>();
        FirestoreUtils.getRootCollection("events")
                .document(eventId)
                .collection("courses")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        Set<Course> set = new HashSet<>();
                        // Documents that Course.toObject cannot map come back null and are left
                        // out, so the set may be smaller than the snapshot.
                        for (DocumentSnapshot doc : snapshot.getDocuments()) {
                            Course course = Course.toObject(doc);
                            if (course != null) {
                                set.add(course);
                            }
                        }
                        deferred.resolve(set);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Trial courses have one or two control spots, so zero spots or three and more are excluded.
     */
    public static Set<String> getTrialCourseIds(Set<Course> courses) {
        Set<String> ids = new HashSet<>();
        for (Course course : courses) {
            int numSpots = course.getNumControlSpots();
            if (numSpots > 0 && numSpots <= 2) {
                ids.add(course.getId());
            }
        }
        return ids;
    }

    public static Set<String> getInvalidCourseIds(Set<Course> courses) {
        Set<String> ids = new HashSet<>();
        for (Course course : courses) {
            if (!course.isValid()) {
                ids.add(course.getId());
            }
        }
        return ids;
    }

    /**
     * Resolves false without writing if the like document already exists, and true once the
     * transaction commits. It rejects on a failure of the first read or of the transaction.
     */
    public static Promise<Boolean, Exception, Void> likeEvent(final DocumentReference event, final String userId) {
        final Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        String docId = event.getId() + "_" + userId;
        final DocumentReference like = FirestoreUtils.getRootCollection("eventLikes").document(docId);
        // This existence check runs outside the transaction and only decides whether to start one.
        like.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot doc) {
                if (doc.exists()) {
                    deferred.resolve(false);
                    return;
                }
                // The transaction re-reads the event so the increment builds on the committed
                // count when others like it at the same time. Firestore may rerun apply on
                // contention, so apply must read and write only through the transaction.
                FirebaseFirestore.getInstance().runTransaction(new Transaction.Function<Void>() {
                    @Override
                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                        DocumentSnapshot doc = transaction.get(event);
                        // If the event is gone, the transaction makes no writes and the listener
                        // below still resolves true.
                        if (!doc.exists()) {
                            return null;
                        }
                        // getLong returns a boxed Long, and unboxing it into a long requires the
                        // event to carry numLikes.
                        long numLikes = doc.getLong("numLikes");
                        transaction.update(event, "numLikes", numLikes + 1);

                        // The like record holds the event id, the user id and the time of liking;
                        // set creates or replaces it.
                        Map<String, Object> data = new HashMap<>();
                        data.put("event", event.getId());
                        data.put("likedUser", userId);
                        data.put("likedDate", new Date());
                        transaction.set(like, data);

                        return null;
                    }
                })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                deferred.resolve(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                deferred.reject(e);
                            }
                        });
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Mirror of likeEvent. It resolves false when there is no like to remove. Otherwise it
     * decrements numLikes and deletes the like document in one transaction, then resolves true.
     */
    public static Promise<Boolean, Exception, Void> unlikeEvent(final DocumentReference event, final String userId) {
        final Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
        String docId = event.getId() + "_" + userId;
        final DocumentReference like = FirestoreUtils.getRootCollection("eventLikes").document(docId);
        like.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot doc) {
                if (!doc.exists()) {
                    deferred.resolve(false);
                    return;
                }
                FirebaseFirestore.getInstance().runTransaction(new Transaction.Function<Void>() {
                    @Override
                    public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                        DocumentSnapshot doc = transaction.get(event);
                        if (!doc.exists()) {
                            return null;
                        }
                        long numLikes = doc.getLong("numLikes");
                        // Clamps at zero, so a count of 0 stays 0 instead of becoming -1.
                        transaction.update(event, "numLikes", Math.max(0, numLikes - 1));

                        transaction.delete(like);

                        return null;
                    }
                })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                deferred.resolve(true);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                deferred.reject(e);
                            }
                        });
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        deferred.reject(e);
                    }
                });
        return deferred.promise();
    }

    /**
     * Loads the event and delegates to the Event overload. A missing document, or one
     * Event.toObject cannot map, reports false with no error; a read failure reports false with
     * the exception.
     */
    public static void checkPaidFeatureAvailable(String eventId, BooleanCallback callback) {
        FirestoreUtils.getRootCollection("events")
                .document(eventId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        if (snapshot.exists()) {
                            Event event = Event.toObject(snapshot);
                            if (event != null) {
                                checkPaidFeatureAvailable(event, callback);
                            } else {
                                callback.done(false, null);
                            }
                        } else {
                            callback.done(false, null);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.done(false, e);
                    }
                });
    }

    /**
     * An unlocked event answers true, and otherwise the answer comes from
     * SubscriptionUtils.checkProPlanActive.
     */
    public static void checkPaidFeatureAvailable(Event event, final BooleanCallback callback) {
        if (event.getPaidFeatureUnlocked()) {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(true, null);
                }
            });
        } else {
            SubscriptionUtils.checkProPlanActive(callback);
        }
    }
}
