/*
 * Decodes a binary text-message packet from another user and stores it. The payload is a 4-byte
 * sequence, a 4-byte sender id and an 8-byte time, followed by UTF-8 text. A message whose
 * sequence and sender are already stored is ignored. If the sender's cached contact or its remark
 * is missing, the packet is parked in UserInfoWaitQueue. Otherwise saveMessage inserts the
 * message, creates or updates the sender's conversation and links the message to it. It then
 * notifies broadcasts and any VStack listeners, acknowledges the server with reportMessage and
 * pushes the new unread count.
 */
package com.ralvono.message.handler;

import com.ralvono.VStackClient;
import com.ralvono.VStackConversation;
import com.ralvono.VStackMessage;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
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

public final class IncomingTextHandler extends PacketHandler {
	@Override
	public final void handle(Packet packet) {
		// The header takes 16 bytes (4 + 4 + 8), so a packet with no text after it is dropped.
		if (packet.dataLength > 16) {
			ByteBuffer buffer = ByteBuffer.allocate(packet.dataLength);
			buffer.put(packet.data);
			((Buffer) buffer).flip();
			int sequence = buffer.getInt();
			int fromUserId = buffer.getInt();
			long time = buffer.getLong();
			if (AppState.messageDao.hasMessage(String.valueOf(sequence), String.valueOf(fromUserId)) == false) {
				// Everything after the header is text; for example, dataLength 21 leaves a 5-byte
				// string.
				byte[] bytes = new byte[packet.dataLength - 16];
				buffer.get(bytes);
				String message;
				try {
					message = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					message = new String(bytes);
				}
                AzContact contact = ContactIdCache.getInstance().getContactById(fromUserId);
				// A cached contact with a null remark counts as incomplete, the same as no
				// contact.
				if (contact == null || contact.remark == null) {
                    UserInfoWaitQueue.waitForUserInfo(fromUserId, packet);
				} else {
					BroadcastSender.sendPresence(fromUserId, 1, 0L);
					saveMessage(message, sequence, fromUserId, new Date(time));
				}
			}
		}
	}

	/**
	 * Persists one incoming text and updates everything that depends on it. It is static so other
	 * callers can reuse it, and it may be called again for a sequence that is already stored.
	 */
	public static void saveMessage(String message, int sequence, int fromUserId, Date date) {
		// 创建一条消息并储存到数据库等
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// This 14-digit string is the message date and also becomes conversation.draft, which
		// later messages compare lexically.
		String dateString = dateFormat.format(date);

		IMMessage imMessage = new IMMessage(fromUserId, AppState.currentUserId, message,
				dateString, 2, 1);
		imMessage.sequence = sequence;
		imMessage.setState(0);
		imMessage.mimeType = DateHelper.formatHourMinute(date);
		imMessage.time = date.getTime();
		// The width field is set to the sender id.
		imMessage.width = fromUserId;
		// 添加这条消息
		imMessage.messageId = AppState.messageDao.insertMessage(imMessage);

		// 处理会话信息
		int conversationId;
		Conversation conversation = AppState.messageDao.getConversation(fromUserId, 1);
		boolean conversationExists;
		boolean shouldUpdate;
		int unreadBadge = 0;
		if (conversation != null) {
			conversationExists = true;
			// An existing conversation's id is read from its type field and later copied into
			// imMessage.peerId.
			conversationId = conversation.type;
			// The conversation is only updated when this message is not older than its last entry;
			// a message one second older than draft compares below 0 and leaves it as is.
			shouldUpdate = dateString.compareTo(conversation.draft) >= 0;
			// The previous badge is kept so the update below can add one to it.
			unreadBadge = conversation.getUnreadBadge();
		} else {
			conversationExists = false;
			conversationId = 0;
			conversation = new Conversation();
			shouldUpdate = true;
		}
		if (shouldUpdate) {
			conversation.peerId = fromUserId;
			conversation.lastContent = message;
			conversation.draft = dateString;
			conversation.top = sequence;
			conversation.status = 2;
			conversation.unread = 2;
			conversation.unreadCount = 1;
			conversation.setUnreadBadge(unreadBadge + 1);
			if (conversation.lastReadTime == 0) {
				// lastReadTime is set only while it is 0, and not when both unreadCount and peerId
				// equal AppState.openChatType and openChatId.
				if (conversation.unreadCount != AppState.openChatType || conversation.peerId != AppState.openChatId) {
					conversation.lastReadTime = imMessage.time;
				}
			}
            AzContact contact = ContactIdCache.getInstance().getContactById(fromUserId);
			if (contact != null) {
				conversation.icon = contact.getPinyin();
				conversation.title = contact.getDisplayName();
			}
			// remark holds the display form of the date, derived from the same 14-digit string.
			conversation.remark = AzStackUtils.formatConversationDate(dateString, AppState.appContext);

			if (conversationExists) {
				AppState.messageDao.updateConversation(conversation);
			} else {
				// For a new conversation, the id comes from the insert, so the message link below
				// points at the new row.
				conversationId = AppState.messageDao.insertConversation(conversation);
			}
		}

		// conversationId is set on every path: shouldUpdate is false only when the conversation
		// already existed.
		imMessage.peerId = conversationId;
		AppState.messageDao.updateMessageConversation(imMessage);
		BroadcastSender.sendIncomingMessage(imMessage);
        // Both VStack listeners are optional, and each gets its own converted copy.
        if (VStackClient.getInstance().getVStackMessageListener() != null) {
            VStackMessage vStackMessage = AzStackUtils.toVStackMessage(imMessage);
            VStackClient.getInstance().getVStackMessageListener().onAddMessage(vStackMessage);
        }
        if (VStackClient.getInstance().getVStackConversationListener() != null) {
            VStackConversation vStackConversation = AzStackUtils.toVStackConversation(conversation);
            VStackClient.getInstance().getVStackConversationListener().onUpdateConversation(vStackConversation);
        }

		// The server is acknowledged only after the message and conversation are saved.
		reportMessage(sequence, fromUserId);
        if (VStackClient.getInstance().getCountNotifyListener() != null) {
            VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(
                    AppState.messageDao.getUnreadCount());
        }
	}

	/**
	 * Sends an 8-byte MESSAGE_REPORT payload: the id, then the sender, both big-endian
	 * (ByteBuffer's default order). saveMessage passes the server sequence here, not the local row
	 * id.
	 */
	public static void reportMessage(int messageId, int fromUserId) {
		Packet packet = new Packet(PacketType.MESSAGE_REPORT);
		ByteBuffer data = ByteBuffer.allocate(8);
		data.putInt(messageId);
		data.putInt(fromUserId);
		packet.setData(data.array());
		PacketSender.getInstance().send(packet);
	}
}
