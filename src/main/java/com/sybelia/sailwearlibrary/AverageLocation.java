/*
 * Keeps a time-ordered window of recent fixes and presents itself as a Location whose fields come
 * from the newest added fix, except that bearing and speed are averaged over the window. Each add
 * or range change first drops fixes older than the range, measured back from the latest time held.
 * It then recomputes both averages.
 */
package com.sybelia.sailwearlibrary;

import android.location.Location;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class AverageLocation extends Location {

    /**
     * Orders fixes by time alone, so the TreeSet treats two fixes with the same time as one and
     * keeps the one added first.
     */
    private Comparator<Location> mTimeComparator = new Comparator<Location>() {
        @Override
        public int compare(Location l1, Location l2) {
            return Long.compare(l1.getTime(), l2.getTime());
        }
    };

    /**
     * With the default of 0, only fixes sharing the latest time survive filtering, so the averages
     * equal the latest fix's bearing and speed.
     */
    private long mAverageRangeMillis = 0L;
    private TreeSet<Location> mLocationSet = new TreeSet<>(mTimeComparator);


    public AverageLocation() {
        super("sailwear");

    }

    private void setAverages() {
        timeFilterSet();
        boolean gotBearing = false;
        boolean gotSpeed = false;
        int bearingCount = 0;
        int speedCount = 0;
        float bearingTotal = 0;
        float speedTotal = 0;
        float startBearing = 0;

        for(Location l : mLocationSet) {
            if(l.hasBearing()) {
                if(bearingCount == 0) {
                    startBearing = l.getBearing();
                }
                else {
                    float diff = GeoMath.angleDiff(startBearing, l.getBearing());
                    bearingTotal += diff;
                }

                bearingCount++;
                gotBearing = true;
            }

            if(l.hasSpeed()) {
                speedTotal += l.getSpeed();
                speedCount++;

                gotSpeed = true;

            }
        }

        // The first bearing is the reference and each later one adds its GeoMath.angleDiff against
        // it; dividing by the count of all bearings counts the reference as a zero difference.
        // Example: reference 5 and differences summing to -30 over three bearings gives 5 - 10 =
        // -5, wrapped to 355.
        if(gotBearing) {
            float avg = startBearing + ((bearingTotal / bearingCount));
            super.setBearing(((avg + 360F) % 360F));

        }

        if(gotSpeed) {
            super.setSpeed(speedTotal / speedCount);
        }
    }

    private void timeFilterSet() {

        // Remove entries older than the averaging range, counted from the latest one
        if(mLocationSet.size() > 0) {
            Location last = mLocationSet.last();
            long lastTime = last.getTime();

            for(Iterator<Location> it = mLocationSet.iterator(); it.hasNext();  ) {
                Location l = it.next();

                long diff = lastTime - l.getTime();
                if (diff > mAverageRangeMillis) {
                    it.remove();
                }
            }

        }
    }

    public void add(Location newLocation) {

        // super.set copies every field from the new fix first; setAverages then overwrites bearing
        // and speed only when some fix in the window has them.
        super.set(newLocation);

        mLocationSet.add(newLocation);
        setAverages();

    }

    public long getAverageRange() { return mAverageRangeMillis; }

    /**
     * Throws NoSuchElementException from TreeSet.last until a fix has been added.
     */
    public Location getLatest() { return mLocationSet.last();}

    /**
     * Shrinking the range drops fixes at once; widening it cannot bring back fixes already
     * removed.
     */
    public void setAverageRange(long millis) {
        mAverageRangeMillis = millis;
        setAverages();
    }

}
