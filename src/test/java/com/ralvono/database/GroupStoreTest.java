/*
 * Drives UserDatabase through the same packet handlers the client runs, rather than through direct
 * inserts, so each assertion checks what a handler leaves stored. setUp creates the client first
 * and only then reads AppState.contactDao, with user 1 as the current user. One test feeds two
 * GET_LIST_CHAT_GROUP answers in a row to ListChatGroupHandler. The other stores two contacts and
 * then hands a CHAT_BROADCAST_CREATE_LIST answer to GroupCreate.
 */
package com.ralvono.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvono.VStackClient;
import com.ralvono.database.dao.UserDatabase;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.e.d.sync.GroupCreate;
import com.ralvono.group.sync.ListChatGroupHandler;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of UserDatabase that the group and broadcast lists rest on, through their handlers. */
@RunWith(RobolectricTestRunner.class)
public class GroupStoreTest {
    UserDatabase db;

    @Before
    public void setUp() {
        VStackClient.newInstance(RuntimeEnvironment.getApplication(), "app", "key");
        AppState.currentUserId = 1;
        db = AppState.contactDao;
    }

    @Test
    public void myGroupsListHoldsOnlyTheGroupsIAmStillIn() throws Exception {
        listGroups("[{\"groupId\":6041,\"name\":\"b\",\"admin\":1,\"members\":[1,2]},"
                + "{\"groupId\":6042,\"name\":\"a\",\"admin\":2,\"members\":[2,1]}]");
        assertTrue(ids(db.getGroups()).containsAll(Arrays.asList(6041, 6042)));

        // The second answer leaves out 6042. It drops from getGroups, yet its row stays: getGroup
        // still returns it with both members, so its size is 2.
        listGroups("[{\"groupId\":6041,\"name\":\"b\",\"admin\":1,\"members\":[1,2]}]");
        assertTrue(ids(db.getGroups()).contains(6041));
        assertFalse(ids(db.getGroups()).contains(6042));
        assertEquals(2, db.getGroup(6042).size);
    }

    @Test
    public void createdBroadcastIsListedWithItsMembers() {
        // The members are stored as contacts, each with a pinyin name, before the create answer
        // names them by id.
        for (int id : new int[]{6005, 6006}) {
            AzContact c = new AzContact();
            c.userId = id;
            c.setPinyin("user" + id);
            db.insertContact(c);
        }
        Packet p = new Packet(PacketType.CHAT_BROADCAST_CREATE_LIST);
        p.put("r", 0);
        p.put("name", "friends");
        p.put("broadcastId", 6050);
        p.put("members", new JSONArray().put(6005).put(6006));
        // The answer carries r 0, the list name, the new broadcastId and the member ids, and
        // GroupCreate stores it as broadcast 6050.
        new GroupCreate().handle(p);

        assertTrue(ids(db.getBroadcasts()).contains(6050));
        assertEquals("friends", db.getBroadcast(6050).name);
        assertEquals(2, db.getBroadcastContacts(6050).size());
    }

    /**
     * Wraps the JSON as the UTF-8 body of a GET_LIST_CHAT_GROUP packet, the form
     * ListChatGroupHandler reads.
     */
    private static void listGroups(String json) {
        Packet p = new Packet(PacketType.GET_LIST_CHAT_GROUP);
        p.setData(json.getBytes(StandardCharsets.UTF_8));
        new ListChatGroupHandler().handle(p);
    }

    /**
     * Collects group ids in list order, so the assertions test membership by id and not by
     * comparing ContactGroup objects.
     */
    private static List<Integer> ids(List<ContactGroup> groups) {
        List<Integer> ids = new ArrayList<>();
        for (ContactGroup g : groups) {
            ids.add(g.groupId);
        }
        return ids;
    }
}
