/*
 * Handles a group member activity packet. It reports the sender as present, passes the packet to
 * UserInfoWaitQueue if the sender's contact is not cached, and then broadcasts group typing for
 * that sender.
 */
package com.ralvono.group.sync;

import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.UserInfoWaitQueue;

import org.json.JSONException;

public final class GroupMemberUpdateHandler extends PacketHandler {
    @Override
    public final void handle(final Packet packet) {
        packet.parse();
        try {
            int groupId = packet.getInt("group");
            int fromId = packet.getInt("from");
            BroadcastSender.sendPresence(fromId, 1, 0L);
            // Waiting for user info does not stop the handler; the typing broadcast below still
            // runs.
            if (ContactIdCache.getInstance().getContactById(fromId) == null) {
                UserInfoWaitQueue.waitForUserInfo(fromId, packet);
            }
            BroadcastSender.sendGroupTyping(groupId, fromId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
