package com.ralvono.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.RegistrationIntentService;
import com.ralvono.VStackClient;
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

/** J1–J5: init, connect, disconnect and logout, push registration. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @Rule public Harness h = new Harness();

    /** J3: connect logs in, stores the own contact and the session, and the listener hears it. */
    @Test
    public void connectAndAuthenticate() throws Exception {
        int me = h.connect("alice");
        assertTrue(h.client.isAuthenticated());
        assertEquals("Name alice", AppState.messageDao.getContact(me).getPinyin());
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

    /** J4: disconnect closes the session for good: the listener hears it and no reconnect follows. */
    @Test
    public void disconnect() throws Exception {
        h.connect("alice");
        h.client.disconnect();
        Harness.until(() -> h.count("disconnected") > 0 && !h.client.isConnected());
        Thread.sleep(1500);
        assertEquals(1, h.count("connected"));
        assertFalse(h.client.isAuthenticated());
    }

    /** J4: logout closes the session and wipes the stored rows and the preferences. */
    @Test
    public void logoutWipesTheStores() throws Exception {
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        bob.sendText(me, 7, "hello");
        Harness.until(() -> AppState.contactDao.getConversation(bob.id, 1) != null);
        VStackClient.logout();
        Harness.until(() -> h.count("disconnected") > 0 && AppState.messageDao.getContact(me) == null);
        assertEquals(0, DatabaseUtils.queryNumEntries(AppState.contactDao.getReadableDatabase(), "messages"));
        assertEquals(0, DatabaseUtils.queryNumEntries(AppState.contactDao.getReadableDatabase(), "conversations_v2"));
        assertTrue(AppState.prefs.getAll().isEmpty());
        assertFalse(h.client.isAuthenticated());
    }

    /** J5: with a messaging sender id in the options, login starts the registration, and the server's answer marks it done. */
    @Test
    public void pushRegistration() throws Exception {
        h.options.setGoogleCloudMessagingId("sender-1");
        h.connect("alice");
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        Harness.until(() -> h.client.isGcmRegistered());
        assertTrue(PreferenceUtil.getString("com.azstack.gcm.token", "").startsWith("sender-1:GCM:"));
    }
}
