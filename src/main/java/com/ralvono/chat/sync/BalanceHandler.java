/*
 * Handles a balance reply by parsing the packet, reading its integer balance and passing it to the
 * balance listener registered on the client, if there is one. If the balance lookup throws a
 * JSONException, the trace is printed and no callback runs.
 */
package com.ralvono.chat.sync;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;

import org.json.JSONException;

public final class BalanceHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {

        packet.parse();

        try {
            int balance = packet.getInt("balance");
            if (VStackClient.getInstance().getChargingGetBalanceListener() != null)
                VStackClient.getInstance().getChargingGetBalanceListener().onCharginGetBalanceComplete(balance);

            if (VStackClient.getInstance().getAzStackChargingMobiGoListener() != null) {
                VStackClient.getInstance().getAzStackChargingMobiGoListener();
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }
}
