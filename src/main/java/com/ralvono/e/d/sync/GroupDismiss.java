/*
 * Forwards a group-dismiss result: the "r" status, which defaults to 1 when absent, and the group
 * "id" go out as a deleted-broadcast notification, and no stored data is changed.
 */
package com.ralvono.e.d.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.BroadcastSender;

import org.json.JSONException;

public final class GroupDismiss extends PacketHandler {
    @Override
    public void handle(Packet packet) {
        packet.begin();
        try {
            int status = packet.get("r", 1);
            int id = packet.getInt("id");
            BroadcastSender.sendBroadcastDeleted(status, id);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
