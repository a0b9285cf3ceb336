/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * One offering: an id and its packages in order.
 */
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.List;

public class Offering {

    private final String identifier;
    private final List<Package> availablePackages;

    /**
     * No monthly, annual or lifetime shortcuts and no getPackage here, unlike RevenueCat's
     * Offering.
     */
    public Offering(String identifier, List<Package> availablePackages) {
        this.identifier = identifier;
        this.availablePackages = Collections.unmodifiableList(availablePackages);
    }

    public String getIdentifier() {
        return identifier;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
