/*
 * On any broadcast it calls the activity's loadStickers, the same action StickersReloadReceiver
 * takes.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StickersReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  StickersReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    activity.loadStickers();
  }
}
