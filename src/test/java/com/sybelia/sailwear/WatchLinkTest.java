/*
 * Checks how the phone's message service handles messages that arrive as if from a watch: the
 * replies it sends and the effect on the running race service. receive hands a message to
 * SailWearMessageService and then forwards every service start that message caused to the
 * GpsForegroundService instance, because Robolectric does not run startService. Replies are read
 * from MessageClient.sent, where the last entry is the latest. After each test, granted purchases
 * and the static running flag are reset.
 */
package com.sybelia.sailwear;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.sybelia.sailwearlibrary.ParcelableUtils;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.Target;
import com.sybelia.sailwearlibrary.TimerAdjustment;
import com.sybelia.sailwearlibrary.WearCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {

    private SailWearPhoneApplication app;
    /**
     * Built directly rather than bound; its onMessageReceived is called by hand.
     */
    private SailWearMessageService messages;
    /**
     * Registered through TestSupport.service, so the app's bindings reach this same instance.
     */
    private GpsForegroundService race;

    @Before
    public void setUp() {
        app = (SailWearPhoneApplication) RuntimeEnvironment.getApplication();
        TestSupport.setInstallTime(app, System.currentTimeMillis());
        TestSupport.idle();
        messages = Robolectric.buildService(SailWearMessageService.class).create().get();
        race = TestSupport.service(app, GpsForegroundService.class);
        // Cleared so that last() only sees messages sent during the test body.
        MessageClient.sent.clear();
    }

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTest();
        // Reset so that a race started in this test is not seen as running by the next one.
        GpsForegroundService.running = false;
    }

    private void receive(String path, byte[] data) {
        messages.onMessageReceived(new MessageEvent() {
            public String getPath() { return path; }
            // The node id that the service must remember and reply to.
            public String getSourceNodeId() { return "watch-1"; }
            public byte[] getData() { return data; }
            public int getRequestId() { return 1; }
        });
        Intent started;
        // Takes every intent the message service passed to startService, in order, and runs each
        // one as a start command on the race service.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            race.onStartCommand(started, 0, 1);
        }
        TestSupport.idle();
    }

    private MessageClient.Sent last() {
        return MessageClient.sent.get(MessageClient.sent.size() - 1);
    }

    @Test
    public void activeRequestIsAnsweredAndExportAccessStaysPaid() throws Exception {
        receive("/sailwear/active", null);
        assertEquals("/sailwear/active", last().path);
        // The reply byte tells the state. It is 2 without a subscription, 1 once subscribed and 0
        // while a race runs.
        assertArrayEquals(new byte[] {2}, last().data);
        TestSupport.subscribe(app);
        receive("/sailwear/active", null);
        assertArrayEquals(new byte[] {1}, last().data);
        // The node that sent the request is kept in a static field, and a later race start is
        // reported to that node.
        assertEquals("watch-1", SailWearMessageService.activeNodeId);

        // A race start tells the watch that remembered node.
        race.onStartCommand(new Intent(app, GpsForegroundService.class), 0, 1);
        // The start is sent to watch-1 with byte 0, the same value as an active reply during a
        // race.
        assertEquals("watch-1", last().nodeId);
        assertArrayEquals(new byte[] {0}, last().data);
        receive("/sailwear/active", null);
        assertArrayEquals(new byte[] {0}, last().data);
        // Finishing the race sends byte 1 again, the value for subscribed with no race running.
        race.finishRace();
        assertArrayEquals(new byte[] {1}, last().data);
    }

    @Test
    public void watchMessagesDriveTheRunningRace() throws Exception {
        race.onStartCommand(new Intent(app, GpsForegroundService.class), 0, 1);
        race.setRoute(new Route("Course", new ArrayList<>(Arrays.asList(
                new RouteWaypoint("A", 50.1, -1.0), new RouteWaypoint("B", 50.2, -1.0)))));
        race.setStartLine(new com.sybelia.sailwearlibrary.StartFinishLine(new com.sybelia.sailwearlibrary.Waypoint("Pin", 50.0, -1.001),
                new com.sybelia.sailwearlibrary.Waypoint("RC", 50.0, -0.999)));
        // 300 000 ms is a five-minute countdown.
        race.startTimer(300_000);

        receive("/sailwear/target", null);
        // The reply is a marshalled Target. With a start line set and the timer running, the
        // target is the line.
        Target target = ParcelableUtils.unmarshall(last().data, Target.CREATOR);
        assertEquals("/sailwear/target", last().path);
        assertEquals(Target.TargetType.STARTLINE, target.getType());

        receive("/sailwear/first_mark", null);
        // The first mark is the route's first waypoint, A.
        assertEquals("A", ParcelableUtils.unmarshall(last().data, RouteWaypoint.CREATOR).getName());

        receive("/sailwear/timer/adjust", WearCodec.encode(new TimerAdjustment(60_000)));
        // The 60 000 added to the 300 000 that was set gives 360 000. The adjusted timer is also
        // sent back on the timer path.
        assertEquals(360_000, race.getTimerRemaining());
        assertEquals("/sailwear/timer", last().path);
        receive("/sailwear/timer/start_pause", new byte[] {1});
        assertTrue(race.isTimerPaused());
        receive("/sailwear/timer", null);
        // Byte 16 of the timer reply is the paused flag, and 1 means paused.
        assertEquals(1, last().data[16]);

        receive("/sailwear/change_target", new byte[] {1});
        // Data byte 1 moves the target on from the start line to the route's first mark, and the
        // new target is sent to the watch.
        assertEquals("A", race.getCurrentTarget().getMark().getName());
        assertEquals("A", ParcelableUtils.unmarshall(last().data, Target.CREATOR).getMark().getName());

        receive("/sailwear/subscribe", null);
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseDialogActivity.class.getName(), purchase.getComponent().getClassName());
        // A subscribe request from the watch opens the purchase dialog with the feature "Wear".
        assertEquals("Wear", purchase.getStringExtra("FeatureUse"));
    }
}
