/*
 * Clears the block on a cached contact by updating its row in the blocks table. It then tells the
 * block listener, passing false and the packet's r value.
 */
package com.ralvono.push.contact;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.dao.UserDatabase;
import com.ralvono.database.model.AzContact;
import com.ralvono.util.AppState;

import org.json.JSONException;

public final class UnblockUserHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parse();
		try {
			// r defaults to 0 when absent, but targetUser is required.
			int r = packet.getInteger("r", 0);
	        int targetUser = packet.getInteger("targetUser");
	        // A zero or negative target id skips both the database update and the listener.
	        if (targetUser > 0) {
	            AzContact contact = ContactIdCache.getInstance().getContactById(targetUser);
	            // The row is touched only when the stored block type is non-zero and the contact
	            // is cached.
	            if (AppState.contactDao.getBlockType(targetUser) != 0 && contact != null) {
	                UserDatabase db = AppState.contactDao;
	                // clear the block flag of this user's row
	                try {
	                    // The update runs in its own try, so a database error is printed and the
	                    // listener is still notified.
	                    SQLiteDatabase writableDatabase = db.getWritableDatabase();
	                    String[] args = {String.valueOf(contact.userId)};
	                    ContentValues values = new ContentValues();
	                    values.put("user_id", contact.userId);
	                    values.put("name", contact.getPinyin());
	                    // avatar_small is written only when the display name is non-empty, so a
	                    // stored value is not blanked.
	                    if (contact.getDisplayName() != null && !contact.getDisplayName().equals("")) {
	                        values.put("avatar_small", contact.getDisplayName());
	                    }
	                    values.put("is_block", 0);
	                    // The update changes only an existing row matching user_id; when no row
	                    // exists, nothing is inserted.
	                    writableDatabase.update("blocks", values, "user_id=?", args);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	            if (contact != null && contact.remark != null && contact.remark.length() > 0
	                    && VStackClient.getInstance().azStackBlockUserListener != null) {
	                VStackClient.getInstance().azStackBlockUserListener.onBlockReceiver(contact.remark, false, r);
	            }
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
