/*
 * Passes the r status code of a top-up reply to the balance listener's onCharginTopupComplete when
 * a listener is set. If reading r fails, the trace is printed and no callback runs.
 */
package com.ralvono.chat.sync;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;

import org.json.JSONException;

public final class TopupHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parse();

        try {
            int statusCode = packet.getInt("r");
            if (VStackClient.getInstance().getChargingGetBalanceListener() != null) {
                VStackClient.getInstance().getChargingGetBalanceListener().onCharginTopupComplete(statusCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
