/*
 * Holds a named, time-ordered list of GPS track points and derives statistics and map data from
 * it. Speed and distance queries take an index range, or a start time that getIndexForTime turns
 * into an index by binary search. Tack detection feeds each point's bearing to a
 * BearingTackDetector. For each tack it finds, it builds a triangle from points a set distance
 * before and after the tack. It moves the tip to the sharpest nearby point, and keeps the turn
 * angle when it falls within 70..150 degrees. The points live in a synchronized list shared with
 * whoever supplied them, and the track writes itself as GPX or to a Parcel.
 */
package com.sybelia.sailwearlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;
import com.sybelia.sailwearlibrary.tacking.BearingTackDetector;
import com.sybelia.sailwearlibrary.tacking.TackDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class Track implements Parcelable {
    /*
     * The track points are held in a synchronized list.
     */
    private String mName;
    /**
     * Wrapped by Collections.synchronizedList in each constructor and in setTrackPoints. It is
     * null after the no-argument constructor until setTrackPoints is called.
     */
    protected List<TrackPoint> mPoints;

    /**
     * Upper bound, in degrees, of a turn that isValidTackingAngle accepts.
     */
    static final float TACK_ANGLE_MAX = 150f;
    /**
     * Lower bound, in degrees, of a turn that isValidTackingAngle accepts.
     */
    static final float TACK_DETECT_ANGLE = 70;

    /**
     * A turn angle in degrees, with the point and list index where it is centred, as returned by
     * getTackingAngleInfo.
     */
    public class TackingAngleInfo {
        private float angle;
        private TrackPoint point;
        private int index;

        public TackingAngleInfo(TrackPoint point, int index, float angle) {
            super();

            this.point = point;
            this.index = index;
            this.angle = angle;
        }

        public TackingAngleMarker createMarker(Context context,
                GoogleMap gMap) {

            final IconGenerator iconGenerator = new IconGenerator(context);

            // The icon is a text bubble with the rounded angle and a degree sign, so 97.6 shows as
            // "98°". The generator's anchor puts the bubble's tip on the point.
            final MarkerOptions markerOptions = new MarkerOptions().icon(
                    BitmapDescriptorFactory.fromBitmap(iconGenerator
                            .makeIcon(String.format("%d\u00B0", Math
                                    .round(this.angle)))))
                    .position(new LatLng(this.point.getLatitude(),
                                         this.point.getLongitude()))
                    .anchor(iconGenerator.getAnchorU(),
                            iconGenerator.getAnchorV());

            // The marker is added to the map here, not by the caller.
            return new TackingAngleMarker(gMap.addMarker(markerOptions),
                    this.index, this.angle);
        }

        public float getAngle() {
            return angle;
        }

    }

    /**
     * Couples a marker already on the map with the point index and angle it was made for.
     */
    public class TackingAngleMarker {
        private Marker marker;
        private int index;
        private float angle;

        public TackingAngleMarker(Marker marker, int index, float angle) {
            super();

            this.marker = marker;
            this.index = index;
            this.angle = angle;
        }

        public float getAngle() {
            return angle;
        }

        public int getIndex() {
            return index;
        }

        public Marker getMarker() {
            return marker;
        }
    }

    public void addTrackPoint(TrackPoint tp) {
        mPoints.add(tp);
    }

    /**
     * Averages only the points that have a speed. It returns 0 when the range is out of bounds,
     * when startIndex is past finishIndex, or when no point in range has a speed.
     */
    public float avgSpeed(int startIndex, int finishIndex) {

        float speed = 0;
        int speedCount = 0;

        // Arguments could indicate an empty track - don't run the loops
        // if this is the case
        if (mPoints.size() > 0 && startIndex >= 0
                && startIndex < mPoints.size() && finishIndex >= 0
                && finishIndex < mPoints.size()) {

            for (int i = startIndex; i <= finishIndex; i++) {
                TrackPoint tp = mPoints.get(i);

                if (tp.hasSpeed()) {
                    speedCount++;
                    speed += tp.getSpeed();
                }
            }
            if (speedCount > 0) {
                speed /= speedCount;
            }
        }
        return speed;
    }

    public float avgSpeed(long start) {
        int startIndex = getIndexForTime(start);
        // On an empty track getIndexForTime gives -1, so both indices are -1 and the bounds check
        // returns 0.
        return avgSpeed(startIndex, mPoints.size() - 1);
    }

    public double distance() {
        // Sums the great-circle lengths between consecutive points, in meters; fewer than two
        // points give 0.
        return size() > 1 ? SphericalUtil.computeLength(getCoordList(0, size() - 1)) : 0;
    }

    public List<LatLng> getCoordList(int startIndex, int finishIndex) {
        List<LatLng> coordList = new ArrayList<LatLng>();

        for (int i = startIndex; i <= finishIndex; i++) {
            coordList.add(mPoints.get(i).getLatLng());
        }
        return coordList;
    }

    /**
     * Return a PolylineOptions object that can be used to add the track as a
     * polyline on a map
     * 
     * @return The PolylineOptions for this track
     */
    public PolylineOptions getGoogleMapPolylineOpt() {
        // An empty track gives the range 0..-1, so the polyline has no points.
        return (getGoogleMapPolylineOpt(0, size() - 1));
    }

    public PolylineOptions getGoogleMapPolylineOpt(int startIndex, int endIndex) {
        PolylineOptions polyLineOptions = new PolylineOptions();

        initPolylineOptions(polyLineOptions);

        for (int i = startIndex; i <= endIndex; i++) {

            polyLineOptions.add(mPoints.get(i).getLatLng());
        }

        // The polyline starts hidden; whoever adds it to the map must make it visible.
        polyLineOptions.visible(false);

        return polyLineOptions;
    }

    /**
     * Assumes mPoints is sorted by time, ascending, since the binary search compares times only.
     */
    public int getIndexForTime(long time) {
        TrackPoint dummy = new TrackPoint();

        dummy.setTime(time);

        int i = Collections.binarySearch(mPoints, dummy,
                new Comparator<TrackPoint>() {

                    @Override
                    public int compare(TrackPoint object1,
                            TrackPoint object2) {
                        return Long.compare(object1.getTime(), object2.getTime());
                    }

                });

        // A negative result encodes the insertion point if the time we search
        // for is not in the list. Convert it to an index and clamp it to the
        // last point.
        if (i < 0) {
            // Example: with times 10, 20, 30, searching 25 returns -3, so i becomes 2. Searching
            // 40 returns -4, so i becomes 3, which is clamped to 2. An empty list returns -1,
            // which gives 0 and is then clamped to -1.
            i = -i - 1;
            if (i == mPoints.size()) {
                i = mPoints.size() - 1;
            }
        }
        return i;
    }

    public String getName() {
        return mName;
    }

    /**
     * Narrows the window between the two outer points to the part that is at least
     * minimumTackingDistance from both ends. It returns the index whose inner angle is smallest
     * there, or index itself when that part is empty.
     */
    private int findMinimumAngleMiddleTriangleIndex(final int index,
            final int backwardsDistIndex, final int forwardsDistIndex,
            final double minimumTackingDistance) {

        int start = getDistanceIndexForward(backwardsDistIndex, forwardsDistIndex,
                minimumTackingDistance);
        int finish = getDistanceIndexBackward(forwardsDistIndex, backwardsDistIndex,
                minimumTackingDistance);

        int k;
        // 180 is the widest possible inner angle, so any real angle in the window replaces it.
        float angle = 180;
        int resultIndex = index;

        if (start < finish) {

            for (k = start; k <= finish; k++) {

                float newAngle = getMiddleAngleOfTriangle(backwardsDistIndex, k,
                        forwardsDistIndex);

                if (newAngle < angle) {
                    angle = newAngle;
                    resultIndex = k;
                }
            }
        }

        return (resultIndex);
    }

    /**
     * Returns the turn, 180 minus the inner angle, at the sharpest point near index. A straight
     * line has an inner angle of 180, giving 0; an inner angle of 80 gives a turn of 100.
     */
    protected TackingAngleInfo getTackingAngleInfo(GoogleMap gMap,
            int index, int leftIndex, int rightIndex, double tackingDistance) {

        // The outer triangle points lie at least tackingDistance from the tack point.
        int backwardsDistIndex = getDistanceIndexBackward(index, leftIndex,
                tackingDistance);

        int forwardsDistIndex = getDistanceIndexForward(index, rightIndex,
                tackingDistance);

        SailwearApp app = SailwearApp.getInstance();
        final SharedPreferences prefs = app.getPreferences();
        // The preference defaults to 30 before conversion by CoordinateFormatter.toMeters.
        double minimumTackingDistance = CoordinateFormatter.toMeters(prefs
                .getInt(app
                        .getString(R.string.minimum_tacking_interval_key), 30));

        int middleIndex = findMinimumAngleMiddleTriangleIndex(index,
                backwardsDistIndex, forwardsDistIndex, minimumTackingDistance);

        TrackPoint middlePoint = mPoints
                .get(middleIndex);

        // Assign the tacking angle info to the middle track point
        float angle = getMiddleAngleOfTriangle(backwardsDistIndex, middleIndex,
                forwardsDistIndex);

        return new TackingAngleInfo(middlePoint, middleIndex, 180 - angle);
    }

    /**
     * Law of cosines with a as the side opposite the middle vertex. With all three sides 100, the
     * cosine is 10000 / 20000 = 0.5, giving 60 degrees. If b or c is 0, the result is NaN, which
     * never wins the minimum search and fails isValidTackingAngle.
     */
    private float getMiddleAngleOfTriangle(int backwardsDistIndex,
            int middleIndex, int forwardsDistIndex) {
        // Get distances between the three and compute inner triangle
        // angle
        TrackPoint point1 = mPoints
                .get(backwardsDistIndex);
        TrackPoint middlePoint = mPoints
                .get(middleIndex);
        TrackPoint point2 = mPoints
                .get(forwardsDistIndex);

        float results[] = new float[3];

        // distanceBetween stores the distance in meters in results[0]; the array is reused for all
        // three sides.
        Location.distanceBetween(point1.getLatitude(),
                point1.getLongitude(), point2.getLatitude(),
                point2.getLongitude(), results);

        float a = results[0];

        Location.distanceBetween(point1.getLatitude(),
                point1.getLongitude(), middlePoint.getLatitude(),
                middlePoint.getLongitude(), results);

        float b = results[0];

        Location.distanceBetween(middlePoint.getLatitude(),
                middlePoint.getLongitude(), point2.getLatitude(),
                point2.getLongitude(), results);

        float c = results[0];

        double middleAngle = Math.acos((b * b + c * c - a * a) / (2.0 * b * c));

        return (float) Math.toDegrees(middleAngle);
    }

    /**
     * Returns the first index after startIndex that lies at least the given distance away, or
     * maxRightIndex if none does.
     */
    private int getDistanceIndexForward(final int startIndex,
            final int maxRightIndex,
            final double minimumTackingDistance) {
        int resultIndex = maxRightIndex;

        TrackPoint startPoint = mPoints.get(startIndex);

        float[] dist = new float[3];

        // Bound the search; fall back to the bound if no point is far enough
        for (int i = startIndex + 1; i <= maxRightIndex; i++) {
            // Loop and search
            TrackPoint point = mPoints.get(i);

            Location.distanceBetween(startPoint.getLatitude(),
                    startPoint.getLongitude(), point.getLatitude(),
                    point.getLongitude(), dist);

            if (dist[0] >= minimumTackingDistance) {
                resultIndex = i;
                break;
            }
        }

        return resultIndex;
    }

    /**
     * The mirror of getDistanceIndexForward, walking toward lower indices and falling back to
     * maxLeftIndex.
     */
    private int getDistanceIndexBackward(final int startIndex,
            final int maxLeftIndex,
            final double minimumTackingDistance) {
        int resultIndex = maxLeftIndex;

        TrackPoint startPoint = mPoints.get(startIndex);

        float[] dist = new float[3];

        // Bound the search; fall back to the bound if no point is far enough
        for (int i = startIndex - 1; i >= maxLeftIndex; i--) {
            // Loop and search
            TrackPoint point = mPoints.get(i);

            Location.distanceBetween(startPoint.getLatitude(),
                    startPoint.getLongitude(), point.getLatitude(),
                    point.getLongitude(), dist);

            if (dist[0] >= minimumTackingDistance) {
                resultIndex = i;
                break;
            }
        }

        return resultIndex;
    }

    public List<TackingAngleInfo> getTackingAngleMarkerOpts(
            GoogleMap gMap, int startIndex, int endIndex, double distance) {

        List<TackingAngleInfo> tailInfos = new ArrayList<TackingAngleInfo>();

        List<Integer> filteredTacks = new ArrayList<Integer>();

        // A fresh detector for each call, fed bearings in index order; points without a bearing
        // are skipped entirely.
        TackDetector tackDetector = new BearingTackDetector();

        for (int i = startIndex; i <= endIndex; i++) {

            TrackPoint point = mPoints.get(i);

            if (point.hasBearing()) {
                // Keep only the points whose bearing the detector reports as a tack
                if (tackDetector.detectTack(point.getBearing())) {
                    filteredTacks.add(i);
                }
            }
        }

        // Use the filtered list to add point to track drawn list.
        for (int i = 0; i < filteredTacks.size(); i++) {

            int index = filteredTacks.get(i);

            int prev = i - 1;
            // Neighbouring tacks bound each search, so a triangle never reaches past the tacks on
            // either side. The first and last tacks are bounded by startIndex and endIndex.
            int prevIndex = prev >= 0 ? filteredTacks.get(prev) : startIndex;
            int next = i + 1;
            int nextIndex = next < filteredTacks.size() ? filteredTacks
                    .get(next) : endIndex;

            // The outer triangle distance is the given distance scaled by the tacking timer
            // preference.
            TackingAngleInfo tailInfo = getTackingAngleInfo(gMap, index,
                    prevIndex, nextIndex, getTackingDist(distance));

            // Check against tacking filters, e.g. tacking angle max and
            // min
            if (isValidTackingAngle(tailInfo.getAngle())) {
                tailInfos.add(tailInfo);
            }
        }

        return tailInfos;

    }

    /**
     * Scales the distance by the tacking timer preference, default 5. For example, 2.0 gives 10.0.
     */
    protected double getTackingDist(double distance) {
        SailwearApp app = SailwearApp.getInstance();
        final SharedPreferences prefs = app.getPreferences();
        distance *= prefs.getInt(app
                .getString(R.string.tacking_timer_key), 5);
        return distance;
    }

    public List<TrackPoint> getTrackPoints() {
        return mPoints;
    }

    /**
     * Green lines of width 5 at z-index 0.1.
     */
    protected void initPolylineOptions(PolylineOptions polyLineOptions) {
        polyLineOptions.width(5f);
        polyLineOptions.zIndex(0.1f);
        polyLineOptions.color(Color.GREEN);
    }

    /**
     * Starts from 0, so it returns 0 when the range is invalid or no point has a speed.
     */
    public float maxSpeed(int startIndex, int finishIndex) {

        float speed = 0;

        // Arguments could indicate an empty track - don't run the loops
        // if this is the case
        if (mPoints.size() > 0 && startIndex >= 0
                && startIndex < mPoints.size() && finishIndex >= 0
                && finishIndex < mPoints.size()) {

            for (int i = startIndex; i <= finishIndex; i++) {
                TrackPoint tp = mPoints.get(i);

                if (tp.hasSpeed()) {
                    speed = Math.max(speed, tp.getSpeed());
                }
            }
        }
        return speed;
    }

    public float maxSpeed(long start) {
        int startIndex = getIndexForTime(start);
        return maxSpeed(startIndex, mPoints.size() - 1);
    }

    public float minSpeed(int startIndex, int finishIndex) {

        // Infinity marks "no speed seen yet" and is turned into 0 on return, matching avgSpeed and
        // maxSpeed for empty ranges.
        float speed = Float.POSITIVE_INFINITY;
        
        if (mPoints.size() > 0 && startIndex >= 0
                && startIndex < mPoints.size() && finishIndex >= 0
                && finishIndex < mPoints.size()) {

            for (int i = startIndex; i <= finishIndex; i++) {
                TrackPoint tp = mPoints.get(i);

                if (tp.hasSpeed()) {
                    speed = Math.min(speed, tp.getSpeed());
                }
            }
        }

        return speed == Float.POSITIVE_INFINITY ? 0 : speed;
    }

    public float minSpeed(long start) {
        int startIndex = getIndexForTime(start);
        return minSpeed(startIndex, mPoints.size() - 1);
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setTrackPoints(List<TrackPoint> tps) {

        // The wrapper is a view over tps, so the caller's list and this track share the same
        // elements.
        mPoints = Collections.synchronizedList(tps);
    }

    public int size() {
        return mPoints.size();
    }

    /**
     * Write this track as a GPX trk element.
     */
    public void toGpx(XmlSerializer s, boolean extensions) throws IOException {

        // Writes trk, an optional name, then one trkseg that holds every point.
        s.startTag("", "trk");

        if (mName != null) {
            s.startTag("", "name");
            s.text(mName);
            s.endTag("", "name");
        }

        s.startTag("", "trkseg");

        // Add all the TrackPoint nodes, holding the list's lock against points added meanwhile
        synchronized (mPoints) {
            for (TrackPoint tp : mPoints) {
                tp.toGpx(s, extensions);
            }
        }

        s.endTag("", "trkseg");

        s.endTag("", "trk");
    }

    public Track(String name, List<TrackPoint> points) {
        mName = name;

        // The same shared-view rule as setTrackPoints applies to points.
        mPoints = Collections.synchronizedList(points);
    }

    public double distance(long start) {
        // Distance from the point found for start to the last point; fewer than two points give 0.
        return size() > 1 ? SphericalUtil.computeLength(getCoordList(getIndexForTime(start), size() - 1)) : 0;
    }

    protected boolean isValidTackingAngle(float tackingAngle) {
        return tackingAngle >= Track.TACK_DETECT_ANGLE
                && tackingAngle <= Track.TACK_ANGLE_MAX;
    }

    /**
     * Reads the name, then the points, in the same order writeToParcel writes them.
     */
    private Track(Parcel in) {
        mName = in.readString();
        mPoints = Collections.synchronizedList(new ArrayList<TrackPoint>());
        in.readList(mPoints, TrackPoint.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeList(mPoints);
    }

    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * Leaves mName and mPoints null, so setTrackPoints must be called before anything reads the
     * points.
     */
    Track() {
        
    }
}
