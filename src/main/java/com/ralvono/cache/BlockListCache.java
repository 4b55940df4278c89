/*
 * Gathers blocked users' names by user id before handing them to the block-list listener, with a
 * null value marking a uid whose name is still unknown. Callers record entries with putPendingName
 * and then call checkBlockListComplete. That call either asks the server for the unknown names or,
 * once none remain, clears the map and delivers the names.
 */
package com.ralvono.cache;

import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.util.AzStackUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class BlockListCache {

	public final void putPendingName(int uid, String name) {
		pendingNames.put(uid, name);
	}

	public final void checkBlockListComplete() {
		List<String> nameList = new ArrayList<String>();
		List<Integer> pendingIds = new ArrayList<Integer>();
		for (Map.Entry<Integer, String> entry : pendingNames.entrySet()) {
			if (entry.getValue() == null) {
				pendingIds.add(entry.getKey());
			} else {
				nameList.add(entry.getValue());
			}
		}

		// For {5: "Ann", 7: null} a LIST_USERINFO_BY_USERID request for [7] is sent and the map is
		// kept. After putPendingName(7, "Bob") a second check delivers both names in HashMap
		// order, and an empty map delivers an empty list.
		if (pendingIds.size() > 0) {
			Packet p = new Packet(PacketType.LIST_USERINFO_BY_USERID);
			p.put("purpose", Integer.valueOf(11));
			p.put("appId", VStackClient.getAppId());
			JSONArray jsonArray = new JSONArray();
			for (Integer uid : pendingIds) {
				jsonArray.put(uid);
			}
			p.put("userIdList", jsonArray);
			PacketSender.getInstance().send(p);
			AzStackUtils.prepare();
		} else {
			pendingNames.clear();
			if (VStackClient.getInstance().azStackBlockListListener != null) {
				VStackClient.getInstance().azStackBlockListListener.onListBlockReceiver(nameList);
			}
		}
	}

	private BlockListCache() {
		pendingNames = new HashMap<Integer, String>();
	}

	private Map<Integer, String> pendingNames;

	public static final class Holder {
		private static final BlockListCache instance = new BlockListCache();

		public static BlockListCache getInstance() {
			return instance;
		}
	}
}
