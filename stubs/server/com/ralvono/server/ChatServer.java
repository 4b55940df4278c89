/*
 * Stand-in for the chat server, which cannot be had. A small working replacement that listens on
 * 127.0.0.1 and speaks the client's framed protocol (PacketType, SocketThread.sendPacket,
 * PacketHandlerBase.parseStream): the handshake, users, one-to-one messages, calls, charging and
 * the sync lists live here; groups, broadcast lists and rooms in Groups; HTTP uploads and
 * downloads, served on the same port, in HttpFiles. All state is kept in memory.
 */
package com.ralvono.server;

import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatServer {

    /** What a test or the start command sets as the app id; AUTHENTICATION_2_STEP must carry it. */
    public static final String DEFAULT_APP_ID = "stand-in-app";
    /** Sync bodies are cut into pages under this many bytes (the frame length is a signed short). */
    static final int PAGE_BYTES = 24000;
    static final int PING_SECONDS = 30;

    /** A user that has connected at least once. */
    static final class User {
        int id;
        String username, credentials, fullname;
        long lastVisit = System.currentTimeMillis() / 1000;
        final List<Session> sessions = new CopyOnWriteArrayList<Session>();
        final Set<Integer> blocked = new LinkedHashSet<Integer>();
        final Map<String, Integer> favorites = new HashMap<String, Integer>();
        final Map<String, Long> clearedUntil = new HashMap<String, Long>();
        long balance;
        String pushToken;
        int activeCall;
    }

    /** A message or group event the server has relayed, kept for the sync lists; chatType 1 one-to-one, 2 group, 3 broadcast list. */
    static final class Msg {
        int id, sender, to, chatType, serviceType, msgType, status = 1, broadcast;
        long created, modified;
        boolean deleted;
        JSONObject content = new JSONObject();
        final Set<Integer> hiddenFor = new LinkedHashSet<Integer>();
    }

    /** One connection: the framed protocol after the handshake. */
    final class Session {
        final Socket socket;
        final OutputStream out;
        User user;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(Packet p) {
            ByteBuffer bf = ByteBuffer.allocate(6 + p.length);
            bf.put(Packet.HEADER).putShort(p.length).putShort(p.type).put(p.data);
            try {
                out.write(bf.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    interface Handler {
        void handle(Session s, Packet p, JSONObject j) throws Exception;
    }

    final String appId;
    final KeyPair keys;
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, User> usersByName = new HashMap<String, User>();
    final List<Msg> messages = new ArrayList<Msg>();
    final List<JSONObject> calls = new ArrayList<JSONObject>();
    final Map<Short, Handler> handlers = new HashMap<Short, Handler>();
    final Groups groups = new Groups(this);
    final HttpFiles files = new HttpFiles(this);
    private ServerSocket listener;
    private int nextUserId = 1001;
    private int nextSessionId = 1;
    /** Sessions that can be resumed: id to "userId token". */
    private final Map<Integer, String> sessionsById = new HashMap<Integer, String>();
    private boolean topupAccepted;

    public ChatServer(String appId) throws Exception {
        this.appId = appId;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        on(PacketType.GET_NONCE, this::nonce);
        on(PacketType.AUTHENTICATION_2_STEP, this::authenticate);
        on(PacketType.PING, (s, p, j) -> { });
        on(PacketType.APPLICATION_CHANGE_STATE, (s, p, j) -> { });
        on(PacketType.REGISTER_PUSH_NOTIFICATION, this::registerPush);
        on(PacketType.UNREGISTER_PUSH_NOTIFICATION, (s, p, j) -> s.user.pushToken = null);
        on(PacketType.MESSAGE, this::text);
        on(PacketType.MESSAGE_STICKER, this::direct);
        on(PacketType.SEND_LOCATION, this::direct);
        on(PacketType.MESSAGE_FILE_URL, this::direct);
        on(PacketType.MESSAGE_REPORT, this::report);
        on(PacketType.TYPING, (s, p, j) -> toUser(j.getInt("to"), out(PacketType.TYPING, "from", s.user.id)));
        on(PacketType.DELETE_MESSAGE, this::recall);
        on(PacketType.SEEN_MESSAGES, this::seen);
        on(PacketType.SEEN_MESSAGE, this::seen);
        on(PacketType.DELIVERED_MESSAGES, this::delivered);
        on(PacketType.DELETE_CLOUD_MESSAGE, this::deleteCloudMessage);
        on(PacketType.DELETE_CLOUD_CONVERSATION, this::deleteCloudConversation);
        on(PacketType.EDIT_FAVORITE_CONVERSATION, this::favorite);
        on(PacketType.LIST_USERINFO_BY_USERNAME, this::usersByName);
        on(PacketType.LIST_USERINFO_BY_USERID, this::usersById);
        on(PacketType.UPDATE_USER_INFO, this::updateInfo);
        on(PacketType.BLOCK_USER, this::block);
        on(PacketType.UNBLOCK_USER, this::block);
        on(PacketType.GET_RELATIONSHIP_WITH_USER, (s, p, j) -> s.send(out(PacketType.GET_RELATIONSHIP_WITH_USER,
                "targetUser", j.getInt("targetUser"), "blockType", s.user.blocked.contains(j.getInt("targetUser")) ? 3 : 0)));
        on(PacketType.LIST_LOCKED_USER, this::blockList);
        on(PacketType.CHANGE_PASSWORD, (s, p, j) -> toUser(s.user.id, s, out(PacketType.CHANGE_PASSWORD)));
        on(PacketType.LIST_MODIFIED_CONVERSATIONS, this::conversations);
        on(PacketType.LIST_MODIFIED_MESSAGES, this::messageSync);
        on(PacketType.LIST_UNREAD_MESSAGES, this::messageSync);
        on(PacketType.LIST_MODIFIED_FILES, this::fileSync);
        on(PacketType.LIST_MODIFIED_MESSAGES_FILES, this::fileSync);
        on(PacketType.LIST_STICKER_PACKET, (s, p, j) -> s.send(out(PacketType.LIST_STICKER_PACKET, "packets", files.stickerPackets())));
        on(PacketType.WEBRTC_CALL_INVITE, this::callInvite);
        on(PacketType.WEBRTC_CALL_STATUS_CHANGE, this::callStatus);
        on(PacketType.WEBRTC_CALL_DATA, (s, p, j) -> toUser(j.getInt("to"), out(PacketType.WEBRTC_CALL_DATA,
                "type", j.opt("type"), "callId", j.opt("callId"), "data", j.opt("data"))));
        on(PacketType.CALLOUT_WEBRTC_INFO, (s, p, j) -> s.send(out(PacketType.CALLOUT_WEBRTC_ERROR,
                "data", new JSONObject().put("callId", j.optJSONObject("data") == null ? 0 : j.getJSONObject("data").optInt("callId")))));
        on(PacketType.REPORT_HISTORY_FREE_CALL, this::callReport);
        on(PacketType.LIST_HISTORY_CALL, this::callHistory);
        on(PacketType.CHARGING_GET_BALANCE, (s, p, j) -> s.send(out(PacketType.CHARGING_GET_BALANCE,
                "balance", s.user.balance, "tmpId", j.opt("tmpId"))));
        on(PacketType.CHARGING_TOPUP, this::topup);
        groups.register();
    }

    void on(PacketType type, Handler h) {
        handlers.put(type.code, h);
    }

    // ------------------------------------------------------------------ start, stop, settings

    /** Listens on 127.0.0.1; port 0 picks a free one. */
    public synchronized ChatServer start(int port) throws IOException {
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptLoop, "chat-server");
        t.setDaemon(true);
        t.start();
        Thread ping = new Thread(this::pingLoop, "chat-server-ping");
        ping.setDaemon(true);
        ping.start();
        return this;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public String getHost() {
        return listener.getInetAddress().getHostAddress();
    }

    /** The X.509 public key, base64: what the client is given as the app's public key. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public synchronized void stop() throws IOException {
        listener.close();
        for (User u : users.values()) {
            for (Session s : u.sessions) {
                s.close();
            }
        }
    }

    /** The billing stand-in answers unpaid: zero balance and failed top-ups until a test sets these. */
    public synchronized void setBalance(String username, long balance) {
        usersByName.get(username).balance = balance;
    }

    public synchronized void setTopupAccepted(boolean accepted) {
        topupAccepted = accepted;
    }

    /**
     * Starts the server on the port given as the first argument or by -Dchatserver.port (default: a
     * free one) and prints the port, app id (-Dchatserver.appId) and public key the client needs.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("chatserver.port", 0);
        ChatServer server = new ChatServer(System.getProperty("chatserver.appId", DEFAULT_APP_ID)).start(port);
        System.out.println("port=" + server.getPort());
        System.out.println("appId=" + server.appId);
        System.out.println("publicKey=" + server.getPublicKey());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ network

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                Thread t = new Thread(() -> serve(socket), "chat-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Every user session is pinged every PING_SECONDS; the client answers each ping with one. */
    private void pingLoop() {
        while (!listener.isClosed()) {
            try {
                Thread.sleep(PING_SECONDS * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                for (User u : users.values()) {
                    for (Session s : u.sessions) {
                        s.send(raw(PacketType.PING, new byte[0]));
                    }
                }
            }
        }
    }

    /** Both protocols share the port: a request starting with an HTTP method goes to HttpFiles. */
    private void serve(Socket socket) {
        Session session = null;
        try {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            in.mark(4);
            byte[] head = new byte[4];
            int n = in.readNBytes(head, 0, 4);
            in.reset();
            String method = new String(head, 0, n, StandardCharsets.ISO_8859_1);
            if (method.equals("GET ") || method.equals("POST") || method.equals("HEAD")) {
                files.serve(socket, in);
                return;
            }
            session = new Session(socket);
            DataInputStream data = new DataInputStream(in);
            while (true) {
                data.readFully(new byte[2]);
                short length = data.readShort();
                short type = data.readShort();
                Packet p = new Packet(type);
                if (length > 0) {
                    byte[] body = new byte[length];
                    data.readFully(body);
                    p.setData(body);
                }
                dispatch(session, p);
            }
        } catch (IOException e) {
            // end of stream or closed socket: the session ends
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (session != null) {
                closed(session);
            }
        }
    }

    private synchronized void dispatch(Session s, Packet p) {
        Handler h = handlers.get(p.type);
        boolean handshake = p.type == PacketType.GET_NONCE.code || p.type == PacketType.AUTHENTICATION_2_STEP.code;
        if (h == null || (s.user == null && !handshake)) {
            return;
        }
        p.parse();
        try {
            h.handle(s, p, p.json);
        } catch (Exception e) {
            System.err.println("chat-server: packet " + p.type + " " + p.json + ": " + e);
        }
    }

    private synchronized void closed(Session s) {
        if (s.user != null) {
            s.user.sessions.remove(s);
            s.user.lastVisit = System.currentTimeMillis() / 1000;
            if (s.user.sessions.isEmpty()) {
                s.user.activeCall = 0;
                groups.leaveRooms(s.user);
            }
        }
    }

    // ------------------------------------------------------------------ packet helpers

    /** A JSON packet from key, value pairs. */
    static Packet out(PacketType type, Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return out(type, o);
    }

    static Packet out(PacketType type, JSONObject body) {
        return raw(type, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Packet raw(PacketType type, byte[] body) {
        Packet p = new Packet(type);
        p.setData(body);
        return p;
    }

    /** To every session of a user (none when offline). */
    void toUser(int userId, Packet p) {
        toUser(userId, null, p);
    }

    /** To every session of a user but one. */
    void toUser(int userId, Session except, Packet p) {
        User u = users.get(userId);
        if (u != null) {
            for (Session s : u.sessions) {
                if (s != except) {
                    s.send(p);
                }
            }
        }
    }

    boolean online(int userId) {
        User u = users.get(userId);
        return u != null && !u.sessions.isEmpty();
    }

    static List<Integer> ints(JSONArray a) throws JSONException {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.getInt(i));
        }
        return list;
    }

    /** Items cut into pages that each fit a frame; page numbers start at 1. */
    static List<JSONArray> pages(List<JSONObject> items) {
        List<JSONArray> pages = new ArrayList<JSONArray>();
        JSONArray page = new JSONArray();
        int size = 0;
        for (JSONObject item : items) {
            int len = item.toString().getBytes(StandardCharsets.UTF_8).length + 1;
            if (page.length() > 0 && size + len > PAGE_BYTES) {
                pages.add(page);
                page = new JSONArray();
                size = 0;
            }
            page.put(item);
            size += len;
        }
        pages.add(page);
        return pages;
    }

    // ------------------------------------------------------------------ handshake

    /** GET_NONCE: the master address is this server itself, so the client keeps or reopens it. */
    private void nonce(Session s, Packet p, JSONObject j) {
        s.send(out(PacketType.GET_NONCE, "ip", s.socket.getLocalAddress().getHostAddress(),
                "port", s.socket.getLocalPort(), "nonce", UUID.randomUUID().toString()));
    }

    /**
     * AUTHENTICATION_2_STEP: the token is RSA-encrypted with this server's public key; a token
     * that does not decrypt (another key) is refused with -10, another app id with -7, a missing
     * user id with -1, other credentials for a known user with -9.
     */
    private void authenticate(Session s, Packet p, JSONObject j) throws JSONException {
        JSONObject token;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(j.optString("token")));
            token = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            s.send(out(PacketType.AUTHENTICATION, "resultCode", -10));
            return;
        }
        String username = token.optString("azStackUserID", "");
        String credentials = token.optString("userCredentials", "");
        int result = 1;
        if (!appId.equals(j.optString("appId"))) {
            result = -7;
        } else if (username.isEmpty()) {
            result = -1;
        } else if (usersByName.containsKey(username) && !usersByName.get(username).credentials.equals(credentials)) {
            result = -9;
        }
        if (result != 1) {
            s.send(out(PacketType.AUTHENTICATION, "resultCode", result));
            return;
        }
        User u = usersByName.get(username);
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.username = username;
            u.credentials = credentials;
            users.put(u.id, u);
            usersByName.put(username, u);
        }
        String fullname = j.optString("fullname", "");
        if (!fullname.isEmpty()) {
            u.fullname = fullname;
        } else if (u.fullname == null) {
            u.fullname = username;
        }
        s.user = u;
        u.sessions.add(s);
        // A stored session that the client presents again is resumed; otherwise a new one starts.
        int sessionId = j.optInt("sessionId");
        String sessionToken = j.optString("sessionToken");
        if (!(u.id + " " + sessionToken).equals(sessionsById.get(sessionId))) {
            sessionId = nextSessionId++;
            sessionToken = UUID.randomUUID().toString();
            sessionsById.put(sessionId, u.id + " " + sessionToken);
        }
        s.send(out(PacketType.AUTHENTICATION, "resultCode", 1, "userId", u.id, "username", u.username,
                "fullname", u.fullname, "fullnameAscii", u.fullname, "avatarSmall", "",
                "sessionToken", sessionToken, "sessionId", sessionId));
        deliverPending(s);
    }

    private void registerPush(Session s, Packet p, JSONObject j) {
        s.user.pushToken = j.optString("id", null);
        s.send(out(PacketType.REGISTER_PUSH_NOTIFICATION_RESPONSE, "r", 1));
    }

    // ------------------------------------------------------------------ one-to-one messages

    /** Keeps a relayed message or group event, sent at now, for the sync lists. */
    Msg store(int sender, int to, int chatType, int serviceType, int msgId, JSONObject content, long now) {
        Msg m = new Msg();
        m.id = msgId;
        m.sender = sender;
        m.to = to;
        m.chatType = chatType;
        m.serviceType = serviceType;
        m.msgType = content.optInt("type", 0);
        m.content = content;
        m.created = now;
        m.modified = now;
        messages.add(m);
        return m;
    }

    Msg find(int sender, int msgId) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (m.sender == sender && m.id == msgId) {
                return m;
            }
        }
        return null;
    }

    /** 0 when the recipient exists and has not blocked the sender, else the failure code. */
    private short refusal(int from, int to) {
        User u = users.get(to);
        return u == null ? (short) -2 : u.blocked.contains(from) ? (short) -3 : 0;
    }

    /** The binary MESSAGE reply: int msgId, int peer, short errorCode, long server time. */
    private void ack(Session s, int msgId, int to, short code, long time) {
        s.send(raw(PacketType.MESSAGE, ByteBuffer.allocate(18).putInt(msgId).putInt(to).putShort(code).putLong(time).array()));
    }

    private static byte[] textBody(int a, int b, long time, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(16 + t.length).putInt(a).putInt(b).putLong(time).put(t).array();
    }

    /** MESSAGE: int msgId, int recipient, UTF-8 text. */
    private void text(Session s, Packet p, JSONObject j) throws JSONException {
        ByteBuffer b = ByteBuffer.wrap(p.data, 0, p.dataLength);
        int msgId = b.getInt();
        int to = b.getInt();
        String text = new String(p.data, 8, p.dataLength - 8, StandardCharsets.UTF_8);
        short code = refusal(s.user.id, to);
        long now = System.currentTimeMillis();
        ack(s, msgId, to, code == 0 ? 1 : code, now);
        if (code != 0) {
            return;
        }
        store(s.user.id, to, 1, PacketType.MESSAGE.code, msgId, new JSONObject().put("msg", text), now);
        toUser(to, raw(PacketType.HAVE_MESSAGE, textBody(msgId, s.user.id, now, text)));
        toUser(s.user.id, s, raw(PacketType.MESSAGE_FROM_ME, textBody(msgId, to, now, text)));
    }

    /** MESSAGE_STICKER, SEND_LOCATION, MESSAGE_FILE_URL: relayed with "from" and "time". */
    private void direct(Session s, Packet p, JSONObject j) throws JSONException {
        int to = j.getInt("to");
        int msgId = j.getInt("id");
        short code = refusal(s.user.id, to);
        long now = System.currentTimeMillis();
        ack(s, msgId, to, code == 0 ? 1 : code, now);
        if (code != 0) {
            return;
        }
        JSONObject content = new JSONObject(j.toString());
        if (p.type == PacketType.MESSAGE_STICKER.code) {
            content.put("type", 3);
        } else if (p.type == PacketType.SEND_LOCATION.code) {
            content.put("type", 4).put("lat", j.opt("lat").toString()).put("long", j.opt("long").toString());
        }
        Msg m = store(s.user.id, to, 1, p.type, msgId, content, now);
        toUser(to, relayed(m));
        toUser(s.user.id, s, out(PacketType.MESSAGE_FROM_ME_JSON, new JSONObject(content.toString())
                .put("serviceType", m.serviceType).put("created", now).put("time", now / 1000)));
    }

    /** The packet a recipient gets for a stored non-text one-to-one message or broadcast copy. */
    Packet relayed(Msg m) throws JSONException {
        JSONObject o = new JSONObject(m.content.toString()).put("from", m.sender);
        if (m.broadcast != 0) {
            return out(PacketType.HAVE_MESSAGE_BROADCAST, o.put("to", m.to).put("created", m.created));
        }
        o.put("time", m.created / 1000).remove("to");
        return out(m.serviceType == PacketType.MESSAGE_STICKER.code ? PacketType.MESSAGE_STICKER
                : m.serviceType == PacketType.SEND_LOCATION.code ? PacketType.SEND_LOCATION : PacketType.MESSAGE_FILE_URL, o);
    }

    /** After login: what came while the user was offline (texts as HAVE_OFFLINE_MESSAGE). */
    private void deliverPending(Session s) throws JSONException {
        for (Msg m : messages) {
            if (m.chatType == 1 && m.to == s.user.id && m.status == 1 && !m.deleted) {
                if (m.broadcast != 0) {
                    m.status = 2;
                }
                if (m.serviceType == PacketType.MESSAGE.code) {
                    byte[] t = m.content.optString("msg").getBytes(StandardCharsets.UTF_8);
                    s.send(raw(PacketType.HAVE_OFFLINE_MESSAGE, ByteBuffer.allocate(12 + t.length)
                            .putInt((int) (m.created / 1000)).putInt(m.id).putInt(m.sender).put(t).array()));
                } else {
                    s.send(relayed(m));
                }
            }
        }
    }

    /** MESSAGE_REPORT: int msgId, int original sender: the message is delivered. */
    private void report(Session s, Packet p, JSONObject j) {
        ByteBuffer b = ByteBuffer.wrap(p.data, 0, p.dataLength);
        int msgId = b.getInt();
        int sender = b.getInt();
        Msg m = find(sender, msgId);
        if (m != null && m.to == s.user.id && m.status < 2) {
            m.status = 2;
            m.modified = System.currentTimeMillis();
            toUser(sender, raw(PacketType.MESSAGE_REPORT, ByteBuffer.allocate(16).putInt(msgId).putInt(s.user.id).putLong(m.modified).array()));
        }
    }

    /** DELETE_MESSAGE: the sender recalls a one-to-one message. */
    private void recall(Session s, Packet p, JSONObject j) throws JSONException {
        Msg m = find(s.user.id, j.getInt("id"));
        if (m != null) {
            m.deleted = true;
            m.status = 6;
            m.modified = System.currentTimeMillis();
            Packet recalled = out(PacketType.DELETE_MESSAGE, "id", m.id, "from", s.user.id);
            toUser(m.to, recalled);
            // The sender's sessions too: its DeleteMessageHandler and CANCEL_MESSAGE end the recall there.
            toUser(s.user.id, recalled);
        }
    }

    /** The stored messages a reader's list of {msgId, sender} (or one msgId, senderId) names. */
    private List<Msg> named(JSONObject j) throws JSONException {
        List<Msg> list = new ArrayList<Msg>();
        JSONArray a = j.optJSONArray("list");
        if (a == null) {
            a = new JSONArray().put(new JSONObject().put("msgId", j.optInt("msgId")).put("sender", j.optInt("senderId")));
        }
        for (int i = 0; i < a.length(); i++) {
            Msg m = find(a.getJSONObject(i).optInt("sender"), a.getJSONObject(i).optInt("msgId"));
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    /** SEEN_MESSAGES / SEEN_MESSAGE: marked read; the reader's other sessions mark the chat read. */
    private void seen(Session s, Packet p, JSONObject j) throws JSONException {
        for (Msg m : named(j)) {
            if (m.status < 3) {
                m.status = 3;
                m.modified = System.currentTimeMillis();
            }
        }
        toUser(s.user.id, s, out(PacketType.SEEN_MESSAGES.code == p.type ? PacketType.SEEN_MESSAGES : PacketType.SEEN_MESSAGE,
                "type", j.opt("type"), "chatId", j.opt("chatId")));
    }

    /** DELIVERED_MESSAGES (after an unread sync): each sender learns its messages arrived. */
    private void delivered(Session s, Packet p, JSONObject j) throws JSONException {
        Map<Integer, JSONArray> bySender = new LinkedHashMap<Integer, JSONArray>();
        Map<Integer, Integer> chats = new HashMap<Integer, Integer>();
        for (Msg m : named(j)) {
            if (m.status < 2) {
                m.status = 2;
                m.modified = System.currentTimeMillis();
            }
            bySender.computeIfAbsent(m.sender, k -> new JSONArray()).put(m.id);
            chats.put(m.sender, m.chatType == 1 ? s.user.id : m.to);
        }
        for (Map.Entry<Integer, JSONArray> e : bySender.entrySet()) {
            toUser(e.getKey(), out(PacketType.DELIVERED_MESSAGES, "from", s.user.id, "chatId", chats.get(e.getKey()),
                    "type", j.opt("type"), "msgIds", e.getValue()));
        }
    }

    private void deleteCloudMessage(Session s, Packet p, JSONObject j) throws JSONException {
        Msg m = find(j.optInt("senderId"), j.getInt("msgId"));
        if (m != null) {
            m.hiddenFor.add(s.user.id);
        }
        s.send(out(PacketType.DELETE_CLOUD_MESSAGE, "r", m != null ? 0 : 1, "msgId", j.get("msgId"), "chatId", j.opt("chatId")));
        toUser(s.user.id, s, out(PacketType.MESSAGE_FROM_ME_JSON, "serviceType", PacketType.DELETE_CLOUD_MESSAGE.code,
                "chatId", j.opt("chatId"), "msgId", j.get("msgId")));
    }

    private void deleteCloudConversation(Session s, Packet p, JSONObject j) throws JSONException {
        long until = j.optLong("lastTimeCreated", System.currentTimeMillis());
        s.user.clearedUntil.put(j.optInt("type") + "_" + j.getInt("chatId"), until);
        s.send(out(PacketType.DELETE_CLOUD_CONVERSATION, "r", 0, "chatId", j.get("chatId"), "type", j.opt("type"), "lastTimeCreated", until));
        toUser(s.user.id, s, out(PacketType.MESSAGE_FROM_ME_JSON, "serviceType", PacketType.DELETE_CLOUD_CONVERSATION.code,
                "chatId", j.get("chatId"), "type", j.opt("type"), "lastTimeCreated", until));
    }

    private void favorite(Session s, Packet p, JSONObject j) throws JSONException {
        String key = j.optInt("type") + "_" + j.getInt("chatId");
        if (j.optInt("addOrRemove") == 1) {
            s.user.favorites.put(key, 1);
        } else {
            s.user.favorites.remove(key);
        }
        s.send(out(PacketType.EDIT_FAVORITE_CONVERSATION, "r", 0, "type", j.opt("type"), "addOrRemove", j.opt("addOrRemove"), "chatId", j.get("chatId")));
    }

    // ------------------------------------------------------------------ users

    JSONObject userInfo(int userId) throws JSONException {
        User u = users.get(userId);
        if (u == null) {
            return new JSONObject().put("userId", userId).put("r", -2);
        }
        return new JSONObject().put("userId", u.id).put("r", 0).put("username", u.username).put("fullname", u.fullname)
                .put("fullnameAscii", u.fullname).put("lastVisitDate", u.lastVisit).put("status", u.sessions.isEmpty() ? 0 : 1);
    }

    private void usersByName(Session s, Packet p, JSONObject j) throws JSONException {
        JSONArray names = j.optJSONArray("usernameList");
        JSONArray list = new JSONArray();
        for (int i = 0; names != null && i < names.length(); i++) {
            User u = usersByName.get(names.getString(i));
            list.put(new JSONObject().put("username", names.getString(i)).put("r", u == null ? -2 : 0).put("userId", u == null ? 0 : u.id));
        }
        s.send(out(PacketType.LIST_USERINFO_BY_USERNAME, "purpose", j.opt("purpose"), "userInfoList", list));
    }

    private void usersById(Session s, Packet p, JSONObject j) throws JSONException {
        JSONArray list = new JSONArray();
        for (int id : ints(j.optJSONArray("userIdList"))) {
            list.put(userInfo(id));
        }
        s.send(out(PacketType.LIST_USERINFO_BY_USERID, "purpose", j.opt("purpose"), "userInfoList", list));
    }

    private void updateInfo(Session s, Packet p, JSONObject j) {
        String name = j.optString("fullname", "");
        if (!name.isEmpty()) {
            s.user.fullname = name;
        }
        s.send(out(PacketType.UPDATE_USER_INFO, "r", name.isEmpty() ? 1 : 0));
    }

    /** BLOCK_USER / UNBLOCK_USER: blocked users' messages and calls are refused. */
    private void block(Session s, Packet p, JSONObject j) throws JSONException {
        int target = j.getInt("targetUser");
        boolean known = users.containsKey(target);
        if (known && p.type == PacketType.BLOCK_USER.code) {
            s.user.blocked.add(target);
        } else {
            s.user.blocked.remove(target);
        }
        s.send(out(p.type == PacketType.BLOCK_USER.code ? PacketType.BLOCK_USER : PacketType.UNBLOCK_USER,
                "r", known ? 0 : -2, "targetUser", target));
    }

    private void blockList(Session s, Packet p, JSONObject j) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int id : s.user.blocked) {
            items.add(new JSONObject().put("userId", id));
        }
        List<JSONArray> pages = pages(items);
        int page = Math.max(1, Math.min(j.optInt("page", 1), pages.size()));
        s.send(out(PacketType.LIST_LOCKED_USER, "friends", pages.get(page - 1), "noMore", page == pages.size()));
    }

    // ------------------------------------------------------------------ sync lists

    boolean visible(Msg m, User u) {
        if (m.hiddenFor.contains(u.id)) {
            return false;
        }
        Long cleared = u.clearedUntil.get(m.chatType + "_" + chatOf(m, u.id));
        return cleared == null || m.created / 1000 > cleared / 1000; // to the second: a message that came offline holds its time so
    }

    /** The chat id as the user sees it: the peer for one-to-one, else the group or list id. */
    static int chatOf(Msg m, int userId) {
        return m.chatType == 1 ? (m.sender == userId ? m.to : m.sender) : m.to;
    }

    boolean concerns(Msg m, User u) {
        if (m.chatType == 1) {
            return (m.sender == u.id || m.to == u.id) && (m.broadcast == 0 || m.to == u.id);
        }
        if (m.chatType == 2) {
            return groups.isMember(m.to, u.id);
        }
        return m.sender == u.id;
    }

    /** A stored message as the sync handlers read it. */
    JSONObject item(Msg m) throws JSONException {
        JSONObject o = new JSONObject(m.content.toString());
        o.remove("to");
        o.remove("id");
        o.put("created", m.created).put("modified", m.modified).put("msgId", m.id).put("senderId", m.sender)
                .put("receiverId", m.to).put("serviceType", m.serviceType).put("status", m.status)
                .put("deleted", m.deleted ? 1 : 0).put("chatType", m.chatType);
        if (m.msgType >= 0) {
            o.put("type", m.msgType);
        }
        if (!o.has("from")) {
            o.put("from", m.sender);
        }
        if (m.chatType == 2 && !o.has("group")) {
            o.put("group", m.to);
        }
        if (m.broadcast != 0) {
            o.put("broadcast", m.broadcast);
        }
        return o;
    }

    private void conversations(Session s, Packet p, JSONObject j) throws JSONException {
        long since = j.optLong("lastUpdate", 0);
        Map<String, Msg> last = new LinkedHashMap<String, Msg>();
        Map<String, Integer> unread = new HashMap<String, Integer>();
        for (Msg m : messages) {
            if (concerns(m, s.user) && visible(m, s.user) && m.modified > since) {
                String key = m.chatType + "_" + chatOf(m, s.user.id);
                last.remove(key);
                last.put(key, m);
                if (m.sender != s.user.id && m.status < 3 && m.msgType >= 0) {
                    unread.merge(key, 1, Integer::sum);
                }
            }
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Map.Entry<String, Msg> e : last.entrySet()) {
            Msg m = e.getValue();
            int chatId = chatOf(m, s.user.id);
            String name = m.chatType == 1 ? (users.containsKey(chatId) ? users.get(chatId).fullname : "") : groups.nameOf(m.chatType, chatId);
            JSONObject lastMsg = new JSONObject().put("sender", m.sender).put("status", m.status).put("serviceType", m.serviceType)
                    .put("created", m.created).put("msgType", m.msgType).put("msg", m.content.optString("msg", "")).put("msgId", m.id);
            items.add(0, new JSONObject().put("chatId", chatId).put("type", m.chatType).put("name", name).put("avatar", "")
                    .put("unread", unread.getOrDefault(e.getKey(), 0)).put("modified", m.modified)
                    .put("favorite", s.user.favorites.containsKey(e.getKey()) ? 1 : 0).put("muted", 0).put("lastMsg", lastMsg));
        }
        List<JSONArray> pages = pages(items);
        int page = Math.max(1, Math.min(j.optInt("page", 1), pages.size()));
        s.send(out(PacketType.LIST_MODIFIED_CONVERSATIONS, "page", page, "done", page == pages.size() ? 1 : 0, "list", pages.get(page - 1)));
    }

    /**
     * LIST_MODIFIED_MESSAGES (by "lastUpdate", or by "page" from the newest) and LIST_UNREAD_MESSAGES
     * (what the user has received and not yet read) of one chat.
     */
    private void messageSync(Session s, Packet p, JSONObject j) throws JSONException {
        int type = j.optInt("type", 1);
        int chatId = j.getInt("chatId");
        boolean unreadOnly = p.type == PacketType.LIST_UNREAD_MESSAGES.code;
        long since = j.optLong("lastUpdate", 0);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Msg m : messages) {
            if (concerns(m, s.user) && visible(m, s.user) && m.chatType == type && chatOf(m, s.user.id) == chatId
                    && m.modified > since && (!unreadOnly || (m.sender != s.user.id && m.status < 3))) {
                items.add(0, item(m));
            }
        }
        List<JSONArray> pages = pages(items);
        int page = Math.max(1, Math.min(j.optInt("page", 1), pages.size()));
        s.send(out(unreadOnly ? PacketType.LIST_UNREAD_MESSAGES : PacketType.LIST_MODIFIED_MESSAGES, "page", page,
                "done", page == pages.size() ? 1 : 0, "type", type, "chatId", chatId, "list", pages.get(page - 1)));
    }

    /** The file messages (photo, audio, file, video) of all the user's chats. */
    private void fileSync(Session s, Packet p, JSONObject j) throws JSONException {
        long since = j.optLong("lastUpdate", 0);
        long before = j.optLong("lastCreated", 0);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Msg m : messages) {
            boolean file = m.msgType == 1 || m.msgType == 2 || m.msgType == 8 || m.msgType == 9;
            if (file && m.content.has("url") && concerns(m, s.user) && visible(m, s.user) && m.modified > since
                    && (before <= 0 || m.created < before)) {
                items.add(0, item(m));
            }
        }
        List<JSONArray> pages = pages(items);
        s.send(out(p.type == PacketType.LIST_MODIFIED_FILES.code ? PacketType.LIST_MODIFIED_FILES : PacketType.LIST_MODIFIED_MESSAGES_FILES,
                "done", pages.size() == 1 ? 1 : 0, "list", pages.get(0)));
    }

    // ------------------------------------------------------------------ calls

    /** WEBRTC_CALL_INVITE: relayed to the callee; the caller hears trying, then ringing or why not. */
    private void callInvite(Session s, Packet p, JSONObject j) throws JSONException {
        int to = j.getInt("to");
        Object callId = j.get("callId");
        User callee = users.get(to);
        JSONObject call = new JSONObject().put("callId", callId).put("fromUser", s.user.id).put("toUser", to)
                .put("startOn", System.currentTimeMillis()).put("callTime", 0);
        calls.add(call);
        s.send(out(PacketType.WEBRTC_CALL_STATUS_CHANGE, "status", 100, "callId", callId));
        int refused = !online(to) ? 704 : callee.blocked.contains(s.user.id) ? -3
                : callee.activeCall != 0 ? 600 : 0;
        if (refused != 0) {
            s.send(out(PacketType.WEBRTC_CALL_STATUS_CHANGE, "status", refused, "callId", callId));
            return;
        }
        s.user.activeCall = callId.hashCode();
        callee.activeCall = callId.hashCode();
        toUser(to, out(PacketType.WEBRTC_CALL_INVITE, "from", s.user.id, "callId", callId, "sdp", j.opt("sdp"),
                "mediaType", j.optInt("mediaType", 1)));
        s.send(out(PacketType.WEBRTC_CALL_STATUS_CHANGE, "status", 180, "callId", callId));
    }

    /** WEBRTC_CALL_STATUS_CHANGE: relayed; an answer (200) ends the ringing on the callee's other sessions. */
    private void callStatus(Session s, Packet p, JSONObject j) throws JSONException {
        int to = j.getInt("to");
        int status = j.getInt("status");
        Object callId = j.get("callId");
        toUser(to, out(PacketType.WEBRTC_CALL_STATUS_CHANGE, "status", status, "callId", callId));
        JSONObject call = null;
        for (JSONObject c : calls) {
            if (c.get("callId").toString().equals(callId.toString())) {
                call = c;
            }
        }
        if (status == 200) {
            toUser(s.user.id, s, out(PacketType.WEBRTC_CALL_STATUS_CHANGE_FROM_ME, "callId", callId));
            if (call != null) {
                call.put("answeredOn", System.currentTimeMillis());
            }
        } else if (status >= 600) {
            s.user.activeCall = 0;
            if (users.containsKey(to)) {
                users.get(to).activeCall = 0;
            }
            if (call != null && call.has("answeredOn")) {
                call.put("callTime", System.currentTimeMillis() - call.getLong("answeredOn"));
            }
        }
    }

    /** REPORT_HISTORY_FREE_CALL: the client's own record of a call replaces the server's. */
    private void callReport(Session s, Packet p, JSONObject j) throws JSONException {
        for (JSONObject c : calls) {
            if (c.get("callId").toString().equals(j.opt("callId") + "")) {
                c.put("callTime", j.optLong("callTime", c.getLong("callTime"))).put("startOn", j.optLong("startOn", c.getLong("startOn")));
            }
        }
        s.send(out(PacketType.REPORT_HISTORY_FREE_CALL, "r", 1));
    }

    private void callHistory(Session s, Packet p, JSONObject j) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject c : calls) {
            if (c.getInt("fromUser") == s.user.id || c.getInt("toUser") == s.user.id) {
                JSONObject o = new JSONObject(c.toString());
                o.remove("answeredOn");
                items.add(0, o);
            }
        }
        s.send(out(PacketType.LIST_HISTORY_CALL, "r", 1, "list", pages(items).get(0)));
    }

    // ------------------------------------------------------------------ charging

    /** CHARGING_TOPUP: failed (r 0) unless a test accepted top-ups; then the amount is added. */
    private void topup(Session s, Packet p, JSONObject j) {
        if (topupAccepted) {
            s.user.balance += j.optLong("amount", 0);
        }
        s.send(out(PacketType.CHARGING_TOPUP, "r", topupAccepted ? 1 : 0, "tmpId", j.opt("tmpId")));
    }
}
