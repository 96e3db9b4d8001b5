/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), which talks to the
 * Play Store app and is not rebuilt here. It answers unpaid: no products and no purchases, and a
 * purchase flow that never completes, unless a test sets them through BillingClient.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
