package com.ralvono.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.VStackChatMenuFlag;
import com.ralvono.VStackClient;
import com.ralvono.VStackUIOptions;
import com.ralvono.activity.CallFromActivity;
import com.ralvono.activity.ChatActivity;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.util.AppState;
import com.ralvono.util.PreferenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vn.evreria.vstack.VStackModule;

/** Init (with the start: the React Native module's calls), UI options, connect, disconnect and logout (push registration: rtc.PushRegistrationTest). */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @Rule public Harness h = new Harness();

    /** The React Native module initialises the client with the integrator's app id and key, connects through it, starts a call only once connected, and names users. */
    @Test
    public void initThroughTheModule() throws Exception {
        System.setProperty("vstack.appId", Harness.APP_ID);
        System.setProperty("vstack.publicKey", h.server.getPublicKey());
        try {
            ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            context.onResume(host);
            VStackModule module = new VStackModule(context);
            VStackModule.isConnected = false;
            List<Object> answers = new CopyOnWriteArrayList<Object>();
            Callback callback = args -> answers.add(args[0]);
            module.initVStack(callback);
            module.startCall("bob", "Bob", callback);
            module.connect("alice", "pw-alice", "Alice", callback);
            Harness.until(() -> answers.size() == 3);
            assertTrue(VStackModule.isConnected);
            module.startCall("bob", "Bob", callback);
            assertEquals("[Init success, Disconnected from server, Connect success, Start call success]", answers.toString());
            Intent call = Shadows.shadowOf(host).getNextStartedActivity();
            assertEquals(CallFromActivity.class.getName(), call.getComponent().getClassName());
            assertEquals("bob", call.getStringExtra("azStackUserId"));
            Harness.Client bob = h.peer("bob"); // the module names the users it is asked about
            bob.sendText(AppState.currentUserId, 7, "hi");
            Harness.until(() -> AppState.contactDao.getContact(bob.id) != null && "name_bob".equals(AppState.contactDao.getContact(bob.id).getPinyin()));
        } finally {
            System.clearProperty("vstack.appId");
            System.clearProperty("vstack.publicKey");
        }
    }

    /** The chat menu shows the items the app's UI options enable, and hides the call when asked; a text row takes their text size and colour. */
    @Test
    public void chatMenuFromTheUiOptions() throws Exception {
        VStackUIOptions options = VStackUIOptions.getInstance(RuntimeEnvironment.getApplication());
        options.enableChatMenu(new int[] {VStackChatMenuFlag.FLAG_SHOW_VIEW_INFO_PRIVATE_CHAT, VStackChatMenuFlag.FLAG_HIDE_CALL_PRIVATE_CHAT});
        options.setTextChatSize(24);
        options.setTextChatSendColor(0xff0000aa);
        h.connect("alice");
        h.peer("bob");
        h.client.startChat(RuntimeEnvironment.getApplication(), "bob", "Bob", "");
        ChatActivity chat = Harness.open(ChatActivity.class);
        Menu menu = Shadows.shadowOf(chat).getOptionsMenu();
        assertTrue(menu.findItem(R.id.azstack_menu_info).isVisible());
        assertFalse(menu.findItem(R.id.azstack_menu_call).isVisible());
        assertFalse(menu.findItem(R.id.azstack_mute_notification).isVisible());
        assertFalse(menu.findItem(R.id.azstack_menu_videocall).isVisible());

        ListView list = chat.findViewById(R.id.lv_message);
        Harness.until(() -> list.getAdapter() != null);
        ((EditText) chat.findViewById(R.id.et_chat)).setText("big");
        chat.findViewById(R.id.btn_send).performClick();
        Harness.until(() -> Harness.lists(list, "big"));
        TextView text = list.getAdapter().getView(Harness.position(list, "big"), null, list).findViewById(R.id.tv_message);
        assertEquals(24 * chat.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        assertEquals(0xff0000aa, text.getCurrentTextColor());
    }

    /** Connect logs in, stores the own contact and the session, and the listener hears it. */
    @Test
    public void connectAndAuthenticate() throws Exception {
        int me = h.connect("alice");
        assertTrue(h.client.isAuthenticated());
        assertEquals("Name alice", AppState.contactDao.getContact(me).getPinyin());
        assertTrue(PreferenceUtil.getInt("com.azstack.session_id", 0) > 0);
    }

    /** A token made with another public key is refused: the listener hears the error and nothing is stored. */
    @Test
    public void aWrongKeyIsRefused() throws Exception {
        VStackClient.newInstance(RuntimeEnvironment.getApplication(), Harness.APP_ID, Harness.otherKey());
        h.client.connect("mallory", "pw", "Mallory");
        Harness.until(() -> h.count("error") > 0);
        assertTrue(h.connection.toString(), h.connection.contains("error r=-10-message=" + RuntimeEnvironment.getApplication().getString(R.string.azstack_authen_error_token)));
        assertFalse(h.client.isAuthenticated());
        assertEquals(0, PreferenceUtil.getInt("com.azstack.userid", 0));
    }

    /** When the connection drops, the client reconnects by itself and the server resumes the stored session. */
    @Test
    public void aReconnectResumesTheSession() throws Exception {
        h.connect("alice");
        int session = PreferenceUtil.getInt("com.azstack.session_id", 0);
        SessionManager.connection.socket.close();
        Harness.until(() -> h.count("connected") == 2 && h.client.isAuthenticated());
        assertEquals(session, PreferenceUtil.getInt("com.azstack.session_id", 0));
    }

    /** Disconnect closes the session for good: the listener hears it and no reconnect follows. */
    @Test
    public void disconnect() throws Exception {
        h.connect("alice");
        h.client.disconnect();
        Harness.until(() -> h.count("disconnected") > 0 && !h.client.isConnected());
        Thread.sleep(1500);
        assertEquals(1, h.count("connected"));
        assertFalse(h.client.isAuthenticated());
    }

    /** Logout closes the session and wipes the stored rows and the preferences. */
    @Test
    public void logoutWipesTheStores() throws Exception {
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        bob.sendText(me, 7, "hello");
        Harness.until(() -> AppState.messageDao.getConversation(bob.id, 1) != null);
        VStackClient.logout();
        // The preferences are the last thing logout wipes.
        Harness.until(() -> h.count("disconnected") > 0 && AppState.prefs.getAll().isEmpty());
        assertNull(AppState.contactDao.getContact(me));
        assertEquals(0, DatabaseUtils.queryNumEntries(AppState.messageDao.getReadableDatabase(), "messages"));
        assertEquals(0, DatabaseUtils.queryNumEntries(AppState.messageDao.getReadableDatabase(), "conversations_v2"));
        assertFalse(h.client.isAuthenticated());
    }
}
