// Part of the stand-in for the Google Maps SDK (play-services-maps), which needs Google Play
// services on a device; see GoogleMap. No map is drawn.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
