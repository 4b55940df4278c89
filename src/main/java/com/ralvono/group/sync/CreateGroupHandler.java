/*
 * Handles the create-group reply packet. It reads the result code r, the name, group id, admin id
 * and tag, and stops early while the group or the admin's contact is not yet available, then
 * reports the outcome. Only r equal to 2 sends the MAKE_NEW_GROUP local broadcast and calls the
 * group listener. The make-chat-group listener is called for every r that gets this far. Any
 * exception is printed and ends handling.
 */
package com.ralvono.group.sync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.listener.VStackGroupListener;
import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.UserInfoWaitQueue;

public final class CreateGroupHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();

        try {
            int r = packet.opt("r", 0);
            String name = packet.opt("name", "");
            int groupId = packet.opt("group", 0);
            int admin = packet.opt("admin", 0);
            String tag = packet.opt("tag", "");

            if (!MakeChatGroupHandler.isGroupReady(groupId, packet)) {
                return;
            }

            ContactGroup rg = RoomInfoCache.Holder.getInstance().getOrCreateRoom(groupId);
            // An uncached admin is recorded on the cached room with selectId, and the packet is
            // handed to UserInfoWaitQueue before returning, so no listener fires yet. Once the
            // admin is cached, deselectId clears that record.
            if (ContactIdCache.getInstance().getContactById(admin) == null) {
                rg.selectId(admin);
                UserInfoWaitQueue.waitForUserInfo(admin, packet);
                return;
            } else {
                rg.deselectId(admin);
            }

            if (r == 2) {
                Intent intent = new Intent(NotificationAction.MAKE_NEW_GROUP.key);
                intent.putExtra("groupId", groupId);
                intent.putExtra("r", r);
                LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
                VStackGroupListener groupListener = VStackClient.getInstance().getGroupListener();
                if (groupListener != null) {
                    groupListener.onDoneCreateGroup(groupId, r, tag);
                }
            }

            // This listener gets the raw r, so it is also told about non-2 results, with null as
            // the fourth argument.
            if (VStackClient.getInstance().getVStackMakeChatGroupListener() != null) {
                VStackClient.getInstance().getVStackMakeChatGroupListener().onMakeChatGroupComplete(r, groupId, name, null, tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
