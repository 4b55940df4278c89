/*
 * Checks one route through ClientHandler.dispatch: a PING from the server yields a PING reply in
 * the PacketSender singleton's queues. directSend is switched off and both queues are emptied
 * first, so the reply can be found in one of them.
 */
package com.ralvono.net;

import static org.junit.Assert.assertEquals;

import com.ralvono.net.connection.ClientHandler;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.connection.SocketThread;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ClientHandler hands each received packet to the handler PacketHandler registers for its type. */
@RunWith(RobolectricTestRunner.class)
public class PacketRoutingTest {
    @Test
    public void serverPingIsRoutedToPingHandlerWhichQueuesPingReply() throws Exception {
        ClientHandler handler = new ClientHandler();
        PacketSender sender = PacketSender.getInstance();
        boolean direct = SessionManager.directSend;
        SessionManager.directSend = false;
        sender.outgoingQueue.clear();
        sender.deferredQueue.clear();

        // The SocketThread is only constructed, not started; it serves as the packet's source.
        handler.dispatch(new Packet(PacketType.PING), new SocketThread(handler, "127.0.0.1", 9, false, null));

        Packet reply = (Packet) sender.outgoingQueue.poll();
        if (reply == null) {
            // A sender thread started by an earlier connection parks it while offline.
            reply = (Packet) sender.deferredQueue.poll(5, TimeUnit.SECONDS);
        }
        // Restored before the assertion, so a failed check does not leave the shared static
        // switched off for later tests.
        SessionManager.directSend = direct;
        assertEquals(PacketType.PING.code, reply.type);
    }
}
