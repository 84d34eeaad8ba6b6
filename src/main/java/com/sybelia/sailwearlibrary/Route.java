/*
 * Holds a named, ordered list of route waypoints and turns it into a map polyline and markers, a
 * great-circle length, GPX rte output or a Parcel. Most methods iterate mWaypoints, so it must be
 * set through the two-argument constructor, setWaypoints or the parcel before they are used.
 */
package com.sybelia.sailwearlibrary;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class Route implements Parcelable {
    private List<RouteWaypoint> mWaypoints;

    private String mName = "";

    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {

        @Override
        public Route createFromParcel(Parcel parcel) {
            return new Route(parcel);
        }

        @Override
        public Route[] newArray(int i) {
            return new Route[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Draws only when there are at least two waypoints, otherwise returns null; the line is blue,
     * width 5, at zIndex 0.1.
     */
    public Polyline addLineToGoogleMap(GoogleMap map) {

        Polyline poly = null;

        if(size() > 1) {
            PolylineOptions lineOpts = new PolylineOptions();

            for(RouteWaypoint wp : mWaypoints) {
                lineOpts.add(wp.getLatLng());
            }

            lineOpts.width(5);
            lineOpts.zIndex(0.1f);
            lineOpts.color(Color.BLUE);

            poly = map.addPolyline(lineOpts);

        }

        return poly;
    }

    /**
     * One marker per waypoint, in order, each made by the waypoint's own addToGoogleMap.
     */
    public List<Marker> addMarkersToGoogleMap(GoogleMap map) {


        List<Marker> markers = new ArrayList<Marker>();
        for(RouteWaypoint wp : mWaypoints) {
            markers.add(wp.addToGoogleMap(map));
        }

        return markers;

    }

    /**
     * Sum of spherical distances in meters between consecutive waypoints, as
     * SphericalUtil.computeLength gives; 0 for fewer than two.
     */
    public double distance() {

        return SphericalUtil.computeLength(getCoordList());

    }

    /**
     * Builds a fresh list on each call, so changing the result does not change the route.
     */
    public List<LatLng> getCoordList() {
        ArrayList<LatLng> points = new ArrayList<LatLng>();

        for(RouteWaypoint wp : mWaypoints) {
            points.add(wp.getLatLng());
        }

        return points;
    }

    /**
     * Leaves mWaypoints null until setWaypoints is called.
     */
    public Route() {

    }

    public Route(String name, List<RouteWaypoint> waypoints) {
        mName = name;
        // Keeps the caller's list itself, so later changes to it show in the route.
        mWaypoints = waypoints;
    }

    public String getName() { return mName; }

    public List<RouteWaypoint> getWaypoints() { return mWaypoints; }

    public void setName(String name) { mName = name; }

    public void setWaypoints(List<RouteWaypoint> waypoints) {
        mWaypoints = waypoints;
    }

    public int size() { return mWaypoints.size(); }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Name first, then the waypoint list; the private constructor reads them in the same
        // order.
        out.writeString(mName);
        out.writeList(mWaypoints);

    }

    private Route(Parcel in) {

        mName = in.readString();

        mWaypoints = new ArrayList<RouteWaypoint>();
        in.readList(mWaypoints, Waypoint.class.getClassLoader());

    }



    public void toGpx(XmlSerializer s, boolean verbose) throws IOException {
        s.startTag("", "rte");

        s.startTag("", "name");
        // A null name is written as empty text, so the name element is always present.
        if(mName != null) {
            s.text(mName);
        }
        else {
            s.text("");
        }
        s.endTag("", "name");

        for(RouteWaypoint wp : mWaypoints) {
            wp.toGpx(s, verbose);
        }

        s.endTag("", "rte");
    }

    @Override
    public String toString() {
        // Returns null when the name was set or read as null.
        return mName;
    }
}
