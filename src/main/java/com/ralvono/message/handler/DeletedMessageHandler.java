/*
 * Decodes a binary packet made of three big-endian ints (a timestamp in seconds, then from and to)
 * followed by UTF-8 text, and stores it as a text message unless one already exists for that pair.
 * If the contact for to is cached, the pending deletes for to are applied: when one of them equals
 * from, the stored text becomes the localized deleted-message placeholder. If that contact is not
 * cached, the whole packet is parked until that user's info arrives.
 */
package com.ralvono.message.handler;

import com.ralvono.R;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.util.AppState;
import com.ralvono.util.PendingDeleteCache;
import com.ralvono.util.UserInfoWaitQueue;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

public final class DeletedMessageHandler extends PacketHandler {
    @Override
    public final void handle(Packet pkt) {
        // The twelve-byte header is fixed, so a packet of exactly 12 bytes, which has no text, is
        // ignored.
        if (pkt.length > 12) {
            ByteBuffer buffer = ByteBuffer.allocate(pkt.length);
            buffer.put(pkt.data);
            ((Buffer) buffer).flip();
            // A ByteBuffer reads big-endian by default, so the sender must write the header in
            // network order.
            final int timestamp = buffer.getInt();
            final int from = buffer.getInt();
            final int to = buffer.getInt();
            if (!AppState.messageDao.hasMessage(String.valueOf(from), String.valueOf(to))) {
                final byte[] content = new byte[pkt.length - 12];
                buffer.get(content);
                String utf8Content;
                try {
                    // If UTF-8 is somehow unavailable, the platform default charset is used
                    // instead.
                    utf8Content = new String(content, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    utf8Content = new String(content);
                }
                // The long literal makes the multiply 64-bit, so 1,700,000,000 seconds becomes
                // 1,700,000,000,000 ms without overflowing int.
                final Date date = new Date(timestamp * 1000L);
                IncomingTextHandler.reportMessage(from, to);
                if (ContactIdCache.getInstance().getContactById(to) != null) {
                    List<Integer> msgIds = PendingDeleteCache.takePendingDeletes(to);
                    if (msgIds != null) {
                        for (int i = 0; i < msgIds.size(); i++) {
                            if (from == msgIds.get(i)) {
                                utf8Content = AppState.appContext.getString(R.string.azstack_msg_deleted_text);
                            } else {
                                // Deletes of the sender's other messages stay pending for them.
                                PendingDeleteCache.addPendingDelete(to, msgIds.get(i));
                            }
                        }
                    }
                    IncomingTextHandler.saveMessage(utf8Content, from, to, date);
                } else {
                    // The packet is parked under to, the id looked up above, not under from.
                    UserInfoWaitQueue.waitForUserInfo(to, pkt);
                }
            }
        }
    }
}
