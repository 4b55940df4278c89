/*
 * Broadcast receiver that refreshes every message of the open chat through updateAllMessages, but
 * only when the intent's user id matches this chat's user id.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatActivity$20 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$20(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("userId", 0) == this.activity.userId) {
            ChatActivity.updateAllMessages(this.activity);
        }
    }
}
