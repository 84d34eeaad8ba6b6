/*
 * Tests the library's sailing model classes using positions laid out in metres around a fixed
 * point. It covers GPX writing and reading, race target order, start-line geometry, track
 * statistics and tack detection, the countdown timer, night-mode detection and parcel encoding.
 * The helpers fix, line and route build locations, a 100 m line and a two-mark course that several
 * tests share. route() builds a new Route on each call, so it can be compared with what is read
 * back.
 */
package com.sybelia.sailwearlibrary;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryModelTest {

    /**
     * The reference point that all helper offsets are measured from.
     */
    static final double LAT = 50.0, LON = -1.0;

    /** A fix at the given offset (metres east and north of LAT/LON), time, bearing and speed. */
    static Location fix(double east, double north, long time, float bearing, float speed) {
        // Moves north first (heading 0) and then east (heading 90) with spherical offsets, so east
        // and north are distances in metres from LAT/LON.
        LatLng p = SphericalUtil.computeOffset(SphericalUtil.computeOffset(new LatLng(LAT, LON), north, 0), east, 90);
        Location l = new Location("gps");
        l.setLatitude(p.latitude);
        l.setLongitude(p.longitude);
        l.setTime(time);
        l.setBearing(bearing);
        l.setSpeed(speed);
        return l;
    }

    static StartFinishLine line(double north) {
        // Pin is 50 m west and RC 50 m east of the centre, so the line runs east-west and is 100 m
        // long.
        Location pin = fix(-50, north, 0, 0, 0), rc = fix(50, north, 0, 0, 0);
        return new StartFinishLine(new Waypoint("Pin", pin.getLatitude(), pin.getLongitude()),
                new Waypoint("RC", rc.getLatitude(), rc.getLongitude()));
    }

    static Route route() {
        // A is 500 m north; B is 200 m east and 800 m north.
        Location a = fix(0, 500, 0, 0, 0), b = fix(200, 800, 0, 0, 0);
        return new Route("Course", new ArrayList<>(Arrays.asList(
                new RouteWaypoint("A", a.getLatitude(), a.getLongitude(), Waypoint.WaypointIcon.RED_BUOY, RouteWaypoint.Rounding.PORT),
                new RouteWaypoint("B", b.getLatitude(), b.getLongitude(), Waypoint.WaypointIcon.GREEN_BUOY, RouteWaypoint.Rounding.STARBOARD))));
    }

    static GpxFile read(String gpx) throws Exception {
        GpxFile file = new GpxFile();
        // The writer's text is turned into UTF-8 bytes for parseStream.
        file.parseStream(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
        return file;
    }

    @Test
    public void gpxRoundTripOfWaypointsRoutesAndRace() throws Exception {
        StringWriter w = new StringWriter();
        Waypoint wpt = new Waypoint("Buoy 1", 50.5, -1.25, Waypoint.WaypointIcon.WHITE_RED_BUOY);
        GpxFile.writeWaypoints(w, Collections.singletonList(wpt));
        assertEquals(Collections.singletonList(wpt), read(w.toString()).getWaypoints());

        w = new StringWriter();
        GpxFile.writeRoutes(w, Collections.singletonList(route()));
        Route back = read(w.toString()).getRoutes().get(0);
        assertEquals("Course", back.getName());
        // The marks are compared with a fresh route(), since every call builds the same course.
        assertEquals(route().getWaypoints(), back.getWaypoints());

        List<TrackPoint> points = new ArrayList<>();
        // Five fixes 100 m apart heading north, 20 s apart from a fixed start time, at 5 m/s.
        for (int i = 0; i < 5; i++) points.add(new TrackPoint(fix(0, i * 100, 1_600_000_000_000L + i * 20_000, 0, 5)));
        Race race = new Race(route(), new Track("Track", points));
        race.setStartLine(line(0));
        // The start time is 10 s after the first fix.
        race.setStartTime(1_600_000_010_000L);
        w = new StringWriter();
        GpxFile.writeRace(w, race);
        Race raceBack = read(w.toString()).getRace();
        assertNotNull(raceBack);
        assertEquals(race.getStartLine(), raceBack.getStartLine());
        assertEquals(1_600_000_010_000L, raceBack.getStartTime());
        assertEquals(route().getWaypoints(), raceBack.getRoute().getWaypoints());
        assertEquals(5, raceBack.getTrack().size());
        // The fifth point keeps its time: the first time plus 4 × 20 s = 80 s.
        assertEquals(1_600_000_080_000L, raceBack.getTrack().getTrackPoints().get(4).getTime());
        assertEquals(points.get(4).getLatitude(), raceBack.getTrack().getTrackPoints().get(4).getLatitude(), 1e-9);
    }

    @Test
    public void raceTargetsRunFromStartLineThroughMarksToFinish() {
        Race race = new Race(route(), null);
        race.setStartLine(line(0));
        race.setFinishLine(line(900));
        // The target order is start line (index 0), A (1), B (2), then finish line (3).
        assertEquals(Target.TargetType.STARTLINE, race.getTarget().getType());
        // prevTarget at the first target stays at 0.
        race.prevTarget();
        assertEquals(0, race.getTargetIndex());
        race.nextTarget();
        assertEquals("A", race.getTarget().getMark().getName());
        race.nextTarget();
        race.nextTarget();
        assertEquals(Target.TargetType.FINISHLINE, race.getTarget().getType());
        assertTrue(race.atLastTarget());
        // nextTarget at the last target stays at 3, and an index past the end gives null.
        race.nextTarget();
        assertEquals(3, race.getTargetIndex());
        race.prevTarget();
        assertEquals("B", race.getTarget().getMark().getName());
        assertNull(race.getTarget(4));

        // Restored from a parcel, as after recreation, the race is still at B.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start; the
        // restored race keeps target index 2.
        race.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("B", Race.CREATOR.createFromParcel(parcel).getTarget().getMark().getName());
    }

    @Test
    public void startLineBoxAndCrossing() {
        StartFinishLine line = line(0);
        // With the box at 10, a point 5 m north of the line is inside it and a point 30 m north is
        // not.
        line.calculateBox(10);
        assertTrue(line.onLine(new LatLng(fix(0, 5, 0, 0, 0).getLatitude(), fix(0, 5, 0, 0, 0).getLongitude())));
        Location outside = fix(0, 30, 0, 0, 0);
        assertFalse(line.onLine(new LatLng(outside.getLatitude(), outside.getLongitude())));
        // Pin and RC are 100 m apart, give or take 0.5 m.
        assertEquals(100, line.length(), 0.5);

        Location below = fix(10, -40, 0, 0, 5), above = fix(10, 40, 0, 0, 5);
        // An 80 m segment 10 m east of the centre crosses the line. Because the line runs
        // east-west, the crossing lies at the pin's latitude.
        LatLng crossing = line.getIntersection(new LatLng(below.getLatitude(), below.getLongitude()),
                new LatLng(above.getLatitude(), above.getLongitude()));
        assertNotNull(crossing);
        assertEquals(line.getPin().getLatitude(), crossing.latitude, 1e-6);
        // 80 m east is past the RC end at 50 m, so the same segment there misses the line.
        Location beside = fix(80, -40, 0, 0, 5), besideAbove = fix(80, 40, 0, 0, 5);
        assertNull(line.getIntersection(new LatLng(beside.getLatitude(), beside.getLongitude()),
                new LatLng(besideAbove.getLatitude(), besideAbove.getLongitude())));
        // A boat heading north 40 m below the line meets it; one heading south does not.
        assertNotNull(line.getIntersection(below));
        // The same point with bearing 180 heads away from the line, so no intersection is found.
        assertNull(line.getIntersection(fix(10, -40, 0, 180, 5)));
        // A point 30 m west and 10 m south is nearer the pin end, which is 50 m west.
        assertTrue(line.pinIsCloser(fix(-30, -10, 0, 0, 0)));
    }

    @Test
    public void trackStatisticsAndTacks() {
        List<TrackPoint> points = new ArrayList<>();
        // Four fixes 100 m apart at 0, 1000, 2000 and 3000 ms, with speeds 2, 3, 4 and 5.
        for (int i = 0; i < 4; i++) points.add(new TrackPoint(fix(0, i * 100, 1000L * i, 0, 2 + i)));
        Track track = new Track("t", points);
        assertEquals(300, track.distance(), 0.5);
        // The average is (2+3+4+5)/4 = 3.5 over indexes 0 to 3; the minimum is 2 and the maximum
        // 5.
        assertEquals(3.5f, track.avgSpeed(0, 3), 1e-6);
        assertEquals(2f, track.minSpeed(0, 3), 1e-6);
        assertEquals(5f, track.maxSpeed(0, 3), 1e-6);
        // 1500 ms lies between the points at 1000 and 2000 ms, and gives index 2.
        assertEquals(2, track.getIndexForTime(1500));
        // 100 m matches only the one leg from the point at 2000 ms to the last point at 3000 ms.
        assertEquals(100, track.distance(2000), 0.5);
        // A time weeks away from the points' times, such as 0 against today's clock.
        List<TrackPoint> today = new ArrayList<>();
        for (int i = 0; i < 4; i++) today.add(new TrackPoint(fix(0, i * 100, 1_600_000_000_000L + 1000L * i, 0, 2)));
        // A time earlier than every point gives index 0.
        assertEquals(0, new Track("today", today).getIndexForTime(0));

        // Zig-zag upwind: 45° for 200 m, 315° for 200 m, 45° again.
        DynamicTrack live = new DynamicTrack(100, "live");
        double east = 0, north = 0;
        float[] headings = {45, 315, 45};
        int tacks = 0;
        long t = 0;
        // Each leg is 10 points of 20 m, 5 s apart at 4 m/s, so 200 m in all. t keeps rising
        // across the legs.
        for (float heading : headings) {
            for (int i = 0; i < 10; i++) {
                east += 20 * Math.sin(Math.toRadians(heading));
                north += 20 * Math.cos(Math.toRadians(heading));
                live.addTrackPoint(new TrackPoint(fix(east, north, t += 5000, heading, 4)));
                // The state is checked at the first point of each leg, right after the heading
                // change; legs two and three each count one tack.
                if (i == 0 && live.getSailingState() == DynamicTrack.SailingState.TACKING) tacks++;
            }
        }
        assertEquals(2, tacks);
        assertEquals(DynamicTrack.SailingState.SAILING, live.getSailingState());
        assertEquals(2, live.getTackingAngleMarkerOptions().size());
        // The first measured tacking angle is the 90° between headings 45 and 315, within 2°.
        assertEquals(90, live.getTackingAngleMarkerOptions().get(0).getAngle(), 2);

        // A tack back before the first tack is sailed out (40 m): the first is still measured.
        DynamicTrack quick = new DynamicTrack(100, "quick");
        east = 0;
        north = 0;
        // The legs are 10 × 20 m on 45°, then 4 × 10 m (40 m) on 315°, then 10 × 2 m back on 45°.
        // t carries on from the run above, so the times keep rising.
        double[] steps = {20, 10, 2};
        int[] legPoints = {10, 4, 10};
        for (int leg = 0; leg < 3; leg++) {
            for (int i = 0; i < legPoints[leg]; i++) {
                east += steps[leg] * Math.sin(Math.toRadians(headings[leg]));
                north += steps[leg] * Math.cos(Math.toRadians(headings[leg]));
                quick.addTrackPoint(new TrackPoint(fix(east, north, t += 5000, headings[leg], 4)));
            }
        }
        // Only the first tack gets a marker, and its angle is again about 90°, within 5°.
        assertEquals(1, quick.getTackingAngleMarkerOptions().size());
        assertEquals(90, quick.getTackingAngleMarkerOptions().get(0).getAngle(), 5);
    }

    @Test
    public void targetViewsTellNightMode() throws Exception {
        // isNightMode is private and declared on TargetInfoView, so reflection calls it on a
        // TargetView instance.
        java.lang.reflect.Method nightMode = com.sybelia.sailwearlibrary.views.TargetInfoView.class.getDeclaredMethod("isNightMode");
        nightMode.setAccessible(true);
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        assertFalse((Boolean) nightMode.invoke(new com.sybelia.sailwearlibrary.views.TargetView(context, null)));
        // "+night" adds the night qualifier to the current configuration, so a new view sees night
        // mode.
        org.robolectric.RuntimeEnvironment.setQualifiers("+night");
        assertTrue((Boolean) nightMode.invoke(new com.sybelia.sailwearlibrary.views.TargetView(context, null)));
    }

    @Test
    public void countdownStartsPausesResumesAndExtends() {
        long[] last = {-1};
        boolean[] finished = {false};
        // A 60 s countdown that ticks every 250 ms; the callbacks record the last tick and whether
        // it finished.
        PausableCountdown timer = new PausableCountdown(60_000, 250) {
            public void onTick(long left) { last[0] = left; }

            public void onFinish() { finished[0] = true; }
        };
        // As the asserts show, paused is false before start, true while running, and false again
        // after suspend and after finishing.
        assertFalse(timer.paused);
        timer.start();
        assertTrue(timer.paused);
        // Moves the clock on 10 s and runs the due main-looper messages so the timer ticks. The
        // 300 ms tolerance covers one 250 ms tick.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(10));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(50_000, timer.getRemainingMillis(), 300);
        timer.suspend();
        assertFalse(timer.paused);
        // suspend stores the remaining time in millisInFuture.
        assertEquals(50_000, timer.millisInFuture, 300);
        // A negative extension shortens the remaining time: 50 s - 20 s = 30 s.
        timer.extendBy(-20_000);
        assertEquals(30_000, timer.getRemainingMillis(), 300);
        byte[] state = timer.saveState();
        // After suspend, the saved state holds the remaining time as a big-endian long at byte 8,
        // and a zero at byte 16.
        assertEquals(30_000, java.nio.ByteBuffer.wrap(state).getLong(8), 300);
        assertEquals(0, state[16]);
        timer.start();
        // A pause straight after start keeps the 30 s.
        timer.pause();
        assertEquals(30_000, timer.getRemainingMillis(), 300);
        timer.start();
        // 31 s is past the 30 s left, so onFinish runs.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(31));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(finished[0]);
        assertFalse(timer.paused);
    }

    @Test
    public void parcelsAndWatchCodecKeepTheTarget() {
        RouteWaypoint mark = route().getWaypoints().get(0);
        // ParcelableUtils.unmarshall reads WearCodec.encode's bytes back as a parcel, using the
        // type's CREATOR.
        assertEquals(mark, ParcelableUtils.unmarshall(WearCodec.encode(mark), RouteWaypoint.CREATOR));
        Target target = new Target(line(0), Target.TargetType.STARTLINE);
        Target back = ParcelableUtils.unmarshall(WearCodec.encode(target), Target.CREATOR);
        assertEquals(target.getStartFinishLine(), back.getStartFinishLine());
        // assertSame checks that the enum constant itself comes back.
        assertSame(Target.TargetType.STARTLINE, back.getType());
    }
}
