/*
 * Runnable that passes the updating string to ChatGroupActivity.access$7900 and then sets the
 * activity's subtitleHidden flag to true.
 */
package com.ralvono.activity;

import com.ralvono.R;

class ChatGroupActivity$48
  implements Runnable
{
  final ChatGroupActivity activity;

  ChatGroupActivity$48(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    ChatGroupActivity.access$7900(this.activity, this.activity.getString(R.string.azstack_updating));
    this.activity.subtitleHidden = true;
  }
}
