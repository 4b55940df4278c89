/*
 * Applies a binary send result: the message sequence and sender as ints, a 2-byte error code and
 * an 8-byte time in milliseconds. Messages whose duration is already 3, 2 or -2 are left
 * unchanged, so a later result cannot overwrite them. Otherwise the error code is mapped to a
 * state stored in duration and the time fields are refreshed. The conversation's count is updated
 * when this message is its latest.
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
import java.text.SimpleDateFormat;
import java.util.Date;

public final class MessageStateUpdateHandler extends PacketHandler {
    @Override
    public final void handle(Packet pkt) {
        int state = 1;
        // 4 + 4 + 2 + 8 = 18 bytes; shorter packets are ignored.
        if (pkt.length >= 18) {
            ByteBuffer buffer = ByteBuffer.allocate(pkt.length);
            buffer.put(pkt.data);
            ((Buffer) buffer).flip();
            int seq = buffer.getInt();
            int from = buffer.getInt();
            short errorCode = buffer.getShort();
            long time = buffer.getLong();
            IMMessage mesg = AppState.messageDao.getMessage(seq, from);
            Conversation conv = AppState.messageDao.getConversation(from, 1);
            if (mesg.duration != 3 && mesg.duration != 2 && mesg.duration != -2) {
                boolean isLastMessage = false;
                if (conv != null) {
                    // This check runs before localPath is overwritten, so it compares the
                    // message's old stamp with the draft.
                    if (conv.top <= 0) {
                        if (mesg.localPath.compareTo(conv.draft) >= 0) {
                            isLastMessage = true;
                        }
                    } else if (mesg.sequence == conv.top) {
                        isLastMessage = true;
                    }
                }
                mesg.time = time;
                mesg.localPath = DateHelper.formatCompact(new Date(time));
                mesg.mimeType = DateHelper.formatHourMinute(new Date(time));
                // For duration 5 the display time comes from cachePath and the compact stamp from
                // size, read as epoch milliseconds; both replace the values just taken from the
                // packet. conv.remark changes too, but it is saved only when isLastMessage is
                // true.
                if (mesg.duration == 5) {
                    mesg.mimeType = mesg.cachePath;
                    mesg.localPath = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(mesg.size));
                    if (conv != null) {
                        conv.remark = mesg.cachePath;
                    }
                }
                // Codes 0 and 1 give state 2, and -2 and -3 give -1; any other code, such as 5,
                // keeps the initial state 1.
                if (errorCode == 1 || errorCode == 0) {
                    state = 2;
                } else if (errorCode == -3 || errorCode == -2) {
                    state = -1;
                }
                mesg.duration = state;
                AppState.messageDao.updateMessage(mesg);
                if (isLastMessage) {
                    // conv cannot be null here, because isLastMessage is only set inside the
                    // non-null branch.
                    conv.count = state;
                    AppState.messageDao.updateConversation(conv);
                }
                BroadcastSender.sendMessageSent(errorCode, seq, from, state, mesg);
                if (!(VStackClient.getInstance().getAzStackReportSentMessageListener() == null || conv == null)) {
                    VStackClient.getInstance().getAzStackReportSentMessageListener()
                            .onUpdateState(seq, conv.type, state);
                }
            }
        }
    }
}
