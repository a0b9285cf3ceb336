/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * A completed store purchase. This stand-in completes none, so none is ever made.
 */
package com.revenuecat.purchases.models;

public final class StoreTransaction {

    private StoreTransaction() {
    }
}
