/*
 * Models a start or finish line between a pin end and an rc end, and answers the geometric
 * questions a boat's position and heading raise about it. calculateBox builds a rectangular
 * polygon around the line, and onLine tests against it, so onLine depends on calculateBox having
 * run first; the polygon also travels through the parcel. Crossings with the boat's heading are
 * computed on a spherical Mercator plane via GeoMath. findClosestFinishPoint combines that heading
 * crossing, perpendicular points and end distances to pick a target point, while the map helpers
 * draw the line and one marker per end.
 */
package com.sybelia.sailwearlibrary;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xmlpull.v1.XmlSerializer;

import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.projection.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

public class StartFinishLine implements Parcelable{
    public static final Parcelable.Creator<StartFinishLine> CREATOR = new Parcelable.Creator<StartFinishLine>() {
        public StartFinishLine createFromParcel(Parcel in) {
            return new StartFinishLine(in);
        }

        public StartFinishLine[] newArray(int size) {
            return new StartFinishLine[size];
        }
    };
    private Waypoint mPin;
    private Waypoint mRc;
    /**
     * Closed outline filled by calculateBox, with the first corner repeated at the end; it is
     * empty until calculateBox runs and takes no part in equals or hashCode.
     */
    List<LatLng> mPolygon;

    public StartFinishLine(Waypoint pin, Waypoint rc){
        mPin = pin;
        mRc = rc;
        mPolygon = new ArrayList<>();
    }

    protected StartFinishLine(Parcel in) {
        mPin = in.readParcelable(Waypoint.class.getClassLoader());
        mRc = in.readParcelable(Waypoint.class.getClassLoader());
        mPolygon = new ArrayList<>();
        in.readList(mPolygon, LatLng.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public Polyline addLineToGoogleMap(GoogleMap map) {
        PolylineOptions opt = new PolylineOptions();
        opt.add(mPin.getLatLng());
        opt.add(mRc.getLatLng());
        opt.width(5);
        opt.zIndex(0.1F);
        opt.color(Color.BLACK);
        return map.addPolyline(opt);
    }

    public List<Marker> addMarkersToGoogleMap(GoogleMap map) {
        List<Marker> markers = new ArrayList<>();
        LatLng pin = mPin.getLatLng();
        LatLng rc = mRc.getLatLng();
        // Each snippet shows the end's formatted latitude and longitude separated by a space.
        markers.add(map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(mPin.getIconRes())).position(pin).
                title(mPin.getName()).snippet(CoordinateFormatter.formatLatitude(mPin.getLatitude()) + " " + CoordinateFormatter.formatLongitude(mPin.getLongitude()))));
        // The rc marker uses a fixed arrow icon centred on its position and is turned by the
        // heading from rc to pin plus 90 degrees; for example, a pin due east (heading 90) gives a
        // rotation of 180.
        markers.add(map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_rc_arrow)).position(rc).
                title(mRc.getName()).snippet(CoordinateFormatter.formatLatitude(mRc.getLatitude()) + " " + CoordinateFormatter.formatLongitude(mRc.getLongitude())).anchor(0.5F, 0.5F).
                        rotation((float) SphericalUtil.computeHeading(rc, pin) + 90)));
        return markers;
    }

    public void calculateBox(float inDistance) {
        // With either end missing the method does nothing, and any earlier polygon stays in place.
        if ((mPin != null) && (mRc != null)) {
            LatLng pin = this.mPin.getLatLng();
            LatLng rc = this.mRc.getLatLng();
            double lineBearing = SphericalUtil.computeHeading(rc, pin);
            // computeHeading returns a value in [-180, 180), so adding 360 before the modulo keeps
            // both perpendiculars in [0, 360); for example, a line bearing of -170 gives plus90 =
            // 280 and minus90 = 100.
            double plus90 = (lineBearing + 90.0 + 360.0) % 360.0;
            double minus90 = (lineBearing - 90.0 + 360.0) % 360.0;
            // Each end is pushed inDistance metres out to either side, so the box is as long as
            // the line and 2 × inDistance wide.
            LatLng pinPlus90 = SphericalUtil.computeOffset(pin, inDistance, plus90);
            LatLng pinMinus90 = SphericalUtil.computeOffset(pin, inDistance, minus90);
            LatLng rcPlus90 = SphericalUtil.computeOffset(rc, inDistance, plus90);
            LatLng rcMinus90 = SphericalUtil.computeOffset(rc, inDistance, minus90);
            this.mPolygon.clear();
            // The corners go around the rectangle in order, pin side first and then rc side, so
            // the edges never cross; the first corner is repeated to close the outline.
            this.mPolygon.add(pinPlus90);
            this.mPolygon.add(pinMinus90);
            this.mPolygon.add(rcMinus90);
            this.mPolygon.add(rcPlus90);
            this.mPolygon.add(pinPlus90);
        }
    }

    public double length() {
        return mRc.distanceBetween(mPin);
    }

    public boolean onLine(LatLng pos) {
        // Uses rhumb-line edges (geodesic false); with the polygon still empty, before
        // calculateBox, the result is false.
        return PolyUtil.containsLocation(pos, this.mPolygon, false);
    }

    /**
     * Picks the end the boat points more nearly at by comparing absolute relative bearings from
     * GeoMath; on a tie the rc end wins, and without a bearing the result is null.
     */
    public Location getClosestBearingEnd(Location current) {
        Location pin = mPin.getLocation();
        Location rc = mRc.getLocation();
        if (current.hasBearing()){
            float rcBearing = GeoMath.relativeBearing(current, rc);
            float pinBearing = GeoMath.relativeBearing(current, pin);
            return (Math.abs(rcBearing) > Math.abs(pinBearing)) ? pin : rc;
        }
        return null;
    }

    public Location getClosestEnd(Location location) {
        return pinIsCloser(location) ? mPin.getLocation() : mRc.getLocation();
    }

    /**
     * The comparison is strict, so at equal distance the rc end counts as closer.
     */
    public boolean pinIsCloser(Location location) {
        return mPin.getLocation().distanceTo(location) < mRc.getLocation().distanceTo(location);
    }

    /**
     * Gives the point where the course over ground meets the line, with altitude 0. It returns
     * null when the location has no bearing or when the course segment misses the line.
     */
    public Location getIntersection(Location location) {
        Location line = null;
        if (location.hasBearing()){
            LatLng myPos = new LatLng(location.getLatitude(), location.getLongitude());
            // A point between the two ends lies roughly no farther away than the farther end, so a
            // heading segment this long reaches the line whenever the heading crosses it.
            float distance = Math.max(location.distanceTo(mPin.getLocation()), location.distanceTo(mRc.getLocation()));

            line = new Location("sailwear");
            LatLng endPoint = SphericalUtil.computeOffset(myPos, distance, location.getBearing());

            LatLng intersection = getIntersection(myPos, endPoint);

            if (intersection != null){
                line.setLatitude(intersection.latitude);
                line.setLongitude(intersection.longitude);
                line.setAltitude(0);
            }
            else {
                line = null;
            }
        }
        return line;
    }

    public LatLng getIntersection(LatLng p1, LatLng p2) {
        // Both segments are moved to a flat spherical Mercator plane so GeoMath.intersect can
        // treat them as straight lines; a null from it means no crossing and is passed on as null.
        SphericalMercatorProjection proj = new SphericalMercatorProjection(GeoMath.PROJECTION_SCALE);
        Point mp1 = proj.toPoint(p1);
        Point mp2 = proj.toPoint(p2);
        Point pin = proj.toPoint(mPin.getLatLng());
        Point rc = proj.toPoint(mRc.getLatLng());
        Point intersection = GeoMath.intersect(mp1.x, mp1.y, mp2.x, mp2.y, rc.x, rc.y, pin.x, pin.y);
        if (intersection != null){
            return proj.toLatLng(intersection);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StartFinishLine)) {
            return false;
        }
        StartFinishLine o = (StartFinishLine) obj;
        // Only the two ends decide equality; the box polygon is ignored, which matches hashCode.
        return mRc.equals(o.mRc) && mPin.equals(o.mPin);
    }

    public Waypoint getPin() {
        return mPin;
    }

    public Waypoint getRc() {
        return mRc;
    }

    public void setPin(Waypoint pin){
        mPin = pin;
    }

    public void setRc(Waypoint rc){
        mRc = rc;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mRc, mPin);
    }

    @Override
    public String toString() {
        SailwearApp app = SailwearApp.getInstance();

        return app.getResources().getString(R.string.start_finish_format, mPin.toString(), mRc.toString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order pin, rc, polygon must match the parcel constructor, which reads them back the
        // same way, so the box survives without another calculateBox call.
        parcel.writeParcelable(mPin, i);
        parcel.writeParcelable(mRc, i);
        parcel.writeList(mPolygon);
    }

    public void toGpx(XmlSerializer serializer, boolean extensions) throws IOException {
        // Without extensions nothing is written; otherwise both ends, pin first, are nested in a
        // startline element, each through the waypoint's own toGpx.
        if (extensions){
            serializer.startTag("", "startline");

            mPin.toGpx(serializer, extensions);
            mRc.toGpx(serializer, extensions);

            serializer.endTag("", "startline");
        }
    }

    /**
     * With a bearing, it first tries the point where the course meets the line, and weighs the two
     * ends separately only when that misses. Without a bearing it returns the nearer end from
     * getClosestEnd.
     */
    public Location findClosestFinishPoint(Location current, float geoidHeight){
        Location line = null;
        Location pin = mPin.getLocation();
        Location rc = mRc.getLocation();
        if (current.hasBearing()){
            line = getIntersection(current);
            if (line == null) {

                float pinPos = GeoMath.relativePosition(current, pin, geoidHeight);
                float rcPos = GeoMath.relativePosition(current, rc, geoidHeight);
                float fromPin;
                float fromRc;
                if (pinPos >= 0){//On pin side. Pin is closest
                    fromPin = GeoMath.distance(current, pin, geoidHeight);
                }
                else {//Closest is pin-perpendicular from current to line.
                    // The perpendicular point becomes a point on the line through its own course
                    // crossing; if that misses, the plain pin location is kept and measured
                    // instead.
                    Location pinPerp = GeoMath.perpendicularPoint(current, pin, geoidHeight);
                    Location inter = getIntersection(pinPerp);
                    if (inter != null) {
                        pin = inter;
                    }
                    fromPin = current.distanceTo(pin);
                }
                if (rcPos >= 0){//On rc side. Rc is closest
                    fromRc = GeoMath.distance(current, rc, geoidHeight);
                }
                else {//Closest is rc-perpendicular from current to line.
                    Location rcPerp = GeoMath.perpendicularPoint(current, rc, geoidHeight);
                    Location inter = getIntersection(rcPerp);
                    if (inter != null) {
                        rc = inter;
                    }
                    fromRc = current.distanceTo(rc);
                }
                // On equal distances the rc-side point is chosen.
                line = (fromPin < fromRc) ? pin : rc;
            }
        }
        return (line != null) ? line : getClosestEnd(current);
    }
}
