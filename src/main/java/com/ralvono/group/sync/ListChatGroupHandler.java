/*
 * Syncs the whole group list from a JSON array held in the packet's raw data. Stored groups are
 * first marked as not joined, and every group the server lists replaces its stored entry, with the
 * state based on whether the current user is a member. Groups with unknown members trigger a
 * group-info request, and all groups are saved before the list broadcast.
 */
package com.ralvono.group.sync;

import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.service.GroupBroadcaster;
import com.ralvono.util.AppState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <div class="sharetop">
 * <div class="keyword">Description</div>
 * Packet handler listing all chat groups
 * </div>
 */
public final class ListChatGroupHandler extends PacketHandler {
    @Override
    public void handle(Packet p) {
        try {
            // The raw bytes are decoded with the platform default charset.
            JSONArray rooms = new JSONArray(new String(p.data));
            List<ContactGroup> old = AppState.contactDao.getGroups();
            Map<Integer, ContactGroup> newRooms = new HashMap<Integer, ContactGroup>();
            // Every stored group starts as TYPE_GROUP. Groups missing from the server list stay
            // stored, but with that state.
            for (ContactGroup r : old) {
                r.state = ContactGroup.TYPE_GROUP;
                newRooms.put(r.groupId, r);
            }
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject obj = rooms.getJSONObject(i);
                JSONArray members = obj.getJSONArray("members");
                String name = obj.getString("name");
                int admin = obj.getInt("admin");
                int gid = obj.getInt("groupId");
                int state = ContactGroup.TYPE_GROUP;
                boolean renew = false;
                // The own id sets the state, and every other member is checked against the
                // contact cache.
                for (int j = 0; j < members.length(); j++) {
                    int id = members.getInt(j);
                    if (id == AppState.currentUserId) {
                        state = ContactGroup.STATE_NORMAL;
                        continue;
                    } else {
                        AzContact c = ContactIdCache.getInstance().getContactById(id);
                        if (c == null) {
                            renew = true;
                        }
                    }
                }
                // At most one group-info request is sent per group, however many members are
                // unknown.
                if (renew) {
                    ChatPacketSender.requestGroupInfo(gid);
                }
                // Name, admin and members come only from the server. mode is brought back from the
                // stored row when the group is saved.
                ContactGroup nr = new ContactGroup(
                        gid,
                        name,
                        admin,
                        members.toString(),
                        state);
                nr.size = members.length();
                newRooms.put(gid, nr);
            }
            // Saving happens only after the whole list has parsed. A JSON error anywhere in the
            // loop above saves nothing and skips the broadcast.
            Set<Map.Entry<Integer, ContactGroup>> set = newRooms.entrySet();
            for (Map.Entry<Integer, ContactGroup> entry : set) {
                ContactGroup nr = entry.getValue();
                // An existing group keeps its stored mode. A new group is inserted with whatever
                // mode the constructor sets.
                if (AppState.contactDao.getGroup(nr.groupId) != null) {
                    nr.mode = AppState.contactDao.getGroup(nr.groupId).mode;
                    AppState.contactDao.updateGroup(nr);
                } else {
                    AppState.contactDao.insertGroup(nr);
                }
            }
            GroupBroadcaster.sendGroupList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
