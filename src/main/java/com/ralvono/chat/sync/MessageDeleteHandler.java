/*
 * Clears the stored request for a message delete once the server answers. The first stored packet
 * with the reply's requestId, msgId and chatId is removed from messageDao and the scan stops. A
 * reply with no matching stored packet leaves messageDao unchanged. A failed lookup ends handling
 * with a printed JSONException.
 */
package com.ralvono.chat.sync;

import com.ralvono.util.AppState;
import com.ralvono.net.packet.Packet;

import org.json.JSONException;

public final class MessageDeleteHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parse();

        try {
            packet.getInt("r").intValue();

            for (Packet p : AppState.messageDao.getPackets()) {

                if (packet.requestId == p.requestId) {

                    int msgId = packet.getInt("msgId");
                    int chatId = packet.getInt("chatId");
                    int m = p.getInt("msgId");
                    int c = p.getInt("chatId");

                    if (msgId == m && chatId == c) {

                        AppState.messageDao.removePacket(p.rowId);
                        break;
                    }
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }
}
