// Part of the stand-in for the Google Maps SDK (play-services-maps); see
// com.google.android.gms.maps.GoogleMap. No map is drawn.
package com.google.android.gms.maps.model;

/** A tile layer on a map. */
public final class TileOverlay {

    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.tileProvider;
    }

    public TileProvider getTileProvider() { return tileProvider; }
}
