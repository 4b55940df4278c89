/*
 * Handles a packet that deletes one message from a given sender. If the message is stored, its
 * local file is removed for certain types and the row is rewritten as a deleted placeholder. When
 * that message is at least as new as the sender's conversation entry, the conversation is also
 * marked deleted and a conversation update is broadcast. If the message is not stored yet, the
 * (sender, id) pair goes to PendingDeleteCache. A cancel broadcast follows in both cases.
 */
package com.ralvono.message.handler;

import com.ralvono.R;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.net.packet.Packet;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.PendingDeleteCache;

public final class DeleteMessageHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        // parse must run first, because the getInteger calls read the parsed fields.
        packet.parse();
        try {
            int id = packet.getInteger("id");
            int fromUserId = packet.getInteger("from");
            IMMessage msg = AppState.messageDao.getMessageByMsgIdAndUser(id, fromUserId);
            if (msg != null) {
                // Only these five type codes lead to deleteFile; rows of any other type keep their
                // fileName untouched.
                if (msg.type == 4 || msg.type == 8 || msg.type == 15 || msg.type == 11 || msg.type == 12) {
                    AzStackUtils.deleteFile(msg.fileName);
                }
                msg.type = 2;
                msg.content = AppState.appContext.getString(R.string.azstack_msg_deleted_text);
                AppState.messageDao.updateMessageDeleted(msg);

                Conversation conversation = AppState.messageDao.getConversation(fromUserId, 1);
                // The save paths in this package fill conversation.draft with a fixed-width
                // yyyyMMddHHmmss string, so lexical order is time order; an older message leaves
                // the conversation alone.
                if (conversation != null && msg.localPath.compareTo(conversation.draft) >= 0) {
                    AppState.messageDao.markConversationDeleted(conversation);
                    BroadcastSender.sendConversationUpdate(conversation.peerId, conversation.unreadCount);
                }
            } else {
                // The request is kept in PendingDeleteCache rather than dropped.
                PendingDeleteCache.addPendingDelete(fromUserId, id);
            }
            // This runs in both branches, so listeners get the cancel even when no local row
            // changed.
            BroadcastSender.sendCancelMessage(id, fromUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
