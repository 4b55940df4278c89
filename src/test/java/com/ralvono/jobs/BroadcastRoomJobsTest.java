/*
 * Runs whole user journeys against the Harness rule. The SDK is logged in as alice, and bob and
 * carol are raw protocol clients that send packets and read what the server relays to them. Most
 * tests start a screen through the public client API or a menu, then poll with Harness.until until
 * the store or a view shows the result. Tests that need a list fragment mount it in Host, and
 * those that need a broadcast list first get one from alicesList or the friend-page picker. Each
 * test begins by resetting the shared ChatRoomState holder, so room state does not carry over from
 * an earlier test.
 */
package com.ralvono.jobs;

import static com.ralvono.Harness.confirm;
import static com.ralvono.Harness.lists;
import static com.ralvono.Harness.shows;
import static com.ralvono.jobs.GroupJobsTest.count;
import static com.ralvono.jobs.GroupJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.ChatBroadcastActivity;
import com.ralvono.activity.ChatGroupActivity;
import com.ralvono.activity.ChatRoomActivity;
import com.ralvono.activity.ChatRoomListActivity;
import com.ralvono.activity.GroupInfoActivity;
import com.ralvono.activity.PublicGroupListActivity;
import com.ralvono.activity.SelectContactPageActivity;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.IMMessage;
import com.ralvono.fragment.VStackFavoriteConversationFragment;
import com.ralvono.fragment.VStackListBroadcastFragment;
import com.ralvono.listener.VStackUserPageListener;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Favourites, public groups, broadcast lists and rooms among the SDK (alice) and raw peers. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastRoomJobsTest {
    @Rule public Harness h = new Harness();
    final Application app = RuntimeEnvironment.getApplication();
    int me;
    Harness.Client bob, carol;

    /** A host app's screen holding one of the SDK's list fragments. */
    public static class Host extends AppCompatActivity {
        /**
         * Static, because the activity is built by class. host must set it before each build, and
         * only one fragment can be pending at a time.
         */
        static Fragment fragment;
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            // commitNow adds the fragment at once, so its views exist as soon as setup returns and
            // host can look up the list.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }

    @Before
    public void connect() throws Exception {
        me = h.connect("alice");
        bob = h.peer("bob");
        carol = h.peer("carol");
        // The holder is a shared singleton; without the reset, room state from an earlier test
        // would still be in place here.
        ChatRoomState.Holder.getInstance().reset();
    }

    /**
     * Mounts the fragment in a freshly built Host and returns its R.id.lv_chat list.
     */
    static ListView host(Fragment f) {
        Host.fragment = f;
        return Robolectric.buildActivity(Host.class).setup().get().findViewById(R.id.lv_chat);
    }

    /** alice's broadcast list to bob and carol, created as SelectContactPageActivity sends it; its id once stored. */
    int alicesList() throws Exception {
        Packet create = new Packet(PacketType.CHAT_BROADCAST_CREATE_LIST);
        create.put("members", new JSONArray().put(bob.id).put(carol.id));
        create.put("name", "Friends");
        // Each create takes the next local message id, as the app's own sends do.
        create.put("msgId", ++AppState.localMessageId);
        com.ralvono.net.connection.PacketSender.getInstance().send(create);
        // Waits for exactly one broadcast and returns the first, so it relies on alice having no
        // other broadcast lists in the test.
        Harness.until(() -> AppState.contactDao.getBroadcasts().size() == 1);
        return AppState.contactDao.getBroadcasts().get(0).groupId;
    }

    /** The chat menu's favourite marks the conversation, and the favourites list shows it (bob's, not the first row). */
    @Test
    public void favourite() throws Exception {
        // carol writes first, so bob's conversation is not the first row, and the favourites list
        // must really pick bob's.
        carol.sendText(me, 6, "first");
        Harness.until(() -> AppState.messageDao.getConversation(carol.id, 1) != null);
        bob.sendText(me, 7, "hello");
        Harness.until(() -> AppState.messageDao.getConversation(bob.id, 1) != null);
        VStackClient.getInstance().startChat(app, "bob", "Bob", null);
        ChatActivity chat = started(ChatActivity.class);
        shadowOf(chat).clickMenuItem(R.id.azstack_menu_favorite);
        // The menu item sets sticky to 1 on bob's conversation, and the favourites fragment lists
        // that conversation by name.
        Harness.until(() -> AppState.messageDao.getConversation(bob.id, 1).sticky == 1);
        ListView favourites = host(new VStackFavoriteConversationFragment());
        Harness.until(() -> lists(favourites, "Name bob"));
    }

    /** A stored cloud-delete packet ahead of it does not keep the answered favourite packet queued. */
    @Test
    public void favouriteBehindAPendingDelete() throws Exception {
        bob.sendText(me, 7, "hello");
        Harness.until(() -> AppState.messageDao.getConversation(bob.id, 1) != null);
        // The cloud delete is only written to the packet store, never sent, so it stays ahead of
        // the favourite packet.
        Packet delete = new Packet(PacketType.DELETE_CLOUD_CONVERSATION);
        delete.put("chatId", carol.id);
        delete.put("type", 1);
        delete.put("lastTimeCreated", 0);
        AppState.messageDao.savePacket(delete);
        VStackClient.getInstance().startChat(app, "bob", "Bob", null);
        shadowOf(started(ChatActivity.class)).clickMenuItem(R.id.azstack_menu_favorite);
        Harness.until(() -> AppState.messageDao.getConversation(bob.id, 1).sticky == 1);
        // Passes once no EDIT_FAVORITE_CONVERSATION packet remains saved, even with the delete
        // still waiting ahead of it.
        Harness.until(() -> AppState.messageDao.getPackets().stream().noneMatch(p -> p.type == PacketType.EDIT_FAVORITE_CONVERSATION.code));
    }

    /** viewListChannel lists bob's public group; its menu creates a channel, whose chat opens. */
    @Test
    public void publicGroupsListAndCreate() throws Exception {
        // Type 1 and an empty member list make bob's group one alice can find in the public list
        // without being a member.
        bob.send(PacketType.MAKE_CHAT_GROUP, "name", "News", "type", 1, "members", new JSONArray());
        bob.next(PacketType.MAKE_CHAT_GROUP); // made before alice asks for the list
        h.client.viewListChannel(app);
        PublicGroupListActivity list = started(PublicGroupListActivity.class);
        ListView groups = list.findViewById(R.id.groups);
        Harness.until(() -> lists(groups, "News"));

        shadowOf(list).clickMenuItem(R.id.action_invite);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.et_name).setText("Mine");
        confirm();
        Harness.until(() -> list.isFinishing());
        Intent chat = shadowOf(app).getNextStartedActivity();
        // The new chat's intent carries mode 4, and its userId is the new group's id, whose stored
        // name is "Mine".
        assertEquals(4, chat.getIntExtra("mode", 0));
        ContactGroup mine = AppState.contactDao.getGroup(chat.getIntExtra("userId", 0));
        assertEquals("Mine", mine.name);
    }

    /** A channel alice is not in opens from the public list in its info screen, whose message button leads to the join screen; joining opens the chat bar. */
    @Test
    public void joinFromThePublicList() throws Exception {
        bob.send(PacketType.MAKE_CHAT_GROUP, "name", "News", "type", 1, "members", new JSONArray());
        // The server's answer to bob gives the group id, which the last check uses to count
        // members.
        int group = bob.next(PacketType.MAKE_CHAT_GROUP).getInt("group");
        h.client.viewListChannel(app);
        PublicGroupListActivity list = started(PublicGroupListActivity.class);
        ListView groups = list.findViewById(R.id.groups);
        Harness.until(() -> lists(groups, "News"));
        // Row 0 is the only group listed, so the click opens its info screen.
        groups.performItemClick(null, 0, 0);
        GroupInfoActivity info = started(GroupInfoActivity.class);
        info.findViewById(R.id.btn_message).performClick();
        ChatGroupActivity chat = started(ChatGroupActivity.class);
        android.view.View join = chat.findViewById(R.id.btn_join_group);
        Harness.until(() -> join.getVisibility() == android.view.View.VISIBLE);
        join.performClick();
        // The join is relayed to bob with alice as from. The chat bar shows only once the stored
        // group holds both members.
        assertEquals(me, bob.next(PacketType.CHAT_GROUP_JOIN_PUBLIC).getInt("from").intValue());
        Harness.until(() -> AppState.contactDao.getGroup(group).getContacts().size() == 2
                && chat.findViewById(R.id.v_chatbar).getVisibility() == android.view.View.VISIBLE);
    }

    /** The host's friend pages list Bob and Carol; the page picker the program last started, once it lists them. */
    SelectContactPageActivity pageUsers() throws Exception {
        // The listener answers every page request with the same two friends, Bob and Carol, and
        // ignores searches.
        h.client.registerUserPageListener(new VStackUserPageListener() {
            public void getListFriendPage(int page) {
                h.client.getListFriendPageComplete(new JSONArray().put(new JSONObject(Map.of("azStackUserId", "bob", "name", "Bob")))
                        .put(new JSONObject(Map.of("azStackUserId", "carol", "name", "Carol"))), 0);
            }
            public void searchListFriendPage(int page, String name, String position) { }
        });
        // Must be called after the API call that starts the picker, since it takes the last
        // started SelectContactPageActivity.
        SelectContactPageActivity pick = started(SelectContactPageActivity.class);
        ListView contacts = pick.findViewById(R.id.lv_contacts);
        Harness.until(() -> lists(contacts, "Bob") && lists(contacts, "Carol"));
        return pick;
    }

    /** createPublicChatWithPageUser names and makes a public group, whose chat shows who created it. */
    @Test
    public void publicGroupFromTheFriendPages() throws Exception {
        h.client.createPublicChatWithPageUser(app);
        SelectContactPageActivity pick = pageUsers();
        // Send is pressed without picking anyone, and the dialog's name alone makes the group.
        shadowOf(pick).clickMenuItem(R.id.azstack_menu_send);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.et_name).setText("Climbers");
        confirm();
        Harness.until(() -> pick.isFinishing() && AppState.contactDao.getPublicChatGroups().size() == 1);
        assertEquals("Climbers", AppState.contactDao.getPublicChatGroups().get(0).name);
        Intent open = new Intent(app, ChatGroupActivity.class).putExtra("userId", AppState.contactDao.getPublicChatGroups().get(0).groupId);
        // The chat is built from an intent that carries the stored group's id, and its message
        // list must show the creation notice naming alice.
        ChatGroupActivity chat = Robolectric.buildActivity(ChatGroupActivity.class, open).setup().get();
        Harness.until(() -> lists(chat.findViewById(R.id.lv_message), "Name alice created the channel Climbers"));
    }

    /** createBroadcastWithPageUser makes a list from the host's friend pages; the list screen shows it, the info screen renames it, a long press deletes it. */
    @Test
    public void broadcastListCreateEditDelete() throws Exception {
        h.client.createBroadcastWithPageUser(app);
        SelectContactPageActivity pick = pageUsers();
        ListView contacts = pick.findViewById(R.id.lv_contacts);
        // Each row is rendered anew with getView to read its text, and only the Bob and Carol rows
        // are clicked.
        for (int i = 0; i < count(contacts); i++) {
            if (shows(contacts.getAdapter().getView(i, null, contacts), "Bob") || shows(contacts.getAdapter().getView(i, null, contacts), "Carol")) {
                contacts.performItemClick(null, i, 0);
            }
        }
        // The send item is waited for because it appears in the action bar only once contacts are
        // selected.
        Harness.until(() -> pick.findViewById(R.id.azstack_menu_send) != null); // send shows in the action bar
        shadowOf(pick).clickMenuItem(R.id.azstack_menu_send);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.et_name).setText("Friends");
        confirm();
        Harness.until(() -> pick.isFinishing() && AppState.contactDao.getBroadcasts().size() == 1);
        ContactGroup created = AppState.contactDao.getBroadcasts().get(0);
        assertEquals(2, created.getContacts().size());

        // Here "lists" is a local ListView; Java keeps variable and method names apart, so
        // lists(lists, ...) still calls the Harness helper.
        ListView lists = host(new VStackListBroadcastFragment());
        Harness.until(() -> lists(lists, "Friends"));

        // Opens the info screen directly with mode 3 and waits until the edit action is visible
        // before using it.
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent(app, GroupInfoActivity.class).putExtra("userId", created.groupId).putExtra("mode", 3)).setup().get();
        Harness.until(() -> shows(info.findViewById(R.id.tv_name), "Friends") && shadowOf(info).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        shadowOf(info).clickMenuItem(R.id.action_edit);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.et_name).setText("Pals");
        confirm();
        Harness.until(() -> "Pals".equals(AppState.contactDao.getBroadcast(created.groupId).name));

        // The long press on row 0 brings up the dialog whose delete item, once confirmed, removes
        // the broadcast from the store and empties the list.
        lists.getOnItemLongClickListener().onItemLongClick(lists, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.v_delete).performClick();
        confirm();
        Harness.until(() -> AppState.contactDao.getBroadcast(created.groupId) == null && count(lists) == 0);
    }

    /** A text sent from the broadcast screen reaches each member. */
    @Test
    public void sendToABroadcastList() throws Exception {
        int list = alicesList();
        ChatBroadcastActivity chat = Robolectric.buildActivity(ChatBroadcastActivity.class, new Intent(app, ChatBroadcastActivity.class)
                .putExtra("userId", list).putExtra("fullname", "Friends").putExtra("mode", 3)).setup().get();
        // settle lets the screen finish loading the list before the text is typed.
        Harness.settle();
        chat.<EditText>findViewById(R.id.et_chat).setText("to all");
        chat.findViewById(R.id.btn_send).performClick();
        // One send produces a HAVE_MESSAGE_BROADCAST for each member, and each carries the typed
        // text.
        assertEquals("to all", bob.next(PacketType.HAVE_MESSAGE_BROADCAST).getString("msg"));
        assertEquals("to all", carol.next(PacketType.HAVE_MESSAGE_BROADCAST).getString("msg"));
    }

    /** A broadcast message reaches each recipient as a one-to-one message from its sender. */
    @Test
    public void aBroadcastMessageArrivesAsAOneToOneMessage() throws Exception {
        // bob's list holds alice and carol, and the server's answer to bob gives its broadcastId.
        bob.send(PacketType.CHAT_BROADCAST_CREATE_LIST, "name", "Bobs", "members", new JSONArray().put(me).put(carol.id), "msgId", 1);
        int list = bob.next(PacketType.CHAT_BROADCAST_CREATE_LIST).getInt("broadcastId");
        bob.send(PacketType.MESSAGE_BROADCAST, "broadcast", list, "type", 0, "msg", "news", "msgId", 2);
        assertEquals(bob.id, carol.next(PacketType.HAVE_MESSAGE_BROADCAST).getInt("from").intValue());
        Harness.until(() -> AppState.messageDao.getConversation(bob.id, 1) != null);
        // The last stored message with bob holds the broadcast text, so it arrived in the
        // one-to-one chat. The list itself is bob's and is not stored for alice.
        List<IMMessage> messages = AppState.messageDao.getMessages(bob.id, 1);
        assertEquals("news", messages.get(messages.size() - 1).content);
        assertNull(AppState.contactDao.getBroadcast(list));
    }

    /** An edit removing both members of alice's list leaves neither stored. */
    @Test
    public void removeTwoFromABroadcastList() throws Exception {
        int list = alicesList();
        // Waits for both members to be stored, so the edit removes rows that exist.
        Harness.until(() -> AppState.contactDao.getBroadcast(list).getContacts().size() == 2);
        // No new name and nothing to add; the fourth argument names bob and carol.
        ChatPacketSender.sendBroadcastEdit(list, null, List.of(), List.of(bob.id, carol.id), ++AppState.localMessageId);
        // Passes once the stored member JSON is the empty array, that is, both members removed in
        // one edit.
        Harness.until(() -> "[]".equals(AppState.contactDao.getBroadcast(list).contactsJson));
    }

    /** viewListRoom lists the rooms; a tap joins one, where texts go both ways and a photo reaches bob with its link and size; its menu leaves it. */
    @Test
    public void rooms() throws Exception {
        // bob joins room 1 first and waits for the answer, so he is already in the room when alice
        // joins.
        bob.send(PacketType.JOIN_ROOM, "room", 1);
        bob.next(PacketType.JOIN_ROOM_RESPONSE);
        h.client.viewListRoom(app);
        ChatRoomListActivity list = started(ChatRoomListActivity.class);
        ListView rooms = list.findViewById(R.id.lv_list_room);
        Harness.until(() -> lists(rooms, "Lobby") && lists(rooms, "Help"));
        // Harness.position finds the Lobby row, so the tap does not depend on the order of the
        // rooms.
        rooms.performItemClick(null, Harness.position(rooms, "Lobby"), 0);
        ChatRoomActivity room = started(ChatRoomActivity.class);
        assertEquals(me, bob.next(PacketType.JOIN_ROOM).getInt("userId").intValue());

        bob.send(PacketType.MESSAGE_ROOM, "room", 1, "tmpId", 3, "message", new JSONObject(Map.of("type", 0, "text", "hi alice", "msgId", 3)));
        Harness.until(() -> shows(room.findViewById(R.id.lv_message), "hi alice")); // among the rows the list lays out
        room.<EditText>findViewById(R.id.et_chat).setText("hi room");
        room.findViewById(R.id.btn_send).performClick();
        assertEquals("hi room", ((JSONObject) bob.next(PacketType.HAVE_MESSAGE_ROOM).get("message")).getString("text"));
        // Request code 3 hands the Harness drawing to the room screen as a picked photo.
        room.onActivityResult(3, Activity.RESULT_OK, Harness.drawing());
        JSONObject photo = (JSONObject) bob.await(PacketType.HAVE_MESSAGE_ROOM).get("message");
        // The photo's width and height must be 8 and 6, and the bytes downloaded from its url must
        // be as long as cacheDir/drawing.png.
        assertEquals(8, photo.getInt("width"));
        assertEquals(6, photo.getInt("height"));
        assertEquals(new File(app.getCacheDir(), "drawing.png").length(), MessageKindsTest.download(photo.getString("url")).length);

        // Leaving asks for confirmation, and the leave is then relayed to bob with alice's id.
        shadowOf(room).clickMenuItem(R.id.azstack_menu_leave_room);
        confirm();
        assertEquals(me, bob.next(PacketType.LEAVE_ROOM).getInt("userId").intValue());
    }
}
