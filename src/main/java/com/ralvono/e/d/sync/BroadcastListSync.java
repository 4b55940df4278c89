/*
 * Reconciles the stored broadcast lists with the complete list carried in the packet's
 * "broadcastList" array. Stored broadcasts are loaded into a map keyed by group id. Each packet
 * entry then replaces its slot in that map and gets a placeholder conversation if none exists yet.
 * Every map entry is then written back, updating rows that already exist and inserting the rest,
 * and one notification is sent only after all writes.
 */
package com.ralvono.e.d.sync;

import com.ralvono.R;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BroadcastListSync extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.begin();
        try {
            JSONArray contactGroupArrayJson = (JSONArray) packet.get("broadcastList");
            List<ContactGroup> _groups = AppState.contactDao.getBroadcasts();
            
            // Keying by groupId lets a packet entry overwrite the stored group with the same id,
            // while stored broadcasts absent from the packet stay in the map and are saved again
            // unchanged below.
            Map<Integer, ContactGroup> groupMap = new HashMap<Integer, ContactGroup>();
            for (ContactGroup g: _groups) {
                groupMap.put(g.groupId, g);
            }
            
            for (int i = 0; i < contactGroupArrayJson.length(); i++) {
                JSONObject json = contactGroupArrayJson.getJSONObject(i);
                JSONArray members = json.getJSONArray("members");
                
                String name = json.getString("name");
                int id = json.getInt("id");
                
                int state = ContactGroup.STATE_NORMAL;
                // Each member id is passed to the contact cache lookup, but the loop stops at the
                // first id equal to the current user, so ids after it are not looked up.
                for (int j = 0; j < members.length(); j++) {
                    int u = members.getInt(j);
                    if (u == AppState.currentUserId) {
                        state = ContactGroup.STATE_NORMAL;
                        break;
                    }
                    
                    ContactIdCache.Holder.getInstance().getContactById(u);
                }
                
                // The current user is recorded as creator, and the members array is stored as its
                // JSON text, for example [3,7,12].
                ContactGroup g = new ContactGroup(id, name, AppState.currentUserId, members.toString(), state);
                
                groupMap.put(id, g);
                
                // A conversation is created only when none is found for this id, so repeated syncs
                // leave an existing conversation's content untouched.
                Conversation conv = AppState.messageDao.getConversation(id, 4);
                if (conv == null) {
                    conv = new Conversation();
                    conv.peerId = id;
                    conv.unreadCount = 4;
                    conv.icon = name;
                    conv.title = null;
                    conv.count = 1000;
                    conv.unread = 13;
                    conv.setUnreadBadge(0);
                    // draft holds the current time in compact form, and remark is the display
                    // string derived from that same draft value.
                    conv.draft = DateHelper.formatCompact(new Date());
                    conv.remark = AzStackUtils.formatConversationDate(conv.draft, AppState.appContext);
                    conv.status = 1;
                    conv.createTime = 0;
                    conv.sticky = 0;
                    conv.top = 0;
                    conv.lastContent = AppState.appContext.getString(R.string.azstack_no_messages);
                    
                    AppState.messageDao.insertConversation(conv);
                }
            }

            // Save the groups: existing ones are updated, new ones inserted
            for (Map.Entry<Integer, ContactGroup> set: groupMap.entrySet()) {
                ContactGroup group = set.getValue();
                // The stored row's mode is copied onto the rebuilt group so an update from the
                // packet keeps the locally kept mode.
                if (AppState.contactDao.getBroadcast(group.groupId) != null) {
                    group.mode = AppState.contactDao.getBroadcast(group.groupId).mode;
                    AppState.contactDao.updateBroadcast(group);
                } else {
                    AppState.contactDao.insertBroadcast(group);
                }
            }
            
            // Sent once, after the save loop, so receivers see every group already written.
            BroadcastSender.sendBroadcastList();
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
