/*
 * Checks that typing and recalling a message on the chat screens send the matching packets to a
 * second client, bob. Before each test, alice connects and bob is added. The group tests have bob
 * create a group containing alice, open the group screen with that id, and wait until the screen
 * has loaded the group. Each test ends by reading bob's next packet of the expected type.
 */
package com.ralvono.activity;

import static com.ralvono.Harness.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.database.model.AzContact;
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

/** The jobs whose only sender was a leftover class, through the screens' own controls. */
@RunWith(RobolectricTestRunner.class)
public class JoinedJobsTest {
    @Rule
    public Harness h = new Harness();
    /**
     * Set anew in connect before every test.
     */
    private Harness.Client bob;

    @Before
    public void connect() throws Exception {
        h.connect("alice");
        bob = h.peer("bob");
    }

    /** Bob makes a group with Alice in it; returns its id. */
    private int bobsGroup() throws Exception {
        // The members array holds only alice's id; the "group" field of bob's next MAKE_CHAT_GROUP
        // packet is taken as the new group's id.
        bob.send(PacketType.MAKE_CHAT_GROUP, "name", "Team", "members", new JSONArray().put(AppState.currentUserId));
        return bob.next(PacketType.MAKE_CHAT_GROUP).getInt("group");
    }

    private ChatGroupActivity openGroup(int group) throws Exception {
        // The group id travels in the "userId" extra, the same key the one-to-one chat uses for a
        // peer.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatGroupActivity.class).putExtra("userId", group);
        ChatGroupActivity chat = Robolectric.buildActivity(ChatGroupActivity.class, open).setup().get();
        // Callers touch the screen only after its group field is non-null, so typing is not done
        // before the group is known.
        until(() -> chat.group != null);
        return chat;
    }

    @Test
    public void typingInAGroupReachesTheOtherMembers() throws Exception {
        int group = bobsGroup();
        ChatGroupActivity chat = openGroup(group);
        // Only text is set, with no send; this change alone must yield a CHAT_GROUP_TYPING packet
        // naming the group and alice.
        chat.inputEditText.setText("hel");

        Packet typing = bob.next(PacketType.CHAT_GROUP_TYPING);
        assertEquals(group, typing.getInt("group").intValue());
        assertEquals(AppState.currentUserId, typing.getInt("from").intValue());
    }

    @Test
    public void typingInAChatReachesThePeer() throws Exception {
        // Bob is stored as a contact before the chat screen opens for his id.
        AzContact contact = new AzContact();
        contact.userId = bob.id;
        contact.remark = "bob";
        AppState.contactDao.insertContact(contact);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", bob.id)).setup().get();
        Harness.settle();
        chat.inputEdit.setText("hel");

        assertEquals(AppState.currentUserId, bob.next(PacketType.TYPING).getInt("from").intValue());
    }

    @Test
    public void recallingAGroupMessageReachesTheOtherMembers() throws Exception {
        int group = bobsGroup();
        ChatGroupActivity chat = openGroup(group);
        chat.inputEditText.setText("oops");
        // Awaiting bob's HAVE_MESSAGE_CHAT_GROUP packet makes sure the send has happened before
        // the list is read.
        chat.onButtonSendClick();
        bob.next(PacketType.HAVE_MESSAGE_CHAT_GROUP);
        // The newest message, at the end of the list, is taken to be the one just sent.
        int index = chat.messages.size() - 1;
        IMMessage sent = chat.messages.get(index);

        // A long click starts the action mode. Its cancel item is run, and Harness.confirm() is
        // called before bob's packet is awaited.
        chat.onItemLongClick(index, sent.duration);
        chat.actionMode.getMenu().performIdentifierAction(R.id.azstack_menu_cancel, 0);
        Harness.confirm();

        // The recall packet must carry the sent message's sequence as msgId.
        assertEquals(sent.sequence, bob.next(PacketType.CHAT_GROUP_CANCEL_MESSAGE).getInt("msgId").intValue());
    }
}
