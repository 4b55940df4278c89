/*
 * Click handler for the new-message banner that hides the banner (8 is View.GONE), then scrolls
 * the message list to its end 200 ms later by posting ChatGroupActivity$4$1 on the activity's
 * handler.
 */
package com.ralvono.activity;

import android.view.View;

class ChatGroupActivity$4
  implements View.OnClickListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$4(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    this.activity.newMessageView.setVisibility(8);
    this.activity.handler.postDelayed(new ChatGroupActivity$4$1(this), 200L);
  }
}
