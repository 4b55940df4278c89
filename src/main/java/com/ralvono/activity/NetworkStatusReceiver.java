/*
 * Updates the connection banner when the network changes, in three cases. Offline or roaming shows
 * the waiting-for-network text. Online but not authenticated shows the connecting text. Online and
 * authenticated hides the banner.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.util.AzStackUtils;

class NetworkStatusReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  NetworkStatusReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!AzStackUtils.isOnlineNotRoaming(context)) {
      // If the views are not bound yet, the banner is left unchanged instead of being touched.
      if (activity.noConnectionText != null && activity.connectView != null) {
        activity.noConnectionText.setText(R.string.azstack_waiting_for_network);
        activity.connectView.setVisibility(View.VISIBLE);
      }
    } else if (!VStackClient.getInstance().isAuthenticated()) {
      if (activity.noConnectionText != null && activity.connectView != null) {
        activity.noConnectionText.setText(R.string.azstack_connecting);
        activity.connectView.setVisibility(View.VISIBLE);
      }
    } else {
      if (activity.connectView != null) {
        activity.connectView.setVisibility(View.GONE);
      }
    }
  }
}
