// Part of the stand-in for Play Billing (com.android.billingclient), which needs Google Play on a
// device; see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A purchase read from the store's JSON form. */
public class Purchase {

    /**
     * No equals is defined, so two purchases made from the same JSON and signature differ here,
     * whereas Play Billing compares those two strings.
     */
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() { return json.optString("orderId"); }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public String getSku() { return json.optString("productId"); }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    /** 1 purchased, 2 pending (the JSON's purchaseState 0 and 4), 0 unknown. */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 1)) {
            case 0: return 1;
            case 4: return 2;
            default: return 0;
        }
    }

    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged", true); }

    public static class PurchasesResult {

        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public int getResponseCode() { return result.getResponseCode(); }

        public BillingResult getBillingResult() { return result; }

        public List<Purchase> getPurchasesList() { return purchases; }
    }
}
