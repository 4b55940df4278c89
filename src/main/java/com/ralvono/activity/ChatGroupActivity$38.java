/*
 * Dialog key listener that finishes the chat activity when the back key (code 4, KEYCODE_BACK) is
 * pressed.
 */
package com.ralvono.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ChatGroupActivity$38
  implements DialogInterface.OnKeyListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$38(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    // The event action is not checked, so finish can run for both key-down and key-up. Returning
    // true for every key means the dialog never handles keys itself.
    if (keyCode == 4)
      this.activity.finish();
    return true;
  }
}
