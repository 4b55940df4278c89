/*
 * When a broadcast arrives while the device is online, not roaming, and the client is
 * authenticated, it shows the connected text. HideConnectViewRunnable then hides the connection
 * banner one second later.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.util.AzStackUtils;

class ConnectedReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  ConnectedReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (AzStackUtils.isOnlineNotRoaming(activity.getBaseContext()) && VStackClient.getInstance()
        .isAuthenticated()) {
      activity.noConnectionText.setText(R.string.azstack_connected);
      // The 1000 ms delay keeps the connected text visible for a moment before the banner is
      // hidden.
      activity.connectView.postDelayed(new HideConnectViewRunnable(this), 1000);
    }
  }
}
