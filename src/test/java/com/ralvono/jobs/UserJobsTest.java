package com.ralvono.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.VStackChatMenuFlag;
import com.ralvono.VStackUIOptions;
import com.ralvono.activity.ChatActivity;
import com.ralvono.listener.VStackUserListener;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.service.NotificationHelper;
import com.ralvono.util.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Notifications and unread count, user info, presence, blocking. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    @Rule public Harness h = new Harness();
    final List<String> asked = new CopyOnWriteArrayList<String>();

    /** The host's user listener: records each question and answers it with "Host <id>". */
    void hostAnswersUserInfo() {
        h.client.registerUserListener(new VStackUserListener() {
            public void getUserInfo(List<String> ids, int purpose) {
                asked.add(ids + " " + purpose);
                JSONArray res = new JSONArray();
                try {
                    for (String id : ids) {
                        res.put(new JSONObject().put("vStackUserId", id).put("name", "Host " + id));
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                h.client.getUserInfoComplete(res, purpose);
            }
            public void viewUserInfo(String id) { asked.add("view " + id); }
            public JSONArray getListFriend() { return new JSONArray(); }
        });
    }

    /** What the server tells the peer about a user. */
    static JSONObject userInfo(Harness.Client peer, int id) throws Exception {
        peer.send(PacketType.LIST_USERINFO_BY_USERID, "purpose", 2, "userIdList", new JSONArray().put(id));
        return ((JSONArray) peer.next(PacketType.LIST_USERINFO_BY_USERID).get("userInfoList")).getJSONObject(0);
    }

    /** A text from someone while no chat is open posts a notification, with sound unless the user turned it off, and raises the unread count. */
    @Test
    public void notificationAndUnreadCount() throws Exception {
        List<Integer> counts = new CopyOnWriteArrayList<Integer>();
        h.client.registerCountNotifyListener(counts::add);
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        NotificationHelper.lastNotifyTime = 0;
        bob.sendText(me, 7, "hello alice");
        Harness.until(() -> counts.contains(1));
        assertEquals(1, h.client.getCountNotify());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("hello alice", Shadows.shadowOf(shown.get(0)).getContentText().toString());
        assertNotNull(shown.get(0).sound);

        AppState.prefs.edit().putBoolean("com.azstack.new_msg_sound", false).commit();
        NotificationHelper.lastNotifyTime = 0;
        bob.sendText(me, 8, "quietly");
        Harness.until(() -> counts.contains(2));
        assertNull(Shadows.shadowOf(nm).getAllNotifications().get(0).sound);
    }

    /** A message push, handed to the client by the host while it is away, shows the pushed text and keeps a delivery report for the sender. */
    @Test
    public void pushedMessage() throws Exception {
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        h.client.disconnect();
        Harness.until(() -> !SessionManager.directSend); // packets are kept from here on
        bob.sendText(me, 21, "while away");
        Bundle push = new Bundle();
        push.putString("pushPacketType", String.valueOf(PacketType.HAVE_MESSAGE.code));
        push.putString("pushMsgId", "21");
        push.putString("pushFromId", String.valueOf(bob.id));
        push.putString("pushMessage", "while away");
        push.putString("pushFrom", "Bob");
        h.client.showNotification(RuntimeEnvironment.getApplication(), push);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("while away", Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        Harness.until(() -> !PacketSender.getInstance().deferredQueue.isEmpty()); // kept for the next login
        Packet report = (Packet) PacketSender.getInstance().deferredQueue.peek();
        assertEquals(PacketType.MESSAGE_REPORT.code, report.type);
        assertEquals(bob.id, ByteBuffer.wrap(report.data).getInt(4));
    }

    /** A chat muted from its menu posts no notification for its messages, which are still stored and counted. */
    @Test
    public void aMutedChatShowsNoNotification() throws Exception {
        hostAnswersUserInfo();
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        bob.sendText(me, 7, "first");
        Harness.until(() -> AppState.contactDao.getContact(bob.id) != null && "Host bob".equals(AppState.contactDao.getContact(bob.id).getPinyin()));
        VStackUIOptions.getInstance(RuntimeEnvironment.getApplication()).enableChatMenu(new int[] {VStackChatMenuFlag.FLAG_SHOW_ON_OFF_NOTIFICATION_PRIVATE_CHAT});
        h.client.startChat(RuntimeEnvironment.getApplication(), "bob", "Bob", "");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Harness.until(() -> !"Bob".equals(String.valueOf(chat.get().getSupportActionBar().getTitle())) && h.synced(bob.id)); // the contact is bound and synced
        Harness.settle();
        Shadows.shadowOf(chat.get()).clickMenuItem(R.id.azstack_mute_notification);
        chat.pause();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        int unread = h.client.getCountNotify();
        bob.sendText(me, 8, "muted");
        Harness.until(() -> "muted".equals(AppState.messageDao.getConversation(bob.id, 1).lastContent));
        assertEquals(unread + 1, h.client.getCountNotify());
        assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());
    }

    /** A text from an unknown user is parked, the server and then the host are asked who it is, and the text is replayed and stored under the host's name. */
    @Test
    public void userInfoThroughTheHost() throws Exception {
        hostAnswersUserInfo();
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        bob.sendText(me, 7, "who am I");
        Harness.until(() -> AppState.contactDao.getContact(bob.id) != null && "Host bob".equals(AppState.contactDao.getContact(bob.id).getPinyin()));
        assertTrue(asked.contains("[bob] 3"));
        assertEquals("who am I", AppState.messageDao.getConversation(bob.id, 1).lastContent);
    }

    /** The own name is updated on the server for others to see, and the chat's info menu asks the host to show the user. */
    @Test
    public void profile() throws Exception {
        hostAnswersUserInfo();
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        h.client.updateMyInfo("Alice B");
        Harness.until(() -> "Alice B".equals(userInfo(bob, me).getString("fullname")));
        h.client.startChat(RuntimeEnvironment.getApplication(), "bob", "Bob", "");
        ChatActivity chat = Harness.open(ChatActivity.class);
        Shadows.shadowOf(chat).clickMenuItem(R.id.azstack_menu_info);
        assertTrue(asked.toString(), asked.contains("view bob"));
    }

    /** Opening the chat with a known user asks for the user's presence, and the chat's subtitle shows it. */
    @Test
    public void presence() throws Exception {
        hostAnswersUserInfo();
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        bob.sendText(me, 7, "bye");
        Harness.until(() -> AppState.contactDao.getContact(bob.id) != null);
        bob.socket.closeAll();
        Harness.Client carol = h.peer("carol");
        Harness.until(() -> userInfo(carol, bob.id).getInt("status") == 0); // the server has seen bob leave
        h.client.startChat(RuntimeEnvironment.getApplication(), "bob", "Bob", "");
        ChatActivity chat = Harness.open(ChatActivity.class);
        String lastOnline = chat.getString(R.string.azstack_last_online);
        Harness.until(() -> String.valueOf(chat.getSupportActionBar().getSubtitle()).startsWith(lastOnline));
    }

    /** Block, relationship, block list and unblock, each answered to the app's listener and kept in the blocks table. */
    @Test
    public void blocking() throws Exception {
        hostAnswersUserInfo();
        h.connect("alice");
        Harness.Client bob = h.peer("bob");
        List<String> heard = new CopyOnWriteArrayList<String>();
        h.client.setBlockUser("bob", true, (id, block, r) -> heard.add("block " + id + " " + block + " " + r));
        Harness.until(() -> heard.contains("block bob true 0"));
        assertEquals(3, AppState.contactDao.getBlockType(bob.id));
        h.client.getBlockType("bob", (id, type) -> heard.add("type " + id + " " + type));
        h.client.getListBock(ids -> heard.add("list " + ids));
        Harness.until(() -> heard.contains("list [bob]"));
        assertTrue(heard.toString(), heard.contains("type bob 3"));
        h.client.setBlockUser("bob", false, (id, block, r) -> heard.add("block " + id + " " + block + " " + r));
        Harness.until(() -> heard.contains("block bob false 0"));
        assertEquals(0, AppState.contactDao.getBlockType(bob.id));
    }

    /** Unblocking a user the client does not know yet looks the user up first and then unblocks. */
    @Test
    public void unblockingAnUnknownUser() throws Exception {
        hostAnswersUserInfo();
        h.connect("alice");
        Harness.Client bob = h.peer("bob");
        List<String> heard = new CopyOnWriteArrayList<String>();
        h.client.setBlockUser("bob", false, (id, block, r) -> heard.add("block " + id + " " + block + " " + r));
        Harness.until(() -> !heard.isEmpty());
        assertEquals("[block bob false 0]", heard.toString());
        assertEquals(-1, AppState.contactDao.getBlockType(bob.id)); // no block is stored
    }

    /** A blocked user's texts are refused by the server and never reach the blocker's stores. */
    @Test
    public void aBlockedUsersMessagesAreNotDelivered() throws Exception {
        hostAnswersUserInfo();
        int me = h.connect("alice");
        Harness.Client bob = h.peer("bob");
        Harness.Client carol = h.peer("carol");
        List<String> heard = new CopyOnWriteArrayList<String>();
        h.client.setBlockUser("bob", true, (id, block, r) -> heard.add(id + " " + block));
        Harness.until(() -> heard.contains("bob true"));
        bob.sendText(me, 8, "let me in");
        ByteBuffer ack = ByteBuffer.wrap(bob.next(PacketType.MESSAGE).data);
        ack.getLong();
        assertEquals(-3, ack.getShort());
        carol.sendText(me, 9, "after bob");
        Harness.until(() -> AppState.messageDao.getConversation(carol.id, 1) != null);
        assertEquals(null, AppState.messageDao.getConversation(bob.id, 1));
    }
}
