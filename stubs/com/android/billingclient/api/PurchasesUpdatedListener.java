// Part of the stand-in for Play Billing (com.android.billingclient), which needs Google Play on a
// device; see BillingClient.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
