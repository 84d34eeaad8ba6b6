/*
 * Static helpers that the Robolectric tests share. They set an install time, wire a created
 * service into bindService, drain the main looper, poll for conditions that other threads satisfy,
 * grant a subscription and start a local chart tile server. waitFor is built on idle, so while it
 * waits it also runs work that background threads post to the main thread.
 */
package com.sybelia.sailwear;

import android.content.Context;
import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests. */
public final class TestSupport {

    private TestSupport() { }

    /** Robolectric's first-install time is 0; a real install has the time it was made. */
    public static void setInstallTime(Context context, long millis) {
        // Writes straight into the package manager's stored PackageInfo, so the app's later
        // package lookups return this time.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime = millis;
    }

    /**
     * Creates the service as the system would and hands its binder to every bindService call for
     * it (Robolectric binds no service by itself).
     */
    public static <T extends android.app.Service> T service(Context context, Class<T> type) {
        // create() runs onCreate once. The binder of this same instance is registered, so every
        // binding made during the test reaches this one object.
        T service = org.robolectric.Robolectric.buildService(type).create().get();
        android.content.Intent intent = new android.content.Intent(context, type);
        shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new android.content.ComponentName(context, type), service.onBind(intent));
        return service;
    }

    /** Runs what is posted to the main thread (billing callbacks, for one). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (work on other threads included), at most 10 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 1000 rounds of idle followed by a 10 ms sleep, which is about 10 s. The
        // sleep gives other threads time to work between drains.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A last drain and check after the loop, so a condition that became true during the final
        // sleep still passes.
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Makes the billing stand-in report an active subscription, as a purchase would. */
    public static void subscribe(SailWearPhoneApplication app) throws org.json.JSONException {
        com.android.billingclient.api.BillingClient.grantPurchaseForTest(new com.android.billingclient.api.Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"sailwear.basic.yearly.v2\",\"purchaseState\":0,"
                        + "\"purchaseTime\":1600000000000,\"purchaseToken\":\"t\",\"autoRenewing\":true}", "sig"));
        // Called after the grant, so the billing setup finds the purchase already in place.
        app.initBilling();
    }

    /** Starts the local chart tile service and points the app's chart service setting at it. */
    public static com.sun.net.httpserver.HttpServer startChartService(SailWearPhoneApplication app) throws java.io.IOException {
        // Port 0 lets the system choose a free port, and that port is then read back from the
        // server's address to build the URL. commit() writes synchronously, so the setting is
        // stored before the caller goes on.
        com.sun.net.httpserver.HttpServer server = chartservice.ChartTileServer.start(new java.io.File("stubs/chartservice/root"), 0);
        app.getPreferences().edit().putString(app.getString(R.string.pref_key_chart_service_url),
                "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        return server;
    }
}
