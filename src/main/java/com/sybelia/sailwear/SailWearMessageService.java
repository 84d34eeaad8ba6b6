/*
 * Handles messages from a paired watch and dispatches on their path. The activation handshake is
 * answered with a status byte and the sender is remembered in activeNodeId. Timer, target and mark
 * requests are forwarded to GpsForegroundService only while that service is running, carrying
 * either the sender's node ID or the decoded payload. A subscribe request opens the purchase
 * dialog.
 */
package com.sybelia.sailwear;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwearlibrary.ParcelableUtils;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.TimerAdjustment;

public class SailWearMessageService extends WearableListenerService {

  /**
   * Holds the sender of the latest handshake when export access exists, otherwise null; it is
   * static, so other classes read it directly.
   */
  public static String activeNodeId;

  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    if (messageEvent.getPath().equals("/sailwear/active")) {
      // The reply byte is 0 when the GPS service is running, 1 when it is not, and 2 without
      // export access; it is sent back on the same path to the sender.
      byte[] msg = new byte[1];
      activeNodeId = null;
      if (SailWearPhoneApplication.getInstance().hasExportAccess()) {
        msg[0] = (byte)(GpsForegroundService.running ? 0 : 1);
        activeNodeId = messageEvent.getSourceNodeId();
      } else {
        msg[0] = 2;
      }
      Wearable.getMessageClient(this).sendMessage(
          messageEvent.getSourceNodeId(), "/sailwear/active", msg);
      if (SailwearApp.isReady()) {
        Bundle bundle = new Bundle();
        // Logged as the long 1 or 0 so the export-access state can be counted.
        bundle.putLong("has_sub_long", SailWearPhoneApplication.getInstance().hasExportAccess() ? 1 : 0);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("wear_start", bundle);
        analytics.setUserProperty("has_watch", "true");
      }
    } else if (messageEvent.getPath().equals("/sailwear/target")) {
      if (GpsForegroundService.running) {
        Intent i = new Intent(getApplicationContext(), GpsForegroundService.class);
        // The extra carries only the sender's node ID; the message payload is not used here.
        i.putExtra("TargetToWear", messageEvent.getSourceNodeId());
        startService(i);
      }
    } else if (messageEvent.getPath().equals("/sailwear/first_mark")) {
      if (GpsForegroundService.running) {
        Intent i = new Intent(getApplicationContext(), GpsForegroundService.class);
        i.putExtra("FirstMarkToWear", messageEvent.getSourceNodeId());
        startService(i);
      }
    } else if (messageEvent.getPath().equals("/sailwear/timer")) {
      if (GpsForegroundService.running) {
        Intent i = new Intent(getApplicationContext(), GpsForegroundService.class);
        i.putExtra("TimerToWear", messageEvent.getSourceNodeId());
        startService(i);
      }
    } else if (messageEvent.getPath().equals("/sailwear/timer/adjust")) {
      if (GpsForegroundService.running) {
        // The payload is decoded as a parcelled TimerAdjustment and passed to the service as a
        // parcelable extra.
        TimerAdjustment adjust = ParcelableUtils.unmarshall(messageEvent.getData(), TimerAdjustment.CREATOR);
        Intent i = new Intent(getApplicationContext(), GpsForegroundService.class);
        i.putExtra("TimerAdjust", adjust);
        startService(i);
      }
    } else if (messageEvent.getPath().equals("/sailwear/timer/start_pause")) {
      if (GpsForegroundService.running) {
        Intent i = new Intent(getApplicationContext(), GpsForegroundService.class);
        byte[] data = messageEvent.getData();
        // The first payload byte is widened to int with its sign, so the payload must hold at
        // least one byte.
        i.putExtra("TimerStartPauseSync", (int) data[0]);
        startService(i);
      }
    } else if (messageEvent.getPath().equals("/sailwear/change_target")) {
      if (GpsForegroundService.running) {
        Intent i = new Intent(getApplicationContext(), GpsForegroundService.class);
        byte[] data = messageEvent.getData();
        i.putExtra("ChangeTarget", (int) data[0]);
        startService(i);
      }
    } else if (messageEvent.getPath().equals("/sailwear/subscribe")) {
      Intent i = new Intent(this, PurchaseDialogActivity.class);
      // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The "FeatureUse" extra makes the dialog show its specific intro and record "Wear" in its
      // analytics.
      i.putExtra("FeatureUse", "Wear");
      startActivity(i);
    }
  }

}
