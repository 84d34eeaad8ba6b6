// Part of the stand-in for Play-services location (play-services-location), which needs Google
// Play services on a device; see FusedLocationProviderClient.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** The result of a settings check in the older callback form. */
public final class LocationSettingsResult implements Result {

    private final Status status;

    public LocationSettingsResult(Status status) { this.status = status; }

    @Override
    public Status getStatus() { return status; }
}
