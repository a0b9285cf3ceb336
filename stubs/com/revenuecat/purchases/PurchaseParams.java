/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * What to buy: the package, and the old product a subscription change replaces, with how.
 */
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.GoogleReplacementMode;

public class PurchaseParams {

    private final Activity activity;
    private final Package aPackage;
    private final String oldProductId;
    private final GoogleReplacementMode googleReplacementMode;

    private PurchaseParams(Builder builder) {
        this.activity = builder.activity;
        this.aPackage = builder.aPackage;
        this.oldProductId = builder.oldProductId;
        this.googleReplacementMode = builder.googleReplacementMode;
    }

    Package getPackage() {
        return aPackage;
    }

    public static class Builder {
        private final Activity activity;
        private final Package aPackage;
        private String oldProductId;
        /**
         * Stays null when not set; RevenueCat's builder defaults it to WITHOUT_PRORATION.
         */
        private GoogleReplacementMode googleReplacementMode;

        /**
         * Takes only a package; RevenueCat's builder can also start from a StoreProduct or a
         * SubscriptionOption.
         */
        public Builder(Activity activity, Package aPackage) {
            this.activity = activity;
            this.aPackage = aPackage;
        }

        public Builder oldProductId(String oldProductId) {
            this.oldProductId = oldProductId;
            return this;
        }

        public Builder googleReplacementMode(GoogleReplacementMode mode) {
            this.googleReplacementMode = mode;
            return this;
        }

        public PurchaseParams build() {
            return new PurchaseParams(this);
        }
    }
}
