/*
 * Runs a real SocketThread against a loopback ServerSocket whose accepted socket acts as the peer.
 * connect() starts the client before accept() can return and waits on Recorder's latch; close()
 * shuts the peer and joins the client thread. One test echoes a JSON packet back split inside its
 * body, and the other decodes a binary message frame's layout.
 */
package com.ralvono.net;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvono.net.connection.PacketHandlerBase;
import com.ralvono.net.connection.SocketThread;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AzStackUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/** SocketThread.sendPacket's frame, as a peer reads it and as SocketThread's loop and parseStream read it back. */
@RunWith(RobolectricTestRunner.class)
public class PacketFramingTest {
    /**
     * Each dispatched packet goes into a queue the tests poll with a timeout; onConnected releases
     * the latch connect() waits on.
     */
    static class Recorder extends PacketHandlerBase {
        final CountDownLatch connected = new CountDownLatch(1);
        final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();

        @Override protected void onPacket(Packet p, SocketThread socket) { packets.add(p); }
        @Override protected void onConnected() { connected.countDown(); }
        @Override protected void onDisconnected() { }
    }

    private ServerSocket server;
    private Recorder recorder;
    private SocketThread client;
    private Socket peer;

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        recorder = new Recorder();
        client = new SocketThread(recorder, "127.0.0.1", server.getLocalPort(), false, null);
        client.start();
        peer = server.accept();
        // With Nagle's delay off, each of the split test's two writes is sent at once rather than
        // held back to be merged.
        peer.setTcpNoDelay(true);
        assertTrue(recorder.connected.await(5, SECONDS));
    }

    @After
    public void close() throws Exception {
        peer.close();
        client.join(5000);
        server.close();
    }

    /** Reads one frame as the peer sees it. */
    private byte[] readFrame() throws Exception {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] header = new byte[6];
        in.readFully(header);
        // The signed short at offset 2 is the body length: a 10-byte body gives a 16-byte frame,
        // and a body above 32767 bytes would read as negative.
        byte[] frame = new byte[6 + ByteBuffer.wrap(header).getShort(2)];
        System.arraycopy(header, 0, frame, 0, 6);
        in.readFully(frame, 6, frame.length - 6);
        return frame;
    }

    @Test
    public void jsonFrameSplitAcrossTwoReadsIsDispatchedOnceWhole() throws Exception {
        // The body mixes an int, non-ASCII text, a double, a long past int range and an array, so
        // each kind must survive the round trip.
        Packet sent = new Packet(PacketType.SEND_LOCATION);
        sent.put("id", 7);
        sent.put("addr", "Hà Nội");
        sent.put("lat", 21.03);
        sent.put("created", 1700000000123L);
        sent.put("list", new JSONArray().put(3));
        assertTrue(client.sendPacket(sent));

        // The peer echoes the frame back in two writes, the first ending inside the body.
        byte[] frame = readFrame();
        OutputStream out = peer.getOutputStream();
        // Nine bytes are the 6-byte header plus three body bytes; the 300 ms pause lets
        // SocketThread read that incomplete frame on its own first.
        out.write(frame, 0, 9);
        out.flush();
        Thread.sleep(300);
        out.write(frame, 9, frame.length - 9);
        out.flush();

        Packet got = recorder.packets.poll(5, SECONDS);
        assertEquals(PacketType.SEND_LOCATION.code, got.type);
        got.parse();
        assertEquals(7, got.getInt("id").intValue());
        assertEquals("Hà Nội", got.getString("addr"));
        assertEquals("21.03", got.getString("lat"));
        // The value is past int range, so get returns it boxed as a Long.
        assertEquals(1700000000123L, (long) (Long) got.get("created"));
        assertEquals(3, ((JSONArray) got.get("list")).getInt(0));
        // With a default given, get returns 0 for the absent key and 7.0 for the int stored under
        // id.
        assertEquals(0d, got.get("duration", 0d), 0);
        assertEquals(7d, got.get("id", 0d), 0);
        // A handler may put a key and re-dispatch; parsing again keeps it.
        got.put("waitForInfo", 1);
        got.parse();
        assertEquals(1, got.getInteger("waitForInfo", 0).intValue());
        // Nothing more within 300 ms shows the split frame was dispatched once, not once per read.
        assertNull(recorder.packets.poll(300, MILLISECONDS));
    }

    @Test
    public void binaryMessagePacketCarriesIdsAndText() throws Exception {
        assertTrue(client.sendPacket(AzStackUtils.createMessagePacket(12, 34, "xin chào")));

        ByteBuffer frame = ByteBuffer.wrap(readFrame());
        // Skipping four bytes puts the type short at offsets 4-5 next; the two ints and the UTF-8
        // text follow as the body.
        frame.position(4);
        assertEquals(PacketType.MESSAGE.code, frame.getShort());
        assertEquals(12, frame.getInt());
        assertEquals(34, frame.getInt());
        byte[] text = new byte[frame.remaining()];
        frame.get(text);
        assertEquals("xin chào", new String(text, StandardCharsets.UTF_8));
    }
}
