/*
 * When the leave-room reply reports success, closes the room info screen and clears the shared
 * chat room state.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.cache.ChatRoomState;

class LeaveRoomResponseReceiver extends BroadcastReceiver
{
  final ChatRoomInfoActivity activity;

  LeaveRoomResponseReceiver(ChatRoomInfoActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // An absent "r" reads as -1, so only an explicit 0 closes the screen and any other code leaves
    // it open.
    if (intent.getIntExtra("r", -1) == 0)
    {
      // Receivers are dropped first so no later room broadcast reaches the closing activity.
      this.activity.unregisterReceivers();
      ChatRoomState.Holder.getInstance().reset();
      this.activity.onBackPressed();
    }
  }
}
