/*
 * Applies a call response status to the current call and rebroadcasts it. Status 200 replays the
 * ICE candidates that CallDataHandler buffered. Some terminal statuses are recorded on the call
 * state.
 */
package com.ralvono.push.call;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.rtc.call.PeerSession;
import com.ralvono.rtc.call.RtcClient;
import com.ralvono.service.BroadcastSender;

import org.json.JSONObject;

public final class CallResponseHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		try {
            packet.parse();
            int status = packet.getInteger("status");
            int callId = packet.getInteger("callId");
            // A response is also broadcast when no call is active. It is ignored only when a
            // different call is active.
            if (RtcClient.current == null || RtcClient.current.callId == callId) {
                if (status == 200 && RtcClient.current != null) {
                    // Example: two candidates buffered before the session started are added here
                    // in order, and then the list is cleared.
                    for (JSONObject item : RtcClient.current.pendingMessages) {
                    	PeerSession.getInstance().addRemoteIceCandidate(item);
                    }
                    RtcClient.current.pendingMessages.clear();
                }
                if (RtcClient.current != null) {
                    if (status == 603 || status == 700 || status == 701 || status == 703
                            || status == 704) {
                        // The status code itself is stored in retryCount for 603, 700, 701, 703
                        // and 704.
                        RtcClient.current.retryCount = status;
                    }
                }
                BroadcastSender.sendCallStatus(callId, status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
