/*
 * Broadcast receiver that updates the connection banner when network state may have changed. With
 * a usable non-roaming connection it shows the connecting text until the client is authenticated,
 * and hides the banner once it is. Without such a connection it shows the waiting-for-network
 * text.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.util.ChatUtils;

class ChatActivity$19 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$19(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        if (ChatUtils.isOnlineNotRoaming(context)) {
            if (!VStackClient.getInstance().isAuthenticated()) {
                // The banner is changed only when both views exist; otherwise the broadcast is
                // ignored.
                if (this.activity.noConnectionView != null && this.activity.connectionView != null) {
                    this.activity.noConnectionView.setText(R.string.azstack_connecting);
                    this.activity.connectionView.setVisibility(0);
                    return;
                }
                return;
            } else if (this.activity.connectionView != null) {
                this.activity.connectionView.setVisibility(8);
                return;
            } else {
                return;
            }
        }
        if (this.activity.noConnectionView != null && this.activity.connectionView != null) {
            this.activity.noConnectionView.setText(R.string.azstack_waiting_for_network);
            this.activity.connectionView.setVisibility(0);
        }
    }
}
