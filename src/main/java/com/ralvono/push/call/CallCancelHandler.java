/*
 * Turns an incoming call packet into a local broadcast: it reads callId from the packet's data
 * object and sends call status -555 for it. Any parse or missing-field error is printed and
 * dropped.
 */
package com.ralvono.push.call;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.BroadcastSender;

import org.json.JSONObject;

public final class CallCancelHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		try {
			packet.parse();
			JSONObject data = (JSONObject) packet.getObject("data");
			BroadcastSender.sendCallStatus(data.getInt("callId"), -555);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
