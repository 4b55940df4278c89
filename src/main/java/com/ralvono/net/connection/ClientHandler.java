/*
 * Handles traffic on the master connection. Each incoming packet is routed by its type to a
 * handler from PacketHandler.handlers. A successful connect resets the reconnect backoff and sends
 * authentication. A disconnect either reconnects after a growing delay or marks the client
 * offline. SessionManager.connectToMaster reuses this handler instance across reconnects, so
 * currentDelay and reconnecting carry over between connections.
 */
package com.ralvono.net.connection;

import com.ralvono.VStackClient;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.net.packet.Packet;
import com.ralvono.service.BroadcastSender;

public final class ClientHandler extends PacketHandlerBase {
    public boolean reconnecting = true;
    private boolean sendAuthOnConnect = true;
    private int initialDelay = 500;
    private int maxDelay = 30000;
    /**
     * Backoff in milliseconds. The int multiply by 1.5 truncates, so the delay runs 500, 750,
     * 1125, 1687, 2530 and upward to the 30000 cap.
     */
    private int currentDelay = initialDelay;

    @Override
    protected final void onPacket(Packet packet, SocketThread socket) {
        socket.lastPacketTime = System.currentTimeMillis();
       
        packet.toString();
                PacketHandler handler = (PacketHandler) PacketHandler.handlers.get(packet.type);
                
                if (handler != null) {
                    // Handler exceptions are caught here so they don't propagate into parseStream
                    // and end the socket read loop, which would drop the connection.
                    try {
                        handler.handle(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.toString();
                    }
                } else {
                    packet.toString();
                }
            
    };

    @Override
    protected final void onConnected() {
    	currentDelay = initialDelay;
        if (sendAuthOnConnect) {
            SessionManager.sendAuthentication();
        }
    }

    @Override
    protected final void onDisconnected() {
    	BroadcastSender.sendDisconnected();
        // Clearing directSend makes PacketSender park outgoing packets in its deferred queue
        // instead of writing them to the closed socket.
        SessionManager.directSend = false;
       
        if (reconnecting) {
            try {
                // This sleep runs on the io-thread after closeAll, so the next connect starts only
                // once the delay has passed.
                Thread.sleep(currentDelay);
                currentDelay *= 1.5;
                if (currentDelay > maxDelay) {
                    currentDelay = maxDelay;
                }
            } catch (InterruptedException e) {
                // Don't care
            }
            
            VStackClient.getInstance().connect(VStackClient.getAzStackUserId(), 
            									VStackClient.getUserCredentials(), 
            									VStackClient.getFullName());
        } else {
        	// Without reconnecting, the client is marked disconnected and unauthenticated, and the
        	// listener, if one is set, is notified.
        	VStackClient.getInstance().setConnected(false);
        	VStackClient.getInstance().setAuthenticated(false);
            if (VStackClient.getInstance().getConnectListener() != null)
                VStackClient.getInstance().getConnectListener().onConnectionDisconnected(
                        VStackClient.getInstance());
        }
    }
}
