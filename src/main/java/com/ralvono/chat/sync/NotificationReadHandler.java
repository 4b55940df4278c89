/*
 * Applies a read notice for a chat. The type is normalized, and messages with the chat and the
 * conversation itself are marked read in messageDao. A local UPDATE_CON_READ broadcast then
 * carries chatId and type, and the unread-count listener, if set, receives the new total. If a
 * home intent is set and the cancel preference is on, the conversation notification is redrawn
 * through NotificationHelper; without a home intent, the notification is cancelled by id.
 */
package com.ralvono.chat.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.VStackClient;
import com.ralvono.util.AppState;
import com.ralvono.net.packet.Packet;
import com.ralvono.service.NotificationHelper;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.PreferenceUtil;

public final class NotificationReadHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parse();


        // Any Exception is caught, so a failure in the database, broadcast or notification steps
        // also ends handling with a printed trace.
        try {
            int type = ConversationListSyncHandler.normalizeType(packet.getInt("type").intValue());
            int chatId = packet.getInt("chatId");

            AppState.messageDao.markMessagesReadWithUser(chatId);

            AppState.messageDao.markConversationRead(chatId, type);

            Intent intent = new Intent(NotificationAction.UPDATE_CON_READ.key);
            intent.putExtra("userId", chatId);
            intent.putExtra("chatType", type);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

            if (VStackClient.getInstance().getCountNotifyListener() != null) {
                int count = AppState.messageDao.getUnreadCount();
                VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(count);
            }


            if(VStackClient.getInstance().getHomeIntent() != null){
                if(PreferenceUtil.getBoolean("com.azstack.is_notification_cancel")){
                    NotificationHelper.showConversationNotification(AppState.appContext, null, true, false);
                }
            }else{
                NotificationManager notificationManager =
                        (NotificationManager)AppState.appContext.getSystemService(
                                Context.NOTIFICATION_SERVICE);
                // The notification id cancelled here is the normalized chat type, not the chatId.
                notificationManager.cancel(type);
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }
}
