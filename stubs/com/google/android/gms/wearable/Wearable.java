// Part of the stand-in for Wear OS messaging (play-services-wearable); see MessageClient.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {

    private static final MessageClient CLIENT = new MessageClient();

    private Wearable() { }

    public static MessageClient getMessageClient(Context context) {
        return CLIENT;
    }
}
