package com.ralvono.push;

import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.PreferenceUtil;

/**
 * Static helpers that send push registration packets through the shared PacketSender.
 */
public final class PushNotifier {

	/**
	 * Stores the push token locally and registers it with the server.
	 * 
	 * @param device_token push notification token
	 * @param appBundleId bundle id of the application
	 * */

	public static void register(String device_token, String appBundleId) {
		// The token is saved locally before the packet is sent, so it stays stored even if sending
		// fails.
		PreferenceUtil.putString("com.azstack.gcm.token", device_token);
		Packet pk = new Packet(PacketType.REGISTER_PUSH_NOTIFICATION);
		pk.put("id", device_token);
		pk.put("type", 1);
		pk.put("appBundleId", appBundleId);
		PacketSender.getInstance().send(pk);
	}

	/**
	 * This sends the token only. The token saved by register stays in preferences. It is written
	 * on the connection at once, because logout closes it and clears the send queue right after.
	 */
	public static void unregister(String device_token) {
		Packet pk = new Packet(PacketType.UNREGISTER_PUSH_NOTIFICATION);
		pk.put("id", device_token);
		if (SessionManager.directSend) {
			SessionManager.connection.sendPacket(pk);
		}
	}

}
