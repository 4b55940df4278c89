/*
 * Broadcast receiver that updates the presence line for the open chat. For the matching user id,
 * any non-zero status shows online. Otherwise a positive last-visit time shows the last-online
 * label plus a relative time, and anything else clears the text.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.util.ChatUtils;

class ChatActivity$18 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$18(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        int userId = intent.getIntExtra("userId", 0);
        int status = intent.getIntExtra("status", 0);
        long lastVisitDate = intent.getLongExtra("lastVisitDate", 0);
        new StringBuilder("presenceReceiver: userId=").append(userId).append(", status=").append(status).append(", lastVisitDate=").append(lastVisitDate);
        ChatUtils.prepare();
        if (userId == this.activity.userId) {
            if (status != 0) {
                ChatActivity.setStatusText(this.activity, this.activity.getString(R.string.azstack_online));
            } else if (lastVisitDate > 0) {
                ChatActivity.setStatusText(this.activity, this.activity.getString(R.string.azstack_last_online) + " " + ChatUtils.formatRelativeTime(lastVisitDate, this.activity));
            } else {
                ChatActivity.setStatusText(this.activity, "");
            }
        }
    }
}
