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

/**
 * Server acknowledgement for a message sent to a group. Packets below version 10 are dropped
 * before parsing.
 */
public final class MessageStatusHandler extends PacketHandler {
    @Override
    public final void handle(final Packet packet) {
        if(packet.version < 10) return;
        packet.parse();
        try {
            int msgId = packet.getInt("msgId");
            int errorCode = packet.getInt("r");
            int groupId = packet.getInt("group");

            // The cast requires "created" to be a Long. Anything else throws and is caught below.
            long timeCreated = (Long) packet.get("created");
            boolean availableGroup = MakeChatGroupHandler.isGroupReady(groupId, packet);
            if (!availableGroup) {
                return;
            }
            IMMessage message = AppState.contactDao.getMessage(msgId, groupId);
            Conversation conversation = AppState.contactDao.getConversation(groupId, 3);
            // Statuses 3, 2 and -2 are final, so a late acknowledgement never moves a delivered
            // message back to 2.
            if (message.status == 3 || message.status == 2 || message.status == -2) {
                return;
            }
            // Status 5 also copies the original display time onto the conversation.
            if(message.status == 5) {
                message.displayTime = message.originalDisplayTime;
                Date creation = new Date(message.originalTime);
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                message.dateTime = dbFormat.format(creation);
                conversation.displayTime = message.originalDisplayTime;
            }
            message.createdAt = timeCreated;
            java.util.Date dateCreated = new java.util.Date(timeCreated);
            message.dateTime = DateHelper.formatCompact(dateCreated);
            message.displayTime = DateHelper.formatHourMinute(dateCreated);
            int stateMessage = 0;
            // r 0 or 1 gives status 2, r -2 or -3 gives -1, and any other r gives 1.
            if (errorCode == 1 || errorCode == 0){
                stateMessage = 2;
            } else {
                if(errorCode == -3 || errorCode == -2) {
                    stateMessage = -1;
                } else {
                    stateMessage = 1;
                }
            }
            message.status = stateMessage;
            AppState.contactDao.saveMessage(message);
            // The conversation's lastStatus becomes 2 whatever status was derived above.
            if (conversation != null) {
                if(conversation.lastMessageId > 0){
                    if (message.msgId == conversation.lastMessageId){
                        conversation.lastStatus = 2;
                        AppState.contactDao.updateConversationCount(conversation);
                    }
                } else if (message.dateTime.compareTo(conversation.lastDateTime) >= 0) {
                   conversation.lastStatus = 2;
                    AppState.contactDao.updateConversationCount(conversation);
                }
            }
            BroadcastSender.sendMessageSent(errorCode, msgId, groupId, stateMessage, message);
            if (VStackClient.getInstance().getAzStackReportSentMessageListener() != null && conversation != null) {
                VStackClient.getInstance().getAzStackReportSentMessageListener().onUpdateState(msgId,conversation.rowId,2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
