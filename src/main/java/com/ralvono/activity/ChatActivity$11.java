/*
 * Broadcast receiver that sets status 3 on the first message whose id and receiver id match the
 * intent's message_id and userId extras, then hands the whole list back to the adapter in normal
 * transcript mode.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

class ChatActivity$11 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$11(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        int msgId = intent.getIntExtra("message_id", -1);
        int toUserId = intent.getIntExtra("userId", -1);
        IMMessage message;
        if (this.activity.messages != null) {
            if (this.activity.messages.size() > 0) {
                for (int i = 0; i < this.activity.messages.size(); i++) {
                    message = (IMMessage) this.activity.messages.get(i);
                    if (message != null && message.msgId == msgId && message.receiverId == toUserId) {
                        // Only the first match is changed; the refresh below runs whether or not
                        // any message matched, and a null or empty list skips the search.
                        message.status = 3;
                        break;
                    }
                }
            }
        }
        if (this.activity.messageList != null && this.activity.messageAdapter != null) {
            this.activity.messageList.setTranscriptMode(1);
            this.activity.messageAdapter.setMessages(this.activity.messages);
        }
    }
}
