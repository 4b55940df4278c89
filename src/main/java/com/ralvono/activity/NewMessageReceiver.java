package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.cache.ChatPacketSender;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.NotificationHelper;
import com.ralvono.util.AppState;

/**
 * Receives a single incoming message broadcast.
 */
class NewMessageReceiver extends BroadcastReceiver {
    final /* synthetic */ ChatActivity activity;

    NewMessageReceiver(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is set on every broadcast, before any branch is taken.
        AppState.conversationChanged = true;
        IMMessage message = (IMMessage) intent.getParcelableExtra("im_message");

        // First case: the message comes from the open partner.
        if (this.activity.userId == message.senderId) {
            // Message from the current conversation partner
            if (AppState.chatScreenVisible) {
                // The seen receipt is sent only when logged in; the message is still appended when
                // offline.
                ChatPacketSender.sendSeenMessage(this.activity.userId, message.sequence, 1, message.senderId);
            }
            this.activity.updateAllMessages();
            // Vibration defaults to on. Ringer mode 0 is silent.
            if (AppState.prefs.getBoolean("com.azstack.new_msg_vibrate", true)
                    && this.activity.audioManager.getRingerMode() != 0
                    && AppState.chatScreenVisible) {
                this.activity.vibrator.vibrate(100L);
            }
            ChatActivity.appendIncomingMessage(this.activity, message);
        } else if (message.width == AppState.currentUserId
                && message.receiverId == this.activity.userId) {
            // The unread marker is cleared before appending, when width matches currentUserId
            // and the message is addressed to the partner.
            this.activity.removeUnreadMarker();
            ChatActivity.appendIncomingMessage(this.activity, message);
        } else if (message.width != AppState.currentUserId
                && message.type != 16 && message.type != 17) {
            // Hand the message to the notification service
            NotificationHelper.showMessageNotification(this.activity, message);
        }
    }
}
