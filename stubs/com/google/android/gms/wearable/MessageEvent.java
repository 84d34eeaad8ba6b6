// Part of the stand-in for Wear OS messaging (play-services-wearable); see MessageClient.
package com.google.android.gms.wearable;

/** A message from a watch. */
public interface MessageEvent {

    String getPath();

    String getSourceNodeId();

    byte[] getData();

    int getRequestId();
}
