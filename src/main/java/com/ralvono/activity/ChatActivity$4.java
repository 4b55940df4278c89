/*
 * Hides the activity's input panels when the chat edit text reports a back press from the
 * keyboard.
 */
package com.ralvono.activity;

import com.ralvono.view.chat.CusEdittextChat;

class ChatActivity$4 implements CusEdittextChat.OnEditTextImeBackListener {
    final ChatActivity activity;

    ChatActivity$4(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onImeBack() {
        this.activity.inputHelper.hidePanels();
    }
}
