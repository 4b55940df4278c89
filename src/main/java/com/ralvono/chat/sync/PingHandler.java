/*
 * Answers each packet it receives by sending a new PING packet through the shared PacketSender,
 * without reading the incoming one.
 */
package com.ralvono.chat.sync;

import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;

public final class PingHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        Packet packet1 = new Packet(PacketType.PING);
        PacketSender.getInstance().send(packet1);
    }

}
