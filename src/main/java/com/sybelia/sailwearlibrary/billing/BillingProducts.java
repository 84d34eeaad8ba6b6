/*
 * Maps a billing product type to its store ids: "subs" gives the single subscription id, and any
 * other type, null included, gives an empty unmodifiable list. getSkus returns the same lookup.
 */
package com.sybelia.sailwearlibrary.billing;

import java.util.Collections;
import java.util.List;

/**
 * The store's product ids by product type.
 */
public class BillingProducts {

    private static final List<String> SUBSCRIPTIONS = Collections.singletonList("sailwear.basic.yearly.v2");

    public static List<String> getProductIds(String type) {

        return "subs".equals(type) ? SUBSCRIPTIONS : Collections.<String>emptyList();
    }

    public static List<String> getSkus(String type) {

        return getProductIds(type);
    }
}
