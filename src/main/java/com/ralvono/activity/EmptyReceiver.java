/*
 * Receiver that ignores every broadcast; it keeps a reference to the chat activity but never reads
 * it.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class EmptyReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  EmptyReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
