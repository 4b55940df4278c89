/*
 * Broadcast receiver that deletes the first message with the intent's msgId through deleteMessage,
 * passing its list index and the sendDelete flag, which defaults to true. The loop returns right
 * after the call, so the list is not iterated again after it may have changed. Exceptions are
 * caught and printed.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

class ChatActivity$22 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$22(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        try {
            int msgId = intent.getIntExtra("msgId", -1);
            boolean sendDelete = intent.getBooleanExtra("sendDelete", true);
            for (IMMessage currentImMessage : this.activity.messages) {
                if (currentImMessage.msgId == msgId) {
                    ChatActivity.deleteMessage(this.activity, this.activity.messages.indexOf(currentImMessage), sendDelete);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
