/*
 * Applies the server's result for a message sent to a broadcast list. It loads the stored message
 * and the broadcast's conversation (kind 4), maps the server result code to a local delivery
 * status, saves it, and notifies listeners. Any failure along the way, including a missing
 * message, is caught and only printed.
 */
package com.ralvono.e.d.sync;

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
 * <div class="sharetop">
 * <div class="keyword">Description</div>
 * SendBroadcastMessage result.
 * </div>
 */
public final class BroadcastMessageHandler extends PacketHandler {
    @Override
    public void handle(Packet p) {
        // The packet has to be parsed before any of the getInteger or get calls below can read its
        // fields.
        p.parse();

        try {
            int mid = p.getInteger("msgId");
            int state = p.getInteger("r");
            int bid = p.getInteger("broadcast");

            // A "created" value that is not a Long makes this cast throw, and the catch below
            // swallows it.
            long created = (Long) p.get("created");
            // If no message matches mid and bid, this is null, and the field read on the next
            // check throws into the catch, so nothing is updated.
            IMMessage imMessage = AppState.messageDao.getMessage(mid, bid);


            Conversation conversation = AppState.messageDao.getConversation(bid, 4);

            // Messages whose status is already 3, 2 or -2 are left as they are and no notice is
            // sent.
            if (imMessage.duration != 3 && imMessage.duration != 2 && imMessage.duration != -2) {
                if (imMessage.duration == 5) {
                    imMessage.mimeType = imMessage.cachePath;
                    Date date = new Date(imMessage.size);
                    imMessage.localPath = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                }
                imMessage.time = created;
                imMessage.localPath = DateHelper.formatCompact(new java.util.Date(created));
                imMessage.mimeType = DateHelper.formatHourMinute(new java.util.Date(created));
                // Maps the server code to a status: r 0 or 1 gives 2, r -2 or -3 gives -1, and any
                // other code gives 1. For example, r = -3 gives -1.
                int nstate = 1;
                if (state == 0 || state == 1) {
                    nstate = 2;
                } else if (state == -2 || state == -3) {
                    nstate = -1;
                }
                imMessage.duration = nstate;
                AppState.messageDao.updateMessage(imMessage);
                // The conversation's count follows this status only when this message is its
                // latest one. That is a sequence match when top is set, or otherwise a time string
                // at or after the conversation's draft.
                if (conversation != null) {
                    if (conversation.top > 0) {
                        if (imMessage.sequence == conversation.top) {
                            conversation.count = nstate;
                            AppState.messageDao.updateConversationCount(conversation);
                        }
                    } else {
                        if (imMessage.localPath.compareTo(conversation.draft) >= 0) {
                            conversation.count = nstate;
                            AppState.messageDao.updateConversationCount(conversation);
                        }
                    }
                }

                // Listeners get both the raw server code and the derived status.
                BroadcastSender.sendMessageSentWithMessage(
                        state,
                        mid, bid, nstate, imMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
