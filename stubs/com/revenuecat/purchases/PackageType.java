/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * The kind of a package: a subscription length, lifetime, or custom (e.g. tickets).
 */
package com.revenuecat.purchases;

/**
 * RevenueCat's constants also carry an identifier string; these don't.
 */
public enum PackageType {
    UNKNOWN,
    CUSTOM,
    LIFETIME,
    ANNUAL,
    SIX_MONTH,
    THREE_MONTH,
    TWO_MONTH,
    MONTHLY,
    WEEKLY
}
