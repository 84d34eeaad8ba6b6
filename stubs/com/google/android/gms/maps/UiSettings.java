// Part of the stand-in for the Google Maps SDK (play-services-maps), which needs Google Play
// services on a device; see GoogleMap. No map is drawn.
package com.google.android.gms.maps;

/** Keeps the map's control settings. */
public final class UiSettings {

    public boolean compassEnabled = true, mapToolbarEnabled = true, zoomControlsEnabled, myLocationButtonEnabled = true,
            rotateGesturesEnabled = true, tiltGesturesEnabled = true, zoomGesturesEnabled = true, scrollGesturesEnabled = true;

    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGesturesEnabled = enabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = tiltGesturesEnabled = zoomGesturesEnabled = scrollGesturesEnabled = enabled;
    }
}
