/*
 * Processes a list of message ids from one sender. Each stored message whose duration field is not
 * -2 has it set to 3 and saved. If that message is at least as new as the sender's conversation
 * entry, the conversation count is also set to 3. A delivered broadcast goes out for each id that
 * was processed.
 */
package com.ralvono.message.handler;

import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.net.packet.Packet;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;

import org.json.JSONArray;

public final class RecallMessageHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parse();
        try {
            int from = packet.getInteger("from");
            // chatId is read and discarded, but a missing key still fails here, before any id is
            // handled.
            packet.getInteger("chatId").intValue();
            JSONArray msgIds = (JSONArray) packet.getValue("msgIds");
            for (int i = 0; i < msgIds.length(); i++) {
                int msgId = msgIds.getInt(i);
                IMMessage msg = AppState.messageDao.getMessage(msgId, from);
                // Ids that are not stored, or whose duration is -2, are skipped and get no
                // broadcast.
                if (msg == null) {
                    continue;
                }
                if (msg.duration == -2) {
                    continue;
                }
                msg.duration = 3;
                AppState.messageDao.updateMessageDelivery(msg);

                Conversation conversation = AppState.messageDao.getConversation(from, 1);
                // Timestamps are compared as yyyyMMddHHmmss strings, so only a message at least as
                // new as draft changes the count.
                if (conversation != null && msg.localPath.compareTo(conversation.draft) >= 0) {
                    conversation.count = 3;
                    AppState.messageDao.updateConversationCount(conversation);
                }
                BroadcastSender.sendMessageDelivered(msgId, from);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
