/*
 * Defines a named map point with an icon, built on Coordinate. It places itself on a Google map as
 * a marker, measures distance to another waypoint, converts to an Android Location, writes itself
 * as a GPX wpt and round-trips through a Parcel. GpxFile fills one from a wpt element and reads
 * the icon from the sailware tag that toGpx writes.
 */
package com.sybelia.sailwearlibrary;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlSerializer;

public class Waypoint extends Coordinate implements Parcelable {
    /**
     * The name defaults to an empty string and the icon to YELLOW_TETRA until a constructor or
     * setter changes them.
     */
    protected String mName = "";

    /**
     * Constant names are written to GPX and read back with valueOf, and ordinals are written to
     * Parcels, so renaming or reordering constants changes how saved data loads.
     */
    public enum WaypointIcon {
        YELLOW_TETRA(R.drawable.yellow_tetra),
        ORANGE_TETRA(R.drawable.orange_tetra),
        RED_BUOY(R.drawable.red_buoy),
        GREEN_BUOY(R.drawable.green_buoy),
        WHITE_RED_BUOY(R.drawable.white_red_buoy);

        private int resId;

        WaypointIcon(int res) {
            resId = res;
        }

        public int getResId() {
            return resId;
        }
    }
    protected WaypointIcon mIcon = WaypointIcon.YELLOW_TETRA;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Waypoint)) {
            return false;
        }
        Waypoint w = (Waypoint) obj;

        // Compares the name with equals and the icon by identity, on top of Coordinate's own
        // equality.
        return super.equals(obj)
                && mName.equals(w.getName())
                && mIcon == w.mIcon;
    }

    /**
     * The marker's title is the name, and its snippet is the formatted latitude and longitude
     * separated by a space.
     */
    public Marker addToGoogleMap(GoogleMap map) {
        return map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(mIcon.getResId()))
                .position(getLatLng())
                .title(mName)
                .snippet(CoordinateFormatter.formatLatitude(mLatitude)
                        + " " + CoordinateFormatter.formatLongitude(mLongitude)));
    }

    /**
     * Spherical distance in meters between the two points' LatLng values.
     */
    public double distanceBetween(Waypoint other) {
        return SphericalUtil.computeDistanceBetween(getLatLng(), other.getLatLng());
    }

    public WaypointIcon getIcon() {
        return mIcon;
    }

    public int getIconRes() {
        return mIcon.getResId();
    }

    public Location getLocation() {
        // The new Location carries only latitude, longitude and a fixed altitude of 0; its time
        // and accuracy are not set.
        Location loc = new Location("sailwear");
        loc.setLatitude(mLatitude);
        loc.setLongitude(mLongitude);
        loc.setAltitude(0);
        return loc;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mName, mIcon);
    }

    public void setIcon(WaypointIcon icon) {
        mIcon = icon;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public void toGpx(XmlSerializer s, boolean proprietary) throws IOException {
        s.startTag("", "wpt");
        s.attribute("", "lat", Double.toString(mLatitude));
        s.attribute("", "lon", Double.toString(mLongitude));

        // A name element is always written, and it is empty when mName is null.
        s.startTag("", "name");
        if (mName != null) {
            s.text(mName);
        } else {
            s.text("");
        }
        s.endTag("", "name");

        // The icon goes out only in proprietary output; GpxFile's startElement reads it back from
        // the sailware tag.
        if (proprietary) {
            s.startTag("", "extension");
            s.startTag("", "sailware");
            s.attribute("", "icon", mIcon.name());
            s.endTag("", "sailware");
            s.endTag("", "extension");
        }

        s.endTag("", "wpt");
    }

    /**
     * Returns the name, so NaturalOrderComparator, which works on toString, orders waypoints by
     * name.
     */
    @Override
    public String toString() {
        return mName;
    }

    // Parcelable stuff
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name, then the icon ordinal, must be read back in this order by the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(mName);
        dest.writeInt(mIcon.ordinal());
    }

    public static final Parcelable.Creator<Waypoint> CREATOR
            = new Parcelable.Creator<Waypoint>() {
        public Waypoint createFromParcel(Parcel in) {
            return new Waypoint(in);
        }

        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };
    // end Parcelable stuff

    // constructor for Parcelable;
    protected Waypoint(Parcel in) {
        // Indexes values() by the stored ordinal, so it depends on the enum order when the Parcel
        // was written.
        super(in);
        mName = in.readString();
        mIcon = WaypointIcon.values()[in.readInt()];
    }

    public Waypoint() {
        super();
    }

    /**
     * Copies the coordinates, name and icon into a new, separate Waypoint.
     */
    public Waypoint(Waypoint other) {
        super(other.getLatitude(), other.getLongitude());
        mName = other.getName();
        mIcon = other.getIcon();
    }

    /**
     * The icon keeps its default, YELLOW_TETRA.
     */
    public Waypoint(String name, double latitude, double longitude) {
        super(latitude, longitude);
        mName = name;
    }

    public Waypoint(String name, double latitude, double longitude, WaypointIcon icon) {
        super(latitude, longitude);
        mName = name;
        mIcon = icon;
    }
}
