/*
 * Syncs a contact's block type from a push packet into the contact database. It then notifies the
 * client's block-type listener.
 */
package com.ralvono.push.contact;

import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.util.AppState;

import org.json.JSONException;

public final class BlockTypeHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parse();
		try {
			int targetUser = packet.getInteger("targetUser");
			int blockType = packet.getInteger("blockType");
			AzContact contact = ContactIdCache.getInstance().getContactById(targetUser);
			// The database is written only when the stored block type differs from the one
			// received, so repeated packets cause no write.
			if (AppState.contactDao.getBlockType(targetUser) != blockType) {
				if (contact == null) {
					// A user not in the cache gets a new contact holding just the user id, so the
					// block can still be saved.
					contact = new AzContact();
					contact.userId = targetUser;
				}
				if (contact != null) {
					contact.sourceType = blockType;
				}
				AppState.contactDao.saveBlock(contact);
			}
			// The listener fires even when nothing was saved, as long as the contact has a
			// non-empty remark and a listener is registered.
			if (contact != null && contact.remark != null && contact.remark.length() > 0
					&& VStackClient.getInstance().azStackBlockTypeListener != null) {
				VStackClient.getInstance().azStackBlockTypeListener.onBlockTypeReceiver(contact.remark, blockType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
