/*
 * Opens a member's profile from the room info list: the tapped position indexes the activity's
 * members and the contact's remark goes to the user listener.
 */
package com.ralvono.activity;

import android.view.View;
import android.widget.AdapterView;

import com.ralvono.VStackClient;
import com.ralvono.database.model.AzContact;

class MemberItemClickListener
  implements AdapterView.OnItemClickListener
{
  final ChatRoomInfoActivity activity;

  MemberItemClickListener(ChatRoomInfoActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    try
    {
      AzContact contact = (AzContact)this.activity.members.get(position);
      VStackClient.getInstance().getUserListener().viewUserInfo(contact.remark);
    }
    catch (Exception e)
    {
      // Any exception, such as a position past the end of members, is printed and the tap does
      // nothing.
      e.printStackTrace();
    }
  }
}
