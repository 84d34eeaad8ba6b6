/*
 * Static calculations on Location fixes and plane coordinates; nothing is kept between calls.
 * angleDiff and relativeBearing give the signed angles that the layline methods feed into the law
 * of sines. The line methods place a fix relative to a line given by a point and that point's
 * bearing.
 */
package com.sybelia.sailwearlibrary;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.projection.Point;

/**
 * Bearings, laylines and line geometry on the boat's fixes. Angles are in degrees, distances in
 * metres, speeds in metres per second.
 */
public final class GeoMath {

    /** World width of the Mercator plane in which line intersections are computed. */
    public static final double PROJECTION_SCALE = 1.0;

    private GeoMath() {
    }

    /** The signed turn from one bearing to another, -180..180; positive is clockwise. */
    public static float angleDiff(float from, float to) {
        // Java's % keeps the sign of the dividend, so diff starts within -360..360 and is then
        // folded into (-180, 180]. From 350 to 10 gives -340 and then 20, while from 10 to 350
        // gives -20.
        float diff = (to - from) % 360.0f;
        if (diff > 180.0f) diff -= 360.0f;
        else if (diff <= -180.0f) diff += 360.0f;
        return diff;
    }

    /** Bearing of the target relative to the heading of from: positive to starboard, negative to port. */
    public static float relativeBearing(Location from, Location to) {
        return angleDiff(from.getBearing(), from.bearingTo(to));
    }

    /**
     * The distance still to sail on the present tack before the mark can be laid on the other tack,
     * which lies the tacking angle away. Zero or less means the layline has been reached.
     */
    public static float sideLength(Location own, Location mark, float angle) {
        // In the triangle of own, mark and turning point, the angle at own is rel and the angle at
        // the mark is angle minus rel. The turning point's angle has the same sine as angle. By
        // the law of sines, the side along the heading is distance·sin(angle−rel)/sin(angle): with
        // angle 90, rel 45 and 100 m, that is 70.7 m.
        double rel = Math.abs(relativeBearing(own, mark));
        double a = Math.toRadians(angle);
        return (float) (own.distanceTo(mark) * Math.sin(a - Math.toRadians(rel)) / Math.sin(a));
    }

    /** Seconds to reach the layline at the present speed. */
    public static float timeToReach(Location own, Location mark, float angle) {
        // A speed of zero makes this float division infinite or NaN.
        return sideLength(own, mark, angle) / own.getSpeed();
    }

    /** The speed made good towards the target (VMC). */
    public static float closingSpeed(Location own, Location target) {
        // At 5 m/s with the target 60 degrees off the heading, the result is 2.5 m/s. Past 90
        // degrees the result turns negative.
        return (float) (own.getSpeed() * Math.cos(Math.toRadians(relativeBearing(own, target))));
    }

    /** True when the target lies within half the tacking angle of the heading, so the boat is closing on it. */
    public static boolean isClosingIn(Location own, Location target, int angle) {
        // With angle 90, targets within 45 degrees on either side of the heading count.
        return Math.abs(relativeBearing(own, target)) <= angle / 2.0f;
    }

    /** The point the given distance ahead along the fix's bearing, or null without a fix or bearing. */
    public static Location offsetLocation(Location location, double metres) {
        if (location == null || !location.hasBearing()) {
            return null;
        }
        LatLng p = SphericalUtil.computeOffset(new LatLng(location.getLatitude(), location.getLongitude()),
                metres, location.getBearing());
        // Copying the fix keeps its time, speed and bearing; only the position changes.
        Location result = new Location(location);
        result.setLatitude(p.latitude);
        result.setLongitude(p.longitude);
        return result;
    }

    /** Where the present heading meets the mark's layline on the other tack. */
    public static LatLng projectPoint(Location own, Location end, float angle) {
        // Once past the layline, the distance is clamped to 0, so the point is own's position.
        return SphericalUtil.computeOffset(new LatLng(own.getLatitude(), own.getLongitude()),
                Math.max(0.0f, sideLength(own, end, angle)), own.getBearing());
    }

    /**
     * The position of current along the line direction held in end's bearing, measured from end:
     * zero or more means current is beyond that end.
     */
    public static float relativePosition(Location current, Location end, float geoidHeight) {
        double rel = Math.toRadians(end.bearingTo(current) - end.getBearing());
        // This is the projection onto the line direction: 100 m from end straight along its
        // bearing gives 100, square to it gives 0, and straight behind gives -100.
        return (float) (distance(current, end, geoidHeight) * Math.cos(rel));
    }

    /** Distance between the fixes, with current's altitude taken above the geoid. */
    public static float distance(Location current, Location end, float geoidHeight) {
        float flat = current.distanceTo(end);
        // When current has no altitude, only the flat distance remains.
        double height = current.hasAltitude() ? current.getAltitude() - geoidHeight : 0.0;
        return (float) Math.sqrt(flat * flat + height * height);
    }

    /**
     * The foot of the perpendicular from current onto the line through end along end's bearing,
     * carrying the bearing from current to it.
     */
    public static Location perpendicularPoint(Location current, Location end, float geoidHeight) {
        // relativePosition is the signed distance along end's bearing, so offsetting end by that
        // amount lands on the foot.
        LatLng foot = SphericalUtil.computeOffset(new LatLng(end.getLatitude(), end.getLongitude()),
                relativePosition(current, end, geoidHeight), end.getBearing());
        Location result = new Location(current);
        result.setLatitude(foot.latitude);
        result.setLongitude(foot.longitude);
        // The result is a copy of current moved to the foot, with its bearing reset to point from
        // current to the foot.
        result.setBearing(current.bearingTo(result));
        return result;
    }

    /** The crossing of segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), or null when they do not cross. */
    public static Point intersect(double x1, double y1, double x2, double y2,
                                  double x3, double y3, double x4, double y4) {
        // d is the cross product of the two direction vectors. Zero means the segments are
        // parallel or collinear, and those give null.
        double d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
        if (d == 0.0) {
            return null;
        }
        double t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
        double u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
        // t and u are the fractions along each segment, and both must lie in 0..1 for the crossing
        // to fall on the segments. For (0,0)-(2,2) and (0,2)-(2,0), d is -8, t and u are both 0.5,
        // and the point is (1,1).
        if (t < 0.0 || t > 1.0 || u < 0.0 || u > 1.0) {
            return null;
        }
        return new Point(x1 + t * (x2 - x1), y1 + t * (y2 - y1));
    }
}
