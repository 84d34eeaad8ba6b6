// Stand-in for Play Billing (com.android.billingclient:billing 3.x), which needs Google Play on a
// device. It answers unpaid: it holds no purchases, and a purchase flow ends with USER_CANCELED.
// Only a test's own call to grantPurchaseForTest gives it a purchase. Product details come from
// sku_details.json beside this file. Callbacks arrive on the main looper, as the real ones do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final List<Purchase> granted = new ArrayList<>();

    /** For tests only: the store reports this purchase from now on. */
    public static void grantPurchaseForTest(Purchase purchase) {
        granted.add(purchase);
    }

    /** For tests only: the store forgets every purchase given by grantPurchaseForTest. */
    public static void clearPurchasesForTest() {
        granted.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        /**
         * A missing listener is accepted here, whereas Play Billing's build throws.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // ready turns true before the setup callback runs, and onBillingServiceDisconnected is
        // never called; Play Billing stays not ready until setup finishes.
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(granted));
    }

    /**
     * This answers even when not connected, whereas Play Billing gives SERVICE_DISCONNECTED.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        int code = BillingResponseCode.OK;
        try (InputStream in = BillingClient.class.getResourceAsStream("sku_details.json")) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) {
                SkuDetails sku = new SkuDetails(all.getJSONObject(i).toString());
                if (sku.getType().equals(params.skuType) && params.skus.contains(sku.getSku())) details.add(sku);
            }
        } catch (IOException | JSONException | NullPointerException e) {
            code = BillingResponseCode.ERROR;
        }
        BillingResult res = result(code);
        handler.post(() -> responseListener.onSkuDetailsResponse(res, details));
    }

    /** The flow opens no store screen: the user is taken to have cancelled, so nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        // This answers OK for any token, even when not connected, and leaves a granted purchase's
        // isAcknowledged unchanged; Play Billing gives SERVICE_DISCONNECTED when not ready.
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }
}
