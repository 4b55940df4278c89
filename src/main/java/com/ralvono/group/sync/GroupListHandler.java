/*
 * Rebuilds the local group table from a server list packet. Each JSON entry in "list" becomes a
 * ContactGroup keyed by groupId, so a repeated groupId keeps only its last entry. The map is then
 * written through AppState.contactDao: rows that already exist are updated with their stored mode
 * kept, and the rest are inserted. GroupBroadcaster.sendGroupList runs once, after all writes. A
 * JSONException from any entry stops the whole batch, including the database step and the
 * broadcast.
 */
package com.ralvono.group.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.service.GroupBroadcaster;
import com.ralvono.util.AppState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupListHandler extends PacketHandler {
    @Override
    public final void handle(final Packet packet) {
        packet.parse();
        try {
            JSONArray groupListData = (JSONArray) packet.get("list");
            Map<Integer, ContactGroup> groupMap = new HashMap<>();
            for(int i = 0; i < groupListData.length() ; i++)
            {
                JSONObject groupData = groupListData.getJSONObject(i);
                // Groups without a members array store "[]" as their member string instead of
                // failing.
                JSONArray membersList = groupData.optJSONArray("members");
                if(membersList == null) {
                    membersList = new JSONArray();
                }
                String name = groupData.getString("name");
                int creatorId = groupData.getInt("admin");
                int groupId = groupData.getInt("groupId");
                int state = groupData.getInt("inGroup");
                int memberCount = groupData.getInt("count");
                ContactGroup contactGroup = new ContactGroup(groupId, name, creatorId, membersList.toString(), ContactGroup.TYPE_GROUP);
                contactGroup.size = memberCount;
                contactGroup.unread = 1;
                // An inGroup value of 1 maps to STATE_NORMAL; any other value, including 0, takes
                // the else branch.
                if(state == 1) {
                    contactGroup.state = ContactGroup.STATE_NORMAL;
                } else {
                    contactGroup.state = ContactGroup.TYPE_GROUP;
                }
                groupMap.put(groupId, contactGroup);
            }

            for(Map.Entry<Integer, ContactGroup> entry : groupMap.entrySet()) {
                ContactGroup contactGroupValue = entry.getValue();
                // The stored mode is copied into the new object before the update, so a server
                // refresh does not overwrite the mode held locally.
                if(AppState.contactDao.getGroup(contactGroupValue.groupId) != null){
                    int groupState = AppState.contactDao.getGroup(contactGroupValue.groupId).mode;
                    contactGroupValue.mode = groupState;
                    AppState.contactDao.updateGroup(contactGroupValue);
                }
                else{
                    AppState.contactDao.insertGroup(contactGroupValue);
                }
            }
            GroupBroadcaster.sendGroupList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
