/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * What a customer holds: entitlements, active subscription product ids and one-time purchases.
 * Purchases answers with an empty one (nothing active) unless a test sets another.
 */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.Transaction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CustomerInfo {

    private final EntitlementInfos entitlements;
    private final Set<String> activeSubscriptions;
    private final List<Transaction> nonSubscriptionTransactions;

    public CustomerInfo(EntitlementInfos entitlements, Set<String> activeSubscriptions,
                        List<Transaction> nonSubscriptionTransactions) {
        this.entitlements = entitlements;
        this.activeSubscriptions = Collections.unmodifiableSet(new LinkedHashSet<>(activeSubscriptions));
        this.nonSubscriptionTransactions = Collections.unmodifiableList(nonSubscriptionTransactions);
    }

    /** A customer with no entitlements, subscriptions or purchases. */
    static CustomerInfo empty() {
        return new CustomerInfo(new EntitlementInfos(Collections.emptyMap()),
                Collections.emptySet(), Collections.emptyList());
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    public Set<String> getActiveSubscriptions() {
        return activeSubscriptions;
    }

    public List<Transaction> getNonSubscriptionTransactions() {
        return nonSubscriptionTransactions;
    }
}
