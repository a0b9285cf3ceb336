/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * Answer to Purchases.getCustomerInfo and restorePurchases.
 */
package com.revenuecat.purchases.interfaces;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveCustomerInfoCallback {
    void onReceived(@NonNull CustomerInfo customerInfo);

    void onError(@NonNull PurchasesError error);
}
