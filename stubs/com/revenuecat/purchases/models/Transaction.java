/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * A past one-time (non-subscription) purchase listed in CustomerInfo.
 */
package com.revenuecat.purchases.models;

import java.util.Date;

public class Transaction {

    private final String revenuecatId;
    private final String productId;
    private final Date purchaseDate;

    public Transaction(String revenuecatId, String productId, Date purchaseDate) {
        this.revenuecatId = revenuecatId;
        this.productId = productId;
        this.purchaseDate = purchaseDate;
    }

    public String getRevenuecatId() {
        return revenuecatId;
    }

    public String getProductId() {
        return productId;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }
}
