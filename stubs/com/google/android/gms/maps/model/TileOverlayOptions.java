// Part of the stand-in for the Google Maps SDK (play-services-maps); see
// com.google.android.gms.maps.GoogleMap. No map is drawn.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;
    float zIndex;
    boolean visible = true, fadeIn = true;

    public TileOverlayOptions tileProvider(TileProvider provider) { tileProvider = provider; return this; }

    public TileOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    public TileOverlayOptions visible(boolean visible) { this.visible = visible; return this; }

    public TileOverlayOptions fadeIn(boolean fadeIn) { this.fadeIn = fadeIn; return this; }

    public TileProvider getTileProvider() { return tileProvider; }
}
