/*
 * Wraps one BillingClient: the constructor builds it with this object as both the purchase
 * listener and the connection listener, and starts connecting at once. When setup succeeds, the
 * listener hears onBillingReady and then gets a first subscription query. Every later purchase
 * list, whether pushed by the client or fetched by queryPurchases, passes through
 * onPurchasesUpdated, which acknowledges purchases before passing the list on. refreshPurchases
 * either queries directly or reconnects, and in the second case the setup callback does the query.
 */
package com.sybelia.sailwearlibrary.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the store's billing client and reports the user's subscriptions to its listener.
 */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    public interface BillingListener {

        /** Every update of the purchase list; the list is never null. */
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);

        default void onBillingReady() { }

        default void onBillingDisconnected() { }
    }

    private final BillingClient billingClient;
    private final BillingListener listener;

    /**
     * Starts as disconnected and is only set by the setup and disconnect callbacks, so it never
     * reads OK before a successful setup.
     */
    private int billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    public BillingManager(Context context, BillingListener listener) {

        this.listener = listener;

        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        // Every setup code is stored, but only OK leads to the ready callback and a query; other
        // codes leave the listener unaware.
        billingClientResponseCode = billingResult.getResponseCode();

        if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {

            listener.onBillingReady();

            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

        billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

        listener.onBillingDisconnected();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // The client may pass null here, so an empty list takes its place and neither the loop nor
        // the listener ever sees null.
        List<Purchase> list = purchases == null ? new ArrayList<Purchase>() : purchases;

        // Purchases that are not acknowledged within three days are refunded by the store.
        for (Purchase purchase : list) {

            if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {

                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
            }
        }

        listener.onPurchasesUpdated(billingResult.getResponseCode(), list);
    }

    public int getBillingClientResponseCode() {

        return billingClientResponseCode;
    }

    public void queryPurchases() {

        // This client call returns its result directly, and the result goes through
        // onPurchasesUpdated so pushed and fetched lists are handled alike.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    public void refreshPurchases() {

        if (billingClient.isReady()) {

            queryPurchases();

        } else {

            // Reconnects instead of querying; onBillingSetupFinished runs the query once the
            // connection is back.
            billingClient.startConnection(this);
        }
    }

    public void querySkuDetailsAsync(String itemType, List<String> skus, SkuDetailsResponseListener responseListener) {

        // Results arrive on responseListener, not on the BillingListener.
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(itemType).build(),
                responseListener);
    }

    public boolean areSubscriptionsSupported() {

        // Any response code other than OK counts as subscriptions not being supported.
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                == BillingClient.BillingResponseCode.OK;
    }

    public void initiatePurchaseFlow(Activity activity, SkuDetails skuDetails, String itemType) {

        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    public void destroy() {

        billingClient.endConnection();
    }
}
