/*
 * When the chat input field reports the IME back key, it resumes input through the activity's
 * chatInputHelper; the passed text is ignored.
 */
package com.ralvono.activity;

import com.ralvono.view.chat.CusEdittextChat;

class InputBarCallback implements CusEdittextChat.OnEditTextImeBackListener {
  final ChatBroadcastActivity activity;

  InputBarCallback(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onImeBack(CusEdittextChat ctrl, String text) {
    activity.chatInputHelper.resumeInput();
  }
}
