// Part of the stand-in for the Google Maps SDK (play-services-maps), which needs Google Play
// services on a device; see GoogleMap. No map is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() { }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0, 0));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // This assumes a 1080 by 1920 view, whereas the Maps SDK uses the map's laid-out size.
        return newLatLngBounds(bounds, 1080, 1920, padding);
    }

    /** Centres the bounds and takes the largest zoom at which they fit in a view of that size. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> {
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) lngSpan += 360;
            double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
            double w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
            double zoomX = lngSpan <= 0 ? 21 : Math.log(w * 360 / (256 * lngSpan)) / Math.log(2);
            double zoomY = latSpan <= 0 ? 21 : Math.log(h * 2 * Math.PI / (256 * latSpan)) / Math.log(2);
            return new CameraPosition(bounds.getCenter(), (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY))), 0, 0);
        });
    }

    private static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + s) / (1 - s));
    }
}
