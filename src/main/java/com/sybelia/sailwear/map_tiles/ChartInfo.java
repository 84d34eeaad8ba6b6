/*
 * Read-only description of a chart: its name, its geographic bounds, and its minimum and maximum
 * zoom.
 */
package com.sybelia.sailwear.map_tiles;

import com.google.android.gms.maps.model.LatLngBounds;

public interface ChartInfo {

    String getName();

    LatLngBounds getBounds();

    int getMinZoom();

    int getMaxZoom();
}
