/*
 * Builds the layline text from the superclass's own location and target; both must be set and the
 * fix must carry a bearing, or both values stay "--". A mark target uses the mark's location, and
 * any other type uses the end of the start/finish line closest to the boat.
 */
package com.sybelia.sailwearlibrary.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.sybelia.sailwearlibrary.R;
import com.sybelia.sailwearlibrary.Target;

/**
 * Bearing and time to the layline of the target: the mark, or the nearer end of a line.
 */
public class LaylineView extends TargetInfoView {

    public LaylineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    CharSequence buildText() {
        Context context = getContext().getApplicationContext();
        String bearing = "--";
        String eta = "--";
        if (ownLocation != null && target != null && ownLocation.hasBearing()) {
            Location mark = target.getType() == Target.TargetType.MARK
                    ? target.getMark().getLocation() : target.getStartFinishLine().getClosestEnd(ownLocation);
            bearing = bearingText(ownLocation, mark);
            eta = etaText(mark);
        }
        return (context.getString(R.string.layline_bearing_label, bearing)
                + context.getString(R.string.layline_eta_label, eta)).trim();
    }
}
