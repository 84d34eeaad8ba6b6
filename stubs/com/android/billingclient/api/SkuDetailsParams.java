// Part of the stand-in for Play Billing (com.android.billingclient), which needs Google Play on a
// device; see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    String skuType;
    List<String> skus;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {

        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) { params.skus = skus; return this; }

        public Builder setType(String type) { params.skuType = type; return this; }

        public SkuDetailsParams build() { return params; }
    }
}
