// Part of the stand-in for the Google Maps SDK (play-services-maps); see
// com.google.android.gms.maps.GoogleMap. No map is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map; remove() takes it off the map's list. Only its position and tag are read back. */
public final class Marker {

    private final List<Marker> owner;
    private LatLng position;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
    }

    public void remove() { owner.remove(this); }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    /**
     * These setters and showInfoWindow do nothing, unlike the real Marker, which applies each one
     * to the drawn marker.
     */
    public void setTitle(String title) { }

    public void setSnippet(String snippet) { }

    public void setIcon(BitmapDescriptor icon) { }

    public void setRotation(float rotation) { }

    public void setZIndex(float zIndex) { }

    public void setVisible(boolean visible) { }

    public void showInfoWindow() { }
}
