/*
 * Broadcast receiver that, on a usable non-roaming connection with an authenticated client, shows
 * the connected text and hides the banner one second later. In every other case it leaves the
 * banner unchanged.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.util.ChatUtils;

class ChatActivity$23 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$23(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        if (ChatUtils.isOnlineNotRoaming(this.activity.getBaseContext()) && VStackClient.getInstance().isAuthenticated()) {
            this.activity.noConnectionView.setText(R.string.azstack_connected);
            this.activity.connectionView.postDelayed(new ChatActivity$23$1(this), 1000);
        }
    }
}
