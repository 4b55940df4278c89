package vn.evreria.vstack;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ralvono.Harness;
import com.ralvono.activity.CallFromActivity;
import com.ralvono.util.AppState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;

/** Issue 12, the start: initVStack, connect and startCall as React Native calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VStackModuleTest {
    @Rule public Harness h = new Harness();
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final Callback callback = args -> answers.add(args[0]);

    @After
    public void clearSettings() {
        System.clearProperty("vstack.appId");
        System.clearProperty("vstack.publicKey");
    }

    @Test
    public void initConnectAndStartCallOpenTheCallScreen() throws Exception {
        System.setProperty("vstack.appId", Harness.APP_ID);
        System.setProperty("vstack.publicKey", h.server.getPublicKey());
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        context.onResume(host);
        VStackModule module = new VStackModule(context);
        VStackModule.isConnected = false;
        AppState.isUploading = false;

        module.initVStack(callback);
        assertEquals("Init success", answers.poll());
        module.startCall("bob", "Bob", callback);
        assertEquals("Disconnected from server", answers.poll());

        module.connect("alice", "pw-alice", "Alice", callback);
        assertEquals("Connect success", answers.poll(10, SECONDS));
        module.startCall("bob", "Bob", callback);
        assertEquals("Start call success", answers.poll());
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(CallFromActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("bob", call.getStringExtra("azStackUserId"));
    }
}
