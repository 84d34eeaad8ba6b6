// Part of the stand-in for Wear OS messaging (play-services-wearable); see MessageClient. The
// watch's messages would arrive through onMessageReceived.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) { }

    @Override
    public IBinder onBind(Intent intent) {
        // Always null here, unlike the real service, which returns a binder so that wearable
        // events can reach it.
        return null;
    }
}
