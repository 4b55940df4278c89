/*
 * Broadcast receiver that turns a message into a deleted placeholder after its sender removed it.
 * It matches on message id and sender id, both defaulting to 0. It rewrites the type, status and
 * text of the first match, refreshes the adapter when both views exist, and returns.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;

class ChatActivity$16 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$16(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        int messageId = intent.getIntExtra("message_id", 0);
        int fromUserId = intent.getIntExtra("userId", 0);
        if (this.activity.messages != null) {
            for (int i = 0; i < this.activity.messages.size(); i++) {
                IMMessage message = (IMMessage) this.activity.messages.get(i);
                if (message.msgId == messageId && message.senderId == fromUserId) {
                    // Type 2 with status -2 and the deleted-message text mark the row as removed;
                    // the entry stays in the list, so the positions of other rows don't shift.
                    message.type = 2;
                    message.status = -2;
                    message.text = this.activity.getString(R.string.azstack_msg_deleted_text);
                    if (this.activity.messageList != null && this.activity.messageAdapter != null) {
                        this.activity.messageList.setTranscriptMode(1);
                        this.activity.messageAdapter.setMessages(this.activity.messages);
                        return;
                    }
                    return;
                }
            }
        }
    }
}
