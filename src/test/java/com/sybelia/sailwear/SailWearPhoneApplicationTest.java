/*
 * Checks how the application decides access from billing and install time: unpaid at start,
 * subscribed after a test purchase, no race access from a purchase in state 4, and year gates
 * driven by the install time. setUp resets install time to now and tearDown clears test purchases,
 * so in each test access comes only from what that test grants.
 */
package com.sybelia.sailwear;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SailWearPhoneApplicationTest {

    private SailWearPhoneApplication app;

    @Before
    public void setUp() {
        app = (SailWearPhoneApplication) RuntimeEnvironment.getApplication();
        // An install time of now keeps both year gates shut.
        TestSupport.setInstallTime(app, System.currentTimeMillis());
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        // Purchases granted for a test stay in place until cleared.
        BillingClient.clearPurchasesForTest();
    }

    @Test
    public void startsUnpaid() {
        assertSame(app, SailWearPhoneApplication.getInstance());
        assertTrue(app.hasPurchases());
        assertFalse(app.hasCoreAccess());
        assertFalse(app.hasChartAccess());
        assertFalse(app.hasAccessFrom2017());
        assertFalse(app.hasAccessFrom2018());
    }

    @Test
    public void purchaseGivesSubscriberAccess() throws Exception {
        TestSupport.subscribe(app);
        assertTrue(app.hasChartAccess());
        assertTrue(app.hasAccessFrom2017());
    }

    @Test
    public void pendingPurchaseGivesNoAccess() throws Exception {
        // A purchase record with purchaseState 4; after initBilling re-reads purchases, the test
        // expects it to give no race access.
        BillingClient.grantPurchaseForTest(new Purchase("{\"productId\":\"sailwear.basic.yearly.v2\",\"purchaseState\":4}", "sig"));
        app.initBilling();
        assertFalse(app.hasRaceAccess());
    }

    @Test
    public void installDateGrants() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2017, Calendar.JUNE, 1);
        // The first install time set here passes both year gates yet still gives no core access;
        // the later one passes only the 2018 gate.
        TestSupport.setInstallTime(app, calendar.getTimeInMillis());
        assertTrue(app.hasAccessFrom2017());
        assertTrue(app.hasAccessFrom2018());
        assertFalse(app.hasCoreAccess());

        calendar.set(2018, Calendar.JANUARY, 1);
        TestSupport.setInstallTime(app, calendar.getTimeInMillis());
        assertFalse(app.hasAccessFrom2017());
        assertTrue(app.hasAccessFrom2018());
    }
}
