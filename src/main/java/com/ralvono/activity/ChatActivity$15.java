/*
 * Broadcast receiver that reloads the activity's stickers on every intent it gets, without reading
 * any extras.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatActivity$15 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$15(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        this.activity.loadStickers();
    }
}
