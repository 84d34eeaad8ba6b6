// Part of the stand-in for the Google Maps SDK (play-services-maps); see
// com.google.android.gms.maps.GoogleMap. No map is drawn.
package com.google.android.gms.maps.model;

/** A marker's settings; only its position is kept, since no marker is drawn. */
public final class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    /**
     * Every setter from here on ignores its value, whereas the real MarkerOptions stores it for
     * the marker.
     */
    public MarkerOptions title(String title) { return this; }

    public MarkerOptions snippet(String snippet) { return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { return this; }

    public MarkerOptions alpha(float alpha) { return this; }

    public MarkerOptions anchor(float u, float v) { return this; }

    public MarkerOptions rotation(float rotation) { return this; }

    public MarkerOptions zIndex(float zIndex) { return this; }

    public MarkerOptions flat(boolean flat) { return this; }
}
