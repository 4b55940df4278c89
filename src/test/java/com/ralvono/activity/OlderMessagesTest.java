/*
 * Checks that each chat screen, whether one-to-one, group or broadcast, first shows only the
 * newest part of a stored 60-message chat and loads the oldest message after its list is scrolled
 * to the top. store writes the messages through AppState.messageDao. Each test waits until "m59"
 * is shown while "m0" is absent, then drives the list's own scroll listener and waits for "m0".
 * The current user id is set to 1 in each test, matching the id that store puts into every
 * message.
 */
package com.ralvono.activity;

import static com.ralvono.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;

import com.ralvono.Harness;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** Loading older messages when the chat list is scrolled up to its top (1-1, group and broadcast chats). */
@RunWith(RobolectricTestRunner.class)
public class OlderMessagesTest {
    @Rule
    public Harness h = new Harness();

    /** Stores count messages of a chat, "m0" the oldest, in one conversation. */
    private static void store(int peer, int chatType, int count) {
        Conversation c = new Conversation();
        c.peerId = peer;
        c.unreadCount = chatType;
        c.draft = "20250101000000";
        int conversation = AppState.messageDao.insertConversation(c);
        for (int i = 0; i < count; i++) {
            // For chat type 1 the peer comes first in the constructor and user 1 second; for the
            // other types the order is reversed.
            IMMessage m = chatType == 1 ? new IMMessage(peer, 1, "m" + i, String.format("202501010%05d", i), 1, 1)
                    : new IMMessage(1, peer, "m" + i, String.format("202501010%05d", i), 1, chatType);
            m.peerId = conversation;
            // Sequence and time both grow with i: m0 gets sequence 1000, and m59 gets 1059 and a
            // time 59000 ms after m0. The zero-padded string also sorts in i order.
            m.sequence = 1000 + i;
            m.time = 1735689600000L + i * 1000L;
            AppState.messageDao.insertMessage(m);
        }
    }

    /**
     * Linear search by content; content.equals tolerates messages whose own content is null.
     */
    private static boolean has(List<IMMessage> messages, String content) {
        for (IMMessage m : messages) {
            if (content.equals(m.content)) {
                return true;
            }
        }
        return false;
    }

    /** The list scrolls up from row 3 to row 0; the older messages load 200 ms later. */
    private static void scrollToTop(AbsListView list) {
        AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
        // Both calls report 5 visible rows out of 50; only the first visible row changes, from 3
        // to 0.
        l.onScroll(list, 3, 5, 50);
        l.onScroll(list, 0, 5, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void chatLoadsOlderMessagesAtTheTop() throws Exception {
        AppState.currentUserId = 1;
        AzContact bob = new AzContact();
        bob.userId = 7;
        bob.remark = "bob";
        AppState.contactDao.insertContact(bob);
        store(7, 1, 60);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", 7);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        until(() -> has(chat.messages, "m59"));
        // Because "m0" is absent while "m59" is shown, the first load held only a newer part of
        // the 60 messages.
        assertEquals(false, has(chat.messages, "m0"));

        scrollToTop(chat.messageList);
        until(() -> has(chat.messages, "m0"));
    }

    @Test
    public void groupChatLoadsOlderMessagesAtTheTop() throws Exception {
        AppState.currentUserId = 1;
        // The group's member list, "[1,7]", includes the current user 1.
        AppState.contactDao.insertGroup(new ContactGroup(5001, "Team", 1, "[1,7]", ContactGroup.STATE_NORMAL));
        store(5001, 3, 60);
        AppState.idByName.put("3_5001", 5001); // synced earlier in this process: no reload after the sync request races the scroll

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatGroupActivity.class).putExtra("userId", 5001);
        ChatGroupActivity chat = Robolectric.buildActivity(ChatGroupActivity.class, open).setup().get();
        until(() -> has(chat.messages, "m59"));
        assertEquals(false, has(chat.messages, "m0"));

        scrollToTop(chat.messageListView);
        until(() -> has(chat.messages, "m0"));
    }

    @Test
    public void broadcastChatLoadsOlderMessagesAtTheTop() throws Exception {
        AppState.currentUserId = 1;
        // The broadcast's member list, "[7]", holds only user 7; its messages use chat type 4.
        AppState.contactDao.insertBroadcast(new ContactGroup(7001, "News", 1, "[7]", ContactGroup.STATE_NORMAL));
        store(7001, 4, 60);
        AppState.idByName.put("4_7001", 7001); // as above

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatBroadcastActivity.class).putExtra("userId", 7001);
        ChatBroadcastActivity chat = Robolectric.buildActivity(ChatBroadcastActivity.class, open).setup().get();
        until(() -> has(chat.messages, "m59"));
        assertEquals(false, has(chat.messages, "m0"));

        scrollToTop(chat.messageListView);
        until(() -> has(chat.messages, "m0"));
    }
}
