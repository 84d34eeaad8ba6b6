/*
 * Keeps the latest own-boat fix and target, which update stores before asking the subclass's
 * buildText for the string this auto-fitting text view shows. Protected helpers turn that state
 * into display fragments: bearing arrows, percentage along a line, time to reach a point and
 * closing speed. The last two read the tacking angle from the app preferences, defaulting to 90.
 */
package com.sybelia.sailwearlibrary.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.util.AttributeSet;

import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.GeoMath;
import com.sybelia.sailwearlibrary.R;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.StartFinishLine;
import com.sybelia.sailwearlibrary.Target;

/**
 * Base for classes providing the meat of the watch display
 */
public abstract class TargetInfoView extends AutoFitTextView {
    /**
     * Package-private so subclasses read them directly; set by update just before buildText runs,
     * and null until then.
     */
    Target target;
    Location ownLocation;
    Location projectedLocation;

    public TargetInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rounds to whole degrees and marks the side with an arrow: 12.4 gives "12°->", -7.6 rounds to
     * -8 and gives "<-8°", and anything rounding to 0 gives a bare "0°".
     */
    protected String formatBearing(float rawDegrees) {
        int bearing = Math.round(rawDegrees);

        if (bearing == 0) {
            return String.format("%d°", bearing);
        }
        else if (bearing > 0) {
            return String.format("%d°->", bearing);
        }
        else {
            return String.format("<-%d°", -bearing);
        }
    }

    protected String bearingText(Location from, Location to) {
        return formatBearing(GeoMath.relativeBearing(from, to));
    }

    /**
     * Straight-line distance from the getRc end to the boat as a share of the line length, so a
     * boat 50 m from it on a 200 m line shows 25%.
     */
    protected String formatPercentAlongLine(StartFinishLine line, Location boat) {
        double dA = line.getRc().getLocation().distanceTo(boat);
        double dLine = line.length();

        return String.format("%d%%", Math.round(100.0*(dA/dLine)));
    }

    /**
     * A non-positive side length from GeoMath counts as arrived. Otherwise a speed above zero is
     * needed, and the time shows as seconds under a minute (rounding to 0 counts as arrived) or as
     * rounded minutes: 150 s gives 2.5, shown as "3m".
     */
    protected String etaText(Location mark) {
        SharedPreferences sp = SailwearApp.getInstance().getPreferences();
        float angle = sp.getInt(getContext().getApplicationContext().getString(R.string.pref_key_tacking_angle), 90);
        float windward = GeoMath.sideLength(ownLocation, mark, angle);
        float eta = GeoMath.timeToReach(ownLocation, mark, angle);

        if (windward > 0.0f) {
            if (ownLocation.hasSpeed() && (ownLocation.getSpeed() > 0.0f)) {

                if (Math.abs(eta) < 60) {
                    if (Math.round(eta) == 0) {
                        return getContext().getApplicationContext().getString(R.string.arrived_text);
                    }
                    else {
                        return String.format("%.0fs", eta);
                    }
                }
                else {
                    return String.format("%dm", Math.round(eta/60.0f));
                }
            }
            else {
                return "--";
            }
        }
        else {
            return getContext().getApplicationContext().getString(R.string.arrived_text);
        }
    }

    /**
     * Without a speed fix the speed stays 0 and the reaching flag stays true, so the result is a
     * formatted zero with "*". With a fix, "*" marks that GeoMath does not report closing in at
     * the tacking angle.
     */
    protected String speedText(Location location) {
        float speed = 0.0f;
        boolean isReaching = true;

        if (ownLocation.hasSpeed()) {
            speed = GeoMath.closingSpeed(ownLocation, location);

            SharedPreferences sp = SailwearApp.getInstance().getPreferences();
            int angle = sp.getInt(getContext().getApplicationContext().getString(R.string.pref_key_tacking_angle), 90);
            isReaching = !GeoMath.isClosingIn(ownLocation, location, angle);
        }

        String result = CoordinateFormatter.formatSpeed(speed);
        if (isReaching) {
            result += "*";
        }

        return result;
    }

    protected boolean isNightMode() {
        return (getContext().getApplicationContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Update the display.
     */
    public void update(Location ownBoat, Target target) {
        this.ownLocation = ownBoat;
        SharedPreferences sp = SailwearApp.getInstance().getPreferences();
        // Preference value taken as seconds of look-ahead (default 30) and turned into meters by
        // CoordinateFormatter before offsetting own location.
        int timeLookaheadSeconds = sp.getInt(getContext().getString(R.string.pref_key_gps_dist), 30);
        double projection = CoordinateFormatter.toMeters(timeLookaheadSeconds);
        this.projectedLocation = GeoMath.offsetLocation(this.ownLocation, projection);
        this.target = target;

        setText(buildText());
    }

    abstract CharSequence buildText();
}
