/*
 * Builds a multi-line speed, VMG, bearing and ETA readout towards the current mark or the nearer
 * end of a finish line, and hands start-line targets to the superclass's buildText. Speed and VMG
 * come from speedLineText, and bearing and ETA from the inherited TargetInfoView helpers. Each
 * value falls back to "--" when the fix lacks speed or bearing.
 */
package com.sybelia.sailwearlibrary.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.R;
import com.sybelia.sailwearlibrary.StartFinishLine;

public class VmcTargetLaylineStartView extends StartLineView {
    public VmcTargetLaylineStartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires a course fix even though etaText itself only checks speed, so a fix without bearing
     * gives "--" without computing the time.
     */
    private String laylineEta(Location fix) {
        return (ownLocation.hasBearing()) ? etaText(fix) : "--";
    }

    private String laylineBearing(Location fix) {
        return (ownLocation.hasBearing()) ? bearingText(ownLocation, fix) : "--";
    }

    private String markLaylineText(Location mark) {
        Context context = getContext().getApplicationContext();

        StringBuilder sb = new StringBuilder();

        sb.append(speedLineText(mark));
        sb.append(context.getString(R.string.layline_bearing_label, laylineBearing(mark)));
        sb.append(context.getString(R.string.layline_eta_label, laylineEta(mark)));

        return sb.toString();
    }

    private String speedLineText(Location target) {
        Context context = getContext().getApplicationContext();

        if (ownLocation.hasSpeed()) {
            // Two lines, speed then VMG; the VMG part comes from speedText and may carry its "*"
            // suffix.
            return String.format("%s %s\n%s %s",
                    context.getString(R.string.speed_label),
                    CoordinateFormatter.formatSpeed(ownLocation.getSpeed()),
                    context.getString(R.string.vmg_label),
                    speedText(target));
        }
        else {
            return String.format("%s --\n%s --",
                    context.getString(R.string.speed_label),
                    context.getString(R.string.vmg_label));
        }
    }

    private String emptyText() {
        Context context = getContext().getApplicationContext();

        // Same layout as a filled readout with every value replaced by "--"; the bearing and ETA
        // label resources are appended directly, with no separator of their own.
        return String.format("%s --\n%s --%s%s",
                context.getString(R.string.speed_label),
                context.getString(R.string.vmg_label),
                context.getString(R.string.layline_bearing_label, "--"),
                context.getString(R.string.layline_eta_label, "--"));
    }

    private String lineBearingText(StartFinishLine line) {
        Context context = getContext().getApplicationContext();

        int bearingStringRes = (line.pinIsCloser(ownLocation)) ? R.string.pin_closer_bearing_label : R.string.pin_farther_bearing_label;
        String bearing = (ownLocation.hasBearing()) ? bearingText(ownLocation, line.getClosestEnd(ownLocation)) : "--";
        return context.getString(bearingStringRes, bearing);
    }

    protected String lineText(StartFinishLine line) {
        Context context = getContext().getApplicationContext();

        // The closest end is reused for VMG and ETA, while lineBearingText finds it again and
        // picks the pin-closer or pin-farther label.
        Location engagedEnd = line.getClosestEnd(ownLocation);

        StringBuilder sb = new StringBuilder();

        sb.append(speedLineText(engagedEnd));

        sb.append(lineBearingText(line));

        sb.append(context.getString(R.string.layline_eta_label, laylineEta(engagedEnd)));

        return sb.toString();
    }

    @Override
    CharSequence buildText() {
        // Any other case, including no own fix or no target, shows the empty readout.
        if ((ownLocation != null) && (target != null)) {
            switch (target.getType()) {
                case MARK: {
                    return markLaylineText(target.getMark().getLocation());
                }

                case STARTLINE: {
                    return super.buildText();
                }

                case FINISHLINE: {
                    return lineText(target.getStartFinishLine());
                }
            }
        }

        return emptyText();
    }
}
