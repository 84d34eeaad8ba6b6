package com.sybelia.sailwear;

import android.content.Context;
import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests. */
public final class TestSupport {

    private TestSupport() { }

    /** Robolectric's first-install time is 0; a real install has the time it was made. */
    public static void setInstallTime(Context context, long millis) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime = millis;
    }

    /** Runs what is posted to the main thread (billing callbacks, for one). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
