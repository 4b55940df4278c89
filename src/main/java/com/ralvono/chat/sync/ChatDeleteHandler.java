/*
 * Settles the reply to a chat delete request against the request packets stored in messageDao. The
 * first stored packet with the same requestId, type, lastTimeCreated and chatId is removed and
 * handling stops. If no stored packet matches, the entry keyed "1_" plus chatId is dropped from
 * AppState.idByName instead.
 */
package com.ralvono.chat.sync;

import com.ralvono.util.AppState;
import com.ralvono.net.packet.Packet;

import org.json.JSONException;

public final class ChatDeleteHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parse();

        try {

            packet.getInt("r").intValue();
            for (Packet p : AppState.messageDao.getPackets()) {

                if (packet.requestId == p.requestId) {
                    int t = packet.getInt("type");
                    // lastTimeCreated must be held as a Long, because the cast otherwise throws a
                    // ClassCastException that the JSONException handler does not catch.
                    long t1 = (Long) packet.getObject("lastTimeCreated");


                    int c = packet.getInt("chatId");

                    int p_t = p.getInt("type");
                    long p_t1 = (Long) p.getObject("lastTimeCreated");

                    int p_c = p.getInt("chatId");

                    if (t == p_t && t1 == p_t1 && c == p_c){

                        AppState.messageDao.removePacket(p.rowId);
                        return;
                    }

                }
            }
            int c = packet.getInt("chatId");

            AppState.idByName.remove("1_" + c);


        } catch (JSONException e) {

            e.printStackTrace();
        }

    }
}
