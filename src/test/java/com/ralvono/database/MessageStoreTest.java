/*
 * Checks MessageDatabase through the code that writes to it: IncomingTextHandler.saveMessage, the
 * recall handlers, MessageFactory, ChatPacketSender and MessageDeleteHandler. setUp creates the
 * client, sets user 1 as current, turns on chatScreenVisible and then reads AppState.messageDao.
 * Peer ids differ per test, so the rows one test writes do not meet the assertions of another.
 */
package com.ralvono.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.MessageFactory;
import com.ralvono.chat.sync.MessageDeleteHandler;
import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.message.handler.DeleteMessageHandler;
import com.ralvono.message.handler.DeletedMessageHandler;
import com.ralvono.message.handler.IncomingTextHandler;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** The rules of MessageDatabase that the message jobs rest on, through the code that uses them. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    MessageDatabase db;

    @Before
    public void setUp() {
        VStackClient.newInstance(RuntimeEnvironment.getApplication(), "app", "key");
        AppState.currentUserId = 1;
        AppState.chatScreenVisible = true;
        db = AppState.messageDao;
    }

    @Test
    public void incomingMessagesShareOneConversationAndCountUnread() {
        // The total is read first, so the later checks compare against it and do not assume an
        // empty store.
        int before = db.getUnreadCount();
        // Three messages from 6007 with sequence 11, then 12, then 10; the last is dated earlier
        // than both.
        IncomingTextHandler.saveMessage("hi", 11, 6007, new Date(2000000000000L));
        IncomingTextHandler.saveMessage("again", 12, 6007, new Date(2000000060000L));
        IncomingTextHandler.saveMessage("older", 10, 6007, new Date(1990000000000L));

        // Only the newest by date sets the conversation, so it reads "again" with top 12. The
        // older message 10 is stored and counted among the peer's 3 unread messages, but the badge
        // and the total rise by 2 only.
        Conversation c = db.getConversation(6007, 1);
        assertEquals("again", c.lastContent);
        assertEquals(12, c.top);
        assertEquals(2, c.getUnreadBadge());
        for (int seq = 10; seq <= 12; seq++) {
            // The loop checks that for each of sequence 10 to 12 the message's peerId equals the
            // conversation's type field.
            assertEquals(c.type, db.getMessageByMsgIdAndUser(seq, 6007).peerId);
        }
        assertEquals(3, db.countUnreadMessages(6007));
        assertEquals(before + 2, db.getUnreadCount());

        // Both calls are needed. The first clears the per-peer message count, and only after the
        // second is the total back to its starting value.
        db.markMessagesReadWithUser(6007);
        db.markConversationRead(6007, 1);
        assertEquals(0, db.countUnreadMessages(6007));
        assertEquals(before, db.getUnreadCount());
    }

    @Test
    public void recalledMessageBecomesDeletedAndSoDoesItsConversationOnlyWhenLatest() {
        IncomingTextHandler.saveMessage("first", 21, 6008, new Date(2000000000000L));
        IncomingTextHandler.saveMessage("second", 22, 6008, new Date(2000000060000L));
        String deleted = RuntimeEnvironment.getApplication().getString(R.string.azstack_msg_deleted_text);

        // Recalling 21, which is not the latest, rewrites the stored message to the deleted text
        // with duration -2. The conversation stays on "second".
        new DeleteMessageHandler().handle(recall(21, 6008));
        IMMessage first = db.getMessageByMsgIdAndUser(21, 6008);
        assertEquals(deleted, first.content);
        assertEquals(-2, first.duration);
        assertEquals("second", db.getConversation(6008, 1).lastContent);

        // Recalling 22, the latest, rewrites the conversation too: it shows the deleted text and
        // its count becomes -2.
        new DeleteMessageHandler().handle(recall(22, 6008));
        Conversation c = db.getConversation(6008, 1);
        assertEquals(deleted, c.lastContent);
        assertEquals(-2, c.count);

        // Recalls of messages not yet stored wait for each one, whichever arrives first.
        AzContact sender = new AzContact();
        sender.userId = 6008;
        // Sender 6008 goes into ContactIdCache before the recalls for messages 23 and 25, which
        // are not stored yet.
        ContactIdCache.getInstance().cacheById(sender);
        new DeleteMessageHandler().handle(recall(23, 6008));
        new DeleteMessageHandler().handle(recall(25, 6008));
        // Message 24 was never recalled and keeps its text. Message 25 was recalled before it
        // arrived and is stored with the deleted text.
        new DeletedMessageHandler().handle(offline(24, 6008, "kept"));
        new DeletedMessageHandler().handle(offline(25, 6008, "gone"));
        assertEquals("kept", db.getMessageByMsgIdAndUser(24, 6008).content);
        assertEquals(deleted, db.getMessageByMsgIdAndUser(25, 6008).content);
    }

    @Test
    public void ownMessagesUpdateTheirConversationAndAreMarkedFailedWhenOffline() {
        // Each created message moves the conversation's top, so after two messages it points at
        // m2's sequence.
        IMMessage m1 = MessageFactory.createLocationMessage(6009, 105.8, 21.0, "here", 1);
        IMMessage m2 = MessageFactory.createLocationMessage(6009, 105.9, 21.1, "there", 1);
        Conversation c = db.getConversation(6009, 1);
        assertEquals(m2.sequence, c.top);
        assertEquals(c.type, m1.peerId);
        assertEquals(c.type, m2.peerId);

        // With directSend off, sending goes no further, and the test expects -3 in both the
        // message's duration and the conversation's count.
        SessionManager.directSend = false;
        ChatPacketSender.sendLocationMessage(m2);
        assertEquals(-3, db.getMessageById(String.valueOf(m2.messageId)).duration);
        assertEquals(-3, db.getConversation(6009, 1).count);
    }

    @Test
    public void cloudDeleteStaysSavedUntilTheServerConfirmsIt() throws Exception {
        // The delete is saved as a DELETE_CLOUD_MESSAGE packet with msgId 6031 and chatId 6007
        // before any reply comes.
        ChatPacketSender.deleteCloudMessage(6007, 6031, 1, 6007);
        Packet saved = saved(6031);
        assertEquals(PacketType.DELETE_CLOUD_MESSAGE.code, saved.type);
        assertEquals(6007, (int) saved.getInt("chatId"));

        // A reply for another msgId, 6032, leaves the packet stored; it goes only when a reply's
        // msgId matches.
        new MessageDeleteHandler().handle(reply(6032, 6007));
        assertNotNull(saved(6031));
        new MessageDeleteHandler().handle(reply(6031, 6007));
        assertNull(saved(6031));
    }

    /**
     * Scans the saved packets in store order and returns the first whose msgId matches, or null if
     * none does.
     */
    private Packet saved(int msgId) throws Exception {
        for (Packet p : db.getPackets()) {
            if (p.getInt("msgId") == msgId) {
                return p;
            }
        }
        return null;
    }

    private static Packet recall(int id, int from) {
        Packet p = new Packet(PacketType.DELETE_MESSAGE);
        p.put("id", id);
        p.put("from", from);
        return p;
    }

    /**
     * The body is three ints, which ByteBuffer writes big-endian: a fixed first int, msgId and the
     * sender id. The UTF-8 text follows, so "kept" makes 12 + 4 = 16 bytes.
     */
    private static Packet offline(int msgId, int from, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        Packet p = new Packet(PacketType.HAVE_OFFLINE_MESSAGE);
        p.setData(ByteBuffer.allocate(12 + t.length).putInt(2000000100).putInt(msgId).putInt(from).put(t).array());
        return p;
    }

    /**
     * A server answer with r 0 for the given msgId and chatId, as MessageDeleteHandler reads it.
     */
    private static Packet reply(int msgId, int chatId) {
        Packet p = new Packet(PacketType.DELETE_CLOUD_MESSAGE);
        p.put("r", 0);
        p.put("msgId", msgId);
        p.put("chatId", chatId);
        return p;
    }
}
