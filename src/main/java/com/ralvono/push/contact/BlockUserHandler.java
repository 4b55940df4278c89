/*
 * Marks a cached contact as blocked by storing block type 3. It then tells the block listener,
 * passing true and the packet's r value.
 */
package com.ralvono.push.contact;

import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.util.AppState;

import org.json.JSONException;

public final class BlockUserHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parse();
		try {
			int r = packet.getInteger("r");
			int targetUser = packet.getInteger("targetUser");
			AzContact contact = ContactIdCache.getInstance().getContactById(targetUser);
			// Unlike BlockTypeHandler, this creates no contact for an uncached user, so nothing is
			// saved for them.
			if (AppState.contactDao.getBlockType(targetUser) != 3 && contact != null) {
				contact.sourceType = 3;
				AppState.contactDao.saveBlock(contact);
			}
			// The listener is called even if the contact was already at type 3.
			if (contact != null && contact.remark != null && contact.remark.length() > 0
					&& VStackClient.getInstance().azStackBlockUserListener != null) {
				VStackClient.getInstance().azStackBlockUserListener.onBlockReceiver(contact.remark, true, r);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
