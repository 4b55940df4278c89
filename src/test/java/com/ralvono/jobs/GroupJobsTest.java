package com.ralvono.jobs;

import static com.ralvono.Harness.lists;
import static com.ralvono.Harness.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.activity.ChatGroupActivity;
import com.ralvono.activity.GroupInfoActivity;
import com.ralvono.activity.GroupListActivity;
import com.ralvono.activity.SelectContactChatGroupActivity;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.listener.VStackGroupListener;
import com.ralvono.listener.VStackUserListener;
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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Groups among the SDK (alice) and raw peers (bob, carol) through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    @Rule public Harness h = new Harness();
    final Application app = RuntimeEnvironment.getApplication();
    int me;
    Harness.Client bob, carol;
    /** What the host's group listener heard: "created id", "added id r", "error n". */
    final List<String> heard = new CopyOnWriteArrayList<String>();
    final List<String> friends = new CopyOnWriteArrayList<String>(Arrays.asList("bob", "carol"));

    @Before
    public void connect() throws Exception {
        me = h.connect("alice");
        bob = h.peer("bob");
        carol = h.peer("carol");
        // The host app's user listener, with bob and carol as alice's friends.
        h.client.registerUserListener(new VStackUserListener() {
            public void getUserInfo(List<String> ids, int purpose) { h.host.getUserInfo(ids, purpose); }
            public void viewUserInfo(String id) { }
            public JSONArray getListFriend() {
                JSONArray a = new JSONArray();
                for (String f : friends) {
                    a.put(new JSONObject(java.util.Map.of("vStackUserId", f, "name", f)));
                }
                return a;
            }
        });
    }

    void listen() {
        h.client.registerGroupListener(new VStackGroupListener() {
            public void onAddUsersToGroup(int groupId) { }
            public void onDoneAddUsersToGroup(int groupId, int result) { heard.add("added " + groupId + " " + result); }
            public void onDoneCreateGroup(int groupId, int result, String tag) { heard.add("created " + groupId); }
            public void onCreateOrAddUsersToGroupError(int error) { heard.add("error " + error); }
        });
    }

    /** Alice's own group with bob and carol, made through createGroup(label, usernames); its id once stored. */
    int alicesGroup() throws Exception {
        h.client.createGroup("Team", Arrays.asList("bob", "carol"));
        int group = bob.next(PacketType.MAKE_CHAT_GROUP_NOTIFICATION).getInt("group");
        Harness.until(() -> AppState.contactDao.getGroup(group) != null && AppState.contactDao.getGroup(group).getContacts().size() == 3);
        return group;
    }

    /** Bob's group with alice and carol; its id once alice has it stored. */
    int bobsGroup() throws Exception {
        bob.send(PacketType.MAKE_CHAT_GROUP, "name", "Team", "members", new JSONArray().put(me).put(carol.id));
        int group = bob.next(PacketType.MAKE_CHAT_GROUP).getInt("group");
        Harness.until(() -> AppState.contactDao.getGroup(group) != null);
        return group;
    }

    /** The screen the program last started, built from its intent. */
    static <T extends Activity> T started(Class<T> type) throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        Harness.settle();
        return screen;
    }

    GroupInfoActivity info(int group) {
        Intent open = new Intent(app, GroupInfoActivity.class).putExtra("userId", group);
        return Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get();
    }

    static int count(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** createGroup(ctx) picks friends on the contact screen; send and a name make the group, and its chat opens. */
    @Test
    public void createAGroupFromTheScreen() throws Exception {
        // alice knows bob and carol from their texts (under Robolectric a lookup can be answered between onCreate and onResume, before the screen listens).
        bob.sendText(me, 1, "hi");
        carol.sendText(me, 2, "hi");
        Harness.until(() -> ContactIdCache.getInstance().getContactByAppUserId("carol") != null
                && ContactIdCache.getInstance().getContactByAppUserId("bob") != null);
        h.client.createGroup(app);
        SelectContactChatGroupActivity pick = started(SelectContactChatGroupActivity.class);
        ListView contacts = pick.findViewById(R.id.lv_contacts);
        Harness.until(() -> lists(contacts, "bob") && lists(contacts, "carol"));
        for (int i = 0; i < count(contacts); i++) {
            contacts.performItemClick(null, i, 0);
        }
        shadowOf(pick).clickMenuItem(R.id.azstack_menu_send);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.et_name).setText("Trip");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();

        Packet made = bob.next(PacketType.MAKE_CHAT_GROUP_NOTIFICATION);
        assertEquals("Trip", made.getString("name"));
        assertEquals(3, ((JSONArray) made.get("members")).length());
        Harness.until(() -> pick.isFinishing());
        assertEquals(made.getInt("group").intValue(), shadowOf(app).getNextStartedActivity().getIntExtra("userId", 0));
    }

    /** makeGroup (names looked up, then all cached) and createGroup(label, usernames) make groups, and the host hears it; addUsersToGroup then adds dave, and a refused add is heard as well. */
    @Test
    public void groupsByUsername() throws Exception {
        h.client.makeGroup(Arrays.asList("alice", "bob", "carol"), "Made", (r, id, name, members, tag) -> heard.add("made " + name));
        assertEquals("Made", bob.next(PacketType.MAKE_CHAT_GROUP_NOTIFICATION).getString("name"));
        Harness.until(() -> heard.contains("made Made"));
        h.client.makeGroup(Arrays.asList("alice", "bob", "carol"), "Again", (r, id, name, members, tag) -> heard.add("made " + name));
        assertEquals("Again", bob.next(PacketType.MAKE_CHAT_GROUP_NOTIFICATION).getString("name"));
        Harness.until(() -> heard.contains("made Again"));

        listen();
        int group = alicesGroup();
        Harness.until(() -> heard.contains("created " + group));
        Harness.Client dave = h.peer("dave");
        h.client.addUsersToGroup(group, Arrays.asList("dave"));
        assertEquals(group, dave.next(PacketType.INVITE_CHAT_GROUP_NOTIFICATION).getInt("group").intValue());
        Harness.until(() -> heard.contains("added " + group + " 0") && AppState.contactDao.getGroup(group).getContacts().size() == 4);
        // A group alice is not in refuses the invite, and the host hears that result too.
        h.client.addUsersToGroup(group + 100, Arrays.asList("dave"));
        Harness.until(() -> heard.contains("added " + (group + 100) + " 1"));
    }

    /** In the group's chat screen, alice's text reaches bob and carol, and bob's reaches alice's list and leaves it when he recalls it; alice's photo and voice reach bob with their size and length. */
    @Test
    public void groupChat() throws Exception {
        int group = bobsGroup();
        ChatGroupActivity chat = Robolectric.buildActivity(ChatGroupActivity.class, new Intent(app, ChatGroupActivity.class).putExtra("userId", group)).setup().get();
        Harness.settle();
        chat.<EditText>findViewById(R.id.et_chat).setText("hello team");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("hello team", bob.next(PacketType.HAVE_MESSAGE_CHAT_GROUP).getString("msg"));
        assertEquals("hello team", carol.next(PacketType.HAVE_MESSAGE_CHAT_GROUP).getString("msg"));

        bob.send(PacketType.MESSAGE_CHAT_GROUP, "group", group, "msg", "hi alice", "msgId", 5);
        Harness.until(() -> lists(chat.findViewById(R.id.lv_message), "hi alice"));
        bob.send(PacketType.CHAT_GROUP_CANCEL_MESSAGE, "group", group, "msgId", 5);
        Harness.until(() -> !lists(chat.findViewById(R.id.lv_message), "hi alice"));

        chat.onActivityResult(3, Activity.RESULT_OK, Harness.drawing());
        Packet photo = bob.await(PacketType.HAVE_MESSAGE_CHAT_GROUP);
        assertEquals(8, photo.getInt("width").intValue());
        assertEquals(6, photo.getInt("height").intValue());
        File voice = new File(app.getCacheDir(), "note.m4a");
        Files.write(voice.toPath(), new byte[] {1, 2, 3});
        h.client.sendAudioToGroup(group, 3, voice.getPath());
        assertEquals(3, bob.await(PacketType.HAVE_MESSAGE_CHAT_GROUP).optDouble("duration", 0d), 0);
    }

    /** A text sent from the group chat before onResume has loaded the group still reaches bob. */
    @Test
    public void textSentBeforeTheGroupInfoLoadsReachesTheOtherMember() throws Exception {
        int group = bobsGroup();
        ChatGroupActivity chat = Robolectric.buildActivity(ChatGroupActivity.class, new Intent(app, ChatGroupActivity.class).putExtra("userId", group)).create().start().get();
        Harness.until(() -> chat.<ListView>findViewById(R.id.lv_message).getAdapter() != null);
        chat.<EditText>findViewById(R.id.et_chat).setText("early");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("early", bob.next(PacketType.HAVE_MESSAGE_CHAT_GROUP).getString("msg"));
    }

    /** The info screen's add button opens the picker on the members; picking dave invites him. */
    @Test
    public void inviteFromTheInfoScreen() throws Exception {
        int group = alicesGroup();
        Harness.Client dave = h.peer("dave");
        friends.add("dave");
        dave.sendText(me, 3, "hi");
        Harness.until(() -> ContactIdCache.getInstance().getContactByAppUserId("dave") != null);
        GroupInfoActivity info = info(group);
        Harness.until(() -> shows(info.findViewById(R.id.tv_name), "Team"));
        info.findViewById(R.id.btn_add_member).performClick();
        SelectContactChatGroupActivity pick = started(SelectContactChatGroupActivity.class);
        ListView contacts = pick.findViewById(R.id.lv_contacts);
        Harness.until(() -> lists(contacts, "dave") || lists(contacts, "Name " + dave.id));
        for (int i = 0; i < count(contacts); i++) {
            if (shows(contacts.getAdapter().getView(i, null, contacts), "dave") || shows(contacts.getAdapter().getView(i, null, contacts), "Name " + dave.id)) {
                contacts.performItemClick(null, i, 0);
            }
        }
        shadowOf(pick).clickMenuItem(R.id.azstack_menu_send);

        assertEquals(group, dave.next(PacketType.INVITE_CHAT_GROUP_NOTIFICATION).getInt("group").intValue());
        Harness.until(() -> pick.isFinishing() && AppState.contactDao.getGroup(group).getContacts().size() == 4);
    }

    /** An invite made by another member is stored as a notice among the group's messages. */
    @Test
    public void anInviteByAnotherMemberIsStoredAsANotice() throws Exception {
        int group = bobsGroup();
        Harness.Client dave = h.peer("dave");
        bob.send(PacketType.INVITE_CHAT_GROUP, "group", group, "members", new JSONArray().put(dave.id), "msgId", 8);
        Harness.until(() -> AppState.messageDao.getMessages(group, 3).stream().anyMatch(m -> m.type == 13 && m.content.contains("dave")));
    }

    /** The owner renames the group from the info screen's edit menu; members hear the new name. */
    @Test
    public void renameFromTheInfoScreen() throws Exception {
        int group = alicesGroup();
        GroupInfoActivity info = info(group);
        Harness.until(() -> shows(info.findViewById(R.id.tv_name), "Team"));
        shadowOf(info).clickMenuItem(R.id.action_edit);
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.et_name).setText("Renamed");
        Harness.confirm();

        assertEquals("Renamed", bob.next(PacketType.CHAT_GROUP_RENAME_NOTIFICATION).getString("name"));
        Harness.until(() -> "Renamed".equals(AppState.contactDao.getGroup(group).name)
                && info.<android.widget.TextView>findViewById(R.id.tv_name).getText().toString().equals("Renamed"));
    }

    /** The owner removes bob with a long press on his row; a member leaves with the leave button. */
    @Test
    public void kickAndLeave() throws Exception {
        int mine = alicesGroup();
        GroupInfoActivity info = info(mine);
        ListView members = info.findViewById(R.id.lv_member);
        Harness.until(() -> lists(members, "Name bob"));
        members.getOnItemLongClickListener().onItemLongClick(members, null, Harness.position(members, "Name bob"), 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Harness.confirm();
        assertEquals(bob.id, carol.next(PacketType.LEAVE_CHAT_GROUP_NOTIFICATION).getInt("leaveUser").intValue());
        Harness.until(() -> AppState.contactDao.getGroup(mine).getContacts().size() == 2);

        int bobs = bobsGroup();
        GroupInfoActivity other = info(bobs);
        Harness.until(() -> shows(other.findViewById(R.id.tv_name), "Team"));
        other.findViewById(R.id.btn_leave_group).performClick();
        Harness.confirm();
        Packet left = carol.next(PacketType.LEAVE_CHAT_GROUP_NOTIFICATION);
        assertEquals(me, left.getInt("leaveUser").intValue());
        Harness.until(() -> !AppState.contactDao.getGroup(bobs).isNormal());
    }

    /** viewListGroup lists alice's groups; a tap opens the group's info with its members, whose message button opens the chat. */
    @Test
    public void myGroupsAndGroupInfo() throws Exception {
        int group = bobsGroup();
        h.client.viewListGroup(app);
        GroupListActivity list = started(GroupListActivity.class);
        ListView groups = list.findViewById(R.id.groups);
        Harness.until(() -> lists(groups, "Team"));
        groups.performItemClick(null, 0, 0);
        GroupInfoActivity info = started(GroupInfoActivity.class);
        ListView members = info.findViewById(R.id.lv_member);
        Harness.until(() -> count(members) == 3 && lists(members, "Name carol"));
        info.findViewById(R.id.btn_message).performClick();
        assertEquals(group, shadowOf(app).getNextStartedActivity().getIntExtra("userId", 0));
    }

    /** A member who left gets none of the group's later messages, the others still do, and her own is shown refused. */
    @Test
    public void aMemberWhoLeftNoLongerReceivesTheGroupsMessages() throws Exception {
        int group = bobsGroup();
        AppState.sessionManager.leaveGroupAsMember(group);
        Harness.until(() -> !AppState.contactDao.getGroup(group).isNormal());
        bob.send(PacketType.MESSAGE_CHAT_GROUP, "group", group, "msg", "after", "msgId", 9);
        assertEquals("after", carol.next(PacketType.HAVE_MESSAGE_CHAT_GROUP).getString("msg"));
        Thread.sleep(500);
        Harness.until(() -> true);
        for (com.ralvono.database.model.IMMessage m : AppState.messageDao.getMessages(group, 3)) {
            assertFalse("after".equals(m.content));
        }
        // Her own text is refused, and the conversation shows it as refused (-1), not sent.
        h.client.sendTextToGroup(group, "still here?");
        Harness.until(() -> AppState.messageDao.getConversation(group, 3).count == -1);
    }

    /** Only the owner renames: a member's info screen offers no edit, and the server refuses a member's rename. */
    @Test
    public void aNonOwnerCannotRename() throws Exception {
        int group = bobsGroup();
        GroupInfoActivity info = info(group);
        Harness.until(() -> shows(info.findViewById(R.id.tv_name), "Team"));
        assertFalse(shadowOf(info).getOptionsMenu().findItem(R.id.action_edit).isVisible());
        carol.send(PacketType.CHAT_GROUP_RENAME, "group", group, "name", "Mine", "msgId", 4);
        assertEquals(1, carol.next(PacketType.CHAT_GROUP_RENAME).getInt("r").intValue());
        assertEquals("Team", AppState.contactDao.getGroup(group).name);
    }

    /** After a kick the stored group size is the number of members left. */
    @Test
    public void theSizeAfterAKickCountsTheMembersLeft() throws Exception {
        int group = bobsGroup();
        bob.send(PacketType.LEAVE_CHAT_GROUP, "group", group, "leaveUser", carol.id, "msgId", 6);
        Harness.until(() -> AppState.contactDao.getGroup(group).getContacts().size() == 2);
        assertEquals(2, AppState.contactDao.getGroup(group).getSize());
    }
}
