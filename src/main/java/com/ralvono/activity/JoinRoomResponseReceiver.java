/*
 * Handles the reply to a join-room request for ChatRoomInfoActivity. It closes the progress
 * dialog, then acts only when the reply's roomId matches the room held in ChatRoomState: it
 * rebuilds the member list from that state or shows a toast.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.adapter.ContactAdapter;
import com.ralvono.cache.ChatRoomState;

class JoinRoomResponseReceiver extends BroadcastReceiver
{
  final ChatRoomInfoActivity activity;

  JoinRoomResponseReceiver(ChatRoomInfoActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The dialog is dismissed for every reply, including those for another room or with an
    // unhandled result.
    this.activity.dismissProgressDialog();
    int result = intent.getIntExtra("r", 0);
    int roomId = intent.getIntExtra("roomId", 0);
    if (ChatRoomState.Holder.getInstance().room.id == roomId)
    {
      // -2 reloads members from ChatRoomState and -3 shows the room-full toast; other results do
      // nothing. A missing roomId extra reads as 0.
      if (result == -2)
      {
        this.activity.members = ChatRoomState.Holder.getInstance().contacts;
        // A new adapter is built and set on the list instead of refreshing the old one.
        this.activity.memberAdapter = new ContactAdapter(context, this.activity.members);
        this.activity.groupListView.setAdapter(this.activity.memberAdapter);
        this.activity.memberAdapter.notifyDataSetChanged();
      }
      else if (result == -3)
      {
        Toast.makeText(this.activity, R.string.azstack_room_full, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
