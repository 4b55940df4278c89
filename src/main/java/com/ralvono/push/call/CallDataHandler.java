/*
 * Feeds remote session descriptions and ICE candidates into the peer session for the call held in
 * RtcClient.current. Candidates that arrive before the session has started are buffered on the
 * call state. CallResponseHandler flushes them when a status 200 arrives.
 */
package com.ralvono.push.call;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.rtc.call.PeerSession;
import com.ralvono.rtc.call.RtcClient;

import org.json.JSONObject;

public final class CallDataHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		try {
			packet.parse();
			JSONObject data = null;
			if (packet.json != null) {
				data = packet.json.optJSONObject("data");
			}
			int type = packet.getInteger("type");
			int callId = packet.getInteger("callId");
			// Packets are dropped when there is no active call or their callId does not match it.
			if (RtcClient.current != null && RtcClient.current.callId == callId) {
				if (type == 1) {
					RtcClient.current.extra = data;
					PeerSession.getInstance().applyRemoteDescription(data);
				} else if (type == 2) {
					if (PeerSession.getInstance().started) {
						PeerSession.getInstance().addRemoteIceCandidate(data);
					} else {
						// This buffer is drained and cleared by CallResponseHandler on status 200.
						RtcClient.current.pendingMessages.add(data);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
