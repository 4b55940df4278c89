/*
 * Applies the server's reply to a group rename request. On result code 0 the group must already be
 * ready locally, and its stored name is then replaced. The rename broadcast goes out with the
 * result code whether or not the rename succeeded, but not while the group is still pending.
 */
package com.ralvono.group.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.service.GroupBroadcaster;
import com.ralvono.util.AppState;

import org.json.JSONException;

public final class GroupNameSyncHandler extends PacketHandler {
    @Override
    public final void handle(final Packet packet) {
        packet.parse();
        try {
            int errorCode = packet.getInt("r");
            String groupUpdatedName = packet.getString("name");
            int groupId = packet.getInt("group");
            if(errorCode == 0) {
                boolean available = MakeChatGroupHandler.isGroupReady(groupId, packet);
                // For a pending group, isGroupReady has already handed the packet to
                // UserInfoWaitQueue, so no broadcast is sent now.
                if(!available) {
                   return;
                }
                ContactGroup group = AppState.contactDao.getGroup(groupId);
                group.name = groupUpdatedName;
                AppState.contactDao.updateGroup(group);
            }
            GroupBroadcaster.sendGroupRename(errorCode, groupId, groupUpdatedName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
