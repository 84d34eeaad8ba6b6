// Part of the stand-in for the Google Maps SDK (play-services-maps); see
// com.google.android.gms.maps.GoogleMap. No map is drawn.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider provider) { tileProvider = provider; return this; }
}
