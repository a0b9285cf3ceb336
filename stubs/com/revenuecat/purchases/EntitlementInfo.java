/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * One entitlement of a customer and whether it is active.
 */
package com.revenuecat.purchases;

public class EntitlementInfo {

    private final String identifier;
    private final boolean active;

    /**
     * Holds only the id and the active flag; RevenueCat's also holds the product and dates.
     */
    public EntitlementInfo(String identifier, boolean active) {
        this.identifier = identifier;
        this.active = active;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isActive() {
        return active;
    }
}
