/*
 * Applies a read notice for chatId. All messages with that user and the matching conversation are
 * marked read. Local receivers get an UPDATE_CON_READ broadcast carrying the user id and the
 * normalized chat type, and the count listener gets the new unread total. If a home intent is set,
 * notifications are refreshed; otherwise the notification whose id is the chat type is cancelled.
 */
package com.ralvono.message.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.NotificationHelper;
import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.PreferenceUtil;

public final class ReadMessagesHandler extends PacketHandler {
    @Override
    public final void handle(Packet pkt) {
        pkt.parse();
        try {
            // A missing type counts as 0 before ConversationListSyncHandler normalizes it.
            int chatType = pkt.optInt("type", Integer.valueOf(0)).intValue();
            int msgType = ConversationListSyncHandler.normalizeType(chatType);
            int from = pkt.getInt("chatId");
            AppState.messageDao.markMessagesReadWithUser(from);
            AppState.messageDao.markConversationRead(from, msgType);
            Intent i = new Intent(NotificationAction.UPDATE_CON_READ.key);
            i.putExtra("userId", from);
            i.putExtra("chatType", msgType);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(i);
            if (VStackClient.getInstance().getCountNotifyListener() != null) {
                int totalCount = AppState.messageDao.getUnreadCount();
                VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(totalCount);
            }
            if (VStackClient.getInstance().getHomeIntent() != null) {
                // With a home intent set, the conversation notification is rebuilt only when this
                // stored preference flag is true; otherwise nothing changes.
                if (PreferenceUtil.getBoolean("com.azstack.is_notification_cancel")) {
                    NotificationHelper.showConversationNotification(AppState.appContext, null, true, false);
                }
            } else {
                ((NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(msgType);
            }
        } catch (Exception e) {
            // Any exception, such as a missing chatId, is printed and the remaining steps are
            // skipped.
            e.printStackTrace();
        }
    }
}
