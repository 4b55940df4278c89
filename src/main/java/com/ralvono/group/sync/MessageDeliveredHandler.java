/*
 * Records that a group member received a message in that group. Once the group is ready and the
 * reporting member's contact is cached, the stored message gets delivered status 3. The member id
 * is appended to a JSON array kept in shareUrl, and height is set to that array's length. The
 * conversation summary's status follows when this message is its latest. Then a local broadcast
 * carrying the delivery count goes out, and the optional sent-message listener is notified. An
 * unknown member marks the cached room and queues the packet by user id.
 */
package com.ralvono.group.sync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.UserInfoWaitQueue;

import org.json.JSONArray;

public final class MessageDeliveredHandler extends PacketHandler {
    @Override
    public final void handle(final Packet packet) {
        packet.parse();
        try {
            int msgId = packet.getInt("msgId");
            int fromId = packet.getInt("from");
            int groupId = packet.getInt("group");
            boolean availableGroup = MakeChatGroupHandler.isGroupReady(groupId, packet);
            if (!availableGroup) {
                return;
            }
            ContactGroup contactGroup = RoomInfoCache.Holder.getInstance().getOrCreateRoom(groupId);
            AzContact contact = ContactIdCache.getInstance().getContactById(fromId);
            if (contact == null) {
                contactGroup.selectId(fromId);
                UserInfoWaitQueue.waitForUserInfo(fromId, packet);
                return;
            }
            // Clears any pending mark that an earlier attempt for this user may have set on the
            // room.
            contactGroup.deselectId(fromId);

            IMMessage  message = AppState.messageDao.getMessage(msgId, groupId);
            if (message != null) {
                // A duration of -2 leaves the message untouched and sends no broadcast.
                if(message.duration == -2) return;
                // Status 3 is written on each delivery report, even when the message is already at
                // 3.
                message.duration = 3;
                String str = message.shareUrl;
                // A null or empty shareUrl starts as "[]". A repeated sender is appended again,
                // so "[7]" plus 7 gives "[7,7]" with count 2.
                if(message.shareUrl == null){
                    str = "";
                }
                if (str != null && str.length() == 0) {
                    str = "[]";
                }
                // A shareUrl that is not valid JSON array text makes this constructor throw, and
                // the catch below drops the report.
                JSONArray jsonArray = new JSONArray(str);
                jsonArray.put(fromId);
                message.shareUrl = jsonArray.toString();
                message.height = jsonArray.length();
                AppState.messageDao.updateMessage(message);
                Conversation conversation = AppState.messageDao.getConversation(groupId, 3);
                if (conversation != null) {
                    // A positive top is matched by id. Otherwise this message counts as
                    // last when its localPath string is not earlier.
                    if(conversation.top > 0){
                        if (message.sequence == conversation.top){
                            conversation.count = 3;
                            AppState.messageDao.updateConversationCount(conversation);
                        }
                    } else if (message.localPath.compareTo(conversation.draft) >= 0) {
                        conversation.count = 3;
                        AppState.messageDao.updateConversationCount(conversation);
                    }
                }

                // The count reaches listeners as groupNumDilivery, and the group id is sent under
                // userId.
                int count = message.height;
                Intent intent = new Intent(NotificationAction.MESSAGE_GROUP_DELIVER.key);
                intent.putExtra("message_id", msgId);
                intent.putExtra("userId", groupId);
                intent.putExtra("groupNumDilivery", count);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AppState.appContext);
                manager.sendBroadcast(intent);
                // Both a listener and a stored conversation are needed; conversation.type is
                // passed as the conversation id.
                if (VStackClient.getInstance().getAzStackReportSentMessageListener() != null && conversation != null) {
                    VStackClient.getInstance().getAzStackReportSentMessageListener().onUpdateState(msgId, conversation.type, 3);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
