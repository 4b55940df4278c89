package com.ralvono.activity;

import static com.ralvono.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.AzRoom;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The jobs whose only sender was a leftover class, through the screens' own controls. */
@RunWith(RobolectricTestRunner.class)
public class JoinedJobsTest {
    @Rule
    public Harness h = new Harness();
    private Harness.Client bob;

    @Before
    public void connect() throws Exception {
        h.connect("alice");
        bob = h.peer("bob");
    }

    /** Bob makes a group (public when type is 1), with Alice in it unless public; returns its id. */
    private int bobsGroup(int type) throws Exception {
        Packet make = new Packet(PacketType.MAKE_CHAT_GROUP);
        make.put("name", "Team");
        make.put("type", type);
        make.put("members", type == 1 ? new JSONArray() : new JSONArray().put(AppState.listScrollPosition));
        bob.socket.sendPacket(make);
        return bob.next(PacketType.MAKE_CHAT_GROUP).getInt("group");
    }

    private ChatGroupActivity openGroup(int group, int mode) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatGroupActivity.class)
                .putExtra("userId", group).putExtra("mode", mode);
        ChatGroupActivity chat = Robolectric.buildActivity(ChatGroupActivity.class, open).setup().get();
        waitFor(() -> chat.group != null);
        return chat;
    }

    @Test
    public void joinButtonJoinsThePublicGroup() throws Exception {
        int group = bobsGroup(1);
        ChatGroupActivity chat = openGroup(group, 4);
        View join = chat.findViewById(R.id.btn_join_group);
        waitFor(() -> join.getVisibility() == View.VISIBLE);
        join.performClick();

        assertEquals(AppState.listScrollPosition, bob.next(PacketType.CHAT_GROUP_JOIN_PUBLIC).getInt("from").intValue());
        waitFor(() -> chat.findViewById(R.id.v_chatbar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void typingInAGroupReachesTheOtherMembers() throws Exception {
        int group = bobsGroup(0);
        ChatGroupActivity chat = openGroup(group, 0);
        chat.inputEditText.setText("hel");

        Packet typing = bob.next(PacketType.CHAT_GROUP_TYPING);
        assertEquals(group, typing.getInt("group").intValue());
        assertEquals(AppState.listScrollPosition, typing.getInt("from").intValue());
    }

    @Test
    public void typingInAChatReachesThePeer() throws Exception {
        AzContact contact = new AzContact();
        contact.userId = bob.id;
        contact.remark = "bob";
        AppState.messageDao.insertContact(contact);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", bob.id)).setup().get();
        chat.inputEdit.setText("hel");

        assertEquals(AppState.listScrollPosition, bob.next(PacketType.TYPING).getInt("from").intValue());
    }

    @Test
    public void recallingAGroupMessageReachesTheOtherMembers() throws Exception {
        int group = bobsGroup(0);
        ChatGroupActivity chat = openGroup(group, 0);
        chat.inputEditText.setText("oops");
        chat.onButtonSendClick();
        bob.next(PacketType.HAVE_MESSAGE_CHAT_GROUP);
        int index = chat.messages.size() - 1;
        IMMessage sent = chat.messages.get(index);

        chat.onItemLongClick(index, sent.duration);
        chat.actionMode.getMenu().performIdentifierAction(R.id.azstack_menu_cancel, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_positive).performClick();

        assertEquals(sent.sequence, bob.next(PacketType.CHAT_GROUP_CANCEL_MESSAGE).getInt("msgId").intValue());
    }

    @Test
    public void leaveRoomMenuLeavesTheRoom() throws Exception {
        Packet join = new Packet(PacketType.JOIN_ROOM);
        join.put("room", 1);
        bob.socket.sendPacket(join);
        bob.next(PacketType.JOIN_ROOM_RESPONSE);
        AzRoom lobby = new AzRoom();
        lobby.id = 1;
        lobby.name = "Lobby";
        ChatRoomState.Holder.getInstance().startConversation(lobby);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class)
                .putExtra("room", 1).putExtra("room_name", "Lobby");
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, open).setup().get();
        assertEquals(AppState.listScrollPosition, bob.next(PacketType.JOIN_ROOM).getInt("userId").intValue());

        shadowOf(room).clickMenuItem(R.id.azstack_menu_leave_room);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();

        assertEquals(AppState.listScrollPosition, bob.next(PacketType.LEAVE_ROOM).getInt("userId").intValue());
    }
}
