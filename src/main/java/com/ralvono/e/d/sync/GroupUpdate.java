/*
 * Applies a group-change result to the stored broadcast group. The packet describes one change,
 * checked in this order: removed users, then added users, otherwise a rename. Only the first
 * non-empty case is applied, and only when "r" is 0 or 1, which is also its default. The group is
 * saved when it exists locally, and a notification chosen by the same order is sent whatever the
 * status.
 */
package com.ralvono.e.d.sync;

import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.UserInfoCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.UserInfoWaitQueue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class GroupUpdate extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.begin();
        try {
            int status = packet.get("r", 1);
            int groupId = packet.getInt("id");

            String userJson = null;

            JSONArray removedUsers = (JSONArray) packet.get("removeUsers");
            JSONArray addUsers = (JSONArray) packet.get("addUsers");
            // This can be null for an unknown id; every write below checks for that, so the packet
            // still produces a notification.
            ContactGroup group = AppState.contactDao.getBroadcast(groupId);

            String name = "";

            if (status == 0 || status == 1) {
                if (removedUsers != null && removedUsers.length() > 0) {// TH xoa user khoi group
                    // Members are marked the same way as in group creation: selectId for an id
                    // whose contact is missing, deselectId once it is found.
                    ContactGroup g = UserInfoCache.Holder.getInstance().getOrCreateUser(groupId);

                    int id = 0;
                    // Each id in removeUsers is handled in turn.
                    for (int i = 0; i < removedUsers.length(); i++) {
                        // Ids are handled in order, and each needs a cached contact; on the first
                        // miss the packet is queued and the method returns, so nothing is saved or
                        // notified, although ids handled earlier were already removed from the
                        // in-memory group.
                        id = removedUsers.getInt(i);

                    AzContact c = ContactIdCache.Holder.getInstance().getContactById(id);
                    if (c == null) {
                        g.selectId(id);
                        UserInfoWaitQueue.waitForUserInfo(id, packet);
                        return;
                    }
                    
                    g.deselectId(id);
                    
                    //Remove contact
                    if (group != null) {
                    // Only the first contact with a matching userId is removed, and the loop
                    // breaks straight after the removal so the list is not iterated again once
                    // modified.
                    List<AzContact> contacts = group.getContacts();
                    for (AzContact ctact: contacts) {
                        if (id == ctact.userId) {
                            contacts.remove(ctact);
                            group.setContacts(contacts);
                            break;
                        }
                    }
                    }

                    // When the current user is among the removed ids, the group's state is set to
                    // TYPE_GROUP before saving.
                    if (group != null && id == AppState.currentUserId) {
                        group.state = ContactGroup.TYPE_GROUP; // thong bao la minh da rages khoi group
                    }
                    }
                } else if (addUsers != null && addUsers.length() > 0) { //TH them user vao group
                    // Them contact vao contact group
                    if (group != null) {
                        
                        userJson = group.contactsJson;
                        
                        // Added ids are appended to the stored JSON member array without a
                        // presence check, so [3,7] plus addUsers [9] gives [3,7,9], and an id
                        // already listed appears twice.
                        JSONArray jArray = new JSONArray(userJson);
                        for (int i = 0; i < addUsers.length(); i++) {
                            jArray.put(addUsers.getInt(i));
                        }

                        //user vua duoc add lai
                        group.contactsJson = jArray.toString();
                        // The state goes back to STATE_NORMAL, which undoes the value set when the
                        // current user was removed.
                        group.state = ContactGroup.STATE_NORMAL;
                    }

                } else {//TH sua ten nhom
                    // The rename case requires "name"; if it is missing, a JSONException skips
                    // both the save and the notification.
                    name = packet.getString("name");
                    if (group != null) {
                        group.name = name;
                    }
                }
                
                if (group != null) {
                    AppState.contactDao.updateBroadcast(group);
                }
            }

            // The notification type follows the same precedence as above but ignores status; the
            // rename notification carries an empty name when status was neither 0 nor 1, because
            // name is only read inside that check.
            if (removedUsers != null && removedUsers.length() > 0) {
                BroadcastSender.sendBroadcastMemberRemoved(groupId);
            } else if (addUsers != null && addUsers.length() > 0) {
                BroadcastSender.sendBroadcastMemberAdded(status);
            } else {
                BroadcastSender.sendBroadcastInfoEdited(status, groupId, name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
