/*
 * Reloads the group's info when a broadcast's "groupId" extra equals the activity's userId, which
 * this chat uses as its group id.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GroupInfoReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  GroupInfoReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    int groupId = intent.getIntExtra("groupId", -1);
    if (groupId == activity.userId) {
      activity.loadGroupInfo();
    }
  }
}
