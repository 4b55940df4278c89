/*
 * Broadcast receiver that reads a message from the "im_message" extra and passes it, possibly
 * null, to the activity's static new-message handler.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

class ChatActivity$12 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$12(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        IMMessage message = (IMMessage) intent.getParcelableExtra("im_message");
        ChatActivity.handleNewMessage(this.activity, message);
    }
}
