/*
 * Parses the incoming packet and does nothing else with it.
 */
package com.ralvono.group.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;

public final class EmptyHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();
    }
}
