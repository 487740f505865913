// Stand-in for Google Play Billing's BillingResult (the library is not served here).
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    /**
     * Only the code is kept; Play Billing's BillingResult also carries a debug message.
     */
    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
