/*
 * Checks CoordinateFormatter: each coordinate format must read back through Android's
 * Location.convert, and distances, speeds, latitudes and durations must follow the unit settings
 * in the app's preferences.
 */
package com.sybelia.sailwearlibrary;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatterTest {

    /** The waypoint editor's reading: the first one or two dots become colons. */
    private static double parse(String text, int format) {
        // Format 1 is degrees.minutes: "51.30.500" becomes "51:30.500", which Location.convert
        // reads as degrees and decimal minutes.
        if (format == 1) text = text.replaceFirst("\\.", ":");
        if (format == 2) text = text.replaceFirst("\\.", ":").replaceFirst("\\.", ":");
        return Location.convert(text);
    }

    @Test
    public void eachFormatReadsBack() {
        double[] values = {51.508333, 0.999999, 1.25, 179.9999, 5.0};
        for (int format = 0; format < 3; format++) {
            for (double value : values) {
                // A tolerance of 2e-5 degrees covers each format's rounding: half of 0.001 minute
                // is about 8e-6 degrees, and half of 0.1 second is about 1.4e-5.
                assertEquals("format " + format + " of " + value, value,
                        parse(CoordinateFormatter.formatCoordinate(value, format), format), 2e-5);
            }
        }
        // 0.508333 degrees is 30.49998 minutes, shown to three places as 30.500. In format 2, the
        // 0.49998 minute is 29.9988 seconds, shown as 30.0.
        assertEquals("51.30.500", CoordinateFormatter.formatCoordinate(51.508333, 1));
        assertEquals("51.30.30.0", CoordinateFormatter.formatCoordinate(51.508333, 2));
        // 0.999999 degrees is 59.99994 minutes, which rounds to 60 and carries into the degrees,
        // giving 1.00.000 rather than 0.60.000.
        assertEquals("1.00.000", CoordinateFormatter.formatCoordinate(0.999999, 1));
    }

    @Test
    public void unitsFollowTheSettings() {
        // Default settings give decimal degrees with a hemisphere letter, nautical miles of 1852
        // m, and knots (5 kn is about 2.572 m/s).
        assertEquals("51.508333 N", CoordinateFormatter.formatLatitude(51.508333));
        assertEquals("1.250000 W", CoordinateFormatter.formatLongitude(-1.25));
        assertEquals("1.00 NM", CoordinateFormatter.formatDistance(1852));
        assertEquals("5.0 kn", CoordinateFormatter.formatSpeed(5 * 1852 / 3600.0));
        SailwearApp app = SailwearApp.getInstance();
        app.getPreferences().edit().putString(app.getString(R.string.pref_key_units_dist), "km")
                .putString(app.getString(R.string.pref_key_units_latlon), "1").commit();
        // After switching to km, 1852 m shows as 1.85 km, a short distance shows in whole metres,
        // and 5 m/s times 3.6 shows as 18.0 km/h.
        assertEquals("1.85 km", CoordinateFormatter.formatDistance(1852));
        assertEquals("250 m", CoordinateFormatter.formatDistance(250));
        assertEquals("18.0 km/h", CoordinateFormatter.formatSpeed(5));
        assertEquals("51.30.500 N", CoordinateFormatter.formatLatitude(51.508333));
        // toMeters multiplies by 0.3048, so 100 gives 30.48.
        assertEquals(30.48, CoordinateFormatter.toMeters(100), 1e-9);
        // Durations are minutes:seconds with the sign kept, and gain an hour field past 60
        // minutes: 3665 s is 1:01:05.
        assertEquals("-1:05", CoordinateFormatter.formatDuration(-65_000));
        assertEquals("1:01:05", CoordinateFormatter.formatDuration(3_665_000));
    }
}
