/*
 * Holds the settled heading between calls, so one instance should follow only one track. The first
 * bearing only seeds the heading and never counts as a tack.
 */
package com.sybelia.sailwearlibrary.tacking;

import com.sybelia.sailwearlibrary.GeoMath;

/**
 * Reports a tack when the bearing swings away from the settled heading by at least
 * TACK_THRESHOLD degrees. Smaller changes let the settled heading follow slowly, so a long
 * bear-away is not taken for a tack.
 */
public class BearingTackDetector implements TackDetector {

    static final float TACK_THRESHOLD = 60.0f;
    static final float FOLLOW_FACTOR = 0.25f;

    private boolean hasHeading;
    private float heading;

    @Override
    public boolean detectTack(float bearing) {
        if (!hasHeading) {
            hasHeading = true;
            heading = bearing;
            return false;
        }
        float diff = GeoMath.angleDiff(heading, bearing);
        if (Math.abs(diff) >= TACK_THRESHOLD) {
            heading = bearing;
            return true;
        }
        // The heading moves a quarter of diff toward the bearing. Adding 360 before the modulo
        // keeps the result in 0-360 across north: heading 2 with diff -20 gives (2 - 5 + 360) %
        // 360 = 357.
        heading = (heading + diff * FOLLOW_FACTOR + 360.0f) % 360.0f;
        return false;
    }
}
