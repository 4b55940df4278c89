package com.ralvono;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.database.dao.UserDatabase;
import com.ralvono.database.model.Conversation;
import com.ralvono.exception.VStackException;
import com.ralvono.extralibs.draw.DrawResult;
import com.ralvono.listener.VStackConnectListener;
import com.ralvono.listener.VStackUserListener;
import com.ralvono.net.connection.PacketHandlerBase;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.connection.SocketThread;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.server.ChatServer;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.ServerList;
import com.ralvono.util.UserInfoWaitQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import javax.crypto.Cipher;

/**
 * Shared test harness, as a rule ({@code @Rule public Harness h = new Harness();}): a fresh stand-in
 * server per test on an ephemeral port, the client pointed at it and created by newInstance with the
 * server's app id and public key (and {@link #options}); {@link #connect} logs the client in as a user, {@link #peer} logs
 * in a raw second user, {@link #until} runs the main looper until a condition holds, {@link #shows} and
 * {@link #lists} find the text a screen shows. After each test
 * the client is logged out as the program's own logout does and the process-wide singletons that
 * newInstance sets up once are dropped, so the next test's newInstance builds them afresh.
 */
public class Harness extends ExternalResource {
    public static final String APP_ID = "app-1";
    public ChatServer server;
    public VStackClient client;
    /** The options given to newInstance; a test may set them before it connects. */
    public final VStackOptions options = new VStackOptions();
    /** What the connect listener heard, in order: "connected", "disconnected", "error ...". */
    public final List<String> connection = new CopyOnWriteArrayList<String>();
    /** The conversations whose last synced page has reached the screens. */
    private final List<Integer> synced = new CopyOnWriteArrayList<Integer>();

    public final VStackConnectListener recorder = new VStackConnectListener() {
        public void onConnectionConnected(VStackClient c) { connection.add("connected"); }
        public void onConnectionDisconnected(VStackClient c) { connection.add("disconnected"); }
        public void onConnectionError(VStackClient c, VStackException e) { connection.add("error " + e.getMessage()); }
    };

    /** The host app's user directory, as VStackModule's: each asked user is named "Name " + user id. */
    public final VStackUserListener host = new VStackUserListener() {
        public void getUserInfo(List<String> ids, int purpose) {
            JSONArray users = new JSONArray();
            for (String id : ids) {
                users.put(new JSONObject(java.util.Map.of("vStackUserId", id, "name", "Name " + id)));
            }
            client.getUserInfoComplete(users, purpose);
        }
        public void viewUserInfo(String id) { }
        public JSONArray getListFriend() { return new JSONArray(); }
    };

    @Override
    protected void before() throws Exception {
        if (VStackClient.getInstance() != null) {
            try {
                logout(); // what a test without this harness left behind
            } catch (RuntimeException ignored) {
            }
        }
        reset();
        server = new ChatServer(APP_ID).start(0);
        ServerList.setServer("127.0.0.1", server.getPort());
        client = VStackClient.newInstance(RuntimeEnvironment.getApplication(), APP_ID, server.getPublicKey(), options);
        client.setUseSsl(false);
        client.registerConnectionListenter(recorder);
        client.registerUserListener(host);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (i.getIntExtra("done", 0) == 1) {
                    synced.add(i.getIntExtra("conversationId", 0));
                }
            }
        }, new IntentFilter(NotificationAction.UPDATE_ONE_PAGE_MESSAGE.key));
    }

    /** The last synced page of the one-to-one chat with peer has reached the open screens. */
    public boolean synced(int peer) {
        Conversation c = AppState.messageDao.getConversation(peer, 1);
        return c != null && synced.contains(c.type);
    }

    @Override
    protected void after() {
        logout();
        try {
            server.stop();
        } catch (Exception ignored) {
        }
        reset();
    }

    /** The program's own logout, then waits for the connection threads to end. */
    private static void logout() {
        AzStackUtils.logout();
        for (SocketThread t : new SocketThread[] {SessionManager.connection, SessionManager.initialConnection}) {
            try {
                if (t != null) {
                    t.join(5000);
                }
            } catch (InterruptedException ignored) {
            }
        }
        PacketSender.getInstance().deferredQueue.clear();
    }

    /**
     * Drops what the first newInstance creates once per process and the broadcast manager bound to
     * the last application. The databases stay open: a chat screen's presence timer, which outlives
     * its test, still reads them through AppState.
     */
    private static void reset() {
        set(VStackClient.class, "azStackClient", null);
        set(MessageDatabase.class, "instance", null);
        set(UserDatabase.class, "instance", null);
        set(VStackUIOptions.class, "azUI", null);
        set(LocalBroadcastManager.class, "mInstance", null);
        AppState.currentUserId = 0;
        AppState.chatScreenVisible = false;
        AppState.currentUsername = null;
        AppState.inCall = false;
        VStackOptions.CODE_TYPE = 0; // a group chat screen left open sets 1 until it is destroyed
        UserInfoWaitQueue.clearAll(); // the next server hands out the same user and group ids, whose old queues would swallow the new requests
    }

    private static void set(Class<?> c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Connects the client as user (credentials "pw-" + user, name "Name " + user) and returns its user id. */
    public int connect(String user) throws Exception {
        int before = count("connected");
        client.connect(user, "pw-" + user, "Name " + user);
        until(() -> count("connected") > before);
        return AppState.currentUserId;
    }

    public int count(String event) {
        int n = 0;
        for (String e : connection) {
            if (e.startsWith(event)) {
                n++;
            }
        }
        return n;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void until(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (c.holds()) {
                return;
            }
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until it and the background tasks (AsyncTask's pool) are idle: a screen's loads have landed. */
    public static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] idlePolls = {0};
        // Idle on two polls in a row: a worker that has just taken a task off the queue counts as active only once it runs it.
        until(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            idlePolls[0] = idle ? idlePolls[0] + 1 : 0;
            return idlePolls[0] == 2;
        });
    }

    /**
     * Opens the screen the program last started (its intent taken from the application), through
     * onResume. The background work its onCreate starts runs only after onResume, as on a device
     * where the server answers later than the screen comes up: here the server answers at once and
     * the reply would otherwise reach the screen before it registers its receivers.
     */
    public static <T extends Activity> T open(Class<T> type) {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            T screen = Robolectric.buildActivity(type, intent).setup().get();
            background.runAll();
            return screen;
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    /** The view, or one inside it, shows text. */
    public static boolean shows(View v, String text) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The position of the first list row showing text, or -1. */
    public static int position(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    /** A row of the list shows text. */
    public static boolean lists(ListView list, String text) {
        return position(list, text) >= 0;
    }

    /** Presses the latest dialog's positive button (a support AlertDialog's click goes through the main looper). */
    public static void confirm() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            d.findViewById(R.id.btn_positive).performClick();
        }
        until(() -> true);
    }

    /** A raw second user, logged in; its id in {@link Client#id}. */
    public Client peer(String user) throws Exception {
        Client c = login(server, user, server.getPublicKey());
        Packet auth = c.next(PacketType.AUTHENTICATION);
        assertEquals(1, auth.getInt("resultCode").intValue());
        c.id = auth.getInt("userId");
        return c;
    }

    /** A raw connection to the server: the packets it receives, in order. */
    public static class Client extends PacketHandlerBase {
        public final CountDownLatch connected = new CountDownLatch(1);
        public final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();
        public SocketThread socket;
        public int id;

        @Override protected void onPacket(Packet p, SocketThread socket) { packets.add(p); }
        @Override protected void onConnected() { connected.countDown(); }
        @Override protected void onDisconnected() { }

        /** The next packet of this type (others are skipped), parsed. */
        public Packet next(PacketType type) throws InterruptedException {
            for (Packet p = packets.poll(5, SECONDS); p != null; p = packets.poll(5, SECONDS)) {
                if (p.type == type.code) {
                    p.parse();
                    return p;
                }
            }
            throw new AssertionError("no " + type);
        }

        /** As next, running the main looper while it waits (for packets sent from it, as after an upload). */
        public Packet await(PacketType type) throws Exception {
            until(() -> packets.stream().anyMatch(p -> p.type == type.code));
            return next(type);
        }

        /** A one-to-one text as AzStackUtils.createMessagePacket builds it: msgId, recipient, UTF-8 text. */
        public void sendText(int to, int msgId, String text) {
            byte[] t = text.getBytes(StandardCharsets.UTF_8);
            Packet p = new Packet(PacketType.MESSAGE);
            p.setData(ByteBuffer.allocate(8 + t.length).putInt(msgId).putInt(to).put(t).array());
            socket.sendPacket(p);
        }

        /** A JSON packet from key, value pairs. */
        public void send(PacketType type, Object... kv) {
            Packet p = new Packet(type);
            for (int i = 0; i < kv.length; i += 2) {
                p.put((String) kv[i], kv[i + 1]);
            }
            socket.sendPacket(p);
        }
    }

    /** GET_NONCE, then AUTHENTICATION_2_STEP with the token encrypted as SessionManager does; the AUTHENTICATION reply follows. */
    public static Client login(ChatServer server, String user, String publicKey) throws Exception {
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
        auth.put("appId", APP_ID);
        auth.put("platform", 1);
        c.socket.sendPacket(auth);
        return c;
    }

    /** An 8x6 picture, handed back as the drawing screen hands back its result (under "image"). */
    public static Intent drawing() throws Exception {
        DrawResult d = new DrawResult();
        d.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drawing.png").getPath();
        d.name = "drawing";
        try (FileOutputStream out = new FileOutputStream(d.path)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().putExtra("image", d);
    }

    /** A public key that is not the server's. */
    public static String otherKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return android.util.Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), android.util.Base64.NO_WRAP);
    }
}
