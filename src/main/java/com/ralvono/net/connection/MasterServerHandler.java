/*
 * Drives the first connection step against the server list. It connects to a listed address and
 * waits for a GET_NONCE packet naming the master host and port, then stores them in SessionManager
 * and answers the authentication challenge. While no master port is known, each disconnect moves
 * on to the next address. Once every address has been tried, it backs off and restarts from a
 * random address of a refreshed list. The same handler object is passed to each new SocketThread,
 * so retryDelay carries across attempts, while the static attemptIndex is shared by all instances.
 */
package com.ralvono.net.connection;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ServerList;
import com.ralvono.exception.VStackException;
import com.ralvono.service.BroadcastSender;

import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

public final class MasterServerHandler extends PacketHandlerBase {
	private boolean active = true;
	private CountDownLatch connectLatch = null;
	/**
	 * Number of addresses tried in the current round, counting the first one as 1.
	 */
	private static int attemptIndex = 1;
    private boolean retryOnFailure = true;
    private int retryDelay = 2000;
    private int maxRetryDelay = 45000;
    
	@Override
    protected final void onPacket(Packet packet, SocketThread socket) {
        AzStackUtils.prepare();
        if (packet.type == PacketType.GET_NONCE.value) {
            packet.decode();
            
            // Grab the address and use it for future connections
            try {
                // If reading "port" or "ip" throws, neither master field is changed and the
                // connect listener, if set, gets a VStackException.
                int port = packet.getInt("port");
                SessionManager.masterHost = packet.getString("ip");
                SessionManager.masterPort = port;
                
                if (AppState.useSecurePort) {
                    // With the secure port option the master is reached one port above the
                    // advertised one, e.g. 5000 becomes 5001.
                    SessionManager.masterPort++;
                }
                
                // Answer the authentication challenge
            	VStackClient.getInstance().answerAuthenticationChallenge();
                BroadcastSender.sendConnected();
                
            } catch (JSONException e) {
            	 if (VStackClient.getInstance().getConnectListener() != null)
            	     VStackClient.getInstance().getConnectListener().onConnectionError(
                             VStackClient.getInstance(),
                             new VStackException());
            }
            
            // The latch, if set, is released whether or not the nonce was read, so a waiting
            // thread does not hang.
            if (connectLatch != null) {
                connectLatch.countDown();
            }
        }
    };

    @Override
    protected final void onConnected() {
        // A successful connect restarts the backoff at 200 ms, so after the next fully failed
        // round the delays run 200, 300, 450 and upward to 45000.
        retryDelay = 200;
        VStackClient.getInstance().setConnected(true);
        
        if (! VStackClient.getInstance().isAuthenticated()) {
            VStackClient.getInstance().authenticate();
        }
    }

    @Override
    protected final void onDisconnected() {
    	 // Only a disconnect before GET_NONCE has set masterPort is handled; after that this
    	 // handler retries nothing.
    	 if (SessionManager.masterPort == 0) {
             if (attemptIndex < ServerList.addresses.size()) {
                 // Try another server if one fails
            	 attemptIndex++;
                 SessionManager.serverIndex++;
                 // Round-robin with wrap: with 3 addresses and serverIndex 2, the next index is 0.
                 if (SessionManager.serverIndex >= ServerList.addresses.size()) {
                	 SessionManager.serverIndex = 0;
                 }
                 
                 SessionManager.connectToAddress(ServerList.addresses.get(SessionManager.serverIndex), this);
             } else {
                 if (connectLatch != null) {
                     connectLatch.countDown();
                 }
                 
                 if (retryOnFailure) {
                     // Keep retrying with a growing delay
                     try {
                         Thread.sleep(retryDelay);
                     } catch (InterruptedException e) {
                         // Don't care about killed thread
                     }
                     
                     retryDelay *= 1.5;
                     if (retryDelay > maxRetryDelay) {
                         retryDelay = maxRetryDelay;
                     }
                     
                     // Start from scratch
                     attemptIndex = 1;
                     ServerList.refreshAddresses();
                     // A random start spreads reconnects over the servers; nextInt needs the
                     // refreshed list to be non-empty.
                     SessionManager.serverIndex = new Random().nextInt(ServerList.addresses.size());
                     SessionManager.connectToAddress(ServerList.addresses.get(SessionManager.serverIndex), this);
                 }
             }
         }
    }
}
