// Stand-in for Firebase Crashlytics (a Google crash-report service). It sends nothing: it records
// the exceptions it is given so that they can be read back.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final List<Throwable> recorded = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * A null throwable is added here; the real method ignores it.
     */
    public void recordException(Throwable throwable) {
        recorded.add(throwable);
    }
}
