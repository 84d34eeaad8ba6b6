/*
 * Keeps the countdown and first-mark state set by its owner and joins up to three lines from it,
 * one per line break: the countdown, the nearer end of the line, and the first mark. Each setter
 * stores its value and calls refresh, which sets text only once the superclass holds both own
 * location and target.
 */
package com.sybelia.sailwearlibrary.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.R;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.StartFinishLine;
import com.sybelia.sailwearlibrary.Target;

import java.util.StringJoiner;

/**
 * The start panel: the countdown, the bearing and distance to the line from the bow (the
 * projected position) and the first mark of the course.
 */
public class StartLineView extends TargetInfoView {

    private long timeUntilStart;
    private boolean timerSet;
    private boolean timerRunning;
    /**
     * Starts true, so a timer that is set before any call to setStartMode still shows.
     */
    private boolean startMode = true;
    private RouteWaypoint firstMark;

    public StartLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearTimer() {
        timerSet = false;
        timerRunning = false;
        refresh();
    }

    public void setTimeUntilStart(long millis) {
        timeUntilStart = millis;
        timerSet = true;
        refresh();
    }

    public void setTimerRunning(boolean running) {
        timerRunning = running;
        refresh();
    }

    /** In start mode a start-line target shows the countdown; otherwise only the line. */
    public void setStartMode(boolean startMode) {
        this.startMode = startMode;
        refresh();
    }

    public boolean hasFirstMark() {
        return firstMark != null;
    }

    public void setFirstMark(RouteWaypoint mark) {
        firstMark = mark;
        refresh();
    }

    private void refresh() {
        if (ownLocation != null && target != null) {
            setText(buildText());
        }
    }

    @Override
    CharSequence buildText() {
        Context context = getContext().getApplicationContext();
        StringJoiner sb = new StringJoiner("\n");
        // The countdown line needs both start mode and a set timer. The running flag only picks
        // which string wraps the formatted time.
        if (startMode && timerSet) {
            sb.add(context.getString(timerRunning ? R.string.time_to_start_text : R.string.countdown_text,
                    CoordinateFormatter.formatDuration(timeUntilStart)));
        }
        if (ownLocation != null && target != null && target.getType() == Target.TargetType.STARTLINE) {
            StartFinishLine line = target.getStartFinishLine();
            // The closest end and its distance come from the projected bow position when there is
            // one, while the bearing is still measured from ownLocation.
            Location bow = projectedLocation != null ? projectedLocation : ownLocation;
            Location end = line.getClosestEnd(bow);
            // Which string resource is used depends on whether the pin end is the closer one as
            // seen from bow.
            int textRes = line.pinIsCloser(bow) ? R.string.pin_closer_text : R.string.pin_farther_text;
            sb.add(context.getString(textRes, bearingText(ownLocation, end),
                    CoordinateFormatter.formatDistance(bow.distanceTo(end))));
        }
        if (firstMark != null) {
            sb.add(context.getString(R.string.first_mark_text, firstMark.getName()));
        }
        // When no line was added, the joiner returns an empty string.
        return sb.toString();
    }
}
