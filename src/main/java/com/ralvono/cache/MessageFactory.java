/*
 * Creates a location message and saves it with its conversation through AppState.messageDao. The
 * message gets a new local sequence and carries the coordinates as strings, and blank text falls
 * back to formatted coordinates. The peer's conversation is then updated or inserted, and the
 * message is stored under the resulting conversation id.
 */
package com.ralvono.cache;

import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class MessageFactory {

	public static IMMessage createLocationMessage(int peerId, double latitude,
			double longitude, String locationMsg, int type) {

		Date now = new Date();
		String nowStr = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
		
		IMMessage m = new IMMessage(AppState.currentUserId, peerId, 
				locationMsg, nowStr, 5, type);
		// Pre-increment, so a localMessageId of 41 gives this message sequence 42 and leaves the
		// counter at 42.
		m.sequence = ++AppState.localMessageId;
		m.duration = (1);
		m.setState(1);
		m.mimeType = DateHelper.formatHourMinute(now);
		// Latitude is kept in url and longitude in thumbUrl.
		m.url = String.valueOf(latitude);
		m.thumbUrl = String.valueOf(longitude);
		m.width = AppState.currentUserId;
		
		locationMsg = locationMsg.trim();
		// Blank text becomes the two coordinates to two decimals, so 21.0285 and 105.8542 give
		// "Lat: 21.03-Long: 105.85"; the decimal separator follows the default locale.
		if(locationMsg==null || locationMsg.equals("")){
			locationMsg = "Lat: " + String.format("%.2f", Double.parseDouble(String.valueOf(latitude)))
					+"-Long: " + String.format("%.2f", Double.parseDouble(String.valueOf(longitude)));
		}
		m.extra = (locationMsg);
		m.content = (locationMsg);
		
		int conversationId = 0;
		Conversation c = AppState.messageDao
				.getConversation(peerId, type);
		boolean found = (c != null);
		if(found){
			conversationId = c.type;
		} else {
			c = new Conversation();
		}

		c.peerId = peerId;
		// Type 1 shows the content alone; any other type prefixes the current user's contact
		// lookup and a colon.
		if(type == 1) c.lastContent = m.content;
		else c.lastContent = ContactIdCache.getInstance().getContactById(AppState.currentUserId)
				+ ": " + m.content;
		c.draft = (m.localPath);
		c.unread = (5);
		c.unreadCount = (type);
		c.top = (m.sequence);
		c.status = (1);
		c.remark = (AzStackUtils.formatConversationDate(m.localPath,AppState.appContext));
		c.count = (1);

		AzContact contact = ContactIdCache.getInstance().getContactById(peerId);
		if (contact != null) {
			c.icon = (contact.getPinyin());
			c.title = (contact.getDisplayName());
		}

		// An existing conversation is updated in place; a new one is inserted and its returned id
		// becomes conversationId.
		if (found) {
			AppState.messageDao.updateConversation(c);
		} else {
			conversationId = AppState.messageDao.insertConversation(c);
		}

		// peerId is overwritten with the conversation id before insertion, and the row id returned
		// by insertMessage is stored back on the message.
		m.peerId = (conversationId);
		m.messageId = (AppState.messageDao.insertMessage(m));
		return m;
	}

}
