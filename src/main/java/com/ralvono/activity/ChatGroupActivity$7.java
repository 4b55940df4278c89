/*
 * Listener for the back key pressed while the chat input's soft keyboard is open; it hides the
 * keyboard through the activity's keyboardHelper.
 */
package com.ralvono.activity;

import com.ralvono.view.chat.CusEdittextChat.OnEditTextImeBackListener;

class ChatGroupActivity$7
  implements OnEditTextImeBackListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$7(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onImeBack()
  {
    this.activity.keyboardHelper.hide();
  }
}
