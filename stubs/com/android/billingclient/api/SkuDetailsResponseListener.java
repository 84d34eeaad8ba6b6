// Part of the stand-in for Play Billing (com.android.billingclient), which needs Google Play on a
// device; see BillingClient.
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
