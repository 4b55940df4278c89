/*
 * Receives incoming-message broadcasts for the chat screen, reads the IMMessage from the
 * "im_message" extra and decides whether it belongs in the open conversation, needs a
 * notification, or is ignored. A direction-4 message from the open chat's user is acknowledged as
 * seen, may trigger a short vibration, and is appended to the activity's list.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.ralvono.cache.ChatPacketSender;
import com.ralvono.util.AppState;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.NotificationHelper;

/**
 * Broadcast: receive message
 */
class ChatBroadcastActivity$8 extends BroadcastReceiver {

    final ChatBroadcastActivity activity;


    ChatBroadcastActivity$8(ChatBroadcastActivity chatBroadcastActivity) {
        super();
        this.activity = chatBroadcastActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        AppState.conversationChanged = true;
        IMMessage msg = intent.getParcelableExtra("im_message");

        // Anything other than a direction-4 message from this chat's user is handled here and
        // returns early, skipping the seen receipt and the vibration.
        if (activity.userId != msg.senderId || msg.direction != 4) {
            if (msg.width == AppState.currentUserId && msg.receiverId == activity.userId) {
                activity.resetConversation();
                activity.appendMessage(msg);
            } else if (msg.width != AppState.currentUserId && msg.type != 16
                    && msg.type != 17) {
                NotificationHelper.showMessageNotification(activity, msg);
            }
            return;
        }

        if (AppState.chatScreenVisible) {
            ChatPacketSender.sendSeenMessage(activity.userId, msg.sequence, 4, msg.width);
        }
        // Vibration needs the preference (on by default), a ringer mode other than silent, and the
        // chat screen visible.
        if (AppState.prefs.getBoolean("com.azstack.new_msg_vibrate", true)) {
            int ringerMode = activity.audioManager.getRingerMode();
            if (ringerMode != AudioManager.RINGER_MODE_SILENT)
                if (AppState.chatScreenVisible) {
                    activity.vibrator.vibrate(100);
                }
        }
        activity.appendMessage(msg);
    }
}
