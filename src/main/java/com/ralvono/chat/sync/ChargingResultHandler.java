/*
 * Parses a charging result packet and reads its r and amount fields. A failed lookup raises a
 * JSONException, which is printed and ends the handling.
 */
package com.ralvono.chat.sync;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;

import org.json.JSONException;

/**
 * Package-private, so only code in this package can refer to it.
 */
final class ChargingResultHandler extends PacketHandler {


    @Override
    public final void handle(Packet packet) {
        packet.parse();

        try {
            packet.getInt("r").intValue();
            packet.getInt("amount").intValue();
            if (VStackClient.getInstance().getAzStackChargingMobiGoListener() != null) {
                VStackClient.getInstance().getAzStackChargingMobiGoListener();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
