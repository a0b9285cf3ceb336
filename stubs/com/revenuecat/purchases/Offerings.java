/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * All offerings by id, and the current one (null if none).
 */
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Offerings {

    private final Offering current;
    private final Map<String, Offering> all;

    public Offerings(Offering current, Map<String, Offering> all) {
        this.current = current;
        this.all = Collections.unmodifiableMap(new LinkedHashMap<>(all));
    }

    public Offering getCurrent() {
        return current;
    }

    public Map<String, Offering> getAll() {
        return all;
    }

    /** The offering with this id, or null. */
    public Offering getOffering(String identifier) {
        return all.get(identifier);
    }
}
