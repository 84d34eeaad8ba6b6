/*
 * Static helpers that read the unit settings from SharedPreferences on every call, so a settings
 * change shows in the very next text. Every format uses Locale.US, so decimals always use a dot
 * whatever the device language.
 */
package com.sybelia.sailwearlibrary;

import android.content.SharedPreferences;
import android.location.Location;

import java.util.Locale;

/**
 * Texts for coordinates, distances, speeds and times in the units the settings choose, and the
 * conversion of stored distance settings, which are kept in feet.
 */
public final class CoordinateFormatter {

    private static final double METERS_PER_FOOT = 0.3048;
    private static final double METERS_PER_NAUTICAL_MILE = 1852.0;
    private static final double KNOTS_PER_MPS = 3600.0 / 1852.0;

    private CoordinateFormatter() {
    }

    private static SharedPreferences prefs() {
        return SailwearApp.getInstance().getPreferences();
    }

    private static boolean isNautical() {
        SailwearApp app = SailwearApp.getInstance();
        String nautical = app.getString(R.string.nautical_mile_abbr);
        // An unset distance unit counts as nautical, because the abbreviation itself is the
        // default value.
        return nautical.equals(prefs().getString(app.getString(R.string.pref_key_units_dist), nautical));
    }

    private static int latLonFormat() {
        // The format index is stored as a string, and a value that is not a number makes parseInt
        // throw.
        return Integer.parseInt(prefs().getString(SailwearApp.getInstance().getString(R.string.pref_key_units_latlon), "0"));
    }

    /**
     * A magnitude in degrees in one of three formats, which the waypoint editor reads back by
     * taking the dots as separators: 0 decimal degrees ("51.508333"), 1 degrees and decimal
     * minutes ("51.30.500"), 2 degrees, minutes and decimal seconds ("51.30.30.0").
     */
    public static String formatCoordinate(double value, int formatIndex) {
        switch (formatIndex) {
            case 1: {
                // Rounding the whole value to thousandths of a minute before splitting lets a
                // carry reach the degrees. 51.508333 gives 3090500, which is 51 degrees, 30
                // minutes and 500 thousandths.
                long thousandths = Math.round(value * 60000.0);
                return String.format(Locale.US, "%d.%02d.%03d", thousandths / 60000,
                        (thousandths % 60000) / 1000, thousandths % 1000);
            }
            case 2: {
                // This works the same way in tenths of a second. 51.508333 gives 1854300, that is
                // 51 degrees with a rest of 18300, which splits into 30 minutes, 30 seconds and 0
                // tenths.
                long tenths = Math.round(value * 36000.0);
                long rest = tenths % 36000;
                return String.format(Locale.US, "%d.%02d.%02d.%d", tenths / 36000, rest / 600,
                        (rest % 600) / 10, rest % 10);
            }
            default:
                return String.format(Locale.US, "%.6f", value);
        }
    }

    /** Reads "degrees", "degrees:minutes" or "degrees:minutes:seconds" text into degrees. */
    public static double parseCoordinate(String value) {
        // Location.convert throws IllegalArgumentException on text it cannot read.
        return Location.convert(value);
    }

    public static String formatLatitude(double latitude) {
        // The magnitude is formatted and the hemisphere letter is added after it, so zero reads as
        // N.
        return formatCoordinate(Math.abs(latitude), latLonFormat()) + (latitude >= 0 ? " N" : " S");
    }

    public static String formatLongitude(double longitude) {
        return formatCoordinate(Math.abs(longitude), latLonFormat()) + (longitude >= 0 ? " E" : " W");
    }

    public static String formatDistance(double meters) {
        if (isNautical()) {
            return String.format(Locale.US, "%.2f %s", meters / METERS_PER_NAUTICAL_MILE,
                    SailwearApp.getInstance().getString(R.string.nautical_mile_abbr));
        }
        // Below 1 km the text shows whole metres; from there on it shows kilometres with two
        // decimals, so 2500 gives "2.50 km".
        if (meters < 1000.0) {
            return String.format(Locale.US, "%.0f m", meters);
        }
        return String.format(Locale.US, "%.2f km", meters / 1000.0);
    }

    public static String formatSpeed(double metersPerSecond) {
        if (isNautical()) {
            // 5 m/s times 3600/1852 is about 9.72, shown as "9.7 kn". In metric units the same
            // speed is 18.0 km/h.
            return String.format(Locale.US, "%.1f kn", metersPerSecond * KNOTS_PER_MPS);
        }
        return String.format(Locale.US, "%.1f km/h", metersPerSecond * 3.6);
    }

    /** Elapsed time as "H:MM:SS". */
    public static String formatElapsed(long millis) {
        long seconds = Math.abs(millis) / 1000;
        // The sign comes from millis and the fields from its absolute value, so -3661000 gives
        // "-1:01:01".
        return String.format(Locale.US, "%s%d:%02d:%02d", millis < 0 ? "-" : "", seconds / 3600,
                (seconds / 60) % 60, seconds % 60);
    }

    /** A timer's time as "M:SS", with hours in front ("H:MM:SS") from one hour on. */
    public static String formatDuration(long millis) {
        long seconds = Math.abs(millis) / 1000;
        String sign = millis < 0 ? "-" : "";
        // 59000 gives "0:59", and 3600000 gives "1:00:00".
        if (seconds >= 3600) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, seconds / 60, seconds % 60);
    }

    public static double feetToMeters(double feet) {
        return feet * METERS_PER_FOOT;
    }

    public static double metersToFeet(double meters) {
        return meters / METERS_PER_FOOT;
    }

    /** A stored distance setting, in feet, in metres. */
    public static double toMeters(int setting) {
        return feetToMeters(setting);
    }
}
