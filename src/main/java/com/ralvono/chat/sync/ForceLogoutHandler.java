/*
 * Parses the packet, then passes it to MessageSyncHandler.syncMessages with a second argument of
 * 0.
 */
package com.ralvono.chat.sync;

import com.ralvono.net.packet.Packet;

public final class ForceLogoutHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();
        MessageSyncHandler.syncMessages(packet, 0);
    }

}
