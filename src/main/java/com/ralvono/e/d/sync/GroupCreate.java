/*
 * Handles the server's reply to a group-creation request. A non-zero "r" status is passed straight
 * to the client's group listener and nothing is stored. On success, every member id must resolve
 * through the contact cache; at the first id that does not, the packet is handed to the wait queue
 * for that user's info and handling stops. Once all members resolve, the group is updated if it
 * already exists or inserted otherwise, a created notification is sent and the listener is told.
 */
package com.ralvono.e.d.sync;

import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.UserInfoCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.listener.VStackGroupListener;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.UserInfoWaitQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class GroupCreate extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.begin();
        try {
            int status = packet.get("r", 0);
            String groupName = packet.get("name", "");
            int groupId = packet.get("broadcastId", 0);
            // On the failure path the listener gets the packet's group id and status with an empty
            // message string.
            if (status != 0) {
                VStackGroupListener groupListener = VStackClient.getInstance().getGroupListener();
                if (groupListener != null) {
                    groupListener.onDoneCreateGroup(groupId, status, "");
                }
                return;
            }
            
            JSONArray contactIds = (JSONArray) packet.get("members");
            
            // The object from the user-info cache is used to mark member ids: selectId when a
            // contact is missing and deselectId when it is found.
            ContactGroup g = UserInfoCache.Holder.getInstance().getOrCreateUser(groupId);
            
            List<Object> contacts = new ArrayList<Object>();

            for (int i = 0; i < contactIds.length(); i++) {
                int id = contactIds.getInt(i);
                AzContact c = ContactIdCache.Holder.getInstance().getContactById(id);
                // Handling stops at the first unknown member: members before it were already
                // deselected, later ones are not visited, and the packet is queued under the
                // missing id.
                if (c == null) {
                    /*
                     * Contact not found: wait for its user info.
                     */
                    g.selectId(id);
                    UserInfoWaitQueue.waitForUserInfo(id, packet);
                    return;
                }
                
                g.deselectId(id);
                contacts.add(AzStackUtils.toVStackContact(c));
            }
            
            // Members are stored as the JSON text of the packet's id array, in packet order.
            ContactGroup newGroup = new ContactGroup(groupId, groupName, AppState.currentUserId, contactIds.toString(), ContactGroup.STATE_NORMAL);
            
            // An existing row has its mode set to 1 before the update; a newly inserted row keeps
            // whatever mode the constructor gives it.
            if (AppState.contactDao.getBroadcast(groupId) != null) {
                newGroup.mode = 1;
                AppState.contactDao.updateBroadcast(newGroup);
            } else {
                AppState.contactDao.insertBroadcast(newGroup);
            }

            // A non-zero status has already been reported to the listener above without
            // storing the group, so this runs only on success.
            if (status == 0) {
                BroadcastSender.sendBroadcastCreated(groupId);
                VStackGroupListener groupListener = VStackClient.getInstance().getGroupListener();
                if (groupListener != null) {
                    groupListener.onDoneCreateGroup(groupId, status, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
