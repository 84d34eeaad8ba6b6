// Part of the stand-in for the Google Maps SDK (play-services-maps); see
// com.google.android.gms.maps.GoogleMap. No map is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() { }

    /**
     * This works before the maps are initialized, whereas the Maps SDK throws.
     */
    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(); }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) { return new BitmapDescriptor(); }
}
