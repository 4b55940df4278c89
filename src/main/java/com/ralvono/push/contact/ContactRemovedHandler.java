/*
 * Passes the packet's r value to BroadcastSender.sendUserInfoUpdateResult. A missing r is printed
 * and nothing is broadcast.
 */
package com.ralvono.push.contact;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.BroadcastSender;

import org.json.JSONException;

public final class ContactRemovedHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parse();
		try {
			BroadcastSender.sendUserInfoUpdateResult(packet.getInteger("r"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
