/*
 * Drops the room member carried in the broadcast's "member" extra from the info screen's member
 * adapter, then redraws the list.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.adapter.ContactAdapter;
import com.ralvono.database.model.AzContact;

class LeaveRoomReceiver extends BroadcastReceiver
{
  final ChatRoomInfoActivity activity;

  LeaveRoomReceiver(ChatRoomInfoActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    AzContact member = (AzContact)intent.getParcelableExtra("member");
    ContactAdapter adapter = this.activity.memberAdapter;
    // The adapter's contacts list is changed in place, so the following notifyDataSetChanged is
    // what makes the list view show the shorter list.
    adapter.contacts.remove(member);
    adapter.notifyDataSetChanged();
  }
}
