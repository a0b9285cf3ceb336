/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * A product's price as the store formats it for display (e.g. "¥1,200").
 */
package com.revenuecat.purchases.models;

public class Price {

    private final String formatted;

    public Price(String formatted) {
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }

    /** The formatted price, so a Price can be put straight into text. */
    @Override
    public String toString() {
        return formatted;
    }
}
