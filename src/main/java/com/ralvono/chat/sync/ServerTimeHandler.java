/*
 * Reads the server time, ip and port from the packet and stores the address as the master server,
 * raising the port by one for secure connections. When the time is non-zero, the current
 * connection is closed.
 */
package com.ralvono.chat.sync;

import com.ralvono.util.AppState;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;

public final class ServerTimeHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parse();

        try {

            int serverTimestamp = packet.getInt("now");
            String ip = packet.getString("ip");
            int port = packet.getInt("port");
            SessionManager.masterHost = ip;
            SessionManager.masterPort = port;
            if (AppState.useSecurePort) {
            	SessionManager.masterPort++;
            }

            if (serverTimestamp != 0) {

                SessionManager.connection.closeAll();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }
}
