/*
 * Holds the two degree values that subclasses build on. Equality, hashing and parcelling use only
 * these two values, always in latitude-then-longitude order.
 */
package com.sybelia.sailwearlibrary;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlSerializer;

/**
 * A latitude and longitude in degrees, the base of waypoints and track points.
 */
public abstract class Coordinate implements Parcelable {

    protected double mLatitude;
    protected double mLongitude;

    public Coordinate() {
    }

    public Coordinate(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public Coordinate(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    /**
     * The two doubles are read in the order writeToParcel writes them, so a subclass's own fields
     * must come after them in both directions.
     */
    protected Coordinate(Parcel in) {
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Each call builds a new LatLng from the current values.
     */
    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    public abstract void toGpx(XmlSerializer s, boolean proprietary) throws IOException;

    @Override
    public boolean equals(Object obj) {
        // Any Coordinate subclass can match, so a waypoint and a track point at the same place are
        // equal.
        if (!(obj instanceof Coordinate)) {
            return false;
        }
        Coordinate c = (Coordinate) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
        // boxed hashing in hashCode.
        return Double.compare(mLatitude, c.mLatitude) == 0 && Double.compare(mLongitude, c.mLongitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLatitude, mLongitude);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
    }
}
