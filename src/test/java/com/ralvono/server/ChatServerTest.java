package com.ralvono.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvono.net.connection.PacketHandlerBase;
import com.ralvono.net.connection.SocketThread;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;

/** Issue 11: clients log in to the stand-in server over SocketThread and a message reaches the other. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {
    private ChatServer server;

    static class Client extends PacketHandlerBase {
        final CountDownLatch connected = new CountDownLatch(1);
        final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();
        SocketThread socket;

        @Override protected void onPacket(Packet p, SocketThread socket) { packets.add(p); }
        @Override protected void onConnected() { connected.countDown(); }
        @Override protected void onDisconnected() { }

        Packet next(PacketType type) throws InterruptedException {
            for (Packet p = packets.poll(5, SECONDS); p != null; p = packets.poll(5, SECONDS)) {
                if (p.type == type.code) {
                    p.parse();
                    return p;
                }
            }
            throw new AssertionError("no " + type);
        }
    }

    @Before
    public void start() throws Exception {
        server = new ChatServer("app-1").start(0);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** GET_NONCE, then AUTHENTICATION_2_STEP with the token encrypted as SessionManager does; the AUTHENTICATION reply. */
    static Client login(ChatServer server, String user, String publicKey) throws Exception {
        Client c = new Client();
        c.socket = new SocketThread(c, "127.0.0.1", server.getPort(), false, null);
        c.socket.start();
        assertTrue(c.connected.await(5, SECONDS));
        Packet nonce = new Packet(PacketType.GET_NONCE);
        nonce.put("azStackUserId", user);
        c.socket.sendPacket(nonce);
        Packet master = c.next(PacketType.GET_NONCE);
        assertEquals("127.0.0.1", master.getString("ip"));
        assertEquals(server.getPort(), master.getInt("port").intValue());

        String plain = new JSONObject().put("azStackUserID", user).put("userCredentials", "pw-" + user).put("sdkVersion", "2.2.3").toString();
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(android.util.Base64.decode(publicKey, android.util.Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        Packet auth = new Packet(PacketType.AUTHENTICATION_2_STEP);
        auth.put("fullname", "Name " + user);
        auth.put("token", android.util.Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), android.util.Base64.DEFAULT));
        auth.put("appId", "app-1");
        auth.put("platform", 1);
        c.socket.sendPacket(auth);
        return c;
    }

    /** A public key that is not the server's. */
    static String otherKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return android.util.Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), android.util.Base64.NO_WRAP);
    }

    @Test
    public void twoClientsLogInAndATextReachesTheOther() throws Exception {
        Client a = login(server, "alice", server.getPublicKey());
        Packet authA = a.next(PacketType.AUTHENTICATION);
        assertEquals(1, authA.getInt("resultCode").intValue());
        assertEquals("alice", authA.getString("username"));
        assertEquals("Name alice", authA.getString("fullname"));
        Client b = login(server, "bob", server.getPublicKey());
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
        Client c = login(server, "mallory", otherKey());
        assertEquals(-10, c.next(PacketType.AUTHENTICATION).getInt("resultCode").intValue());
    }
}
