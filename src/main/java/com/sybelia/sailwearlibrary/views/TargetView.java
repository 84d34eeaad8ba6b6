/*
 * Formats bearing and distance from own location to the current target through the mark_text or
 * pin string resources, with "--" for any part that has no data.
 */
package com.sybelia.sailwearlibrary.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.R;
import com.sybelia.sailwearlibrary.StartFinishLine;

public class TargetView extends TargetInfoView {
    public TargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String lineText(StartFinishLine line) {
        Context context = getContext().getApplicationContext();

        // The closer-pin check only picks the label resource. Bearing and distance both go to the
        // closest end of the line, and the bearing needs a course fix (hasBearing).
        int pinStringRes = (line.pinIsCloser(this.ownLocation)) ? R.string.pin_closer_text : R.string.pin_farther_text;
        Location l = line.getClosestEnd(this.ownLocation);
        String bearing = (this.ownLocation.hasBearing()) ? bearingText(this.ownLocation, l) : "--";
        return context.getString(pinStringRes, bearing, CoordinateFormatter.formatDistance(this.ownLocation.distanceTo(l)));
    }

    private String markText(Location mark) {
        String bearing = (ownLocation.hasBearing()) ? bearingText(ownLocation, mark) : "--";
        return getContext().getApplicationContext().getString(R.string.mark_text,
                bearing,
                CoordinateFormatter.formatDistance(ownLocation.distanceTo(mark)));
    }

    @Override
    public CharSequence buildText() {
        // Only mark and finish-line targets are handled; a start line, a missing target or no own
        // fix all fall to the two-dash placeholder.
        if ((this.ownLocation != null) && (target != null)) {
            switch (target.getType()) {
                case MARK: {
                    return markText(target.getMark().getLocation());
                }

                case FINISHLINE: {
                    return lineText(target.getStartFinishLine());
                }
            }
        }

        return getContext().getApplicationContext().getString(R.string.mark_text, "--", "--");
    }
}
