/*
 * Reads the sender id "from" from a JSON packet and broadcasts a presence update for that sender,
 * with arguments 1 and 0, followed by a typing event; a missing or malformed field is only
 * printed.
 */
package com.ralvono.message.handler;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.BroadcastSender;

import org.json.JSONException;

public final class ConversationClearHandler extends PacketHandler {
    @Override
    public final void handle(Packet pkt) {
        pkt.parse();
        try {
            final int from = pkt.getInt("from");
            BroadcastSender.sendPresence(from, 1, 0);
            BroadcastSender.sendTyping(from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
