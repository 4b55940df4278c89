/*
 * Click handler that shows a loading dialog and then asks to join the public group identified by
 * the activity's userId.
 */
package com.ralvono.activity;

import android.view.View;

import com.ralvono.R;
import com.ralvono.cache.ChatPacketSender;

class ChatGroupActivity$37
  implements View.OnClickListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$37(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    this.activity.showProgressResId(R.string.azstack_loading);
    ChatPacketSender.joinPublicGroup(this.activity.userId);
  }
}
