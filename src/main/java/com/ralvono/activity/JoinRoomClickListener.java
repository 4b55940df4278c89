/*
 * Opens ChatRoomActivity from the room info screen with a bare intent that carries no extras.
 */
package com.ralvono.activity;

import android.content.Intent;
import android.view.View;

class JoinRoomClickListener
  implements View.OnClickListener
{
  final ChatRoomInfoActivity activity;

  JoinRoomClickListener(ChatRoomInfoActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    Intent intent = new Intent(this.activity, ChatRoomActivity.class);
    this.activity.startActivity(intent);
  }
}
