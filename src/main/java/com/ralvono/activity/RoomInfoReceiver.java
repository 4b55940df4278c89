/*
 * On a room info broadcast, replaces ChatRoomInfoActivity's members with the contacts in
 * ChatRoomState and shows them through a newly built ContactAdapter; the intent's extras are not
 * read.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.adapter.ContactAdapter;
import com.ralvono.cache.ChatRoomState;

class RoomInfoReceiver extends BroadcastReceiver
{
  final ChatRoomInfoActivity activity;

  RoomInfoReceiver(ChatRoomInfoActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Same steps as the -2 branch of JoinRoomResponseReceiver.
    this.activity.members = ChatRoomState.Holder.getInstance().contacts;
    this.activity.memberAdapter = new ContactAdapter(context, this.activity.members);
    this.activity.groupListView.setAdapter(this.activity.memberAdapter);
    this.activity.memberAdapter.notifyDataSetChanged();
  }
}
