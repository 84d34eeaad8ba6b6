/*
 * Adds to a waypoint the side on which a mark must be rounded, and carries that choice through
 * parceling, equality, display text and GPX output. Constructors that take no rounding leave it at
 * NONE. A parcel holds the base waypoint fields followed by the rounding's ordinal, and the
 * private parcel constructor reads them back in that same order. Both the display text and the
 * rounding's own label come from the running application's resources.
 */
package com.sybelia.sailwearlibrary;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlSerializer;

public class RouteWaypoint extends Waypoint implements Parcelable{
    public static final Parcelable.Creator<RouteWaypoint> CREATOR = new Parcelable.Creator<RouteWaypoint>() {
        public RouteWaypoint createFromParcel(Parcel in) {
            return new RouteWaypoint(in);
        }

        public RouteWaypoint[] newArray(int size) {
            return new RouteWaypoint[size];
        }
    };
    /**
     * Defaults to NONE, so the constructors without a rounding argument give an unrounded mark,
     * and so does the one copying a plain Waypoint.
     */
    protected Rounding mRounding = Rounding.NONE;

    public RouteWaypoint(){
        super();
    }

    public RouteWaypoint(String name, double latitude, double longitude) {
        super(name, latitude, longitude);
    }

    /**
     * Copies the name, position and icon from the given waypoint; the rounding is not taken from
     * it, even when it is itself a RouteWaypoint.
     */
    public RouteWaypoint(Waypoint waypoint) {
        super(waypoint.getName(), waypoint.getLatitude(), waypoint.getLongitude(),
                waypoint.getIcon());
    }

    public RouteWaypoint(Waypoint waypoint, Rounding rounding) {
        super(waypoint.getName(), waypoint.getLatitude(), waypoint.getLongitude(),
                waypoint.getIcon());
        mRounding = rounding;
    }

    public RouteWaypoint(String name, double latitude, double longitude, Rounding rounding) {
        super(name, latitude, longitude);
        mRounding = rounding;
    }

    public RouteWaypoint(String name, double latitude, double longitude, WaypointIcon icon, Rounding rounding) {
        super(name, latitude, longitude, icon);
        mRounding = rounding;
    }

    private RouteWaypoint(Parcel in){
        super(in);
        // The rounding is stored as its ordinal, so reordering or inserting Rounding constants
        // changes how existing parcels decode.
        mRounding = Rounding.values()[in.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The rounding the mark should be attempted.
     * @return The rounding.
     */
    public Rounding getRounding() {
        return mRounding;
    }

    /**
     * The rounding the mark should be attempted.
     * @param rounding The rounding to attempt
     */
    public void setRounding(Rounding rounding) {
        mRounding = rounding;
    }

    /**
     * Displays the Mark definition as a string.
     * @return The string representation of the waypoint
     */
    @Override
    public String toString() {
        Resources res = SailwearApp.getInstance().getResources();
        // NONE shows only the base waypoint text; a starboard or port rounding is merged with it
        // through the rounded_format string, using the localized side label.
        switch (mRounding) {
            case NONE:
                return super.toString();
            case STARBOARD:
            case PORT:
                return res.getString(R.string.rounded_format, super.toString(), mRounding.toString());
            default:
                return res.getString(R.string.rounded_format, super.toString(), res.getString(R.string.rounding_unknown));
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof RouteWaypoint))
            return false;
        RouteWaypoint o = (RouteWaypoint) obj;
        // Two marks must match in their base waypoint fields and in their rounding to be equal;
        // hashCode mixes the same two parts, so equal marks hash alike.
        return super.equals(obj)
                && this.mRounding == o.mRounding;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), mRounding);
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(mRounding.ordinal());
    }

    @Override
    public void toGpx(XmlSerializer serializer, boolean extensions) throws IOException {
        serializer.startTag("", "rtept");

        serializer.attribute("", "lat", Double.toString(mLatitude));
        serializer.attribute("", "lon", Double.toString(mLongitude));

        // Name
        serializer.startTag("", "name");
        serializer.text(this.mName);
        serializer.endTag("", "name");


        // Icon and rounding are written by enum constant name, not by localized label, so renaming
        // a constant changes the GPX output; without extensions only position and name are
        // written.
        if (extensions){
            serializer.startTag("", "extension");
            serializer.startTag("", "sailware");
            serializer.attribute("", "icon", mIcon.name());
            serializer.attribute("", "rounding", mRounding.name());
            serializer.endTag("", "sailware");
            serializer.endTag("", "extension");
        }

        serializer.endTag("", "rtept");
    }


    /**
     * Indicates which way a Mark must be rounded.
     */
    public enum Rounding
    {
        NONE,
        STARBOARD,
        PORT;

        /**
         * Gives the localized side label; NONE returns an empty string, so it adds no text when
         * shown.
         */
        @Override
        public String toString() {
            Resources res = SailwearApp.getInstance().getResources();
            switch (this) {
                case NONE:
                    return "";
                case STARBOARD:
                    return res.getString(R.string.starboard);
                case PORT:
                    return res.getString(R.string.port);
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
