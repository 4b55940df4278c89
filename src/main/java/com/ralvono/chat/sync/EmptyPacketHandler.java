/*
 * Parses the packet and drops its content; nothing is sent, stored or broadcast.
 */
package com.ralvono.chat.sync;

import com.ralvono.net.packet.Packet;

final class EmptyPacketHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();
    }

}
