/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * How a new subscription replaces an old one on Google Play.
 */
package com.revenuecat.purchases.models;

public enum GoogleReplacementMode {
    WITHOUT_PRORATION,
    CHARGE_PRORATED_PRICE,
    CHARGE_FULL_PRICE
}
