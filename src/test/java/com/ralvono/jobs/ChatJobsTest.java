package com.ralvono.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.ForwardActivity;
import com.ralvono.database.model.Conversation;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;

/** A one-to-one chat between the SDK (alice) and a raw peer (bob) through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatTestBase {
    /** The chat opens on bob; a text typed and sent, and one sent through VStackClient, reach bob; bob's reply is stored and listed. */
    @Test
    public void openChatAndExchangeTexts() throws Exception {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.et_chat)).setText("hello bob");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("hello bob", text(bob.next(PacketType.HAVE_MESSAGE)));
        Harness.until(() -> stored(bob.id, "hello bob") != null && stored(bob.id, "hello bob").duration == 2);
        Harness.until(() -> statusIcon(row(list(chat), "hello bob")) == R.drawable.azstack_message_sent);

        VStackClient.getInstance().sendTextToUser("bob", "and through the API");
        assertEquals("and through the API", text(bob.next(PacketType.HAVE_MESSAGE)));

        bob.sendText(me, 77, "hi alice");
        Harness.until(() -> row(list(chat), "hi alice") != null);
        assertNotNull(stored(bob.id, "hi alice"));
        ByteBuffer report = ByteBuffer.wrap(bob.next(PacketType.MESSAGE_REPORT).data);
        assertEquals(77, report.getInt());
    }

    /** The selection bar of the chat (long press on the bubble of the row showing text), then one of its menu items. */
    static void menu(ChatActivity chat, String text, int item) throws Exception {
        menu(chat, row(list(chat), text).findViewById(R.id.v_content), item);
    }

    static void menu(ChatActivity chat, View pressed, int item) throws Exception {
        pressed.performLongClick();
        java.lang.reflect.Field f = ChatActivity.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        ((android.support.v7.view.ActionMode) f.get(chat)).getMenu().performIdentifierAction(item, 0);
        Harness.until(() -> true);
    }

    /**
     * Bob's delivery report turns alice's row to delivered; opening the chat by bob's app id on
     * his unread text reports it seen and clears its count, while kai's chat, left open below, keeps
     * kai's unread texts, also one that comes while bob's chat is in front.
     */
    @Test
    public void deliveredAndSeen() throws Exception {
        me = h.connect("alice");
        bob = h.peer("bob");
        Harness.Client kai = h.peer("kai");
        Harness.Client alice2 = Harness.login(h.server, "alice", h.server.getPublicKey());
        VStackClient.getInstance().sendTextToUser("kai", "hi kai");
        kai.next(PacketType.HAVE_MESSAGE);
        VStackClient.getInstance().startChat(app, "kai", "Kai", null);
        ActivityController<ChatActivity> below = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Harness.until(() -> h.synced(kai.id));
        Harness.settle();
        below.pause();
        kai.sendText(me, 6, "unread");
        bob.sendText(me, 5, "are you there");
        bob.next(PacketType.MESSAGE_REPORT);
        Harness.until(() -> AppState.messageDao.getUnreadCount() == 2);
        VStackClient.getInstance().startChat(app, "bob", "Bob", null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Harness.until(() -> row(list(chat), "are you there") != null);
        Packet seen = alice2.await(PacketType.SEEN_MESSAGES);
        assertEquals(bob.id, seen.getInt("chatId").intValue());
        Harness.until(() -> AppState.messageDao.getUnreadCount() == 1);

        ((EditText) chat.findViewById(R.id.et_chat)).setText("yes");
        chat.findViewById(R.id.btn_send).performClick();
        ByteBuffer in = ByteBuffer.wrap(bob.next(PacketType.HAVE_MESSAGE).data);
        int id = in.getInt();
        bob.socket.sendPacket(report(id, me));
        Harness.until(() -> stored(bob.id, "yes").duration == 3);
        Harness.until(() -> statusIcon(row(list(chat), "yes")) == R.drawable.azstack_message_delivered);
        assertEquals(1, AppState.messageDao.getUnreadCount());
        for (Packet p : alice2.packets) {
            if (p.type == PacketType.SEEN_MESSAGES.code) {
                p.parse();
                assertEquals(bob.id, p.getInt("chatId").intValue());
            }
        }
        kai.sendText(me, 7, "while bob's chat is in front");
        Harness.until(() -> AppState.messageDao.getUnreadCount() == 2);
        Harness.settle();
        assertEquals(2, AppState.messageDao.getUnreadCount());
    }

    /** Chat and texts in the host app's own screen: startChat with a host class opens the chat fragment on bob, and texts go both ways. */
    @Test
    public void chatFragmentInTheHostsScreen() throws Exception {
        ChatHost host = openChat(ChatHost.class);
        ((EditText) host.findViewById(R.id.et_chat)).setText("from the fragment");
        host.findViewById(R.id.btn_send).performClick();
        assertEquals("from the fragment", text(bob.await(PacketType.HAVE_MESSAGE)));
        Harness.until(() -> statusIcon(row(list(host), "from the fragment")) == R.drawable.azstack_message_sent);
        bob.sendText(me, 78, "got it");
        Harness.until(() -> row(list(host), "got it") != null && stored(bob.id, "got it") != null);
    }

    static Packet report(int msgId, int sender) {
        Packet p = new Packet(PacketType.MESSAGE_REPORT);
        p.setData(ByteBuffer.allocate(8).putInt(msgId).putInt(sender).array());
        return p;
    }

    /** Typing in the chat fragment tells bob; bob typing shows the typing line there and in the chat screen. */
    @Test
    public void typing() throws Exception {
        ChatHost host = openChat(ChatHost.class);
        ((EditText) host.findViewById(R.id.et_chat)).setText("h");
        assertEquals(me, bob.next(PacketType.TYPING).getInt("from").intValue());
        bob.send(PacketType.TYPING, "to", me);
        Harness.until(() -> host.findViewById(R.id.v_typing).getVisibility() == View.VISIBLE);
        VStackClient.getInstance().startChat(app, "bob", "Bob", null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Harness.settle();
        bob.send(PacketType.TYPING, "to", me);
        Harness.until(() -> chat.findViewById(R.id.v_typing).getVisibility() == View.VISIBLE);
    }

    /** Copy puts the text on the clipboard; delete removes the row here and on the server, which tells alice's other session; a delete there removes the row here. */
    @Test
    public void copyAndDelete() throws Exception {
        ChatActivity chat = openChat();
        Harness.Client alice2 = Harness.login(h.server, "alice", h.server.getPublicKey());
        bob.sendText(me, 9, "secret");
        Harness.until(() -> row(list(chat), "secret") != null);
        menu(chat, "secret", R.id.azstack_menu_copy);
        assertEquals("secret", ((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        menu(chat, "secret", R.id.azstack_menu_delete);
        Harness.confirm();
        Harness.until(() -> row(list(chat), "secret") == null && stored(bob.id, "secret") == null);
        assertEquals(9, alice2.next(PacketType.MESSAGE_FROM_ME_JSON).getInt("msgId").intValue());
        Harness.until(() -> AppState.messageDao.getPackets().isEmpty());

        bob.sendText(me, 10, "stale");
        Harness.until(() -> row(list(chat), "stale") != null);
        alice2.send(PacketType.DELETE_CLOUD_MESSAGE, "chatId", bob.id, "msgId", 10, "type", 1, "senderId", bob.id);
        Harness.until(() -> row(list(chat), "stale") == null && stored(bob.id, "stale") == null);
    }

    /** Alice recalls her text: bob is told and alice's copy goes; bob recalls his: alice's copy becomes the deleted notice. */
    @Test
    public void recall() throws Exception {
        ChatActivity chat = openChat();
        bob.sendText(me, 12, "never mind");
        Harness.until(() -> row(list(chat), "never mind") != null);
        ((EditText) chat.findViewById(R.id.et_chat)).setText("oops");
        chat.findViewById(R.id.btn_send).performClick();
        int id = ByteBuffer.wrap(bob.next(PacketType.HAVE_MESSAGE).data).getInt();
        Harness.until(() -> stored(bob.id, "oops").duration == 2);
        menu(chat, "oops", R.id.azstack_menu_cancel);
        Harness.confirm();
        assertEquals(id, bob.next(PacketType.DELETE_MESSAGE).getInt("id").intValue());
        Harness.until(() -> stored(bob.id, "oops") == null && row(list(chat), "oops") == null);

        bob.send(PacketType.DELETE_MESSAGE, "to", me, "id", 12, "chatId", me, "type", 1);
        String deleted = app.getString(R.string.azstack_msg_deleted_text);
        Harness.until(() -> stored(bob.id, deleted) != null && row(list(chat), deleted) != null && row(list(chat), "never mind") == null);
    }

    /** Bob's sticker is forwarded from the selection bar through ForwardActivity to carol's conversation and reaches carol. */
    @Test
    public void forward() throws Exception {
        ChatActivity chat = openChat();
        Harness.Client carol = h.peer("carol");
        carol.sendText(me, 3, "hi from carol");
        Harness.until(() -> AppState.messageDao.getConversation(carol.id, 1) != null);
        bob.send(PacketType.MESSAGE_STICKER, "to", me, "id", 31, "catId", 1, "imgName", "007.png", "width", 0, "height", 0, "url", "");
        Harness.until(() -> MessageKindsTest.rowOfType(list(chat), 10) >= 0);
        menu(chat, list(chat).getAdapter().getView(MessageKindsTest.rowOfType(list(chat), 10), null, list(chat)), R.id.azstack_menu_forward);
        ForwardActivity pick = Robolectric.buildActivity(ForwardActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView conversations = pick.findViewById(R.id.lv_chat);
        Harness.until(() -> conversations.getAdapter() != null && conversations.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            if (((Conversation) conversations.getAdapter().getItem(i)).peerId == carol.id) {
                conversations.performItemClick(conversations.getAdapter().getView(i, null, conversations), i, i);
            }
        }
        assertEquals("007.png", carol.await(PacketType.MESSAGE_STICKER).getString("imgName"));
        assertTrue(pick.isFinishing());
    }

    /** A text sent while offline is kept as failed with a resend button; after reconnecting the button sends it. */
    @Test
    public void resendAFailedText() throws Exception {
        ChatActivity chat = openChat();
        h.client.disconnect();
        Harness.until(() -> h.count("disconnected") > 0);
        ((EditText) chat.findViewById(R.id.et_chat)).setText("later");
        chat.findViewById(R.id.btn_send).performClick();
        Harness.until(() -> stored(bob.id, "later") != null && stored(bob.id, "later").duration == -3);
        Harness.until(() -> statusIcon(row(list(chat), "later")) == R.drawable.azstack_message_error);
        h.connect("alice");
        row(list(chat), "later").findViewById(R.id.btn_resend).performClick();
        assertEquals("later", text(bob.next(PacketType.HAVE_MESSAGE)));
        Harness.until(() -> stored(bob.id, "later") != null && stored(bob.id, "later").duration == 2);
        assertEquals(1, AppState.messageDao.getMessages(bob.id, 1).stream().filter(m -> "later".equals(m.content)).count());
    }

    /** A deletion made while offline is kept and sent once the client is connected again. */
    @Test
    public void aDeletionMadeOfflineIsSentAfterReconnecting() throws Exception {
        ChatActivity chat = openChat();
        Harness.Client alice2 = Harness.login(h.server, "alice", h.server.getPublicKey());
        bob.sendText(me, 9, "old news");
        Harness.until(() -> row(list(chat), "old news") != null);
        h.client.disconnect();
        Harness.until(() -> h.count("disconnected") > 0);
        menu(chat, "old news", R.id.azstack_menu_delete);
        Harness.confirm();
        Harness.until(() -> stored(bob.id, "old news") == null);
        assertEquals(1, AppState.messageDao.getPackets().size());
        h.connect("alice");
        assertEquals(9, alice2.next(PacketType.MESSAGE_FROM_ME_JSON).getInt("msgId").intValue());
    }

    /** A delivery report moves a message to delivered, and a send result arriving later does not take it back. */
    @Test
    public void aLateSendResultNeverUndoesADelivery() throws Exception {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.et_chat)).setText("ping");
        chat.findViewById(R.id.btn_send).performClick();
        int id = ByteBuffer.wrap(bob.next(PacketType.HAVE_MESSAGE).data).getInt();
        bob.socket.sendPacket(report(id, me));
        Harness.until(() -> stored(bob.id, "ping").duration == 3 && statusIcon(row(list(chat), "ping")) == R.drawable.azstack_message_delivered);
        for (short code : new short[] {1, -2}) {
            Packet ack = new Packet(PacketType.MESSAGE);
            ack.setData(ByteBuffer.allocate(18).putInt(id).putInt(bob.id).putShort(code).putLong(System.currentTimeMillis()).array());
            SessionManager.connection.handler.dispatch(ack, SessionManager.connection);
        }
        Harness.until(() -> true);
        assertEquals(3, stored(bob.id, "ping").duration);
        assertEquals(R.drawable.azstack_message_delivered, statusIcon(row(list(chat), "ping")));
    }

    /** A text of blanks is not sent: the field is cleared, nothing is stored and bob gets only the next real text. */
    @Test
    public void anEmptyTextIsNotSent() throws Exception {
        ChatActivity chat = openChat();
        EditText input = chat.findViewById(R.id.et_chat);
        input.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("", input.getText().toString());
        input.setText("real");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("real", text(bob.next(PacketType.HAVE_MESSAGE)));
        Harness.until(() -> stored(bob.id, "real") != null);
        assertEquals(1, AppState.messageDao.getMessages(bob.id, 1).size());
    }
}
