/*
 * Decodes the same binary layout as IncomingTextHandler (4-byte id, 4-byte peer, 8-byte time,
 * UTF-8 text), but stores the text as a message from the current user to that peer. The peer's
 * conversation is created or overwritten with badge 0 and lastReadTime 0. The message is broadcast
 * quietly and passed to any VStack listeners, and no acknowledgement is sent. Once the id is found
 * to be new, the peer's messages are marked read, even when the packet is parked for missing
 * contact data.
 */
package com.ralvono.message.handler;

import com.ralvono.VStackClient;
import com.ralvono.VStackConversation;
import com.ralvono.VStackMessage;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.net.packet.Packet;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.UserInfoWaitQueue;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SyncedMessageHandler extends PacketHandler {
	@Override
	public final void handle(Packet packet) {
		// 16 is the header size; a packet with no text after it is ignored.
		if (packet.dataLength > 16) {
			ByteBuffer buffer = ByteBuffer.allocate(packet.dataLength);
			buffer.put(packet.data);
			((Buffer) buffer).flip();
			int msgId = buffer.getInt();
			int from = buffer.getInt();
			long time = buffer.getLong();
			// A message already stored for this id and peer causes no work at all, not even
			// marking messages read.
			if (AppState.messageDao.hasMessage(String.valueOf(msgId), String.valueOf(from)) == false) {
				byte[] bytes = new byte[packet.dataLength - 16];
				buffer.get(bytes);
				String message;
				try {
					message = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					message = new String(bytes);
				}
                AzContact contact = ContactIdCache.getInstance().getContactById(from);
				// A missing contact or remark parks the packet; nothing is stored in this call.
				if (contact == null || contact.remark == null) {
                    UserInfoWaitQueue.waitForUserInfo(from, packet);
				} else {
					Date date = new Date(time);
					// 创建一条消息并储存到数据库等
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					String dateString = dateFormat.format(date);

					// The direction is reversed from IncomingTextHandler.saveMessage: the current
					// user comes first and the peer second, with type code 1.
					IMMessage imMessage = new IMMessage(AppState.currentUserId, from, message,
							dateString, 1, 1);
					imMessage.sequence = msgId;
					imMessage.setState(1);
					imMessage.mimeType = DateHelper.formatHourMinute(date);
					imMessage.time = date.getTime();
					// The width field holds the current user's id here, not the peer's.
					imMessage.width = AppState.currentUserId;
					// 添加这条消息
					imMessage.messageId = AppState.messageDao.insertMessage(imMessage);

					// 处理会话信息
					int conversationId;
					Conversation conversation = AppState.messageDao.getConversation(from, 1);
					boolean conversationExists;
					if (conversation != null) {
						conversationExists = true;
						// An existing conversation's id is read from its type field, as in the
						// other handlers.
						conversationId = conversation.type;
					} else {
						conversationExists = false;
						conversationId = 0;
						conversation = new Conversation();
					}
					// Unlike saveMessage, there is no time comparison, so an older synced message
					// still overwrites lastContent and draft.
					conversation.peerId = from;
					conversation.lastContent = message;
					conversation.draft = dateString;
					conversation.top = msgId;
					conversation.status = 1;
					conversation.unread = 1;
					conversation.unreadCount = 1;
					// The badge is reset rather than incremented, so synced messages never add to
					// the unread badge.
					conversation.setUnreadBadge(0);
					conversation.lastReadTime = 0;
                    AzContact sender = ContactIdCache.getInstance().getContactById(from);
					if (sender != null) {
						conversation.icon = sender.getPinyin();
						conversation.title = sender.getDisplayName();
					}
					conversation.remark = AzStackUtils.formatConversationDate(dateString, AppState.appContext);

					if (conversationExists) {
						AppState.messageDao.updateConversation(conversation);
					} else {
						conversationId = AppState.messageDao.insertConversation(conversation);
					}

					imMessage.peerId = conversationId;
					AppState.messageDao.updateMessageConversation(imMessage);
					// The quiet broadcast is used, and no MESSAGE_REPORT is sent for synced
					// messages.
					BroadcastSender.sendIncomingMessageQuiet(imMessage);
                    if (VStackClient.getInstance().getVStackMessageListener() != null) {
                        VStackMessage vStackMessage = AzStackUtils.toVStackMessage(imMessage);
                        VStackClient.getInstance().getVStackMessageListener().onAddMessage(vStackMessage);
                    }
                    if (VStackClient.getInstance().getVStackConversationListener() != null) {
                        VStackConversation vStackConversation = AzStackUtils.toVStackConversation(conversation);
                        VStackClient.getInstance().getVStackConversationListener().onUpdateConversation(vStackConversation);
                    }
				}
                // This runs whenever the id was new, whether the message was stored or parked.
                AppState.messageDao.markMessagesReadWithUser(from);
			}
		}
	}
}
