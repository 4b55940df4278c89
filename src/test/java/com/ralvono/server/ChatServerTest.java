package com.ralvono.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ralvono.Harness;
import com.ralvono.Harness.Client;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Issue 11: clients log in to the stand-in server over SocketThread and a message reaches the other. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {
    private ChatServer server;

    @Before
    public void start() throws Exception {
        server = new ChatServer("app-1").start(0);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void twoClientsLogInAndATextReachesTheOther() throws Exception {
        Client a = Harness.login(server, "alice", server.getPublicKey());
        Packet authA = a.next(PacketType.AUTHENTICATION);
        assertEquals(1, authA.getInt("resultCode").intValue());
        assertEquals("alice", authA.getString("username"));
        assertEquals("Name alice", authA.getString("fullname"));
        Client b = Harness.login(server, "bob", server.getPublicKey());
        Packet authB = b.next(PacketType.AUTHENTICATION);
        assertEquals(1, authB.getInt("resultCode").intValue());
        int aliceId = authA.getInt("userId");
        int bobId = authB.getInt("userId");
        assertNotEquals(aliceId, bobId);

        // MESSAGE as AzStackUtils.createMessagePacket builds it: msgId, recipient, UTF-8 text.
        byte[] text = "xin chào".getBytes(StandardCharsets.UTF_8);
        Packet msg = new Packet(PacketType.MESSAGE);
        msg.setData(ByteBuffer.allocate(8 + text.length).putInt(77).putInt(bobId).put(text).array());
        a.socket.sendPacket(msg);

        ByteBuffer sent = ByteBuffer.wrap(a.next(PacketType.MESSAGE).data);
        assertEquals(77, sent.getInt());
        assertEquals(bobId, sent.getInt());
        assertEquals(1, sent.getShort());
        Packet have = b.next(PacketType.HAVE_MESSAGE);
        ByteBuffer in = ByteBuffer.wrap(have.data);
        assertEquals(77, in.getInt());
        assertEquals(aliceId, in.getInt());
        in.getLong();
        assertEquals("xin chào", new String(have.data, 16, have.dataLength - 16, StandardCharsets.UTF_8));

        // Bob's MESSAGE_REPORT (msgId, sender) comes back to Alice as delivered by Bob.
        Packet report = new Packet(PacketType.MESSAGE_REPORT);
        report.setData(ByteBuffer.allocate(8).putInt(77).putInt(aliceId).array());
        b.socket.sendPacket(report);
        ByteBuffer delivered = ByteBuffer.wrap(a.next(PacketType.MESSAGE_REPORT).data);
        assertEquals(77, delivered.getInt());
        assertEquals(bobId, delivered.getInt());
    }

    @Test
    public void aTokenEncryptedWithAnotherKeyIsRefused() throws Exception {
        Client c = Harness.login(server, "mallory", Harness.otherKey());
        assertEquals(-10, c.next(PacketType.AUTHENTICATION).getInt("resultCode").intValue());
    }
}
