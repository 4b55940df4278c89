/*
 * Reads status and callId from the packet's data object and broadcasts them unchanged. A missing
 * field or data object is printed and the packet dropped.
 */
package com.ralvono.push.call;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.BroadcastSender;

import org.json.JSONObject;

public final class CallStatusHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		try {
			packet.parse();
			JSONObject data = (JSONObject) packet.getObject("data");
			int status = data.getInt("status");
			BroadcastSender.sendCallStatus(data.getInt("callId"), status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
