// Part of the stand-in for the Google Maps SDK (play-services-maps); see
// com.google.android.gms.maps.GoogleMap. No map is drawn.
package com.google.android.gms.maps.model;

/** An icon, from a drawable resource or a bitmap; no map draws it. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
