/*
 * Shows own speed and VMG towards the target on four lines, each label above its value, or a
 * dashed version when data is lacking.
 */
package com.sybelia.sailwearlibrary.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.R;

/**
 * Shows own speed and the speed towards the target.
 */
public class VmcView extends TargetInfoView {
    public VmcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String emptyText() {
        Context context = getContext().getApplicationContext();

        return String.format("%s\n--\n%s\n--",
                context.getString(R.string.speed_label),
                context.getString(R.string.vmg_label));
    }

    @Override
    public CharSequence buildText() {
        Context context = getContext().getApplicationContext();
        Location targetLocation = null;

        // Needs an own fix, a target and a speed fix; a missing speed blanks both values rather
        // than showing speedText's starred zero.
        if ((this.ownLocation == null) || (this.target == null) || !this.ownLocation.hasSpeed()) {
            return emptyText();
        }

        switch (target.getType()) {
            case MARK:
                targetLocation = target.getMark().getLocation();
                break;

            // For a finish line, VMG is measured towards whichever end is closer; start lines and
            // other types go to the default and show the empty text.
            case FINISHLINE:
                targetLocation = target.getStartFinishLine().getClosestEnd(this.ownLocation);
                break;

            default:
                return emptyText();
        }

        return String.format("%s\n%s\n%s\n%s",
                context.getString(R.string.speed_label),
                CoordinateFormatter.formatSpeed(this.ownLocation.getSpeed()),
                context.getString(R.string.vmg_label),
                speedText(targetLocation));
    }

}
