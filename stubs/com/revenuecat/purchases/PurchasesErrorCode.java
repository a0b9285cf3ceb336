/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * The kinds of error, each with a number and a description.
 */
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    UnknownError(0, "Unknown error."),
    PurchaseCancelledError(1, "Purchase was cancelled."),
    PurchaseNotAllowedError(3, "purchases are not possible here"),
    PaymentPendingError(20, "The payment is pending."),
    ConfigurationError(23, "There is an issue with the billing configuration.");

    private final int code;
    private final String description;

    PurchasesErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
