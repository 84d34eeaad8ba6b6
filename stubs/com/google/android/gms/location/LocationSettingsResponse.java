// Part of the stand-in for Play-services location (play-services-location), which needs Google
// Play services on a device; see FusedLocationProviderClient.
package com.google.android.gms.location;

/** The answer of a successful settings check. */
public final class LocationSettingsResponse {

    LocationSettingsResponse() { }
}
