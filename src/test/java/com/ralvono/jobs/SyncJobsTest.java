/*
 * Robolectric tests for the conversation list screen, the host's conversation and message sync
 * listeners, incremental and paged conversation sync, and the files fragment, all fed by the
 * Harness server. Several tests log a peer in as "alice" before the app connects, so a message is
 * already on the server and must arrive through the sync at login. Registering a sync listener is
 * itself followed by a sync; the tests count listener calls to tell one sync from the next.
 */
package com.ralvono.jobs;

import static com.ralvono.Harness.lists;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.VStackConversation;
import com.ralvono.VStackMessage;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.ConversationActivity;
import com.ralvono.activity.FileDetailActivity;
import com.ralvono.fragment.VStackFileFragment;
import com.ralvono.listener.VStackSyncMessageListener;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The conversation list, the sync API and the files screen, from the server's lists. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    @Rule public Harness h = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A chat that came while the user was away is synced at login, listed, and a tap opens it. */
    @Test
    public void conversationList() throws Exception {
        // A peer logged in as alice stands in for the user while away. Waiting for its
        // HAVE_MESSAGE shows the server holds bob's text before the app client connects.
        Harness.Client bob = h.peer("bob");
        Harness.Client away = h.peer("alice");
        bob.sendText(away.id, 7, "while you were away");
        away.next(PacketType.HAVE_MESSAGE);
        h.connect("alice");

        h.client.viewChatHistory(app);
        // viewChatHistory starts the list from the application context, so the intent is read from
        // the application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.lv_chat);
        Harness.until(() -> lists(list, "while you were away"));
        // Row 0 is bob's conversation, so the tap must open ChatActivity with bob's id as the
        // userId extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.id, chat.getIntExtra("userId", 0));
    }

    /** The host's listeners hear the synced conversations, then the messages of one. */
    @Test
    public void syncListeners() throws Exception {
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        bob.sendText(me, 7, "hello");
        // The wait ends once bob's text is stored as a conversation, so the sync below has
        // something to report.
        Harness.until(() -> AppState.messageDao.getConversation(bob.id, 1) != null);

        List<VStackConversation> heard = new CopyOnWriteArrayList<>();
        h.client.syncConversationListener(heard::addAll);
        Harness.until(() -> !heard.isEmpty());
        List<VStackMessage> messages = new CopyOnWriteArrayList<>();
        // The message sync is asked by the stored conversation's type, not by bob's id.
        h.client.syncMessageListener(AppState.messageDao.getConversation(bob.id, 1).type, new VStackSyncMessageListener() {
            public void onUpdateMessages(int type, List<VStackMessage> m) { messages.addAll(m); }
            public void onSyncMessagesComplete(int type) { }
        });
        Harness.until(() -> !messages.isEmpty());
        assertEquals("hello", messages.get(0).getText());
        // Page 0 of each getter reads what the syncs stored: one conversation, whose first message
        // is bob's text.
        assertEquals("hello", h.client.getListAzStackMessage(AppState.messageDao.getConversation(bob.id, 1).type, 0).get(0).getText());
        assertEquals(1, h.client.getListAzStackConversation(0).size());
    }

    /** The next conversation sync asks only for what changed since the last one. */
    @Test
    public void syncContinuesFromTheLastTime() throws Exception {
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        bob.sendText(me, 7, "hello");
        // Waiting for bob's delivery report settles the first message before the first sync, which
        // must hear exactly one conversation.
        bob.next(PacketType.MESSAGE_REPORT);
        List<VStackConversation> heard = new CopyOnWriteArrayList<>();
        h.client.syncConversationListener(heard::addAll);
        Harness.until(() -> heard.size() == 1);

        Harness.Client carol = h.peer("carol");
        carol.sendText(me, 8, "hi");
        Harness.until(() -> AppState.messageDao.getConversation(carol.id, 1) != null);
        heard.clear();
        h.client.getConversations();
        Harness.until(() -> !heard.isEmpty());
        // The sleep and empty wait give a late second batch time to land; a count of one means
        // only carol's conversation was sent, not bob's again.
        Thread.sleep(300);
        Harness.until(() -> true);
        assertEquals(1, heard.size());
    }

    /** A conversation deleted from the list is deleted on the server too: a full sync does not bring it back, though its message came while the user was away. */
    @Test
    public void aDeletedConversationStaysDeleted() throws Exception {
        Harness.Client bob = h.peer("bob");
        Harness.Client away = h.peer("alice");
        bob.sendText(away.id, 7, "hello");
        away.next(PacketType.HAVE_MESSAGE);
        h.connect("alice");
        ListView list = Robolectric.buildActivity(ConversationActivity.class).setup().get().findViewById(R.id.lv_chat);
        Harness.until(() -> lists(list, "hello"));
        // A long press on row 0 opens the item dialog, whose delete view asks for confirmation
        // before the conversation is removed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.v_delete).performClick();
        Harness.confirm();
        Harness.until(() -> AppState.messageDao.getConversation(bob.id, 1) == null);

        AtomicInteger syncs = new AtomicInteger();
        h.client.syncConversationListener(c -> syncs.incrementAndGet());
        // The first sync follows registration; page 1 forces a second, full sync, after which
        // bob's conversation must still be absent.
        Harness.until(() -> syncs.get() == 1);
        h.client.getConversationsPage(1);
        Harness.until(() -> syncs.get() == 2);
        assertNull(AppState.messageDao.getConversation(bob.id, 1));
    }

    /** A file sent in a chat reaches the files screen by the file sync; a tap opens its detail. */
    @Test
    public void filesScreen() throws Exception {
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        // The packet carries the file's URL, length, name and sender as key/value pairs, as a file
        // message from bob.
        bob.send(PacketType.MESSAGE_FILE_URL, "to", me, "id", 9, "type", 8, "url", "http://127.0.0.1/files/1/report.pdf",
                "fileLength", 100, "duration", 0, "fileName", "report.pdf", "msgSenderId", bob.id);
        Harness.until(() -> AppState.messageDao.getConversation(bob.id, 1) != null);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its list view can be looked up on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VStackFileFragment()).commitNow();
        ListView list = host.findViewById(R.id.lv_file_all);
        h.client.getFiles();
        Harness.until(() -> lists(list, "report.pdf"));
        // A tap on the listed file must start FileDetailActivity from the host activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(FileDetailActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
