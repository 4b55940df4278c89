/*
 * Turns each incoming group-chat packet into a stored message and an updated group conversation,
 * then notifies the app. handle() drops old packet versions and reads the common fields. It defers
 * the packet until the group, the 'from' contact, the message sender and the group members are all
 * known, and skips messages already stored. It then branches on the packet's type. Text, location
 * and emotion messages are built inline; audio, image and file messages go through createMessage.
 * Every path inserts the message first, then inserts or updates the conversation, then writes the
 * conversation id back onto the message.
 */
package com.ralvono.group.sync;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackConversation;
import com.ralvono.VStackMessage;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.UserInfoWaitQueue;
import com.ralvono.util.Urls;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * Handler for conversation messages
 */
public final class IncomingMessageHandler extends PacketHandler {
	@Override
	public final void handle(final Packet mPacket) {
		long currentTime;
		// Packets at version 8 or below are dropped before parsing.
		if (mPacket.version <= 8) {
			return;
		}
		mPacket.parse();
		int mFrom = 0;
		int mType = 0;
		String body;
		int group = 0;
		int mSequence = 0;
		Date now;
		String duration;
		Object durationObject;
		boolean mIsUnread;
		String width;
		String height;

		String title;
		String imageSource;
		currentTime = 0;
		width = "";
		height = "";
		try {
			width = mPacket.getOptional("width", "");
			height = mPacket.getOptional("height", "");
			mFrom = mPacket.getInt("from");
			mSequence = mPacket.getInt("msgId");
			group = mPacket.getInt("group");
			currentTime = (Long) mPacket.getOptional("created");
			mType = mPacket.getInt("type");
			// A missing or zero "created" time falls back to the local clock, so every later Date
			// built from currentTime is a real time.
			if (currentTime == 0) {
				currentTime = new Date().getTime();
			}
			// The presence broadcast is sent before any gate below, so it still goes out when the
			// packet is deferred or is a duplicate.
			BroadcastSender.sendPresence(mFrom, 1, 0L);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When the group is not ready the packet is left to MakeChatGroupHandler and this call
		// ends without storing anything.
		if (!MakeChatGroupHandler.isGroupReady(group, mPacket)) {
			return;
		}
		ContactGroup groupInfo = RoomInfoCache.Holder.getInstance()
				.getOrCreateRoom(group);
		// An unknown 'from' contact is marked on the room with selectId, and the packet is queued
		// on UserInfoWaitQueue keyed by that id. Once the contact is known, deselectId clears the
		// mark.
		if (ContactIdCache.getInstance().getContactById(mFrom) == null) {
			groupInfo.selectId(mFrom);
			UserInfoWaitQueue.waitForUserInfo(mFrom, mPacket);
			return;
		}
		groupInfo.deselectId(mFrom);
		int messageSenderId = 0;
		String senderContactIndex = "";
		// Any exception here, including a missing "msgSenderId", is swallowed and leaves
		// messageSenderId at 0 and senderContactIndex at "". A lookup that finds no contact
		// instead queues the packet and returns.
		try {
			messageSenderId = mPacket.getInt("msgSenderId");
			AzContact senderContact = ContactIdCache
					.getInstance().getContactById(messageSenderId);
			if (senderContact == null) {
				senderContact = ContactIdCache.getInstance()
						.getContactById(messageSenderId);
			}
			if (senderContact == null) {
				UserInfoWaitQueue.waitForUserInfo(messageSenderId, mPacket);
				return;
			} else {
				senderContactIndex = senderContact.getPinyin();
			}
		} catch (Exception ignored) {
		}

		// Member readiness is checked only after both contacts resolve, so a deferred packet
		// passes every earlier gate again when it is retried.
		if (!MakeChatGroupHandler.areMembersReady(group, mPacket)) {
			return;
		}
		// Duplicate check on the pair (msgId, group), both as strings, so a packet that is
		// redelivered or retried from a wait queue is stored only once.
		if (AppState.messageDao.hasMessage(String.valueOf(mSequence), String.valueOf(group))) {
			return;
		}

		// Types 0, 1, 2, 3, 4, 8 and 9 are handled. Any other type falls out of the switch and
		// nothing is stored.
		switch (mType) {
		case 0:
			try {
				// receive text message
				body = mPacket.getString("msg");
				now = new Date(currentTime);
				// The fixed-width yyyyMMddHHmmss stamp puts the most significant field first, so
				// comparing two stamps as strings matches their time order. This comparison is
				// what the check against conversation.draft relies on.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				title = simpleDateFormat.format(now);
				IMMessage message = new IMMessage(group,
						AppState.currentUserId, body, title,
						2, 3);
				message.sequence = mSequence;
				message.setState(0);
				message.mimeType = DateHelper.formatHourMinute(now);
				message.width = mFrom;
				message.time = currentTime;
				// The message is inserted before the conversation so it has an id. Its peerId is
				// filled in later, once the conversation row id is known.
				message.messageId = AppState.messageDao.insertMessage(message);
				Conversation conversation;
				int unreadCount = 0;
				int countId = 0;
				boolean isExisted = false;
				mIsUnread = true;
				conversation = AppState.messageDao.getConversation(group,
						3);
				if (conversation != null) {
					isExisted = true;
					// For an existing conversation, the id written back onto the message is read
					// from conversation.type.
					countId = conversation.type;
					unreadCount = conversation.getUnreadBadge();
					// A message whose stamp sorts before the conversation's stored draft stamp is
					// older than what the conversation already shows. The message is still stored
					// and broadcast, but the conversation is left unchanged.
					if (title.compareTo(conversation.draft) < 0) {
						mIsUnread = false;
					}
				} else {
					conversation = new Conversation();
				}
				if (mIsUnread) {
					conversation.peerId = group;
					AzContact senderContact = ContactIdCache
							.getInstance().getContactById(mFrom);
					String senderDisplayContent = senderContact == null
							|| senderContact.getPinyin() == null ? body
							: senderContact.getPinyin() + ": " + body;
					conversation.lastContent = senderDisplayContent;

					conversation.draft = title;
					conversation.top = mSequence;
					conversation.status = 2;
					conversation.unread = 2;
					conversation.unreadCount = 3;
					conversation.setUnreadBadge(unreadCount + 1);
					// lastReadTime is set only while it is still 0. It is skipped when the
					// conversation's unreadCount field, just set to 3, equals
					// AppState.openChatType and the group equals AppState.openChatId.
					if (conversation.lastReadTime == 0
							&& (conversation.unreadCount != AppState.openChatType || conversation.peerId != AppState.openChatId)) {
						conversation.lastReadTime = message.time;
					}
					ContactGroup contactGroup = AppState.contactDao
							.getGroup(group);
					if (contactGroup != null && contactGroup.name != null) {
						conversation.icon = contactGroup.name;
						conversation.title = contactGroup.avatarPath;
					}
					conversation.remark = AzStackUtils
							.formatConversationDate(title,
									AppState.appContext);
					// The result of insertConversation becomes the message's peerId. When the
					// message is older and the conversation already exists, countId keeps the id
					// read earlier.
					if (isExisted) {
						AppState.messageDao.updateConversation(conversation);
					} else {
						countId = AppState.messageDao
								.insertConversation(conversation);
					}
				}
				// The second write is needed because the conversation id only exists after the
				// upsert above.
				message.peerId = countId;
				AppState.messageDao.updateMessage(message);
				BroadcastSender.sendIncomingMessage(message);
				if(VStackClient.getInstance().getVStackMessageListener()!=null){
					VStackMessage mVStackMessage = AzStackUtils.toVStackMessage(message);
					VStackClient.getInstance().getVStackMessageListener().onAddMessage(mVStackMessage);
				}
				if(VStackClient.getInstance().getVStackConversationListener()!=null){
					VStackConversation mVStackConversation = AzStackUtils.toVStackConversation(conversation);
					VStackClient.getInstance().getVStackConversationListener().onUpdateConversation(mVStackConversation);
				}
				AppState.sessionManager.reportGroupMessage(message);
				
				if(VStackClient.getInstance().getCountNotifyListener()!=null){
					VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		// Receive audio message
		case 2:
			try {
				body = mPacket.getString("url");
				durationObject = mPacket.getOptional("duration",
						Double.valueOf("0"));
				duration = AppState.appContext
						.getString(R.string.azstack_voice_msg);

				// The duration is truncated to whole seconds before being formatted in
				// milliseconds. For example, 7.8 becomes 7, which becomes 7000. The unrounded
				// value is still passed on as the message's progress.
				double ll = (Double) durationObject;
				long t = (long) ll;
				String dd = AzStackUtils.formatDuration(t * 1000);
				// The formatted duration becomes the message text, and the localized voice label
				// becomes the conversation preview.
				IMMessage message = createMessage(body, group, mFrom, dd,
						12, duration, ll, new Date(
								currentTime), mSequence, 0, messageSenderId,
						senderContactIndex, width, height);
				AppState.sessionManager.reportGroupMessage(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		// Receive image message
		case 1:
			try {
				body = mPacket.getString("url");
				duration = AppState.appContext
						.getString(R.string.azstack_photo_message);
				IMMessage message = createMessage(body, group, mFrom, duration,
						11, duration, 0.0, new Date(
								currentTime), mSequence, 0, messageSenderId,
						senderContactIndex, width, height);
				AppState.sessionManager.reportGroupMessage(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		// Receive file message
		case 8:
		// Types 8 and 9 are stored the same way, as message type 15. The file length travels
		// through createMessage's orientation parameter.
		case 9:
			try {
				body = mPacket.getString("url");
				int fileLength = (Integer) mPacket.getOptional("fileLength",
						Integer.valueOf(0));
				// When "fileName" is missing, the localized file label is used both as the message
				// text and as the preview.
				duration = (String) mPacket.getOptional("fileName",
						AppState.appContext
								.getString(R.string.azstack_file_message));
				IMMessage message = createMessage(body, group, mFrom, duration,
						15, duration, 0.0, new Date(
								currentTime), mSequence, fileLength, messageSenderId,
						senderContactIndex, width, height);
				AppState.sessionManager.reportGroupMessage(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		// Receive location message
		case 4:
			try {
				duration = AppState.appContext
						.getString(R.string.azstack_location);
				// The address, which defaults to the localized location label, is the message text
				// and its extra field. Latitude and longitude go into url and thumbUrl and default
				// to "0".
				durationObject = mPacket.getOptional("addr", duration);
				duration = (String) mPacket.getOptional("lat", "0");
				imageSource = (String) mPacket.getOptional("long", "0");
				now = new Date(currentTime);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				String installId = simpleDateFormat.format(now);
				IMMessage message = new IMMessage(group,
						AppState.currentUserId,
						(String) durationObject, installId,
						6, 3);
				message.sequence = mSequence;
				message.url = duration;
				message.thumbUrl = imageSource;
				message.extra = (String) durationObject;
				message.fileName = "";
				message.setState(0);
				message.mimeType = DateHelper.formatHourMinute(now);
				message.width = mFrom;
				message.time = currentTime;
				message.messageId = AppState.messageDao.insertMessage(message);
				Conversation conversation;
				boolean isExisted = false;
				int countId = 0;
				int unreadCount = 0;
				// Unlike text, a location message always rewrites the conversation, with no stamp
				// comparison against draft.
				conversation = AppState.messageDao.getConversation(group,
						3);
				if (conversation != null) {
					isExisted = true;
					countId = conversation.type;
					unreadCount = conversation.getUnreadBadge();
				} else {
					conversation = new Conversation();
				}
				durationObject = message.content;
				AzContact senderContact = ContactIdCache
						.getInstance().getContactById(mFrom);
				String senderDisplayContent = senderContact == null
						|| senderContact.getPinyin() == null ? (String) durationObject
						: senderContact.getPinyin() + ": "
								+ (String) durationObject;
				conversation.peerId = group;
				conversation.lastContent = senderDisplayContent;
				conversation.draft = installId;
				conversation.top = mSequence;
				conversation.status = 2;
				conversation.unread = 6;
				conversation.unreadCount = 3;
				conversation.setUnreadBadge(unreadCount + 1);
				if (conversation.lastReadTime == 0
						&& (conversation.unreadCount != AppState.openChatType || conversation.peerId != AppState.openChatId)) {
					conversation.lastReadTime = message.time;
				}
				// The remark is formatted only when an app context is available. Otherwise any
				// remark already stored on the conversation is kept.
				if (AppState.appContext != null) {
					conversation.remark = AzStackUtils
							.formatConversationDate(installId,
									AppState.appContext);
				}
				ContactGroup contactGroup = AppState.contactDao
						.getGroup(group);
				if (contactGroup != null && contactGroup.name != null) {
					conversation.icon = contactGroup.name;
					conversation.title = contactGroup.avatarPath;
				}
				if (isExisted) {
					AppState.messageDao.updateConversation(conversation);
				} else {
					countId = AppState.messageDao
							.insertConversation(conversation);
				}

				message.peerId = countId;
				AppState.messageDao.updateMessage(message);
				BroadcastSender.sendIncomingMessage(message);
				AppState.sessionManager.reportGroupMessage(message);
				if(VStackClient.getInstance().getCountNotifyListener()!=null){
					VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
				}
				if(VStackClient.getInstance().getVStackConversationListener()!=null){
					VStackConversation mVStackConversation = AzStackUtils.toVStackConversation(conversation);
					VStackClient.getInstance().getVStackConversationListener().onUpdateConversation(mVStackConversation);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;

		// Receive emotion message
		case 3:
			try {
				duration = mPacket.getString("imgName");
				// The "catId" value picks the sticker source below and is also stored in
				// errorCode. The image name is stored as the message title.
				durationObject = mPacket.getInt("catId");
				now = new Date(currentTime);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				imageSource = simpleDateFormat.format(now);
				body = AppState.appContext
						.getString(R.string.azstack_emotion);
				IMMessage message = new IMMessage(group,
						AppState.currentUserId, body, imageSource,
						10, 3);
				message.sequence = mSequence;
				message.duration = 3;
				message.setState(0);
				message.mimeType = DateHelper.formatHourMinute(now);
				message.errorCode = (int) durationObject;
				message.title = duration;
				message.width = mFrom;
				message.time = currentTime;

				String stickerUrl;
				// Category 1 is the built-in set. The first three characters of the image name are
				// a 1-based index into stickerIdsSmall, so "005" selects element 4.
				if ((int) durationObject == 1) {
					String smileIdStr = duration.substring(0, 3);
					stickerUrl = "drawable://"
							+ Urls.StickerResources.stickerIdsSmall[Integer
									.valueOf(smileIdStr) - 1];
				} else {
					// For other categories the sticker file is looked for at
					// currentUsername/catId/imgName.
					File stickerFolder = new File(AppState.currentUsername + "/"
							+ durationObject);
					File stickerFile = new File(AppState.currentUsername + "/"
							+ durationObject + "/" + duration);
					// The local file is used only if its canonical path stays inside the category
					// folder and the file exists. Any other case, including a name with ".." that
					// climbs out, falls back to the remote sticker URL.
					if (isInsideFolder(stickerFolder, stickerFile)
							&& stickerFile.exists()) {
						stickerUrl = "file://" + AppState.currentUsername
								+ "/" + durationObject + "/" + duration;
					} else {
						stickerUrl = Urls.stickerUrl + durationObject + "/"
								+ duration;
					}
				}
				message.fileName = stickerUrl;
				message.messageId = AppState.messageDao.insertMessage(message);
				Conversation conversation;
				boolean isExisted = false;
				int unreadCount = 0;
				int countId = 0;
				conversation = AppState.messageDao.getConversation(group,
						3);
				if (conversation != null) {
					isExisted = true;
					countId = conversation.type;
					unreadCount = conversation.getUnreadBadge();
				} else {
					conversation = new Conversation();
				}
				AzContact senderContact = ContactIdCache
						.getInstance().getContactById(mFrom);
				String senderDisplayContent = senderContact == null
						|| senderContact.getPinyin() == null ? body
						: senderContact.getPinyin() + ": " + body;

				conversation.peerId = group;
				conversation.unreadCount = 3;
				conversation.lastContent = senderDisplayContent;
				// For emotion messages, both draft and the formatted remark are taken from
				// message.localPath rather than from the local stamp variable.
				conversation.draft = message.localPath;
				conversation.unread = 10;
				conversation.top = mSequence;
				conversation.status = 2;
				conversation.remark = AzStackUtils.formatConversationDate(
						message.localPath, AppState.appContext);
				// count is set to 3 only on this path.
				conversation.count = 3;
				conversation.setUnreadBadge(unreadCount + 1);
				if (conversation.lastReadTime == 0
						&& (conversation.unreadCount != AppState.openChatType || conversation.peerId != AppState.openChatId)) {
					conversation.lastReadTime = message.time;
				}
				ContactGroup contactGroup = AppState.contactDao
						.getGroup(group);
				if (contactGroup != null && contactGroup.name != null) {
					conversation.icon = contactGroup.name;
					conversation.title = contactGroup.avatarPath;
				}
				if (isExisted) {
					AppState.messageDao.updateConversation(conversation);
				} else {
					countId = AppState.messageDao
							.insertConversation(conversation);
				}
				message.peerId = countId;
				AppState.messageDao.updateMessage(message);
				BroadcastSender.sendIncomingMessage(message);
				AppState.sessionManager.reportGroupMessage(message);
				if(VStackClient.getInstance().getCountNotifyListener()!=null){
					VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
				}
				if(VStackClient.getInstance().getVStackConversationListener()!=null){
					VStackConversation mVStackConversation = AzStackUtils.toVStackConversation(conversation);
					VStackClient.getInstance().getVStackConversationListener().onUpdateConversation(mVStackConversation);
				}
				if(VStackClient.getInstance().getVStackMessageListener()!=null){
					VStackMessage mVStackMessage = AzStackUtils.toVStackMessage(message);
					VStackClient.getInstance().getVStackMessageListener().onAddMessage(mVStackMessage);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Returns true only when file resolves to a path strictly below folder. The separator is
	 * appended so that a sibling such as ".../5x" does not match the folder ".../5". If
	 * canonicalizing fails, the method returns false, and the caller then falls back to the remote
	 * URL.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stores a media message (audio, image or file) together with a sync record for its URL,
	 * upserts the group conversation and broadcasts the result. The caller is responsible for
	 * reporting the returned message to the session manager. Parameter names are reused: targetId
	 * is the message text, content is the conversation preview, orientation holds the file length,
	 * and ll and arg carry the width and height strings.
	 */
	private static IMMessage createMessage(String url, int group,
			int originatingUserId, String targetId, int messageType,
			String content, double duration, Date now, int messageSeq,
			int orientation, int messageSenderId, String senderContactName,
			String ll, String arg) {

		// The sync record is inserted first, with retryCount 0, so that its id can be stored in
		// message.priority.
		SyncRecord syncRecord = new SyncRecord();
		syncRecord.retryCount = 0;
		syncRecord.payload = url;
		int id = AppState.messageDao.insertSyncRecord(syncRecord);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		String installId = simpleDateFormat.format(now);

		IMMessage message = new IMMessage(group,
				AppState.currentUserId, targetId, installId, messageType,
				3);
		message.priority = id;
		message.setState(0);
		message.fileName = url;
		message.mimeType = DateHelper.formatHourMinute(now);
		message.progress = duration;
		message.sequence = messageSeq;
		message.width = originatingUserId;
		message.orientation = orientation;
		message.bitrate = messageSenderId;
		message.tag = senderContactName;

		message.source = url;

		message.time = now.getTime();
		message.url = ll;
		message.thumbUrl = arg;

		// Once the message has its id, that id is written into the sync record's timestamp and the
		// record is updated, so each of the two rows points to the other.
		syncRecord.timestamp = message.messageId = AppState.messageDao
				.insertMessage(message);
		AppState.messageDao.updateSyncRecord(syncRecord);

		boolean isExisted = false;
		int unreadCount = 0;
		int countId = 0;

		Conversation conversation = AppState.messageDao
				.getConversation(group, 3);
		if (conversation != null) {
			isExisted = true;
			countId = conversation.type;
			unreadCount = conversation.getUnreadBadge();
		} else {
			conversation = new Conversation();
		}

		AzContact senderContact = ContactIdCache
				.getInstance().getContactById(originatingUserId);
		// The preview is prefixed with the sender's pinyin, as in "name: text", when the contact
		// and its pinyin exist. Otherwise it is the plain content.
		String senderDisplayContent = senderContact == null
				|| senderContact.getPinyin() == null ? (String) content
				: senderContact.getPinyin() + ": " + (String) content;
		conversation.peerId = group;
		conversation.top = message.sequence;
		conversation.lastContent = senderDisplayContent;
		conversation.draft = installId;
		conversation.status = 2;
		conversation.unread = messageType;
		conversation.unreadCount = 3;
		conversation.setUnreadBadge(unreadCount + 1);
		if (conversation.lastReadTime == 0
				&& (conversation.unreadCount != AppState.openChatType || conversation.peerId != AppState.openChatId)) {
			conversation.lastReadTime = message.time;
		}
		if (AppState.appContext != null) {
			conversation.remark = AzStackUtils
					.formatConversationDate(installId,
							AppState.appContext);
		}
		ContactGroup contactGroup = AppState.contactDao
				.getGroup(group);
		if (contactGroup != null && contactGroup.name != null) {
			conversation.icon = contactGroup.name;
			conversation.title = contactGroup.avatarPath;
		}
		if (isExisted) {
			AppState.messageDao.updateConversation(conversation);
		} else {
			countId = AppState.messageDao
					.insertConversation(conversation);
		}

		// As on the inline paths, the message is updated last, so it carries the id of the
		// conversation that was inserted or already existed.
		message.peerId = countId;
		AppState.messageDao.updateMessage(message);
		BroadcastSender.sendIncomingMessage(message);
		// Media messages also get a new-file broadcast on top of the generic incoming-message
		// broadcast.
		BroadcastSender.sendNewFile(message);
		if(VStackClient.getInstance().getCountNotifyListener()!=null){
			VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
		}
		if(VStackClient.getInstance().getVStackConversationListener()!=null){
			VStackConversation mVStackConversation = AzStackUtils.toVStackConversation(conversation);
			VStackClient.getInstance().getVStackConversationListener().onUpdateConversation(mVStackConversation);
		}
		return message;
	}

}
