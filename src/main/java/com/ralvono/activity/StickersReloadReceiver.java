/*
 * On any broadcast it calls the activity's loadStickers; the broadcast's context and intent
 * contents are not read.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StickersReloadReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  StickersReloadReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    activity.loadStickers();
  }
}
