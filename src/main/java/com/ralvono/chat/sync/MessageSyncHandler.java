/*
 * Turns one server packet holding a page of chat messages into stored IMMessage rows, then reports
 * that page to the sync listener and to broadcasts. syncMessages walks the packet's "list" array
 * and maps each entry's status and service type to a local state and message type. It fills the
 * fields for that type, then either updates the row found by msgId or queues a new row for a
 * single batch insert. If the group is not ready, or a needed user is not in ContactIdCache, it
 * parks the packet in pendingCallbacks and returns early. Static maps keep per-chat unread start
 * times and last group-event times between calls.
 */
package com.ralvono.chat.sync;

import android.content.ContentValues;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackMessage;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.group.sync.MakeChatGroupHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.service.GroupBroadcaster;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.UserInfoWaitQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for message-page packets; every packet that arrives here is processed with mode 1.
 */
public final class MessageSyncHandler extends PacketHandler {

	/**
	 * Outer key is type + "_" + chatId, so type 3 with chatId 42 gives "3_42". The inner key is
	 * the msgId of the page's first entry and the value is the parked packet. The done check near
	 * the end treats a null or empty inner map as nothing left pending for the chat.
	 */
	public static Map<String, Map<Integer, Packet>> pendingCallbacks = new HashMap<String, Map<Integer, Packet>>();
	/**
	 * Per chatId, the earliest created time of an unread message seen so far, where 0 means none
	 * yet; it is copied into conversation.lastReadTime at the end of each page.
	 */
	public static Map <Integer, Long> unreadSince = new HashMap<Integer, Long>();
	/**
	 * Per chatId, the newest created time of a group event already applied to the stored group.
	 * syncMessages only advances entries that already exist here; it never adds one.
	 */
	public static Map <Integer, Long>lastEventTimes = new HashMap<Integer, Long>();

	@Override
	public final void handle(Packet packet) {
		// parse must run before syncMessages reads page, done, type, chatId and list through
		// getInteger and getValue.
		packet.parse();
		// Mode 1 skips the delivery report, the session reporting and the isDone completion path
		// that mode 0 uses. On page 1 it instead requests the unread-message list.
		MessageSyncHandler.syncMessages(packet, 1);
	}
	
	/**
	 * Creates the inner map on first use for a key. Parking the same key and msgId twice replaces
	 * the earlier packet instead of adding a second one.
	 */
	private static void putPendingCallback(Packet packet, String key, int msgId) {
		Map<Integer, Packet> callbacks = MessageSyncHandler.pendingCallbacks.get(key);
		
		if (callbacks == null) {
			callbacks = new HashMap<Integer, Packet>();
			MessageSyncHandler.pendingCallbacks.put(key, callbacks);
		}
		
		callbacks.put(msgId, packet);
	}

	/**
	 * A JSONException from a required field ends the whole page after its stack trace is printed.
	 * Required fields include created, msgId, senderId, serviceType and status. Rows already
	 * updated in this pass stay written, but inserts queued in insertMessages are not stored.
	 */
	public static void syncMessages(Packet packet, int mode) {
		try {
			// Set to 1 when any group notification in this page rewrote the stored ContactGroup;
			// near the end it can trigger GroupBroadcaster.
			int changedGroupInfo = 0;
			// Holds the msgId of list entry 0 and keys pendingCallbacks both when parking and when
			// clearing. With an empty list it stays 0, so the clearing step is skipped.
			int firstMsgId = 0;

			final int page = packet.getInteger("page", 0);
			final int isDone = packet.getInteger("done", 0);
			int type = ConversationListSyncHandler.normalizeType(packet.getInteger("type"));
			int chatId = packet.getInteger("chatId");
			JSONArray list = (JSONArray) packet.getValue("list");

			ArrayList<IMMessage> messageList = new ArrayList<IMMessage>();
			ArrayList<IMMessage> unreadMessageList = new ArrayList<IMMessage>();
			List<IMMessage> insertMessages = new ArrayList<IMMessage>();

			// Largest modified value in the page; near the end it raises conversation.updateTime.
			long maxModified = 0;
			// Ends as the created time of the last list entry and is passed with the delivery
			// report.
			long unreadLocalId = 0;
			// Newest created time among entries that end with state 0.
			long unreadLatestId = 0;

			for (int i = 0; i < list.length(); i++) {
				JSONObject messageJson = list.getJSONObject(i);

				long created = messageJson.getLong("created");
				long modified = 0;
				int receiverId = messageJson.optInt("receiverId");
				int msgId = messageJson.getInt("msgId");
				// Captured on the first pass, so a deferral caused by any later entry still parks
				// the packet under the page's first msgId.
				if (i == 0) {
					firstMsgId = msgId;
				}
				int senderId = messageJson.getInt("senderId");
				int from = messageJson.optInt("from");
				int type1 = messageJson.optInt("type", 0);
				int serviceType = messageJson.getInt("serviceType");
				int statusType = messageJson.getInt("status");
				int state = -1;
				int messageType = 0;

				// Status 6 marks a deleted message. It gets type 1 when senderId equals
				// AppState.currentUserId and type 2 otherwise, always with state -2. The text
				// is swapped for the deleted placeholder further down.
				if (statusType == 6) {
					if (senderId == AppState.currentUserId) {
						messageType = 1;
						state = -2;
					} else {
						messageType = 2;
						state = -2;
					}
				} else {
					// Every status other than 6 takes its state and message type from
					// ConversationListSyncHandler's mappings.
					state = ConversationListSyncHandler.mapStatus(statusType, senderId);
					messageType = ConversationListSyncHandler.mapServiceType(serviceType, senderId, type1);
				}

				// deleted == 1 removes a stored row; for a msgId with no stored row the entry is
				// skipped entirely.
				int deleted = messageJson.optInt("deleted", 0);
				modified = messageJson.optLong("modified");
				int version = messageJson.optInt("broadcast", 0);

				if (modified > maxModified) {
					maxModified = modified;
				}

				String senderName = "";

				// Any return inside this loop skips the batch insert and every step after the loop
				// for this pass.
				if (type == 3) {// group chat
					if (!MakeChatGroupHandler.isGroupReady(receiverId, packet)) {
						MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
						return;
					}

					// Messages sent by the current user need no sender lookup; any other sender
					// must be in the cache, otherwise the packet is parked and the method returns.
					if (senderId != AppState.currentUserId && ContactIdCache.getInstance().getContactById(senderId) == null) {// cache is expired
						UserInfoWaitQueue.waitForUserInfo(senderId, packet);
						MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
						return;
					}
				} else if (type == 1) {// one-to-one chat
					// The peer is the other party: the receiver for the user's own messages, the
					// sender otherwise. Its pinyin becomes senderName, which is stored in
					// remoteUrl. Group messages leave senderName empty.
					int peerId = 0;
					if (senderId == AppState.currentUserId) {
						peerId = receiverId;
					} else {
						peerId = senderId;
					}

					AzContact contact = ContactIdCache.getInstance().getContactById(peerId);
					if (contact == null) {
						// cache is expired
						UserInfoWaitQueue.waitForUserInfo(peerId, packet);

						MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
						return;
					} else {
						senderName = contact.getPinyin();
					}
				}

				// These locals are reused across columns by type. For types 3 and 11, "width" and
				// "height" go into latitude and longitude, and then into the url and thumbUrl
				// columns. fileLength goes into orientation.
				int orientation = 0;
				int localId = 0;

				double duration = 0.0;
				String fileName = "";
				String title = "";
				String url = "";
				String latitude = "";
				String longitude = "";
				String msg = "";

				// Any message type not listed below leaves every field empty, so such a row is
				// stored with empty content.
				switch (messageType) {
					case 9:
					case 10:
						title = messageJson.optString("imgName");
						localId = messageJson.optInt("catId");
						url = messageJson.optString("url");

						break;
					case 1:
					case 2:
						msg = messageJson.optString("msg");

						// state -2 comes only from status 6, so the server text of a deleted
						// message is replaced by the deleted placeholder.
						if (state == -2) {
							msg = AppState.appContext.getString(R.string.azstack_msg_deleted_text);
						}
						break;
					case 5:
					case 6:
						msg = messageJson.optString("addr");
						latitude = messageJson.optString("lat");
						longitude = messageJson.optString("long");

						break;
					case 7:
					case 12:
						duration = messageJson.optDouble("duration");
						orientation = messageJson.optInt("fileLength");
						fileName = messageJson.optString("fileName");
						url = messageJson.optString("url");

						break;
					case 3:
					case 11:
						orientation = messageJson.optInt("fileLength");
						fileName = messageJson.optString("fileName");
						url = messageJson.optString("url");
						latitude = messageJson.optString("width");
						longitude = messageJson.optString("height");

						break;
					case 14:
					case 15:
						url = messageJson.optString("url");
						orientation = messageJson.optInt("fileLength");
						fileName = messageJson.optString("fileName");
						break;

					// Each serviceType branch builds its log text from cached names and may
					// rewrite the stored group. A serviceType that matches no branch falls through
					// to the final break and leaves msg empty.
					case 13:// group notification
						if (serviceType == PacketType.CHAT_GROUP_JOIN_PUBLIC.code) {// log message
							long messageCreated = messageJson.optLong("created");
							boolean needCreate = false;
							// needCreate becomes true only when chatId already has an entry older
							// than this event, and that entry is then advanced. Example: stored
							// 1000, event 1500 stores 1500 and applies the change; seeing the 1500
							// event again finds 1500 < 1500 false and skips it.
							if (MessageSyncHandler.lastEventTimes.containsKey(chatId)) {
								if (MessageSyncHandler.lastEventTimes.get(chatId) < messageCreated) {
									MessageSyncHandler.lastEventTimes.put(chatId, messageCreated);
									needCreate = true;
								}
							}

							int fromUserId =  messageJson.getInt("from");
							AzContact joinedUser = ContactIdCache.getInstance().getContactById(fromUserId);
							if (joinedUser == null) {
								UserInfoWaitQueue.waitForUserInfo(fromUserId, packet);
								MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
								return;
							}

							int groupId =  messageJson.getInt("group");

							ContactGroup group = AppState.contactDao.getGroup(groupId);
							if (needCreate) {
								// Appends the joiner's id to the stored member JSON. A JSON parse
								// error or a null group is caught here and printed, and
								// changedGroupInfo stays unchanged.
								try {
									JSONArray members = new JSONArray(group.contactsJson);
									members.put(fromUserId);
									group.contactsJson = members.toString();
									AppState.contactDao.updateGroup(group);
									changedGroupInfo = 1;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							msg = AppState.appContext.getString(R.string.azstack_join_to_group, joinedUser.getPinyin());
							break;
						}

						if (serviceType == PacketType.MAKE_CHAT_GROUP_NOTIFICATION.code) {// log message
							// Every id in "members" must be in the cache; the first one that is
							// not parks the packet and ends the pass.
							int adminId = messageJson.getInt("admin");
							JSONArray membersJSONArray = messageJson.getJSONArray("members");

							AzContact contactAdmin = ContactIdCache.getInstance().getContactById(adminId);
							if (contactAdmin == null) {
								UserInfoWaitQueue.waitForUserInfo(adminId, packet);
								MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
								return;
							}

							List<AzContact> contacts = new ArrayList<AzContact>();
							for (int j = 0; j < membersJSONArray.length(); j++) {
								int userId = membersJSONArray.getInt(j);
								AzContact contact = ContactIdCache.getInstance().getContactById(userId);
								if (contact == null) {
									UserInfoWaitQueue.waitForUserInfo(userId, packet);
									MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
									return;
								}

								contacts.add(contact);
							}

							contactAdmin = ContactIdCache.getInstance().getContactById(adminId);
							if (contactAdmin == null) {
								contactAdmin = ContactIdCache.getInstance().getContactById(adminId);
							}
							// adminName falls back to empty when the admin has no pinyin, so the
							// text then begins with the separating space.
							String adminName = "";
							if (contactAdmin != null) {
								if (!(contactAdmin.getPinyin() == null) && (contactAdmin.getPinyin().length() > 0)) {
									adminName = contactAdmin.getPinyin();
								} else {
									adminName = "";
								}
							} else {
								adminName = "";
							}

							int groupId = messageJson.getInt("group");
							ContactGroup group = AppState.contactDao.getGroup(groupId);
							// A stored group whose unread field is 1 gets the channel wording; all
							// group branches below make the same check.
							if (group != null && group.unread == 1) {// channel
								msg = adminName + " " + AppState.appContext.getString(R.string.azstack_created_the_channel);
							} else {
								msg = adminName + " " + AppState.appContext.getString(R.string.azstack_created_the_group);
							}

							if (group != null) {
								msg += " " + group.name;
							}

							break;
						}

						if (serviceType == PacketType.INVITE_CHAT_GROUP_NOTIFICATION.code) {// message log
							// Invite events take their event time from "time", whereas join and
							// leave events read "created".
							long messageCreated = messageJson.optLong("time");
							boolean needCreate = false;

							if (MessageSyncHandler.lastEventTimes.containsKey(chatId)) {
								if (MessageSyncHandler.lastEventTimes.get(chatId) < messageCreated) {
									MessageSyncHandler.lastEventTimes.put(chatId, messageCreated);
									needCreate = true;
								}
							}

							// The admin, the inviter, and every invited and member id must all be
							// cached before any text is built; the first one that is not parks the
							// packet.
							int adminId = messageJson.getInt("admin");
							int fromId = messageJson.getInt("from");
							JSONArray invitedArray = messageJson.getJSONArray("invited");
							JSONArray membersArray = messageJson.getJSONArray("members");

							AzContact contactAdmin = ContactIdCache.getInstance().getContactById(adminId);
							if (contactAdmin == null) {
								UserInfoWaitQueue.waitForUserInfo(adminId, packet);
								MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
								return;
							}

							AzContact contactFrom = ContactIdCache.getInstance().getContactById(fromId);
							if (contactFrom == null) {
								UserInfoWaitQueue.waitForUserInfo(fromId, packet);
								MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
								return;
							}

							List<AzContact> invitedArrayContacts = new ArrayList<AzContact>();
							for (int j = 0; j < invitedArray.length(); j++) {
								int invitedId = invitedArray.getInt(j);
								AzContact contact = ContactIdCache.getInstance().getContactById(invitedId);
								if (contact == null) {
									UserInfoWaitQueue.waitForUserInfo(invitedId, packet);
									MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
									return;
								} else {
									invitedArrayContacts.add(contact);
								}
							}

							List<AzContact> membersArrayContacts = new ArrayList<AzContact>();
							for (int j = 0; j < membersArray.length(); j++) {
								int invitedId = membersArray.getInt(j);
								AzContact contact = ContactIdCache.getInstance().getContactById(invitedId);
								if (contact == null) {
									UserInfoWaitQueue.waitForUserInfo(invitedId, packet);
									MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
									return;
								} else {
									membersArrayContacts.add(contact);
								}
							}

							// Commas go only between names, so two invitees give "<inviter>
							// <invited text> A, B". The check below trims one trailing comma if
							// the text still ends with one.
							msg = contactFrom.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_invited_the_group);
							for (int j = 0; j < invitedArrayContacts.size(); j++) {
								AzContact contact = invitedArrayContacts.get(j);
								msg += " " + contact.getPinyin();

								if (j < (invitedArrayContacts.size() - 1)) {
									msg += ",";
								}
							}

							char endChar = msg.charAt(msg.length() - 1);
							if (endChar == ',') {
								msg = msg.substring(0, msg.length() - 1);
							}

							int groupId = messageJson.getInt("group");
							ContactGroup group = AppState.contactDao.getGroup(groupId);

							// The whole member list is replaced by the event's "members" array,
							// and size is set to its count.
							if (needCreate && group != null) {// update
								group.setContacts(membersArrayContacts);
								group.size = membersArrayContacts.size();
								AppState.contactDao.updateGroup(group);
								changedGroupInfo = 1;
							}

							if (group != null && group.unread == 1) {
								msg += " " + AppState.appContext.getString(R.string.azstack_to_channel);
							} else {
								msg += " " + AppState.appContext.getString(R.string.azstack_to_group);
							}
							break;
						}

						if (serviceType == PacketType.LEAVE_CHAT_GROUP_NOTIFICATION.code) {
							long messageCreated = messageJson.optLong("created");
							boolean needCreate = false;
							if (MessageSyncHandler.lastEventTimes.containsKey(chatId)) {
								if (MessageSyncHandler.lastEventTimes.get(chatId) < messageCreated) {
									MessageSyncHandler.lastEventTimes.put(chatId, messageCreated);
									needCreate = true;
								}
							}

							int adminId = messageJson.getInt("admin");
							int leaveUserId = messageJson.getInt("leaveUser");
							int fromId = messageJson.getInt("from");

							AzContact contactFrom = ContactIdCache.getInstance().getContactById(fromId);
							if (contactFrom == null) {
								UserInfoWaitQueue.waitForUserInfo(fromId, packet);
								MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
								return;
							}

							AzContact contactLeave = ContactIdCache.getInstance().getContactById(leaveUserId);
							if (contactLeave == null) {
								UserInfoWaitQueue.waitForUserInfo(leaveUserId, packet);
								MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
								return;
							}

							int groupId = messageJson.getInt("group");
							ContactGroup group = AppState.contactDao.getGroup(groupId);
							// A null group yields an empty list, so nothing is removed. The loop
							// breaks right after the removal, so iteration does not continue over
							// the changed list.
							List<AzContact> members = group != null ? group.getContacts() : new ArrayList<AzContact>();
							for (AzContact accCO : members) {
								if ((leaveUserId == accCO.userId) && needCreate) {
									members.remove(accCO);
									group.setContacts(members);
									group.size = members.size();

									// When the leaver is the current user, the stored group state
									// becomes ContactGroup.TYPE_GROUP. A positive admin id becomes
									// the new owner.
									if (leaveUserId == AppState.currentUserId) {
										group.state = ContactGroup.TYPE_GROUP;
									}

									if (adminId > 0) {
										group.ownerId = adminId;
									}

									AppState.contactDao.updateGroup(group);
									changedGroupInfo = 1;
									break;
								}

							}
							// Equal ids mean the user left on their own; otherwise the text says
							// the "from" user kicked the leaver.
							if (leaveUserId == fromId) {
								if (group != null && group.unread == 1) {
									msg = contactFrom.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_leave_from_channel);
								} else {
									msg = contactFrom.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_leave_from_group);
								}
							} else {
								msg = contactFrom.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_kick_member) + " "
										+ contactLeave.getPinyin();
							}

							break;
						}

						if (serviceType == PacketType.CHAT_GROUP_RENAME_NOTIFICATION.code) {
							boolean needCreate = false;

							if (MessageSyncHandler.lastEventTimes.containsKey(chatId)) {
								// Rename events compare the entry's top-level created time.
								if (MessageSyncHandler.lastEventTimes.get(chatId) < created) {
									MessageSyncHandler.lastEventTimes.put(chatId, created);
									needCreate = true;
								}
							}

							int fromId = messageJson.getInt("from");
							String name = messageJson.getString("name");

							AzContact contactFrom = ContactIdCache.getInstance().getContactById(fromId);
							if (contactFrom == null) {
								UserInfoWaitQueue.waitForUserInfo(fromId, packet);
								MessageSyncHandler.putPendingCallback(packet, type + "_" + chatId, firstMsgId);
								return;
							}

							int groupId = messageJson.getInt("group");
							ContactGroup group = AppState.contactDao.getGroup(groupId);
							// The stored name is only rewritten when it differs, so an unchanged
							// name leaves changedGroupInfo at 0.
							if (needCreate && group != null && !name.equals(group.name)) {
								group.name = name;
								AppState.contactDao.updateGroup(group);
								changedGroupInfo = 1;
							}

							if (group != null && group.unread == 1) {
								msg = contactFrom.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_rename_channel_to) + " " + name;
							} else {
								msg = contactFrom.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_rename_group_to) + " " + name;
							}
							break;
						}

						break;
				}

				// The compact time goes into localPath for updates and into the constructor for
				// inserts. The hour-minute text goes into mimeType in both cases.
				Date date = new Date(created);
				String time = DateHelper.formatCompact(date);

				// The server msgId is matched against the stored sequence to choose between
				// updating and inserting.
				IMMessage existMessage = AppState.messageDao.getMessageBySequence(msgId);
				if (existMessage != null) {
					if (deleted == 1) {
						AppState.messageDao.deleteMessage(msgId);
					} else {
						// Columns are reused: remoteUrl holds the sender name and duration holds
						// the mapped state.
						existMessage.remoteUrl = senderName;
						existMessage.duration = state;
						existMessage.localPath = time;
						existMessage.mimeType = DateHelper.formatHourMinute(date);
						existMessage.type = messageType;
						existMessage.direction = type;
						// For type 3 with another sender, receiverId becomes the current user and
						// senderId takes the entry's receiverId. Type 4 rows go from the current
						// user to chatId. Other types keep their stored ids.
						if (type == 1) {
							existMessage.senderId = senderId;
							existMessage.receiverId = receiverId;
						} else if (type == 3) {
							if (senderId != AppState.currentUserId) {
								existMessage.receiverId = AppState.currentUserId;
								existMessage.senderId = receiverId;
							} else {
								existMessage.receiverId = receiverId;
								existMessage.senderId = AppState.currentUserId;
							}
						} else if (type == 4) {
							existMessage.senderId = AppState.currentUserId;
							existMessage.receiverId = chatId;
						}

						// Messages whose senderId equals AppState.currentUserId always get
						// state 1. Other messages keep the mapped state, and state 0 marks them as
						// unread below.
						if (senderId == AppState.currentUserId) {
							existMessage.setState(1);
						} else {
							existMessage.setState(state);
						}
						existMessage.orientation = orientation;
						// Content priority is duration text, then file name, then msg. Example:
						// duration 12.5 is cast to 12 before multiplying, so 12000 ms is
						// formatted.
						existMessage.content = msg;
						existMessage.progress = duration;
						if (fileName.length() > 0) {
							existMessage.content = fileName;
						}
						if (duration > 0.0) {
							existMessage.content = AzStackUtils.formatDuration((long) duration * 1000L);
						}
						existMessage.source = url;
						existMessage.title = title;
						existMessage.errorCode = localId;
						existMessage.peerId = chatId;
						existMessage.extra = msg;
						existMessage.url = latitude;
						existMessage.thumbUrl = longitude;
						existMessage.width = from;
						// A stored file name is kept if one exists; only an empty one is filled
						// with the url. New rows always take the url.
						if (existMessage.fileName == null || existMessage.fileName.length() == 0) {
							existMessage.fileName = url;
						}
						existMessage.time = created;
						existMessage.version = version;

						AppState.messageDao.updateMessage(existMessage);
						messageList.add(existMessage);

						if (mode == 0) {
							AppState.sessionManager.reportGroupMessage(existMessage);
						}

						// Example: since is 0, so unread 5000 sets 5000. A later unread 4000
						// lowers it to 4000, and 6000 leaves it unchanged.
						if (existMessage.state == 0) {
							unreadMessageList.add(existMessage);
							if (unreadLatestId < created) {
								unreadLatestId = created;
							}
							if (!unreadSince.containsKey(chatId)) {
								unreadSince.put(chatId, 0l);
							}
							long since = unreadSince.get(chatId);
							if (since == 0 || since > created) {
								unreadSince.put(chatId, created);
							}
						}
					}

				} else {
					if (deleted == 0) {
						// New rows are only queued here; they are stored together in the batch
						// insert after the loop.
						IMMessage insertMessage = new IMMessage(senderId, receiverId, msg, time, messageType, type);
						insertMessage.sequence = msgId;
						insertMessage.remoteUrl = senderName;
						if (senderId == AppState.currentUserId) {
							insertMessage.setState(1);
						} else {
							insertMessage.setState(state);
						}
						insertMessage.duration = state;
						insertMessage.mimeType = DateHelper.formatHourMinute(date);
						if (type == 1) {
							insertMessage.senderId = senderId;
							insertMessage.receiverId = receiverId;
						} else if (type == 3) {
							if (senderId != AppState.currentUserId) {
								insertMessage.receiverId = AppState.currentUserId;
								insertMessage.senderId = receiverId;
							} else {
								insertMessage.receiverId = receiverId;
								insertMessage.senderId = AppState.currentUserId;
							}
						} else if (type == 4) {
							insertMessage.senderId = AppState.currentUserId;
							insertMessage.receiverId = chatId;
						}

						insertMessage.orientation = orientation;
						insertMessage.content = msg;
						if (fileName.length() > 0) {
							insertMessage.content = fileName;
						}
						insertMessage.progress = duration;
						if (duration > 0.0) {
							insertMessage.content = AzStackUtils.formatDuration((long) duration * 1000L);
						}
						insertMessage.source = url;
						insertMessage.title = title;
						insertMessage.errorCode = localId;
						insertMessage.peerId = chatId;
						insertMessage.extra = msg;
						insertMessage.url = latitude;
						insertMessage.thumbUrl = longitude;
						insertMessage.width = from;
						insertMessage.fileName = url;
						insertMessage.time = created;
						insertMessage.version = version;

						insertMessages.add(insertMessage);
						messageList.add(insertMessage);

						if (mode == 0) {
							AppState.sessionManager.reportGroupMessage(insertMessage);
						}

						if (insertMessage.state == 0) {
							unreadMessageList.add(insertMessage);
							if (unreadLatestId < created) {
								unreadLatestId = created;
							}
							if (!unreadSince.containsKey(chatId)) {
								unreadSince.put(chatId, 0l);
							}
							long since = unreadSince.get(chatId);
							if (since == 0 || since > created) {
								AzStackUtils.prepare();
								unreadSince.put(chatId, created);
							}
						}
					}
				}
				// Only the last entry's created time survives as unreadLocalId.
				unreadLocalId = i == list.length() - 1 ? created : unreadLocalId;
			}

			// One batch insert covers every new row of the page. It is reached only if no entry
			// was parked.
			if (insertMessages.size() > 0) {
				AppState.messageDao.insertMessages(insertMessages);
			}

			// In mode 0, every message in the page, whether updated or inserted, is reported as
			// delivered.
			if (mode == 0 && messageList.size() > 0) {
				ChatPacketSender.sendDeliveredMessages(messageList, chatId, unreadLocalId, type);
			}

			Conversation conversation = AppState.messageDao.getConversation(chatId, type);
			// Only raises updateTime, never lowers it. It also writes that value to
			// first_msg_unread_created through a direct update on conversations_v2.
			if (conversation != null && conversation.updateTime < maxModified) {
				conversation.updateTime = maxModified;
				ContentValues values = new ContentValues();
				values.put("first_msg_unread_created", Long.valueOf(conversation.updateTime));
				AppState.messageDao.writableDb.update("conversations_v2", values, "id = ?", new String[]{String.valueOf(conversation.type)});
			}

			// Page 1 in mode 1 asks the server for this chat's unread messages, sending the type
			// in its legacy form.
			if (page == 1 && mode == 1) {
				Packet reqPacket = new Packet(PacketType.LIST_UNREAD_MESSAGES);
				reqPacket.put("type", ConversationListSyncHandler.toLegacyType(type));
				reqPacket.put("chatId", chatId);
				PacketSender.getInstance().send(reqPacket);
			}

			// Clears this page's parked entry; the same map is then reused by the done checks
			// below.
			Map<Integer, Packet> callbacks = MessageSyncHandler.pendingCallbacks.get(type + "_" + chatId);
			if (callbacks != null && firstMsgId > 0) {
				callbacks.remove(firstMsgId);
			}

			// The listener receives every message of the page, converted to VStackMessage, but
			// only when a stored conversation exists.
			if (VStackClient.getInstance().getAzStackSyncMessageListener() != null && conversation != null) {
				ArrayList<VStackMessage> vStackMessages = new ArrayList<>();
				for (IMMessage imMessage : messageList) {
					VStackMessage vStackMessage = AzStackUtils.toVStackMessage(imMessage);
					vStackMessages.add(vStackMessage);
				}
				VStackClient.getInstance().getAzStackSyncMessageListener().onUpdateMessages(conversation.type, vStackMessages);
			}

			// done becomes 1 when no parked packet remains for this chat and either isDone is 1 in
			// mode 0, or, failing that, the packet carries waitForInfo 1.
			int done = 0;
			if ((isDone == 1) && (mode == 0)) {
				if ((callbacks == null) || (callbacks.size() == 0)) {
					if (VStackClient.getInstance().getAzStackSyncMessageListener() != null && conversation != null) {
						VStackClient.getInstance().getAzStackSyncMessageListener().onSyncMessagesComplete(conversation.type);
					}
					done = 1;
				}
			} else {
				if (packet.getInteger("waitForInfo", 0) == 1) {
					if ((callbacks == null) || (callbacks.size() == 0)) {
						if (VStackClient.getInstance().getAzStackSyncMessageListener() != null && conversation != null) {
							VStackClient.getInstance().getAzStackSyncMessageListener().onSyncMessagesComplete(conversation.type);
						}
						done = 1;
					}
				}
			}

			// lastReadTime takes the earliest unread time recorded for the chat, or 0 when none
			// was seen.
			if (conversation != null) {
				if (!unreadSince.containsKey(chatId)) {
					unreadSince.put(chatId, 0l);
				}
				conversation.lastReadTime = MessageSyncHandler.unreadSince.get(chatId);

				AppState.messageDao.updateConversation(conversation);

				// The broadcast carries the page, its unread subset, the newest unread time, the
				// done flag, the page number and the mode.
				BroadcastSender.sendMessagePage(conversation.type, messageList, unreadMessageList, unreadLatestId, done, page, mode);

				if (changedGroupInfo == 1) {
					// The group-info broadcast is sent only when this page changed the stored
					// group and conversation.unreadCount is 2, 3 or 4.
					if (conversation.unreadCount == 3 || conversation.unreadCount == 4 || conversation.unreadCount == 2) {
						GroupBroadcaster.sendGroupInfo(chatId);
					}
				}
			}

		} catch (JSONException e) {
			// The exception is only printed; callers get no signal that the page failed.
			e.printStackTrace();
		}
	}
}
