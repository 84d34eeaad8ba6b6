/*
 * Extends a track so that, as points arrive, it grows a map polyline and runs a bearing-based tack
 * detector. Detected tacks are queued by point index. A tack stays under review until the tacking
 * distance has been sailed from it or a later tack has been queued. An angle record is then
 * computed over the span between neighbouring tacks and kept if its angle passes the validity
 * check. mTackListIndex points at the tack under review, and mSailingState tells whether one is
 * pending.
 */
package com.sybelia.sailwearlibrary;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sybelia.sailwearlibrary.tacking.BearingTackDetector;
import com.sybelia.sailwearlibrary.tacking.TackDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DynamicTrack extends Track {

    public enum SailingState { SAILING, TACKING }

    private SailingState mSailingState;

    /**
     * Collections.synchronizedList locks single calls, but iterating the list returned by the
     * getter needs a synchronized block on that list.
     */
    private List<TackingAngleInfo> mAngleOptL;

    private PolylineOptions mLineOpts;

    private TackDetector mTackDetect;

    // Indices into the track points where tacks were detected
    private List<Integer> mTackPointL;
    /**
     * Position in mTackPointL of the tack under review; read only while TACKING.
     */
    private int mTackListIndex;


    public DynamicTrack(int capacity, String description) {

        mSailingState = SailingState.SAILING;

        setName(description);

        setTrackPoints(new ArrayList<TrackPoint>(capacity));

        mTackDetect = new BearingTackDetector();
        mLineOpts = new PolylineOptions();
        initPolylineOptions(mLineOpts);

        mTackPointL = new ArrayList<Integer>();
        mAngleOptL = Collections.synchronizedList(new ArrayList<TackingAngleInfo>());

    }

    private void handleTacking(TrackPoint curPoint) {

        // TACKING is set only right after a tack index is appended, so the list has an entry here.
        int lastTackIndex = mTackPointL.get(mTackListIndex);

        TrackPoint lastTackPoint = mPoints.get(lastTackIndex);

        float[] res = new float[3];
        Location.distanceBetween(
                lastTackPoint.getLatitude(), lastTackPoint.getLongitude(),
                curPoint.getLatitude(), curPoint.getLongitude(),
                res);

        float distSinceLastTackPointMeters = res[0];

        final double tackingDistM = getTackingDist();

        if(distSinceLastTackPointMeters >= tackingDistM ||
                (mTackPointL.get(mTackPointL.size() - 1) > lastTackIndex)) {
            // Either the tacking distance has been sailed since the tack point,
            // or a later tack point has been recorded since.

            mSailingState = SailingState.SAILING;

                // The span for the angle ends at the next queued tack or, if there is none, at the
                // newest point, and starts at the previous tack or at point 0.
                int lastIndex = (mTackListIndex + 1 < mTackPointL.size() ? mTackPointL.get(mTackListIndex + 1) : size() - 1);


                int prevIndex = 0;

                if(mTackListIndex - 1 >= 0) {
                    prevIndex = mTackPointL.get(mTackListIndex - 1);
                }


                TackingAngleInfo nextAngleOpt = getTackingAngleInfo(null, lastTackIndex, prevIndex, lastIndex, tackingDistM);

                if (isValidTackingAngle(nextAngleOpt.getAngle())) {
                    mAngleOptL.add(nextAngleOpt);
                }

                // A later tack that came while this one was being sailed out is checked next.
                if (mTackListIndex + 1 < mTackPointL.size()) {
                    mTackListIndex++;
                    mSailingState = SailingState.TACKING;
                }

        }

    }

    @Override
    public void addTrackPoint(TrackPoint point) {

        super.addTrackPoint(point);

        boolean tack = false;

        // The options object returned by getGoogleMapPolylineOpt() is this same one, so it grows
        // with every point.
        mLineOpts.add(point.getLatLng());

        if(point.hasBearing()) {
            if (mTackDetect.detectTack(point.getBearing())) {
                tack = true;
            }
        }

        // Example: tacks at points 10 and 25 with review on 10; at point 25 the state is still
        // TACKING, so the index stays 0 and 25 is queued. handleTacking then closes tack 10 over
        // points 0 to 25, because a later tack exists, and moves review to 25.
        if (tack) {

            // A tack still being sailed out stays the one checked; the new one waits behind it.
            if (mSailingState == SailingState.SAILING)
                mTackListIndex = mTackPointL.size();

            mSailingState = SailingState.TACKING;

            // Mark the tacking point.
            mTackPointL.add(size() - 1);

        }



        // While tacking, see whether the tack is complete.
        if(mSailingState == SailingState.TACKING) {

            handleTacking(point);

        }
    }

    @Override
    public PolylineOptions getGoogleMapPolylineOpt() {
        return mLineOpts;
    }


    @Override
    public PolylineOptions getGoogleMapPolylineOpt(int start, int end) {
        // end is exclusive and an out-of-range span throws IndexOutOfBoundsException from subList;
        // the points go into a fresh options object, so the shared one is left unchanged.
        List<LatLng> pointL = mLineOpts.getPoints();

        PolylineOptions polyOpt = new PolylineOptions();
        initPolylineOptions(polyOpt);

        polyOpt.addAll(pointL.subList(start, end));

        return polyOpt;
    }

    public SailingState getSailingState() { return mSailingState; }

    public List<TackingAngleInfo> getTackingAngleMarkerOptions() {
        return mAngleOptL;
    }

    /**
     * Reads the tacking distance preference as an int, defaulting to 30, converts it with
     * CoordinateFormatter.toMeters and passes it to the Track overload taking a double.
     */
    public double getTackingDist() {
        SailwearApp app = SailwearApp.getInstance();

        return getTackingDist(CoordinateFormatter.toMeters(
                app.getPreferences().getInt(app.getString(R.string.pref_key_tacking_distance),
                        30)));
    }

}
