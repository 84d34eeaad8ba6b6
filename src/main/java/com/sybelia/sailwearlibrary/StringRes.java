package com.sybelia.sailwearlibrary;

/**
 * The library's strings and preference keys.
 */
public final class StringRes {
    public static final int RACE_COURSE_FORMAT = R.string.race_course_format;
    public static final int ELAPSED_FORMAT = R.string.elapsed_format;
    public static final int START_TIME_FORMAT = R.string.start_time_format;
    public static final int DISTANCE_SAILED_FORMAT = R.string.distance_sailed_format;
    public static final int DURATION_FORMAT = R.string.duration_format;
    public static final int FINISH_TIME_FORMAT = R.string.finish_time_format;
    public static final int SPEED_FORMAT = R.string.speed_format;
    public static final int AVG_SPEED_FORMAT = R.string.avg_speed_format;
    public static final int DEFAULT_COURSE_NAME = R.string.default_course_name;
    public static final int ROUNDED_FORMAT = R.string.rounded_format;
    public static final int ROUNDING_UNKNOWN = R.string.rounding_unknown;
    public static final int STARBOARD = R.string.starboard;
    public static final int PORT = R.string.port;
    public static final int START_FINISH_FORMAT = R.string.start_finish_format;
    public static final int PREF_TACKING_DISTANCE = R.string.pref_key_tacking_distance;
    public static final int angleKey = R.string.pref_key_tacking_angle;
    public static final int speedKey = R.string.pref_key_gps_dist;
    public static final int arrivedText = R.string.arrived_text;
    public static final int markText = R.string.mark_text;
    public static final int pinCloserText = R.string.pin_closer_text;
    public static final int pinFartherText = R.string.pin_farther_text;
    public static final int speedLabel = R.string.speed_label;
    public static final int vmgLabel = R.string.vmg_label;
    public static final int laylineBearingLabel = R.string.layline_bearing_label;
    public static final int laylineEtaLabel = R.string.layline_eta_label;
    public static final int pinCloserBearingLabel = R.string.pin_closer_bearing_label;
    public static final int pinFartherBearingLabel = R.string.pin_farther_bearing_label;
    public static final int startLineLabel = R.string.start_line_label;
    public static final int finishLabel = R.string.finish_label;
    public static final int lineSuffix = R.string.line_suffix;
    public static final int timeToStartText = R.string.time_to_start_text;
    public static final int countdownText = R.string.countdown_text;
    public static final int firstMarkText = R.string.first_mark_text;
}
