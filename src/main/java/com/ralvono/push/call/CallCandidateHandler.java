/*
 * Routes a signalling packet to the shared peer session. A type of 1 carries a remote session
 * description. Any other type carries an ICE candidate.
 */
package com.ralvono.push.call;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.rtc.call.PeerSession;

import org.json.JSONObject;

public final class CallCandidateHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		try {
	        packet.parse();
	        int type = packet.getInteger("type");
	        JSONObject sdp = (JSONObject) packet.getObject("data");
	        if (type == 1) {
	        	PeerSession.getInstance().applyRemoteDescription(sdp);
	        } else {
	            // The candidate text arrives under "candidate" but is moved to "sdp" before
	            // addRemoteIceCandidate is called, and the old key is removed.
	            sdp.put("sdp", sdp.getString("candidate"));
	            sdp.remove("candidate");
	            PeerSession.getInstance().addRemoteIceCandidate(sdp);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
}
