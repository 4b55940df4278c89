/*
 * Handles a live-support packet only when the client has a conversation live-support listener
 * registered.
 */
package com.ralvono.chat.sync;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;

final class LiveSupportSync extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		if (VStackClient.getInstance().getConversationLiveSupportListener() != null) {
			new String(packet.data);
			VStackClient.getInstance()
			.getConversationLiveSupportListener();
		}
	}


}
