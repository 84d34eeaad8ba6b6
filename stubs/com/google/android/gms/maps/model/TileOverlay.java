// Part of the stand-in for the Google Maps SDK (play-services-maps); see
// com.google.android.gms.maps.GoogleMap. No map is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/** A tile layer on a map; remove() takes it off the map's list. */
public final class TileOverlay {

    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private boolean visible;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.owner = owner;
        tileProvider = options.tileProvider;
        visible = options.visible;
    }

    public TileProvider getTileProvider() { return tileProvider; }

    public void remove() { owner.remove(this); }

    public void clearTileCache() { }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
