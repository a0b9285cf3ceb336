/*
 * Reads and writes purchase records in Firestore and turns in-app store packages into app
 * quantities. Valid invoices are queried by user and event, then narrowed by category on the
 * device, and returned either through InvoicesCallback or as a jdeferred Promise. Store packages
 * come from the RevenueCat offerings. After a purchase, the code writes a pending invoice, a
 * ticket document or a passcode update. The package-id lookups choose between release/beta ids and
 * test ids from BuildConfig.BUILD_TYPE, so one package id can give different counts in different
 * builds.
 */
package jp.co.renrirex.playground.util;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.firestore.QuerySnapshot;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.BuildConfig;
import jp.co.renrirex.playground.purchase.Invoice;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class PurchaseUtils {
    public static final int MIN_INT_FOR_UNLIMITED = 100000;
    /**
     * getPlayerLimitForPackageId returns this value for the "unlimited" packages. Inside that
     * method's loop it also serves as the marker that maps to the "unlimited" part of the id.
     */
    public static final int DEFAULT_INT_FOR_UNLIMITED = 999999;

    /**
     * Same query as the four-argument overload, with no category filter.
     */
    public static void getValidInvoices(String userId, String eventId, final InvoicesCallback callback) {
        getValidInvoices(userId, eventId, null, callback);
    }

    /**
     * Firestore filters on user, event, valid == true and an expirationDate later than the
     * device's current time. The category is matched on the device after the fetch. The callback
     * receives either a list or an exception, and the other argument is null.
     */
    public static void getValidInvoices(String userId, String eventId, String categoryId, final InvoicesCallback callback) {
        FirestoreUtils.getRootCollection("invoices")
                .whereEqualTo("user", userId)
                .whereEqualTo("event", eventId)
                .whereEqualTo("valid", true)
                .whereGreaterThan("expirationDate", new Date()) // query以外でvalidを使わない
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        List<Invoice> invoices = new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            Invoice invoice = Invoice.toObject(documentSnapshot);

                            // filtering sub query, categoryId = null ignores the condition
                            if (categoryId == null || categoryId.equals(invoice.getCategory())) {
                                invoices.add(invoice);
                            }
                        }

                        // Reached even when nothing matches, so callers get an empty list rather
                        // than null.
                        callback.done(invoices, null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.done(null, e);
                    }
                });
    }

    /**
     * Resolves with the available packages of the named offering. Rejects when the fetched
     * offerings do not contain offeringId, or when the fetch fails; in that case the store error's
     * message is wrapped in a plain Exception.
     */
    public static Promise<List<Package>, Exception, Void> getPackagesPromise(String offeringId) {

        final Deferred<List<Package>, Exception, Void> deferred = new DeferredObject<>();

        // 課金が無効ならハンドリングして空の配列を返す
        if (!CommonUtils.isInAppPurchaseEnabled()) {
            // The deferred is resolved before it is returned. A DeferredObject that is already
            // resolved still runs done callbacks that are attached later, so callers handle both
            // branches the same way.
            return deferred
                    .resolve(new ArrayList<Package>())
                    .promise();
        } else {

            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                @Override
                public void onReceived(Offerings offerings) {
                    // get packages
                    Offering offering = offerings.getOffering(offeringId);

                    if (offering != null) {
                        deferred.resolve(offering.getAvailablePackages());
                    } else {
                        deferred.reject(new Exception("Package not found"));
                    }
                }

                @Override
                public void onError(PurchasesError error) {
                    deferred.reject(new Exception(error.getMessage()));
                }
            });

            return deferred.promise();
        }
    }

    public static Promise<List<Invoice>, Exception, Void> getValidInvoicesPromise(String userId, String eventId) {
        return getValidInvoicesPromise(userId, eventId, null);
    }

    /**
     * Adapts the callback form to a promise: a null exception resolves it with the list, and any
     * exception rejects it.
     */
    public static Promise<List<Invoice>, Exception, Void> getValidInvoicesPromise(String userId, String eventId, String categoryId) {
        final Deferred<List<Invoice>, Exception, Void> deferred = new DeferredObject<>();

        getValidInvoices(userId, eventId, categoryId, new InvoicesCallback() {
            @Override
            public void done(List<Invoice> invoices, Exception e) {

                if (e == null) {
                    deferred.resolve(invoices);
                } else {
                    deferred.reject(e);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Adds a new "invoices" document with valid false and status "pending", so getValidInvoices
     * does not return it while valid stays false. createdDate uses the device clock. The callback
     * may be null; in that case the write is not reported back.
     */
    public static void createPendingInvoice(String type,
                                             String userId,
                                             String eventId,
                                             String eventName,
                                             String categoryId,
                                             String categoryName,
                                             Date expirationDate,
                                             Map<String, Object> customData,
                                             Package purchasedPackage,
                                             final ObjectCallback<DocumentReference> callback) {

        final Map<String, Object> data = new HashMap<>();
        data.put("user", userId);
        data.put("type", type);
        // Stores the store's display-formatted price string, not a number, so it cannot be used
        // for arithmetic.
        data.put("localizedPrice", purchasedPackage.getProduct().getPrice().getFormatted());
        data.put("event", eventId);
        data.put("eventName", eventName);
        data.put("packageId", purchasedPackage.getIdentifier());
        data.put("productName", purchasedPackage.getProduct().getTitle());
        data.put("store","google");
        data.put("createdDate", new Date());
        data.put("expirationDate", expirationDate);
        data.put("valid", false);
        data.put("status", "pending");

        // Category, category name and custom data are left out of the document when null, rather
        // than stored as null fields.
        if (categoryId != null) {
            data.put("category", categoryId);
        }

        if (categoryName != null) {
            data.put("categoryName", categoryName);
        }

        if (customData != null) {
            data.put("customData", customData);
        }

        FirestoreUtils.getRootCollection("invoices")
                .add(data)
                .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(Task<DocumentReference> task) {
                        if (callback != null) {
                            if (task.isSuccessful()) {
                                callback.done(task.getResult(), null);
                            } else {
                                callback.done(null, task.getException());
                            }
                        }
                    }
                });
    }

    /**
     * Ticket count per package id. Release and beta builds share one id set, and every other build
     * type uses the test ids. An unknown id returns 0. For example,
     * "jp.co.renrirex.playground.ticket_30" gives 30 in release but 0 in a debug build.
     */
    public static int getPurchaseCount(String packageId) {

        // The map is rebuilt on every call; nothing is cached between calls.
        final Map<String, Integer> map = new HashMap<>();

        final String buildType = BuildConfig.BUILD_TYPE;

        if ("release".equals(buildType) || "beta".equals(buildType)) {
            map.put("jp.co.renrirex.playground.ticket_10", 10);
            map.put("jp.co.renrirex.playground.ticket_30", 30);
            map.put("jp.co.renrirex.playground.ticket_100", 100);
        } else {
            map.put("jp.co.renrirex.test10tickets", 10);
            map.put("jp.co.renrirex.test30tickets", 30);
        }

        final Integer result = map.get(packageId);

        if (result == null) {
            return 0;
        }

        return result;
    }

    /**
     * Uses the Remote Config value when it is non-empty. Otherwise it falls back to the hard-coded
     * id, and that fallback does not depend on the build type.
     */
    public static String getOverLimitPricePackageId() {

        String packageId = RemoteConfigUtils.getOverLimitPricePackageId();

        if (TextUtils.isEmpty(packageId)) {
            packageId = "jp.co.renrirex.playground.add_play_01";
        }

        return packageId;
    }

    /**
     * A non-null Remote Config list is returned as is, even when it is empty; only null falls back
     * to the built-in ids. The built-in lists come from Arrays.asList, so they are fixed-size and
     * calling add on them throws.
     */
    public static List<String> getPaidCoursePackageIds() {

        List<String> result = RemoteConfigUtils.getPaidCoursePackageIds();
        if (result != null) {
            return result;
        }

        final String buildType = BuildConfig.BUILD_TYPE;

        if ("release".equals(buildType) || "beta".equals(buildType)) {
            return Arrays.asList(
                    "jp.co.renrirex.playground.paid_course_01",
                    "jp.co.renrirex.playground.paid_course_02",
                    "jp.co.renrirex.playground.paid_course_03",
                    "jp.co.renrirex.playground.paid_course_04"
            );
        } else {
            return Arrays.asList(
                    "jp.co.renrirex.Test100point",
                    "jp.co.renrirex.Test500point"
            );
        }
    }

    /**
     * Number of players a package adds. Each "_discount" id counts the same as its regular id, and
     * an unknown id gives 0. For example, "jp.co.renrirex.add_play_03_test" gives 20 in a debug
     * build but 0 in release.
     */
    public static int getAdditionalPlayersForPackageId(String packageId) {

        final Map<String, Integer> map = new HashMap<>();

        final String buildType = BuildConfig.BUILD_TYPE;

        if ("release".equals(buildType) || "beta".equals(buildType)) {
            map.put("jp.co.renrirex.playground.add_play_01", 1);
            map.put("jp.co.renrirex.playground.add_play_01_discount", 1);
            map.put("jp.co.renrirex.playground.add_play_02", 5);
            map.put("jp.co.renrirex.playground.add_play_02_discount", 5);
            map.put("jp.co.renrirex.playground.add_play_03", 20);
            map.put("jp.co.renrirex.playground.add_play_03_discount", 20);
            map.put("jp.co.renrirex.playground.add_play_04", 50);
            map.put("jp.co.renrirex.playground.add_play_04_discount", 50);
        } else {
            map.put("jp.co.renrirex.add_play_01_test", 1);
            map.put("jp.co.renrirex.add_play_01_discount_test", 1);
            map.put("jp.co.renrirex.add_play_02_test", 5);
            map.put("jp.co.renrirex.add_play_02_discount_test", 5);
            map.put("jp.co.renrirex.add_play_03_test", 20);
            map.put("jp.co.renrirex.add_play_03_discount_test", 20);
            map.put("jp.co.renrirex.add_play_04_test", 50);
            map.put("jp.co.renrirex.add_play_04_discount_test", 50);
        }


        final Integer result = map.get(packageId);

        if (result == null) {
            return 0;
        }

        return result;
    }

    /**
     * Player limit that an event plan package (offerings "normal_event" and "discount_event") sets
     * for 7 days; each "_discount" id has the limit of its regular id, and "unlimited" gives
     * DEFAULT_INT_FOR_UNLIMITED. Other ids, such as the additional player package, return 0.
     */
    public static int getPlayerLimitForPackageId(String packageId) {
        final boolean release = "release".equals(BuildConfig.BUILD_TYPE) || "beta".equals(BuildConfig.BUILD_TYPE);
        final String prefix = release ? "jp.co.renrirex.playground.event_players_" : "jp.co.renrirex.event_players_";
        final String suffix = release ? "" : "_test";
        // Worked example for a debug build: "jp.co.renrirex.event_players_50_discount_test" does
        // not match at 30. At 50, prefix + "50" + "_discount" + "_test" equals it, so the method
        // returns 50.
        final int[] limits = {30, 50, 100, DEFAULT_INT_FOR_UNLIMITED};
        for (int limit : limits) {
            final String size = limit == DEFAULT_INT_FOR_UNLIMITED ? "unlimited" : String.valueOf(limit);
            if ((prefix + size + suffix).equals(packageId) || (prefix + size + "_discount" + suffix).equals(packageId)) {
                return limit;
            }
        }
        return 0;
    }

    /**
     * Package that adds 10 players to an event plan in effect, in the offering that
     * getPlayerLimitForPackageId's packages come from: the "_discount" one with the organizer plan.
     */
    public static String getAdditionalPlayerPurchasePackageId(boolean hasSubscription) {
        // Worked example: a release build with hasSubscription true gives
        // "jp.co.renrirex.playground.event_add_players_10_discount". A debug build with
        // hasSubscription false gives "jp.co.renrirex.event_add_players_10_test".
        final boolean release = "release".equals(BuildConfig.BUILD_TYPE) || "beta".equals(BuildConfig.BUILD_TYPE);
        return (release ? "jp.co.renrirex.playground.event_add_players_10" : "jp.co.renrirex.event_add_players_10")
                + (hasSubscription ? "_discount" : "") + (release ? "" : "_test");
    }

    /**
     * After the store purchase of a "tickets" package: a "multiple" ticket in "tickets" whose one
     * passcode admits getPurchaseCount users, linked from the event's "ticket" field (what
     * TicketUtils reads). The callback gets null on success.
     */
    public static void createTicket(String eventId, String eventName, String passcode, Package pkg,
                                    final DoneCallback<Exception> callback) {
        final Map<String, Object> limits = new HashMap<>();
        limits.put(passcode, getPurchaseCount(pkg.getIdentifier()));
        final Map<String, Object> usages = new HashMap<>();
        usages.put(passcode, 0);
        final Map<String, Object> ticket = new HashMap<>();
        ticket.put("type", "multiple");
        ticket.put("event", eventId);
        ticket.put("eventName", eventName);
        ticket.put("codeLimits", limits);
        ticket.put("codeUsages", usages);
        ticket.put("createdDate", new Date());
        // document() creates the new id on the device before anything is written. This lets the
        // event's "ticket" field refer to it in the same batch, and the batch commits both writes
        // or neither.
        final DocumentReference ticketRef = FirestoreUtils.getRootCollection("tickets").document();
        final WriteBatch batch = FirebaseFirestore.getInstance().batch();
        batch.set(ticketRef, ticket);
        batch.update(FirestoreUtils.getRootCollection("events").document(eventId), "ticket", ticketRef.getId());
        // callback must not be null; it receives the commit's exception, which is null when the
        // commit succeeds.
        batch.commit().addOnCompleteListener(task -> callback.onDone(task.getException()));
    }

    /**
     * Adds the package's user count to a passcode of the ticket; a new passcode (isAdditional
     * false) also starts its usage count at 0. The callback gets null on success.
     */
    public static void addPasscode(String passcode, boolean isAdditional, String eventId, String eventName,
                                   String ticketId, Package pkg, final DoneCallback<Exception> callback) {
        final Map<String, Object> data = new HashMap<>();
        // The dotted key changes only this passcode's entry in the map and leaves the other
        // passcodes alone. FieldValue.increment adds on the server and starts from 0 when the
        // entry is missing. For example, a limit of 10 plus a "ticket_30" package in a release
        // build becomes 40.
        data.put("codeLimits." + passcode, FieldValue.increment(getPurchaseCount(pkg.getIdentifier())));
        // For an additional purchase the usage count is left as it is, so users already admitted
        // keep counting against the new limit.
        if (!isAdditional) {
            data.put("codeUsages." + passcode, 0);
        }
        FirestoreUtils.getRootCollection("tickets").document(ticketId).update(data)
                .addOnCompleteListener(task -> callback.onDone(task.getException()));
    }

    /**
     * Completion of getValidInvoices: exactly one of the two arguments is non-null.
     */
    public interface InvoicesCallback {
        void done(List<Invoice> invoices, Exception e);
    }
}
