/*
 * Applies the server's acknowledgement of a group message send, and ignores packets below version
 * 10. Once the group is ready, the stored message gets the server's creation time, reformatted
 * date strings and a status derived from the result code. The conversation summary's status
 * follows when this message is its latest. A sent broadcast then goes out, and the optional
 * listener is notified. Messages already at status 3, 2 or -2 are left as they are.
 */
package com.ralvono.group.sync;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.DateHelper;

import java.sql.Date;
import java.text.SimpleDateFormat;

public final class MessageStatusHandler extends PacketHandler {
    @Override
    public final void handle(final Packet packet) {
        // The version check comes before parse, so packets below version 10 are never parsed.
        if(packet.version < 10) return;
        packet.parse();
        try {
            int msgId = packet.getInt("msgId");
            int errorCode = packet.getInt("r");
            int groupId = packet.getInt("group");

            long timeCreated = (Long) packet.get("created");
            boolean availableGroup = MakeChatGroupHandler.isGroupReady(groupId, packet);
            if (!availableGroup) {
                return;
            }
            IMMessage message = AppState.messageDao.getMessage(msgId, groupId);
            Conversation conversation = AppState.messageDao.getConversation(groupId, 3);
            if (message.duration == 3 || message.duration == 2 || message.duration == -2) {
                return;
            }
            if(message.duration == 5) {
                message.mimeType = message.cachePath;
                Date creation = new Date(message.size);
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                message.localPath = dbFormat.format(creation);
                if (conversation != null) {
                    conversation.remark = message.cachePath;
                }
            }
            // The server time replaces the local stamp, so the localPath string compared with
            // conversation.draft below reflects server time.
            message.time = timeCreated;
            java.util.Date dateCreated = new java.util.Date(timeCreated);
            message.localPath = DateHelper.formatCompact(dateCreated);
            message.mimeType = DateHelper.formatHourMinute(dateCreated);
            int stateMessage = 0;
            // Result 1 or 0 gives status 2, result -3 or -2 gives -1, and anything else gives 1;
            // for example, result 5 gives status 1.
            if (errorCode == 1 || errorCode == 0){
                stateMessage = 2;
            } else {
                if(errorCode == -3 || errorCode == -2) {
                    stateMessage = -1;
                } else {
                    stateMessage = 1;
                }
            }
            message.duration = stateMessage;
            AppState.messageDao.updateMessage(message);
            // The conversation's lastStatus takes the status derived above.
            if (conversation != null) {
                if(conversation.top > 0){
                    if (message.sequence == conversation.top){
                        conversation.count = stateMessage;
                        AppState.messageDao.updateConversationCount(conversation);
                    }
                } else if (message.localPath.compareTo(conversation.draft) >= 0) {
                   conversation.count = stateMessage;
                    AppState.messageDao.updateConversationCount(conversation);
                }
            }
            // Both the raw result code and the derived status are passed on.
            BroadcastSender.sendMessageSent(errorCode, msgId, groupId, stateMessage, message);
            // conversation.type is sent as the conversation id, and only when both the listener
            // and the conversation exist.
            if (VStackClient.getInstance().getAzStackReportSentMessageListener() != null && conversation != null) {
                VStackClient.getInstance().getAzStackReportSentMessageListener().onUpdateState(msgId,conversation.type,stateMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
