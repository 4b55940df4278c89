/*
 * Broadcast receiver that stores the intent's download state on the first message with the
 * intent's msgId and refreshes the adapter. A missing msgId defaults to -1 and a missing
 * downloaded to 0. Any exception, such as from a null list, is caught and printed.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

class ChatActivity$21 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$21(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        try {
            int msgId = intent.getIntExtra("msgId", -1);
            int downloadStatus = intent.getIntExtra("downloaded", 0);
            for (IMMessage currentImMessage : this.activity.messages) {
                if (currentImMessage.msgId == msgId) {
                    currentImMessage.downloaded = downloadStatus;
                    this.activity.messageAdapter.setMessages(this.activity.messages);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
