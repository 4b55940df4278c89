/*
 * Applies a binary delivery receipt made of a 4-byte message id, a 4-byte sender and an 8-byte
 * time in milliseconds. Unless the stored message has duration -2, its time fields are rewritten
 * and its duration is set to 3. The conversation's count is set to 3 when this message is its
 * latest, and the broadcast and the sent-message listener are then notified.
 */
package com.ralvono.message.handler;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.DateHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

public final class MessageDeliveredHandler extends PacketHandler {
    @Override
    public final void handle(Packet pkt) {
        // 4 + 4 + 8 = 16 bytes; shorter packets are ignored, and any bytes after the time are
        // never read.
        if (pkt.length >= 16) {
            ByteBuffer buffer = ByteBuffer.allocate(pkt.length);
            buffer.put(pkt.data);
            ((Buffer) buffer).flip();
            final int id = buffer.getInt();
            final int from = buffer.getInt();
            // This time is already in milliseconds and goes straight into Date, unlike the
            // second-based times in JSON packets.
            long time = buffer.getLong();
            IMMessage mesg = AppState.messageDao.getMessage(id, from);
            if (mesg.duration != -2) {
                // The stamp is saved before localPath is overwritten, because the latest-message
                // comparison below needs it.
                String stored = mesg.localPath;
                mesg.time = time;
                mesg.localPath = DateHelper.formatCompact(new Date(time));
                mesg.mimeType = DateHelper.formatHourMinute(new Date(time));
                mesg.duration = 3;
                AppState.messageDao.updateMessage(mesg);
                Conversation conv = AppState.messageDao.getConversation(from, 1);
                if (conv != null) {
                    // With no top sequence, the message counts as the latest when its stored
                    // compact timestamp, not the delivery time, sorts at or after the draft.
                    // Otherwise its sequence must equal top.
                    if (conv.top <= 0) {
                        if (stored.compareTo(conv.draft) >= 0) {
                            conv.count = 3;
                            AppState.messageDao.updateConversation(conv);
                        }
                    } else if (mesg.sequence == conv.top) {
                        conv.count = 3;
                        AppState.messageDao.updateConversation(conv);
                    }
                }
                BroadcastSender.sendMessageDelivered(id, from);
                // The listener gets state 3 with the conversation's type; it is not called when no
                // type-1 conversation with from exists.
                if (VStackClient.getInstance().getAzStackReportSentMessageListener() != null && conv != null) {
                    VStackClient.getInstance().getAzStackReportSentMessageListener()
                            .onUpdateState(id, conv.type, 3);
                }
            }
        }
    }
}
