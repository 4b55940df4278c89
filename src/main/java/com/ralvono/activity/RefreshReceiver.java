/*
 * On any broadcast, reloads first the group info and then the group's user list through the
 * activity.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  RefreshReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    activity.loadGroupInfo();
    activity.loadGroupUsers();
  }
}
