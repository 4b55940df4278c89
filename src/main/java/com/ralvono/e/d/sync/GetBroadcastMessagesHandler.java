/*
 * Turns a broadcast-history request into a generic chat sync: it sets type 3 and copies
 * broadcastId into chatId, then passes the packet to MessageSyncHandler.
 */
package com.ralvono.e.d.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.MessageSyncHandler;
import com.ralvono.chat.sync.PacketHandler;

public final class GetBroadcastMessagesHandler extends PacketHandler {
    @Override
    public void handle(Packet p) {
        p.parse();
        p.put("type", 3);
        try {
            // If broadcastId is missing, the error is printed and the sync still runs without
            // chatId.
            p.put("chatId", p.getInteger("broadcastId").intValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        MessageSyncHandler.syncMessages(p, 1);
    }
}
