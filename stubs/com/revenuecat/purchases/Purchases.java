/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything.
 *
 * - Customer info (getCustomerInfo, restorePurchases) has no entitlement, subscription or purchase,
 *   unless a test has called setCustomerInfoForTest.
 * - Every purchase fails with PurchasesErrorCode.PurchaseNotAllowedError
 *   ("purchases are not possible here"), userCancelled false.
 * - Offerings come from the JSON file named by the system property "playground.billing.offerings";
 *   without the property there are none (empty, no current offering). An unreadable or malformed
 *   file answers onError with ConfigurationError. The file, read on every getOfferings call:
 *
 *   {
 *     "current": "subscription",                  (optional: id of the current offering)
 *     "offerings": [
 *       { "id": "tickets",
 *         "packages": [
 *           { "id": "ticket_10",                    (package id)
 *             "type": "CUSTOM",                     (a PackageType name; UNKNOWN if left out)
 *             "productId": "jp.example.ticket10",   (store product id)
 *             "price": "¥1,200",                    (formatted price)
 *             "title": "10 tickets (App)",          (optional; defaults to name, then productId)
 *             "name": "10 tickets",                 (optional; defaults to title, then productId)
 *             "description": "Ten play tickets" }   (optional; defaults to "")
 *         ] }
 *     ]
 *   }
 *
 * All callbacks run on the main looper. configure must be called (by the application) before
 * getSharedInstance, as with the real library.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Purchases {

    /** The system property naming the offerings file. */
    public static final String OFFERINGS_PROPERTY = "playground.billing.offerings";

    private static Purchases sharedInstance;
    private static CustomerInfo testCustomerInfo;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesConfiguration configuration;

    private Purchases(PurchasesConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized Purchases configure(@NonNull PurchasesConfiguration configuration) {
        sharedInstance = new Purchases(configuration);
        return sharedInstance;
    }

    public static synchronized boolean isConfigured() {
        return sharedInstance != null;
    }

    public static synchronized Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured: call Purchases.configure first");
        }
        return sharedInstance;
    }

    /**
     * For tests only: the customer info that getCustomerInfo and restorePurchases answer from now on;
     * null goes back to the empty one. Purchases still fail.
     */
    public static synchronized void setCustomerInfoForTest(CustomerInfo customerInfo) {
        testCustomerInfo = customerInfo;
    }

    private static synchronized CustomerInfo currentCustomerInfo() {
        return testCustomerInfo != null ? testCustomerInfo : CustomerInfo.empty();
    }

    public void getCustomerInfo(@NonNull ReceiveCustomerInfoCallback callback) {
        CustomerInfo info = currentCustomerInfo();
        mainHandler.post(() -> callback.onReceived(info));
    }

    public void restorePurchases(@NonNull ReceiveCustomerInfoCallback callback) {
        CustomerInfo info = currentCustomerInfo();
        mainHandler.post(() -> callback.onReceived(info));
    }

    public void getOfferings(@NonNull ReceiveOfferingsCallback callback) {
        Offerings offerings;
        try {
            offerings = readOfferings(System.getProperty(OFFERINGS_PROPERTY));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            PurchasesError error = new PurchasesError(PurchasesErrorCode.ConfigurationError,
                    "Cannot read offerings file: " + e.getMessage());
            mainHandler.post(() -> callback.onError(error));
            return;
        }
        Offerings result = offerings;
        mainHandler.post(() -> callback.onReceived(result));
    }

    public void purchasePackage(@NonNull Activity activity, @NonNull Package packageToPurchase,
                                @NonNull PurchaseCallback callback) {
        fail(packageToPurchase, callback);
    }

    public void purchase(@NonNull PurchaseParams params, @NonNull PurchaseCallback callback) {
        fail(params.getPackage(), callback);
    }

    private void fail(Package aPackage, PurchaseCallback callback) {
        String product = aPackage != null && aPackage.getProduct() != null
                ? aPackage.getProduct().getId() : null;
        PurchasesError error = new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError,
                "No store here to buy " + product);
        mainHandler.post(() -> callback.onError(error, false));
    }

    private static Offerings readOfferings(String path) throws IOException, JSONException {
        Map<String, Offering> all = new LinkedHashMap<>();
        if (path == null || path.isEmpty()) {
            return new Offerings(null, all);
        }
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject root = new JSONObject(text);
        JSONArray offerings = root.optJSONArray("offerings");
        if (offerings != null) {
            for (int i = 0; i < offerings.length(); i++) {
                JSONObject offering = offerings.getJSONObject(i);
                String id = offering.getString("id");
                all.put(id, new Offering(id, readPackages(offering.optJSONArray("packages"))));
            }
        }
        String currentId = root.optString("current", null);
        return new Offerings(currentId != null ? all.get(currentId) : null, all);
    }

    private static List<Package> readPackages(JSONArray packages) throws JSONException {
        List<Package> list = new ArrayList<>();
        if (packages == null) {
            return list;
        }
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.getJSONObject(i);
            String productId = p.getString("productId");
            String title = p.optString("title", null);
            String name = p.optString("name", null);
            StoreProduct product = new StoreProduct(
                    productId,
                    title != null ? title : name != null ? name : productId,
                    name != null ? name : title != null ? title : productId,
                    p.optString("description", ""),
                    new Price(p.getString("price")));
            PackageType type = PackageType.valueOf(p.optString("type", PackageType.UNKNOWN.name()));
            list.add(new Package(p.getString("id"), type, product));
        }
        return list;
    }
}
