/*
 * Sends LIST_USERINFO_BY_USERNAME packets that ask for user info by a list of usernames. Each
 * request records in static fields what a later reply handler can read: the list size, a cleared
 * pendingIds list, and either a tag or a purpose. Both methods throw VStackException on a null or
 * empty list before changing any state.
 */
package com.ralvono.util;

import com.ralvono.VStackClient;
import com.ralvono.exception.VStackException;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class UserInfoRequests {
	public static String callbackTag;
	public static List<Integer> pendingIds = new ArrayList<Integer>();
	public static int purpose;
	public static String usernameTag;
	public static int userCount;

	public static void requestByUsername(final String tag,
			final List<String> usernameList) {
		if ((usernameList == null) || (usernameList.size() == 0)) {
			throw new VStackException("No users selected.");
		}
		pendingIds.clear();
		userCount = usernameList.size();
		usernameTag = tag;
		JSONArray array = new JSONArray(usernameList);
		Packet packet;
		packet = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
		// 12 marks a tag-based request. requestByPurpose sends 13 and keeps its own type argument
		// only in the purpose field.
		packet.put("purpose", Integer.valueOf(12));
		packet.put("appId", VStackClient.getAppId());
		packet.put("usernameList", array);
		callbackTag = tag;
		PacketSender.getInstance().send(packet);
	}
	public static void requestByPurpose(final int type,
			final List<String> usernameList) {
		if ((usernameList == null) || (usernameList.size() == 0)) {
			throw new VStackException("No users selected.");
		}
		pendingIds.clear();
		userCount = usernameList.size();
		purpose = type;
		JSONArray array = new JSONArray(usernameList);
		Packet packet;
		packet = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
		packet.put("purpose", Integer.valueOf(13));
		packet.put("appId", VStackClient.getAppId());
		packet.put("usernameList", array);
		PacketSender.getInstance().send(packet);
	}
}
