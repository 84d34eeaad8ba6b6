/*
 * Single-method callback contract that delivers a LatLngBounds value to a listener through
 * onBoundsChanged.
 */
package com.sybelia.sailwear.map_tiles;

import com.google.android.gms.maps.model.LatLngBounds;

public interface BoundsListener {
    void onBoundsChanged(LatLngBounds bounds);
}
