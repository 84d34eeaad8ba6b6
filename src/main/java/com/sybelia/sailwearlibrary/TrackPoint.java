/*
 * Holds a GPS fix with its time and optional accuracy, speed and bearing. It is built from an
 * Android Location, by GpxFile while parsing, or from a Parcel. Each optional value has a has-flag
 * that tells an unset value apart from a real zero, and the setters raise that flag. toGpx writes
 * the form GpxFile reads back, and writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.sybelia.sailwearlibrary;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlSerializer;

public class TrackPoint extends Coordinate {
    protected long mTime;
    /**
     * When a has-flag is false the matching value may still hold data, as the Location constructor
     * copies it regardless.
     */
    protected boolean mHasAccuracy;
    protected float mAccuracy;
    protected boolean mHasSpeed;
    protected float mSpeed;
    protected boolean mHasBearing;
    protected float mBearing;

    /**
     * Compares stored values even when their flag is false; Float.compare treats NaN as equal to
     * NaN but 0.0 as unequal to -0.0.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof TrackPoint)) {
            return false;
        }
        TrackPoint t = (TrackPoint) obj;
        return super.equals(obj)
                && Long.compare(mTime, t.mTime) == 0
                && Boolean.compare(mHasAccuracy, t.mHasAccuracy) == 0
                && Float.compare(mAccuracy, t.mAccuracy) == 0
                && Boolean.compare(mHasSpeed, t.mHasSpeed ) == 0
                && Float.compare(mSpeed, t.mSpeed ) == 0
                && Boolean.compare(mHasBearing, t.mHasBearing ) == 0
                && Float.compare(mBearing, t.mBearing ) == 0;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public float getBearing() {
        return mBearing;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public long getTime() {
        return mTime;
    }

    public boolean hasAccuracy() {
        return mHasAccuracy;
    }

    public boolean hasBearing() {
        return mHasBearing;
    }

    public boolean hasSpeed() {
        return mHasSpeed;
    }

    /**
     * Hashes exactly the fields equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mTime, mHasAccuracy, mAccuracy, mHasSpeed, mSpeed, mHasBearing, mBearing);
    }

    public void setAccuracy(float accuracy) {
        mAccuracy = accuracy;
        mHasAccuracy = true;
    }

    public void setBearing(float bearing) {
        mBearing = bearing;
        mHasBearing = true;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        mHasSpeed = true;
    }

    /**
     * Time has no flag, and toGpx treats 0 as absent.
     */
    public void setTime(long time) {
        mTime = time;
    }

    @Override
    public void toGpx(XmlSerializer s, boolean proprietary) throws IOException {
        s.startTag("", "trkpt");
        s.attribute("", "lat", Double.toString(mLatitude));
        s.attribute("", "lon", Double.toString(mLongitude));

        if (mTime != 0) {
            s.startTag("", "time");
            s.text(GpxFile.formatTime(mTime));
            s.endTag("", "time");
        }

        // The block appears only when proprietary is true and at least one flag is set; GpxFile's
        // endElement reads these accuracy, bearing and speed tags while a trkpt is open.
        if (proprietary && (mHasAccuracy || mHasBearing || mHasSpeed)) {
            s.startTag("", "extension");
            s.startTag("", "sailware");
            if (mHasAccuracy) {
                s.startTag("", "accuracy");
                s.text(Float.toString(mAccuracy));
                s.endTag("", "accuracy");
            }
            if (mHasBearing) {
                s.startTag("", "bearing");
                s.text(Float.toString(mBearing));
                s.endTag("", "bearing");
            }
            if (mHasSpeed) {
                s.startTag("", "speed");
                s.text(Float.toString(mSpeed));
                s.endTag("", "speed");
            }
            s.endTag("", "sailware");
            s.endTag("", "extension");
        }

        s.endTag("", "trkpt");
    }

    // Parcelable stuff
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (time, then accuracy, bearing and speed as flag and value pairs) must
        // match the Parcel constructor exactly.
        super.writeToParcel(dest, flags);
        dest.writeLong(mTime);
        dest.writeInt(mHasAccuracy ? 1 : 0);
        dest.writeFloat(mAccuracy);
        dest.writeInt(mHasBearing ? 1 : 0);
        dest.writeFloat(mBearing);
        dest.writeInt(mHasSpeed ? 1 : 0);
        dest.writeFloat(mSpeed);
    }

    public static final Parcelable.Creator<TrackPoint> CREATOR
            = new Parcelable.Creator<TrackPoint>() {
        public TrackPoint createFromParcel(Parcel in) {
            return new TrackPoint(in);
        }

        public TrackPoint[] newArray(int size) {
            return new TrackPoint[size];
        }
    };

    // end Parcelable stuff

    TrackPoint() {
        // Package-private, so GpxFile can create an empty point and fill it from tags.
        mTime = 0;
        mHasAccuracy = false;
        mAccuracy = 0;
        mHasBearing = false;
        mBearing = 0;
        mHasSpeed = false;
        mSpeed = 0;
    }

    /**
     * Copies the raw values even when the matching has-flag is false.
     */
    public TrackPoint(Location location) {
        super(location);
        mTime = location.getTime();
        mHasAccuracy = location.hasAccuracy();
        mAccuracy = location.getAccuracy();
        mHasBearing = location.hasBearing();
        mBearing = location.getBearing();
        mHasSpeed = location.hasSpeed();
        mSpeed = location.getSpeed();
    }

    private TrackPoint(Parcel in) {
        // Reads in the same order writeToParcel wrote.
        super(in);
        mTime = in.readLong();
        mHasAccuracy = (in.readInt() != 0);
        mAccuracy = in.readFloat();
        mHasBearing = (in.readInt() != 0);
        mBearing = in.readFloat();
        mHasSpeed = (in.readInt() != 0);
        mSpeed = in.readFloat();
    }
}
