// Part of the stand-in for the Google Maps SDK (play-services-maps); see
// com.google.android.gms.maps.GoogleMap. No map is drawn.
package com.google.android.gms.maps;

/** The map's controls; with no map drawn, the settings have nothing to act on. */
public final class UiSettings {

    public void setCompassEnabled(boolean enabled) { }

    public void setMapToolbarEnabled(boolean enabled) { }

    public void setRotateGesturesEnabled(boolean enabled) { }

    public void setTiltGesturesEnabled(boolean enabled) { }
}
