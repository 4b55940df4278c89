/*
 * Parses the account-registration reply and broadcasts its integer "r". If getInt throws
 * JSONException, the error is printed and nothing is broadcast.
 */
package com.ralvono.chat.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.service.BroadcastSender;

import org.json.JSONException;

public final class RegisterAccountHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();
        try {
            BroadcastSender.sendRegisterResult(packet.getInt("r"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
