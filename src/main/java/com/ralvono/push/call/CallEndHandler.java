/*
 * Broadcasts status 701 for the packet's callId and clears the global in-call flag, so
 * CallInviteHandler will accept the next invite.
 */
package com.ralvono.push.call;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;

public final class CallEndHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		// parse runs outside the try, so an exception it throws reaches the caller.
		packet.parse();
		try {
			BroadcastSender.sendCallStatus(packet.getInteger("callId"), 701);
			AppState.inCall = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
