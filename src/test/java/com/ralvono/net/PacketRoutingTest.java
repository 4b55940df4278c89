package com.ralvono.net;

import static org.junit.Assert.assertEquals;

import com.ralvono.net.connection.ClientHandler;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.connection.SocketThread;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ClientHandler hands each received packet to the handler PacketHandler registers for its type. */
@RunWith(RobolectricTestRunner.class)
public class PacketRoutingTest {
    @Test
    public void serverPingIsRoutedToPingHandlerWhichQueuesPingReply() throws Exception {
        ClientHandler handler = new ClientHandler();
        PacketSender.getInstance().outgoingQueue.clear();

        handler.dispatch(new Packet(PacketType.PING), new SocketThread(handler, "127.0.0.1", 9, false, null));

        Packet reply = (Packet) PacketSender.getInstance().outgoingQueue.poll();
        assertEquals(PacketType.PING.code, reply.type);
    }
}
