// Part of the stand-in for Play-services location (play-services-location), which needs Google
// Play services on a device; see FusedLocationProviderClient.
package com.google.android.gms.location;

/** How often fixes are wanted; the stand-in hands on every fix the device gets, so it keeps none. */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setInterval(long millis) { return this; }

    public LocationRequest setFastestInterval(long millis) { return this; }

    public LocationRequest setPriority(int priority) { return this; }
}
