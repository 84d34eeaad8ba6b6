/*
 * Decides feature access from Play billing purchases and the app's first-install time, and exposes
 * the application object through a static getter. onCreate stores the instance and starts billing;
 * the onPurchasesUpdated callback then fills the purchase list that findPurchase and isSubscriber
 * read. Until a successful update arrives the list is null, so subscription checks return false
 * and hasPurchases reports false.
 */
package com.sybelia.sailwear;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.squareup.leakcanary.LeakCanary;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.billing.BillingManager;
import com.sybelia.sailwearlibrary.billing.BillingProducts;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SailWearPhoneApplication extends SailwearApp implements BillingManager.BillingListener {

    /**
     * Assigned in onCreate only outside the leak analyzer's process; getInstance returns null
     * before that.
     */
    private static SailWearPhoneApplication instance;

    private List<Purchase> purchases;

    public static SailWearPhoneApplication getInstance() {
        return instance;
    }

    BillingManager billingManager;

    /**
     * True when the app was first installed no later than the cutoff, or when a subscription is
     * active.
     */
    private boolean hasAccess(Date freeAccessDate) {

        return isBeforeInstall(freeAccessDate) || isSubscriber();
    }

    private boolean isSubscriber() {

        // Stops at the first subscription whose purchase state equals 1; on each call the
        // analytics property "Subscriber" is set to "true", or cleared with null when none match.
        for (String sku : BillingProducts.getProductIds("subs")) {

            Purchase purchase = findPurchase(sku);

            if (purchase != null && purchase.getPurchaseState() == 1) {

                FirebaseAnalytics.getInstance(this).setUserProperty("Subscriber", "true");

                return true;
            }
        }

        FirebaseAnalytics.getInstance(this).setUserProperty("Subscriber", null);

        return false;
    }

    /**
     * Example: install at 1,000 ms and cutoff at 2,000 ms gives true; install at 3,000 ms gives
     * false.
     */
    private boolean isBeforeInstall(Date freeAccessDate) {

        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();

        long firstInstallTime;

        try {

            PackageInfo info = packageManager.getPackageInfo(packageName, 0);

            firstInstallTime = info.firstInstallTime;

        } catch (PackageManager.NameNotFoundException e) {

            // With no package info, the current time is used as the install time, so only cutoffs
            // at or after now grant access.
            firstInstallTime = Calendar.getInstance().getTimeInMillis();
        }

        return freeAccessDate.getTime() >= firstInstallTime;
    }

    /**
     * Linear search for the first purchase whose SKU equals productId; null when purchases have
     * not loaded or nothing matches.
     */
    public Purchase findPurchase(String productId) {

        if (purchases != null) {

            for (Purchase purchase : purchases) {

                if (purchase.getSku().equals(productId)) return purchase;
            }
        }

        return null;
    }

    public boolean hasCoreAccess() {

        return isSubscriber();
    }

    public boolean hasAudioAccess() {

        return isSubscriber();
    }

    public boolean hasChartAccess() {

        return isSubscriber();
    }

    public boolean hasRaceAccess() {

        return isSubscriber();
    }

    public boolean hasAccessFrom2018() {

        Calendar calendar = Calendar.getInstance();
        // Months are zero-based, hence the minus one; set() keeps the current millisecond field
        // and the default time zone.
        calendar.set(2018, 2 - 1, 23, 0, 0, 0);

        return hasAccess(calendar.getTime());
    }

    public boolean hasTimerAccess() {

        return isSubscriber();
    }

    public boolean hasPurchases() { return purchases != null; }

    @Override
    public void onCreate() {

        super.onCreate();

        // Returning here skips the instance assignment and billing setup in the analyzer process.
        if (LeakCanary.isInAnalyzerProcess(this)) return;

        LeakCanary.install(this);

        instance = this;

        initBilling();

        AndroidThreeTen.init(this);
    }

    public boolean hasAccessFrom2017() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(2017, 7 - 1, 17, 0, 0, 0);

        return hasAccess(calendar.getTime());
    }

    public boolean hasExportAccess() {

        return isSubscriber();
    }

    /**
     * The first call creates the manager; later calls only refresh purchases on the same manager.
     */
    public void initBilling() {

        if (billingManager == null) {

            billingManager = new BillingManager(this, this);

        } else {

            billingManager.refreshPurchases();
        }
    }

    @Override
    public void onBillingDisconnected() {

    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchaseList) {

        // A nonzero code keeps the previous list, so a failed refresh does not revoke access
        // already granted.
        if (responseCode == 0) {

            purchases = purchaseList;
        }
    }
}
