/*
 * Holds one race: an optional start line, a route, an optional finish line, the sailed track and
 * the times that bound the race. The start line, the route's waypoints and the finish line are
 * flattened into an ordered target list, with mTargetIndex as a cursor moved by nextTarget and
 * prevTarget. Elapsed time, distance and speeds are measured from the explicit start time when one
 * is set, else from the race mode start time. Statistics are computed once and reused, and the
 * race can be written to a Parcel or as GPX.
 */
package com.sybelia.sailwearlibrary;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlSerializer;

public class Race implements Parcelable {

    /**
     * Plain holder for the values getStats fills in.
     */
    public class RaceStats {
        public long duration;
        public long startTime;
        public long finishTime;
        public double distanceSailed;
        public double routeDistance;
        public float minSpeed;
        public float maxSpeed;
        public float avgSpeed;
    }

    private StartFinishLine mStartLine;
    private StartFinishLine mFinishLine;
    private Route mRoute;
    private Track mTrack;

    // Time race mode was started, used as start time when no explicit start time is set.
    private long mRaceModeStartTime;

    // Explicit start time by user,
    private long mStartTime;

    // Explicit finish time by user,
    private long mFinishTime;

    /**
     * Cursor into mTargetL: -1 before any route is loaded, and 0 after loadRoute or setStartLine
     * even when the list is empty.
     */
    private int mTargetIndex;
    private List<Target> mTargetL;
    /**
     * Filled by getStats on first use and not cleared here, so later changes to times, route or
     * track do not show in it.
     */
    private RaceStats mStats;


    public static final Parcelable.Creator<Race> CREATOR = new Parcelable.Creator<Race>() {

        @Override
        public Race createFromParcel(Parcel parcel) {
            return new Race(parcel);
        }

        @Override
        public Race[] newArray(int i) {
            return new Race[i];
        }
    };


    /**
     * The start and finish lines are still null here, so only the route's waypoints become
     * targets.
     */
    public Race(Route route, Track track) {
        mTargetIndex = -1;
        mRaceModeStartTime = 0L;
        mStartTime = 0L;
        mFinishTime = 0L;

        mRoute = route;
        mTargetL = new ArrayList<Target>();
        loadRoute();
        mTrack = track;
    }

    // Target, from the race point of view
    private void loadRoute() {
        // Rebuilding from the fields keeps the start line first and the finish line last, which
        // clearStartLine and clearFinishLine rely on because they look only at the ends.
        mTargetL.clear();

        if(mStartLine != null) {
            mTargetL.add(new Target(mStartLine, Target.TargetType.STARTLINE));
        }

        if(mRoute != null) {
            for (RouteWaypoint rtpt : mRoute.getWaypoints()) {
                mTargetL.add(new Target(rtpt));
            }
        }

        if(mFinishLine != null) {
            mTargetL.add(new Target(mFinishLine, Target.TargetType.FINISHLINE));
        }

        mTargetIndex = 0;
    }

    public boolean atFirstTarget() { return isFirstTarget(mTargetIndex); }

    public boolean atLastTarget() { return isLastTarget(mTargetIndex); }

    /**
     * Removes only the last target, and only if it is a finish line; mFinishLine itself is left as
     * it is.
     */
    public void clearFinishLine() {

        int finishIndex = mTargetL.size() - 1;

        if(finishIndex >= 0 &&
                mTargetL.get(finishIndex).getType() == Target.TargetType.FINISHLINE) {
            mTargetL.remove(finishIndex);
        }
    }

    public void clearStartFinishLine() {
        clearStartLine();
        clearFinishLine();
    }

    public void clearStartLine() {

        if(mTargetL.size() > 0 && mTargetL.get(0).getType() == Target.TargetType.STARTLINE) {
            mTargetL.remove(0);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * With no track the result is 0; otherwise Track.distance is given the effective start time.
     */
    public double getDistanceSailedDuringRace() {
        double distance = 0;

        if(mTrack != null) {

            distance = mTrack.distance(getStartTime());

        }

        return distance;
    }

    public StartFinishLine getFinishLine() {
        return mFinishLine;
    }

    public long getFinishTime() {
        return mFinishTime;
    }

    public String getInfoString() {
        StringBuilder sb = new StringBuilder();

        Resources res = SailwearApp.getInstance().getResources();

        sb.append(res.getString(R.string.race_course_format, getCourseName()));

        sb.append(res.getString(R.string.elapsed_format,
                CoordinateFormatter.formatElapsed(getRaceElapsedTime(System.currentTimeMillis()))));

        sb.append(res.getString(R.string.start_time_format,
                DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(getStartTime()))));

        if(mTrack != null) {
            sb.append(res.getString(R.string.distance_sailed_format,
                    CoordinateFormatter.formatDistance(
                            getDistanceSailedDuringRace())));
        }

        return sb.toString();
    }

    /**
     * Elapsed time up to mFinishTime as stored, so it reflects whatever setFinishTime or the
     * parcel last gave.
     */
    public long getRaceDuration() {
        return getRaceElapsedTime(mFinishTime);
    }

    /**
     * Example: race mode start 1000, no explicit start (0) and curTime 61000 give 60000.
     */
    public long getRaceElapsedTime(long curTime) {
        long startTime = mStartTime > 0 ? mStartTime : mRaceModeStartTime;

        return curTime - startTime;
    }

    private String getCourseName() {

        Resources res = SailwearApp.getInstance().getResources();

        String name;

        if(mRoute != null) {
            name = mRoute.getName();
        }
        else {
            name = res.getString(R.string.default_course_name);
        }

        return name;
    }

    public long getRaceModeStartTime() {
        return mRaceModeStartTime;
    }

    public Route getRoute() { return mRoute; }

    /**
     * With a start line, the length runs from its pin through every waypoint to the finish line
     * pin, if one is set. Without a start line, the finish line is not counted and the route's own
     * length is used. No route gives 0.
     */
    public double getRouteDistance() {
        double dist = 0;
        if(mRoute != null) {
            if(mStartLine != null) {
                List<LatLng> fullRoute = new ArrayList<LatLng>(mRoute.getCoordList());
                fullRoute.add(0, mStartLine.getPin().getLatLng());

                if(mFinishLine != null) {
                    fullRoute.add(mFinishLine.getPin().getLatLng());
                }

                dist = SphericalUtil.computeLength(fullRoute);
            }
            else {
                dist = mRoute.distance();
            }
        }

        return dist;
    }

    /**
     * Returns null for an index at or past the end; a negative index goes to List.get, which
     * throws.
     */
    public Target getTarget(int index) {
        Target t = null;
        if(mTargetL.size() > 0 && mTargetL.size() > index) {
            t = mTargetL.get(index);
        }
        return t;
    }

    /**
     * Returns null when there are no targets or the cursor is still -1.
     */
    public Target getTarget() {
        Target t = null;
        if(mTargetL.size() > 0 && mTargetIndex >= 0) {
            t = mTargetL.get(mTargetIndex);
        }
        return t;
    }

    public int getTargetIndex() {
        return mTargetIndex;
    }

    public long getStartTime() {
        return hasSeparateStartTime() ? mStartTime : mRaceModeStartTime;
    }

    public StartFinishLine getStartLine() {
        return mStartLine;
    }

    public String getStatString() {
        StringBuilder sb = new StringBuilder();

        Resources res = SailwearApp.getInstance().getResources();


        // Fills the cache if needed; once filled, the cached values are used even if the race data
        // has changed since.
        if(mStats == null) {
            getStats();
        }

        sb.append(res.getString(R.string.duration_format,
                CoordinateFormatter.formatElapsed(mStats.duration)));

        sb.append(res.getString(R.string.start_time_format,
                DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(mStats.startTime))));

        sb.append(res.getString(R.string.finish_time_format,
                DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(mStats.finishTime))));

        if(mTrack != null) {
            sb.append(res.getString(R.string.distance_sailed_format,
                    CoordinateFormatter.formatDistance(
                            mStats.distanceSailed)));
        }

        sb.append(res.getString(R.string.speed_format,
                CoordinateFormatter.formatSpeed(mStats.avgSpeed),
                CoordinateFormatter.formatSpeed(mStats.minSpeed),
                CoordinateFormatter.formatSpeed(mStats.maxSpeed)));

        // Adds an average over the route length, shown only when more was sailed than the route.
        // Example: route 3600 and duration 1800500 ms give 1800 whole seconds and 2.0 per second.
        // Under one second the divisor is 0 and the double division yields infinity.
        if(mStats.routeDistance > 0 && mStats.distanceSailed > mStats.routeDistance) {
            double  avgSpeed = mStats.routeDistance /
                    TimeUnit.MILLISECONDS.toSeconds(mStats.duration);

            sb.append(res.getString(R.string.avg_speed_format,
                    CoordinateFormatter.formatSpeed(avgSpeed)));
        }

        return sb.toString();
    }

    public RaceStats getStats() {
        // Values are read at this moment; the speeds come from the track, counted from the
        // effective start time.
        if(mStats == null) {
            mStats = new RaceStats();

            mStats.duration = getRaceDuration();
            mStats.startTime = getStartTime();
            mStats.finishTime = getFinishTime();
            mStats.distanceSailed = getDistanceSailedDuringRace();
            mStats.routeDistance = getRouteDistance();

            if(mTrack != null) {
                mStats.minSpeed = mTrack.minSpeed(mStats.startTime);
                mStats.maxSpeed = mTrack.maxSpeed(mStats.startTime);
                mStats.avgSpeed = mTrack.avgSpeed(mStats.startTime);

            }

        }

        return mStats;
    }

    public String getSummaryString() {

        return SailwearApp.getInstance().
                getResources().
                getString(R.string.race_course_format, getCourseName()) +
                getStatString();
    }

    public Track getTrack() { return mTrack; }

    /**
     * A start time of 0 or less counts as unset.
     */
    public boolean hasSeparateStartTime() {
        return mStartTime > 0;
    }

    public boolean isFirstTarget(int index) {
        return index == 0;
    }

    public boolean isLastTarget(int index) {
        return index == mTargetL.size() - 1;
    }

    /**
     * Stays on the last target instead of moving past it.
     */
    public void nextTarget() {
        if(!atLastTarget()) {
            mTargetIndex++;
        }
    }

    public void prevTarget() {
        if(!atFirstTarget()) {
            mTargetIndex--;
        }
    }

    /**
     * Replaces any finish target at the end with the new one and leaves the cursor where it is;
     * null only removes it.
     */
    public void setFinishLine(StartFinishLine line) {
        mFinishLine = line;
        clearFinishLine();

        if(mFinishLine != null) {
            mTargetL.add(new Target(mFinishLine, Target.TargetType.FINISHLINE));
        }
    }

    public void setFinishTime(long finishTime) {
        mFinishTime = finishTime;
    }

    public void setRaceModeStartTime(long raceModeStartTime) {
        mRaceModeStartTime = raceModeStartTime;
    }

    public void setRoute(Route route) {
        mRoute = route;
        loadRoute();
    }

    /**
     * The same line serves as both the first and the last target.
     */
    public void setStartFinishLine(StartFinishLine line) {
        setStartLine(line);
        setFinishLine(line);
    }

    /**
     * The line's box is calculated with 10.0f before its target is put at the front; the cursor is
     * reset to 0 even when null only removes the old start target.
     */
    public void setStartLine(StartFinishLine line) {
        mStartLine = line;
        clearStartLine();

        if(mStartLine != null) {
            mStartLine.calculateBox(10.0f);
            mTargetL.add(0, new Target(mStartLine, Target.TargetType.STARTLINE));
        }

        mTargetIndex = 0;

    }

    public void setStartTime(long startime) {
        mStartTime = startime;
    }

    public void setTrack(Track track) { mTrack = track; }

    /**
     * In verbose mode, writes a metadata/extension/sailware/raceinfo block first. It holds the
     * start line, the race mode start, the explicit start only when non-zero, and the finish time.
     * Route and track follow.
     */
    public void toGpx(XmlSerializer s, boolean verbose) throws IOException {

        if(verbose) {
            s.startTag("", "metadata");
            s.startTag("", "extension");
            s.startTag("", "sailware");
            s.startTag("", "raceinfo");

            if(mStartLine != null) {
                mStartLine.toGpx(s, verbose);
            }

            s.startTag("", "start_mode_time");
            s.text(GpxFile.formatTime(mRaceModeStartTime));
            s.endTag("", "start_mode_time");


            if(mStartTime != 0) {
                s.startTag("", "start_time");
                s.text(GpxFile.formatTime(mStartTime));
                s.endTag("", "start_time");
            }

            s.startTag("", "finish_time");
            s.text(GpxFile.formatTime(mFinishTime));
            s.endTag("", "finish_time");


            s.endTag("", "raceinfo");
            s.endTag("", "sailware");
            s.endTag("", "extension");

            s.endTag("", "metadata");
        }

        if(mRoute != null) {
            mRoute.toGpx(s, verbose);
        }
        if(mTrack != null) {
            mTrack.toGpx(s, verbose);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // The order here must match the reads in Race(Parcel); targets and cached stats are not
        // written, and the targets are rebuilt on read.
        out.writeValue(mStartLine);
        out.writeValue(mFinishLine);
        out.writeParcelable(mRoute, 0);
        out.writeParcelable(mTrack, 0);

        out.writeLong(mRaceModeStartTime);
        out.writeLong(mStartTime);
        out.writeLong(mFinishTime);

        out.writeInt(mTargetIndex);
    }

    private Race(Parcel in) {

        mStartLine = (StartFinishLine)in.readValue(StartFinishLine.class.getClassLoader());
        mFinishLine = (StartFinishLine)in.readValue(StartFinishLine.class.getClassLoader());

        mRoute = in.readParcelable(Route.class.getClassLoader());

        mTrack = in.readParcelable(Track.class.getClassLoader());

        mRaceModeStartTime = in.readLong();
        mStartTime = in.readLong();
        mFinishTime = in.readLong();

        // loadRoute below rebuilds the targets and sets the index to 0, so the read index is put
        // back afterwards.
        int targetIndex = in.readInt();

        // Must exist before loadRoute, which clears and refills it.
        mTargetL = new ArrayList<Target>();

        loadRoute();

        mTargetIndex = targetIndex;
    }

    /**
     * Leaves route, lines and track null, with cursor -1 and an empty target list until setRoute
     * or setStartLine.
     */
    public Race() {
        mTargetIndex = -1;
        mTargetL = new ArrayList<Target>();
    }
}
