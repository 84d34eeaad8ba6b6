// Part of the stand-in for Play Billing (com.android.billingclient), which needs Google Play on a
// device; see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details read from the store's JSON form. */
public class SkuDetails {

    /**
     * No equals is defined, whereas Play Billing compares the JSON text.
     */
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return json.optString("productId"); }

    public String getType() { return json.optString("type"); }

    public String getTitle() { return json.optString("title"); }

    public String getPrice() { return json.optString("price"); }

    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }

    public String getSubscriptionPeriod() { return json.optString("subscriptionPeriod"); }

    public String getFreeTrialPeriod() { return json.optString("freeTrialPeriod"); }

    public String getIntroductoryPrice() { return json.optString("introductoryPrice"); }

    public String getIntroductoryPricePeriod() { return json.optString("introductoryPricePeriod"); }

    public int getIntroductoryPriceCycles() { return json.optInt("introductoryPriceCycles"); }
}
