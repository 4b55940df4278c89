/*
 * Handles an incoming message for the open chat by flagging the conversation list as changed and
 * then taking one of three paths. It may acknowledge, alert and append the message, append it
 * after clearing the unread marker, or hand it to a system notification.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.cache.ChatPacketSender;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.NotificationHelper;
import com.ralvono.util.AppState;

/**
 * Receiver for "im_message" broadcasts. Each message takes one of three branches, chosen by
 * comparing its width field with AppState.currentUserId.
 */
class ChatGroupActivity$11 extends BroadcastReceiver
{

    ChatGroupActivity$11(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppState.conversationChanged = true;
        IMMessage immessage = (IMMessage)intent.getParcelableExtra("im_message");
        // All three tests must pass: width differs from the current user, senderId is this chat's
        // userId, and direction is 3. A message failing any of them falls through to the later
        // checks.
        if (immessage.width != AppState.currentUserId && activity.userId == immessage.senderId && immessage.direction == 3)
        {
            // The seen packet goes out only while the chat screen is visible, but markAsRead below
            // runs either way.
            if (AppState.chatScreenVisible)
                ChatPacketSender.sendSeenMessage(activity.userId, immessage.sequence, 3, immessage.width);
            // Vibrates for 100 ms only with the preference on (default true), the ringer not
            // silent (mode 0) and the screen visible.
            if (AppState.prefs.getBoolean("com.azstack.new_msg_vibrate", true) && activity.audioManager.getRingerMode() != 0 && AppState.chatScreenVisible)
                activity.vibrator.vibrate(100L);
            activity.markAsRead(immessage.width);
            activity.addNewMessage(immessage);
        } else
        if (immessage.width == AppState.currentUserId && immessage.receiverId == activity.userId)
        {
            // This branch applies when width equals currentUserId and the message is
            // addressed to this chat.
            activity.removeUnreadMarker();
            activity.addNewMessage(immessage);
        } else
        if (immessage.width != AppState.currentUserId && immessage.type != 16 && immessage.type != 17)
        {
            NotificationHelper.showMessageNotification(activity, immessage);
            return;
        }
    }

    final ChatGroupActivity activity;
}
