/*
 * Parses the packet and forwards its r code to BroadcastSender.sendChangePrivacyResult. A missing
 * r ends handling with a printed JSONException.
 */
package com.ralvono.chat.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.service.BroadcastSender;

import org.json.JSONException;

public final class SessionKickHandler extends PacketHandler {
    @Override
	public final void handle(Packet packet) {
		packet.parse();

		try {
		    final int r = packet.getInt("r").intValue();

			BroadcastSender.sendChangePrivacyResult(r);

			} catch (JSONException e) {

			e.printStackTrace();
		}
		}
	}
