/*
 * Records each user id in a friend-list page as a pending entry in BlockListCache. When the page
 * says noMore, it asks the cache to check whether the block list is complete.
 */
package com.ralvono.push.contact;

import com.ralvono.cache.BlockListCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendListHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parse();
		JSONArray items = null;
		boolean noMore = false;
		try {
			items = (JSONArray) packet.getObject("friends");
			noMore = packet.getBoolean("noMore");
			if (items != null && items.length() > 0) {
				for (int i = 0, n = items.length(); i < n; i++) {
					JSONObject item = items.getJSONObject(i);
					final int userId = item.getInt("userId");
					// A null name is stored for each id; the page's other fields are not read.
					BlockListCache.Holder.getInstance().putPendingName(userId, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// noMore is read before the loop. A failure on a later item therefore still allows the
		// completion check, but a failure reading friends or noMore skips it.
		if (noMore) {
			BlockListCache.Holder.getInstance().checkBlockListComplete();
		}
	}
}
