/*
 * Rebinds the chat list on any broadcast by handing the activity's current messages to the
 * adapter, so the rows redraw.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AdapterRefreshReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  AdapterRefreshReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The adapter may not exist yet when a broadcast arrives; in that case the broadcast is
    // ignored.
    if (activity.messageAdapter != null) {
      activity.messageAdapter.setMessages(activity.messages);
    }
  }
}
