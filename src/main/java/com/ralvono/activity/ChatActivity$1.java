/*
 * Click handler that hides the new-message indicator (visibility 8 is GONE) and, 200 ms later on
 * the UI handler, scrolls the message list to the bottom.
 */
package com.ralvono.activity;

import android.view.View;

class ChatActivity$1 implements View.OnClickListener {
    final ChatActivity activity;

    ChatActivity$1(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onClick(View v) {
        this.activity.newMessageView.setVisibility(8);
        this.activity.uiHandler.postDelayed(new ChatActivity$1$1(this), 200);
    }
}
