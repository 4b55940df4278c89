/*
 * A receiver built around a ChatRoomInfoActivity whose onReceive takes no action on the broadcast
 * it is handed.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class JoinRoomReceiver extends BroadcastReceiver
{
  final ChatRoomInfoActivity activity;

  JoinRoomReceiver(ChatRoomInfoActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
  }
}
