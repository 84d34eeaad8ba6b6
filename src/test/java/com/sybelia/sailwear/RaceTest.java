/*
 * Drives the phone app's race features under Robolectric: a course sailed from simulated GPS fixes
 * through the race screen and GPS service, the countdown timer and its setup and adjust screens,
 * start-line pinging, the subscription gates and spoken announcements. Positions come from fix,
 * which offsets a fixed origin by metres east and north, and feed pushes them through the shadow
 * LocationManager so the service gets them as location updates. Tests drive the service directly
 * through onStartCommand and its timer methods. setUp and tearDown reset install time, permission,
 * test purchases and the static running flag, all of which are shared between tests.
 */
package com.sybelia.sailwear;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.sybelia.sailwearlibrary.Race;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.StartFinishLine;
import com.sybelia.sailwearlibrary.Target;
import com.sybelia.sailwearlibrary.Waypoint;
import com.sybelia.sailwearlibrary.views.TargetDescView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {

    /**
     * Origin for every fix, mark and line in these tests, which are all placed in metres relative
     * to it.
     */
    static final double LAT = 50.0, LON = -1.0;
    private SailWearPhoneApplication app;

    @Before
    public void setUp() {
        // Robolectric's application is the app's own class, so its billing and preference helpers
        // are reachable.
        app = (SailWearPhoneApplication) RuntimeEnvironment.getApplication();
        // An install time of now keeps the install-date gates closed, so only a test purchase can
        // unlock paid features.
        TestSupport.setInstallTime(app, System.currentTimeMillis());
        // Location updates reach the app only once fine location is granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        // Test purchases and the static running flag outlive a test, so both are reset to start
        // every test unpaid and stopped.
        BillingClient.clearPurchasesForTest();
        GpsForegroundService.running = false;
    }

    /** A fix the given metres east and north of LAT/LON, heading north at 5 m/s. */
    static Location fix(double east, double north, long time) {
        // Moves north along bearing 0, then east along bearing 90 from that point, so fix(0, 500,
        // t) lies 500 m due north of the origin.
        LatLng p = SphericalUtil.computeOffset(SphericalUtil.computeOffset(new LatLng(LAT, LON), north, 0), east, 90);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p.latitude);
        l.setLongitude(p.longitude);
        l.setTime(time);
        l.setBearing(0);
        l.setSpeed(5);
        l.setAccuracy(3);
        return l;
    }

    static Waypoint at(String name, double east, double north) {
        // The time is irrelevant here; only the latitude and longitude are kept.
        Location l = fix(east, north, 0);
        return new Waypoint(name, l.getLatitude(), l.getLongitude());
    }

    static StartFinishLine line(double north) {
        // Pin 50 m west and committee boat 50 m east at the given northing give a 100 m east–west
        // line, which a boat sailing north or south at east 0 or 10 crosses.
        return new StartFinishLine(at("Pin", -50, north), at("RC", 50, north));
    }

    private void feed(Location location) {
        // The shadow LocationManager passes the fix to registered listeners, and idling runs the
        // main looper so the service has handled it before the test asserts.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        TestSupport.idle();
    }

    @Test
    public void raceScreenSailsACourseFinishesAndSavesTheRace() throws Exception {
        // Subscribing first makes the start-line menu open line setup instead of the purchase
        // screen.
        TestSupport.subscribe(app);
        GpsForegroundService service = TestSupport.service(app, GpsForegroundService.class);
        ActivityController<RaceActivity> controller = Robolectric.buildActivity(RaceActivity.class).setup();
        RaceActivity activity = controller.get();
        TestSupport.idle();
        // Setting up the activity records a start of the GPS service, which Robolectric does not
        // run, so the test delivers that intent to onStartCommand itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GpsForegroundService.class.getName(), start.getComponent().getClassName());
        service.onStartCommand(start, 0, 1);
        assertTrue(GpsForegroundService.running);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The chosen course is a one-mark route: mark A, 500 m north of the origin, rounded to
        // port.
        activity.onMenuItemClick(new RoboMenuItem(R.id.course));
        Intent chooseRoute = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooseRoute, Activity.RESULT_OK, new Intent().putExtra("Route",
                new Route("Course", new java.util.ArrayList<>(Collections.singletonList(new RouteWaypoint(at("A", 0, 500), RouteWaypoint.Rounding.PORT))))));
        activity.onMenuItemClick(new RoboMenuItem(R.id.startline));
        // The hint about the boat's settings comes first; Ignore goes on to the line setup.
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        Intent setLine = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetStartLineActivity.class.getName(), setLine.getComponent().getClassName());
        // The line at northing 0 also serves as the finish, with automatic finish on.
        shadowOf(activity).receiveResult(setLine, Activity.RESULT_OK, new Intent().putExtra("Startline", line(0))
                .putExtra("UseAsFinish", true).putExtra("AutoFinish", true));
        // The service's target is checked only after the activity has gone through a pause and
        // resume cycle.
        controller.pause().resume();
        TestSupport.idle();
        assertEquals(Target.TargetType.STARTLINE, service.getCurrentTarget().getType());

        long t = System.currentTimeMillis();
        // Moving from 60 m south to 5 m north crosses the start line at east 0, so the target
        // moves on to mark A.
        feed(fix(0, -60, t));
        feed(fix(0, 5, t += 1000));
        assertEquals("A", service.getCurrentTarget().getMark().getName());
        feed(fix(0, 300, t += 1000));
        assertTrue(((TargetDescView) activity.findViewById(R.id.target_name)).findViewById(R.id.text) != null);
        // At 490 m north the boat is 10 m from A; the test expects that to count as rounding, and
        // because the start line doubles as the finish the target becomes the finish line.
        feed(fix(0, 490, t += 1000));
        assertEquals(Target.TargetType.FINISHLINE, service.getCurrentTarget().getType());
        // Sailing back from 250 m north to 40 m south crosses the finish line at east 10; with
        // automatic finish on, the race is saved and the service stops.
        feed(fix(10, 250, t += 1000));
        feed(fix(10, -40, t += 1000));
        File races = app.getDir("races", 0);
        // The test polls until exactly one race file exists instead of checking once.
        TestSupport.waitFor(() -> races.listFiles().length == 1);
        assertFalse(GpsForegroundService.running);
        Race saved = RaceFileUtils.loadRace(races.listFiles()[0].getPath());
        // Six fixes were fed after setup, at northings -60, 5, 300, 490, 250 and -40, and all six
        // are in the saved track.
        assertEquals(6, saved.getTrack().size());
        assertEquals("Course", saved.getRoute().getName());
        assertEquals(line(0), saved.getStartLine());
    }

    @Test
    public void countdownStartsAdjustsPausesAndSetsTheStart() {
        GpsForegroundService service = TestSupport.service(app, GpsForegroundService.class);
        service.onStartCommand(new Intent(app, GpsForegroundService.class), 0, 1);
        // An array lets the anonymous listener store the last tick; -1 means no tick yet.
        long[] tick = {-1};
        service.addListener(new GpsForegroundService.RaceListener() {
            public void onTimerTick(long left) { tick[0] = left; }
            public void onTack() { }
            public void onRaceFinished(Race race) { }
            public void onLocationUpdate() { }
        });
        service.startTimer(300_000);
        assertTrue(service.isTimerActive());
        assertFalse(service.isTimerPaused());
        service.resumeTimer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        TestSupport.idle();
        // 300 000 ms less 10 s of advanced clock leaves 290 000; the 300 ms tolerance allows for
        // tick timing.
        assertEquals(290_000, service.getTimerRemaining(), 300);
        assertEquals(290_000, tick[0], 300);
        // Taking off a minute gives 290 000 − 60 000 = 230 000.
        service.adjustTimer(-60_000);
        assertEquals(230_000, service.getTimerRemaining(), 300);
        service.pauseTimer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        TestSupport.idle();
        // The 30 s passed while paused, so 230 000 remain.
        assertEquals(230_000, service.getTimerRemaining(), 300);
        assertFalse(service.hasSeparateStartTime());
        service.resumeTimer();
        // 231 s runs 1 s past the 230 s left, so the countdown hits zero: the last tick reports 0,
        // the timer ends and a separate start time is recorded.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(231));
        TestSupport.idle();
        assertEquals(0, tick[0]);
        assertFalse(service.isTimerActive());
        assertTrue(service.hasSeparateStartTime());

        // The watch's code 0 cancels a running countdown.
        service.startTimer(60_000);
        service.resumeTimer();
        service.onStartCommand(new Intent(app, GpsForegroundService.class).putExtra("TimerStartPauseSync", 0), 0, 2);
        assertFalse(service.isTimerActive());
    }

    @Test
    public void aFirstFixWithTheFinishLineAheadCrossesNothing() {
        GpsForegroundService service = TestSupport.service(app, GpsForegroundService.class);
        service.onStartCommand(new Intent(app, GpsForegroundService.class), 0, 1);
        service.setAutoFinish(true);
        service.setRoute(new Route("Course", new java.util.ArrayList<>(Collections.singletonList(new RouteWaypoint(at("A", 0, 500), RouteWaypoint.Rounding.PORT)))));
        service.setFinishLine(line(100));
        service.advanceTarget();
        assertEquals(Target.TargetType.FINISHLINE, service.getCurrentTarget().getType());
        // This fix, 100 m short of the finish line, is the service's first, so there is no earlier
        // fix to form a crossing with and the race keeps running.
        feed(fix(0, 0, System.currentTimeMillis()));
        assertTrue(GpsForegroundService.running);
    }

    @Test
    public void pingedStartLineEndInterpolatesBetweenFixes() throws Exception {
        SetStartLineActivity activity = Robolectric.buildActivity(SetStartLineActivity.class).setup().get();
        TestSupport.idle();
        // The private requestStartTime field holds the time of the last location-button press,
        // read by reflection to compute where each end should lie.
        java.lang.reflect.Field pressed = SetStartLineActivity.class.getDeclaredField("requestStartTime");
        pressed.setAccessible(true);
        long now = System.currentTimeMillis();
        // The pin press falls between this fix, 400 ms before now, and the next, 600 ms after and
        // 100 m further north: 100 m in 1000 ms.
        feed(fix(0, 0, now - 400));
        activity.onLocationBtn(activity.findViewById(R.id.pin_location));
        long pinPress = pressed.getLong(activity);
        feed(fix(0, 100, now + 600));
        long later = System.currentTimeMillis();
        // The committee press falls between fixes 200 ms before and 800 ms after later, again 100
        // m apart in 1000 ms.
        feed(fix(100, 0, later - 200));
        activity.onLocationBtn(activity.findViewById(R.id.committee_location));
        long rcPress = pressed.getLong(activity);
        feed(fix(100, 100, later + 800));
        activity.onOk(null);
        StartFinishLine line = shadowOf(activity).getResultIntent().getParcelableExtra("Startline");
        // Each end lies between the fixes around its press, in proportion to the time.
        assertEquals(100 * (pinPress - now + 400) / 1000.0, fix(0, 0, 0).distanceTo(line.getPin().getLocation()), 0.5);
        assertEquals(100 * (rcPress - later + 200) / 1000.0, fix(100, 0, 0).distanceTo(line.getRc().getLocation()), 0.5);
        // The result carries an explicit false for AutoFinish; the true default passed here would
        // show only if the extra were absent.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("AutoFinish", true));
    }

    @Test
    public void paidAndInstallDateGatesOpenTheSubscriptionScreen() throws Exception {
        GpsForegroundService service = TestSupport.service(app, GpsForegroundService.class);
        RaceActivity race = Robolectric.buildActivity(RaceActivity.class).setup().get();
        TestSupport.idle();
        // Consumes the service start recorded during activity setup.
        shadowOf(app).getNextStartedService();
        // With install time now and no purchase, the start-line menu opens the purchase screen
        // tagged Start Line.
        race.onMenuItemClick(new RoboMenuItem(R.id.startline));
        Intent purchase = shadowOf(race).getNextStartedActivity();
        assertEquals(PurchaseDialogActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("Start Line", purchase.getStringExtra("FeatureUse"));

        SetStartLineActivity line = Robolectric.buildActivity(SetStartLineActivity.class).setup().get();
        ((android.widget.CheckBox) line.findViewById(R.id.finishline_checkbox)).setChecked(true);
        // Checking the finish-line box while unpaid is undone and opens the purchase screen tagged
        // Finish Line.
        assertFalse(((android.widget.CheckBox) line.findViewById(R.id.finishline_checkbox)).isChecked());
        assertEquals("Finish Line", shadowOf(line).getNextStartedActivity().getStringExtra("FeatureUse"));

        ActivityController<TimerSetupActivity> timerController = Robolectric.buildActivity(TimerSetupActivity.class).setup();
        TimerSetupActivity timer = timerController.get();
        ((android.widget.Spinner) timer.findViewById(R.id.spinnerTimers)).setSelection(1);
        TestSupport.idle();
        assertEquals(View.GONE, timer.findViewById(R.id.time_of_day_picker).getVisibility());
        assertEquals(View.VISIBLE, timer.findViewById(R.id.time_of_day_sub).getVisibility());
        // The prompt's subscribe action opens the purchase screen.
        timer.onSubscribe(null);
        assertEquals(PurchaseDialogActivity.class.getName(), shadowOf(timer).getNextStartedActivity().getComponent().getClassName());

        // Subscribed, back on the timer setup: the time-of-day picker shows and sets the start.
        TestSupport.subscribe(app);
        TestSupport.idle();
        // After subscribing, a pause and resume cycle of the same screen is enough for it to show
        // the picker and hide the prompt.
        timerController.pause().resume();
        assertTrue(timer.findViewById(R.id.time_of_day_picker).isShown());
        assertEquals(View.GONE, timer.findViewById(R.id.time_of_day_sub).getVisibility());
        // The target start is one hour ahead at a whole minute, so hour, minute and a zero second
        // describe it exactly and the returned TimeOfDay must match to the millisecond.
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.add(java.util.Calendar.HOUR_OF_DAY, 1);
        at.set(java.util.Calendar.SECOND, 0);
        at.set(java.util.Calendar.MILLISECOND, 0);
        com.sybelia.sailwearlibrary.TimePicker timeOfDay = timer.findViewById(R.id.time_of_day_picker);
        timeOfDay.setCurrentHour(at.get(java.util.Calendar.HOUR_OF_DAY));
        timeOfDay.setCurrentMinute(at.get(java.util.Calendar.MINUTE));
        timeOfDay.setCurrentSecond(0);
        timer.onOk(null);
        assertEquals(at.getTimeInMillis(), shadowOf(timer).getResultIntent().getLongExtra("TimeOfDay", 0));
    }

    @Test
    public void announcerSpeaksTheCountdownWhenOnAndPaid() throws Exception {
        // Timer audio is on for both announcers; only the payment state differs.
        app.getPreferences().edit().putBoolean(app.getString(R.string.pref_key_race_timer_audio), true).commit();
        RaceAudioAnnouncer unpaid = new RaceAudioAnnouncer(app);
        unpaid.onInit(TextToSpeech.SUCCESS);
        unpaid.announceRemainingTime(125_000);
        // Unpaid, nothing is spoken even with the preference on and the engine ready.
        assertEquals(null, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        TestSupport.subscribe(app);
        RaceAudioAnnouncer announcer = new RaceAudioAnnouncer(app);
        // The engine is marked ready by calling onInit with SUCCESS directly.
        announcer.onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        announcer.announceRemainingTime(125_000);
        // 125 000 ms is 2 min 5 s and is read out in full.
        assertEquals(" 2 minutes 5 seconds till Start", tts.getLastSpokenText());
        announcer.announceRemainingTime(120_000);
        assertEquals(" 2 minutes till Start", tts.getLastSpokenText());
        announcer.announceRemainingTime(119_000);
        // At 119 000 ms the last spoken text is still the 2-minute call.
        assertEquals(" 2 minutes till Start", tts.getLastSpokenText());
        announcer.announceRemainingTime(7_000);
        // At 7 000 ms only the number 7 is spoken.
        assertEquals(" 7", tts.getLastSpokenText());
        announcer.announceRemainingTime(0);
        assertEquals("Start", tts.getLastSpokenText());

        // After shutdown, the start is still announced on a new engine.
        announcer.shutdown();
        // The start is requested after shutdown and before onInit, and is spoken once the new
        // engine reports ready.
        announcer.announceRemainingTime(0);
        announcer.onInit(TextToSpeech.SUCCESS);
        assertEquals("Start", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void timerScreensSetAndAdjustTheCountdown() {
        TimerSetupActivity setup = Robolectric.buildActivity(TimerSetupActivity.class).setup().get();
        com.sybelia.sailwearlibrary.TimerPicker picker = setup.findViewById(R.id.countdown_picker);
        picker.setMinutes(4);
        picker.setSeconds(30);
        setup.onOk(null);
        // 4 min 30 s = 270 000 ms, returned as Countdown.
        assertEquals(270_000, shadowOf(setup).getResultIntent().getLongExtra("Countdown", 0));

        GpsForegroundService service = TestSupport.service(app, GpsForegroundService.class);
        service.onStartCommand(new Intent(app, GpsForegroundService.class), 0, 1);
        service.startTimer(270_000);
        TimerAdjustActivity adjust = Robolectric.buildActivity(TimerAdjustActivity.class).setup().get();
        TestSupport.idle();
        com.sybelia.sailwearlibrary.TimerPicker countdown = adjust.findViewById(R.id.countdown);
        // The first play/pause click pauses the service's countdown, so the following clicks
        // change a held value.
        countdown.findViewById(R.id.play_pause).performClick();
        assertTrue(service.isTimerPaused());
        countdown.findViewById(R.id.minutes_inc).performClick();
        // minutes_inc adds a minute: 270 000 + 60 000 = 330 000.
        assertEquals(330_000, service.getTimerRemaining(), 300);
        countdown.findViewById(R.id.seconds_dec_five).performClick();
        // seconds_dec_five takes off 5 s: 330 000 − 5 000 = 325 000.
        assertEquals(325_000, service.getTimerRemaining(), 300);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        TestSupport.idle();
        countdown.findViewById(R.id.play_pause).performClick();
        assertFalse(service.isTimerPaused());

        // Paused, the countdown holds the time left: an adjust screen shows it and play goes on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        TestSupport.idle();
        TimerAdjustActivity again = Robolectric.buildActivity(TimerAdjustActivity.class).setup().get();
        TestSupport.idle();
        com.sybelia.sailwearlibrary.TimerPicker shown = again.findViewById(R.id.countdown);
        assertEquals(315, shown.getMinutes() * 60 + shown.getSeconds());
        // Play on the new screen runs the countdown on from the 315 s shown, so 5 s later 310 000
        // ms remain.
        shown.findViewById(R.id.play_pause).performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        TestSupport.idle();
        assertEquals(310_000, service.getTimerRemaining(), 300);

        // Paused again, back hands the countdown on as OK does.
        shown.findViewById(R.id.play_pause).performClick();
        again.onBackPressed();
        // Back returns a Countdown extra as OK does, here about 310 000 ms within 1 000 ms.
        assertEquals(310_000, shadowOf(again).getResultIntent().getLongExtra("Countdown", 0), 1000);
    }

    @Test
    public void paidTackAngleIsShownAndSpoken() throws Exception {
        TestSupport.subscribe(app);
        // Tack-angle audio is on and paid for, so a tack should produce both a toast and speech.
        app.getPreferences().edit().putBoolean(app.getString(R.string.pref_key_race_tack_angle_audio), true).commit();
        GpsForegroundService service = TestSupport.service(app, GpsForegroundService.class);
        RaceActivity activity = Robolectric.buildActivity(RaceActivity.class).setup().get();
        TestSupport.idle();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The service's private audioPlayer is reached by reflection to mark its engine ready.
        java.lang.reflect.Field announcer = GpsForegroundService.class.getDeclaredField("audioPlayer");
        announcer.setAccessible(true);
        ((RaceAudioAnnouncer) announcer.get(service)).onInit(TextToSpeech.SUCCESS);

        // Close-hauled at 45°, tack onto 315°, then back: two tacks of 90°.
        double east = 0, north = 0;
        long t = System.currentTimeMillis();
        // Ten fixes per heading, each 20 m and 5 s after the last, give every leg 200 m of steady
        // course before the turn.
        for (float heading : new float[] {45, 315, 45}) {
            for (int i = 0; i < 10; i++) {
                // Heading 45 adds about 14.1 m east and 14.1 m north per fix; heading 315 gives
                // about −14.1 m east.
                east += 20 * Math.sin(Math.toRadians(heading));
                north += 20 * Math.cos(Math.toRadians(heading));
                Location l = fix(east, north, t += 5000);
                // The bearing is set to the leg's heading in place of fix's default of north.
                l.setBearing(heading);
                feed(l);
            }
        }
        TestSupport.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the degree sign; the spoken text leaves it out.
        assertEquals("Tacking angle 90°", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("Tacking angle 90", tts.getLastSpokenText());
    }
}
