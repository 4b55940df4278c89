/*
 * Applies the server's answer to pinning or unpinning a conversation. On result 0, the stored
 * conversation's sticky flag is set to 1 for add or 0 for remove, then saved. The refresh
 * broadcast is sent for every result. Afterwards the first stored request packet with the same
 * requestId, packet type, type, addOrRemove and chatId is removed from messageDao.
 */
package com.ralvono.chat.sync;

import com.ralvono.util.AppState;
import com.ralvono.database.model.Conversation;
import com.ralvono.net.packet.Packet;
import com.ralvono.service.BroadcastSender;

import org.json.JSONException;

public final class ConversationSettingHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parse();

        try {

            int result = packet.getInt("r");
            int type = packet.getInt("type");
            int addOrRemove = packet.getInt("addOrRemove");
            int chatId = packet.getInt("chatId");

            if(result == 0){

                // Any type other than 1 is mapped to 3 before the lookup, so type 2 with chatId 7
                // loads conversation (7, 3).
                if (type == 1) {
                    type = 1;
                } else {
                    type = 3;
                }

                Conversation newCon = AppState.messageDao.getConversation(chatId, type);

                if(addOrRemove == 1){//add

                    newCon.sticky = 1;

                } else if(addOrRemove == 2){//remove
                    newCon.sticky = 0;
                }

                AppState.messageDao.updateConversation(newCon);

            }

            // type holds the mapped value when result is 0, but the raw packet value for any other
            // result.
            BroadcastSender.sendFavoriteRefresh(result, chatId, addOrRemove, type);


            for (Packet p : AppState.messageDao.getPackets()) {

                if (packet.requestId == p.requestId && p.type == packet.type) {

                    p.parse();
                    int t = p.getInt("type");
                    int add = p.getInt("addOrRemove");
                    int c = p.getInt("chatId");


                    // Compares against the packet's raw type rather than the possibly remapped
                    // local, so a reply with type 2 still matches a stored request with type 2.
                    if (packet.getInt("type") == t && addOrRemove == add && chatId == c) {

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
