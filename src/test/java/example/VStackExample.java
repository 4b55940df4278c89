package example;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ralvono.VStackClient;
import com.ralvono.server.ChatServer;
import com.ralvono.util.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.CountDownLatch;

import vn.evreria.vstack.VStackModule;

/**
 * The start (README "Start"): does React Native's part and no more, with Robolectric as Android's
 * host, against the stand-in chat server started here on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class VStackExample {
    @Test
    public void start() throws Exception {
        ChatServer server = new ChatServer(ChatServer.DEFAULT_APP_ID).start(0);
        // The integrator's settings: the server's app id and public key, and where it listens.
        System.setProperty("vstack.appId", ChatServer.DEFAULT_APP_ID);
        System.setProperty("vstack.publicKey", server.getPublicKey());
        ServerList.setServer("127.0.0.1", server.getPort());

        // Android's host: the device lets the app record audio and play its tones.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // React Native's part: the context on the application, the module, the resumed host activity.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        context.onResume(host);
        VStackModule module = new VStackModule(context);

        module.initVStack(answer("initVStack", null));
        VStackClient.getInstance().setUseSsl(false); // the stand-in server speaks plain TCP
        CountDownLatch connected = new CountDownLatch(1);
        module.connect("alice", "alice-credentials", "Alice", answer("connect", connected));
        connected.await(15, SECONDS);
        module.startCall("bob", "Bob", answer("startCall", null));

        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent != null) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Call screen opened: " + screen.getClass().getSimpleName());
        }
        server.stop();
    }

    private static Callback answer(String method, CountDownLatch done) {
        return args -> {
            System.out.println(method + ": " + args[0]);
            if (done != null) {
                done.countDown();
            }
        };
    }
}
