// Part of the stand-in for Play-services location (play-services-location), which needs Google
// Play services on a device; see FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) { }
}
