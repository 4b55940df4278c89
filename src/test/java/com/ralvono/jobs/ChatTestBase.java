package com.ralvono.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.activity.ChatActivity;
import com.ralvono.database.model.IMMessage;
import com.ralvono.fragment.VStackChatFragment;
import com.ralvono.net.packet.Packet;
import com.ralvono.util.AppState;

import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** What the one-to-one chat job tests share: alice on the SDK, bob as a raw peer, alice's chat screen with bob. */
abstract class ChatTestBase {
    @Rule public Harness h = new Harness();
    final Application app = RuntimeEnvironment.getApplication();

    /** A host app's screen holding the chat fragment, as startChat(..., hostClass) expects. */
    public static class ChatHost extends AppCompatActivity {
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VStackChatFragment()).commitNow();
        }
    }

    int me;
    Harness.Client bob;

    /** alice connected, bob online, alice's chat with bob opened through startChat and bound to him. */
    ChatActivity openChat() throws Exception {
        return openChat(ChatActivity.class);
    }

    /** The same, in the screen given: ChatActivity, or a host's screen holding the chat fragment. */
    <T extends Activity> T openChat(Class<T> screen) throws Exception {
        me = h.connect("alice");
        bob = h.peer("bob");
        if (screen == ChatActivity.class) {
            VStackClient.getInstance().startChat(app, "bob", "Bob", null);
        } else {
            VStackClient.getInstance().startChat(app, "bob", "Bob", null, screen);
        }
        T chat = Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup().get();
        Harness.until(() -> AppState.contactDao.getContact(bob.id) != null && list(chat).getAdapter() != null);
        return chat;
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.lv_message);
    }

    /** The list row showing text, or null. */
    static View row(ListView list, String text) {
        int i = Harness.position(list, text);
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    /** The row's status icon, or 0 while the row is not listed yet. */
    static int statusIcon(View row) {
        return row == null ? 0 : shadowOf(((android.widget.ImageView) row.findViewById(R.id.im_status_sent)).getDrawable()).getCreatedFromResId();
    }

    static String text(Packet p) {
        return new String(p.data, 16, p.data.length - 16, StandardCharsets.UTF_8);
    }

    static IMMessage stored(int peer, String content) {
        for (IMMessage m : AppState.messageDao.getMessages(peer, 1)) {
            if (content.equals(m.content)) {
                return m;
            }
        }
        return null;
    }

}
