/*
 * Turns one server page of chat and file sync items into stored IMFile rows. handle walks the
 * "list" array and works out each item's type, status, peer and display text, then updates or
 * deletes the row with the same msgId or builds a new one. If a group or contact is not cached
 * yet, the item is sent to a wait queue as a one-item packet with done=1, so it runs through
 * handle again later. New rows are inserted in one batch after the loop, the newest "modified"
 * time is saved as the sync mark, every stored row is broadcast, and the app status listener is
 * told only when the page has done=1.
 */
package com.ralvono.chat.sync;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.group.sync.MakeChatGroupHandler;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.IMFile;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.util.UserInfoWaitQueue;
import com.ralvono.util.Urls;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatFileSync extends PacketHandler {

	@Override
	public void handle(Packet paramPacket) {
		// parse() must run before any getInt/get call, because those read the parsed fields.
		paramPacket.parse();
		try {
			// done=1 marks the last page; it controls only the status callback at the end.
			int done = paramPacket.getInt("done");
			JSONArray localJSONArray = (JSONArray) paramPacket.get("list");
			ArrayList<IMFile> listChat = new ArrayList<>();
			List<IMFile> listAll = new ArrayList<>();
			// Keeps the largest "modified" value seen on this page; it becomes the new sync mark.
			long time = 0;
			AzStackUtils.prepare();
			AzStackUtils.prepare();
			// The label lets the member loops inside the switch skip the whole item, since a plain
			// continue there would only move on to the next member.
			items:
			for (int i = 0; i < localJSONArray.length(); i++) {
				JSONObject item = localJSONArray.getJSONObject(i);

				/**
				 * parse custom for file
				 */
				long created = item.getLong("created");
				int receiverId = item.getInt("receiverId");
				int msgId = item.getInt("msgId");
				int senderId = item.getInt("senderId");
				// "from" is kept as the stored width; it stays 0 when the key is absent.
				int width = 0;
				if (item.has("from"))
					width = item.optInt("from");
				// The item's "type" is passed as the third argument to mapServiceType.
				int groupLastRead = item.optInt("type", 0);
				int chatType = item.getInt("chatType");
				int serviceType = item.getInt("serviceType");
				int status = item.getInt("status");
				int type;
				// Status 6 is a deleted message. It becomes a text type, 1 if the current user
				// sent it and 2 otherwise, with status -2 so the deleted-text string replaces its
				// body in the switch.
				if (status == 6) {
					if (senderId == AppState.currentUserId) {
						type = 1;
					} else {
						type = 2;
					}
					status = -2;
				} else {
					// All other items get their chat type, status and message type from the shared
					// mappers in ConversationListSyncHandler.
					chatType = ConversationListSyncHandler.normalizeType(chatType);
					status = ConversationListSyncHandler.mapStatus(status, senderId);
					type = ConversationListSyncHandler.mapServiceType(serviceType, senderId, groupLastRead);
				}

				int deleted = item.getInt("deleted");
				long modified = 0;
				if (item.has("modified"))
					modified = item.optLong("modified");

				// A nonzero "group" is the peer. Otherwise the peer is whichever of sender or
				// receiver is not the current user: receiverId 7 with current user 7 and sender 9
				// gives peer 9.
				int peerId = 0;
				if (item.has("group"))
					peerId = item.optInt("group");

				if (peerId == 0) {
					peerId = receiverId == AppState.currentUserId ? senderId : receiverId;
				}
				if (modified > time)
					time = modified;

				// These stay empty or zero unless the switch on type fills them, so unused fields
				// are stored blank rather than kept from an older row.
				String remoteUrl = "";

				String fileName = "";

				int errorCode = 0;
				int or = 0;
				String title = "";
				String thumbUrl = "";
				String url = "";
				String content = "";

				String source = "";

				double duration = 0;

				Packet packet;
				JSONArray array;

				// Chat type 3: the group and the sender must be known before the item is stored
				if (chatType == 3) {
					// The retry packet copies the incoming packet but holds only this item and
					// done=1, so a later replay stores just this message.
					packet = new Packet(paramPacket);
					array = new JSONArray();
					array.put(item);
					packet.put("list", array);
					packet.put("done", 1);

					// If isGroupReady returns false, the item is skipped here; the packet handed
					// to it is the only record of the item kept.
					boolean ret = MakeChatGroupHandler.isGroupReady(receiverId, packet);
					if (!ret) {
						continue;
					}

					// Own messages need no contact lookup. Other senders must be in
					// ContactIdCache, or the item waits for their user info.
					if (senderId != AppState.currentUserId) {
						AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
						if (contact == null) {
							Packet userInfoPacket = new Packet(paramPacket);
							JSONArray array2 = new JSONArray();
							array2.put(item);
							userInfoPacket.put("list", array2);
							userInfoPacket.put("done", 1);

							UserInfoWaitQueue.waitForUserInfo(senderId, userInfoPacket);
							continue;
						}
					}
				} else if (chatType == 1) {
					// In a one-to-one chat the contact to look up is the other party, so the other
					// party's pinyin becomes remoteUrl.
					int uid = senderId == AppState.currentUserId ? receiverId : senderId;
					AzContact contact = ContactIdCache.getInstance().getContactById(uid);
					if (contact == null) {
						Packet userInfoPacket = new Packet(paramPacket);
						JSONArray array2 = new JSONArray();
						array2.put(item);
						userInfoPacket.put("list", array2);
						userInfoPacket.put("done", 1);
						UserInfoWaitQueue.waitForUserInfo(uid, userInfoPacket);
						continue;
					}
					remoteUrl = contact.getPinyin();
				}

				// Each type copies its own JSON keys into shared locals. For example, the lat and
				// long keys go into url and thumbUrl for types 5 and 6, and the width and height
				// keys go into url and thumbUrl for types 3 and 11.
				switch (type) {
					case 1:
					case 2: {
						content =  item.optString("msg");
						if (status == -2) {
							content = AppState.appContext.getString(R.string.azstack_msg_deleted_text);
						}
						break;
					}
					case 6:
					case 5: {
						content = item.optString("addr");
						url = item.optString("lat");
						thumbUrl = item.optString("long");
						break;
					}
					case 9:
					case 10: {
						title = item.optString("imgName");
						errorCode = item.optInt("catId");
						source = item.optString("url");
						break;
					}
					case 3:
					case 11: {
						or = item.optInt("fileLength");
						fileName = item.optString("fileName");
						source = item.optString("url");
						url = item.optString("width");
						thumbUrl = item.optString("height");
						break;
					}
					case 7:
					case 12:{
						// optDouble gives NaN when "duration" is missing, and NaN fails the later
						// duration > 0 test.
						duration = item.optDouble("duration");
						or = item.optInt("fileLength");
						fileName = item.optString("fileName");
						source = item.optString("url");
						break;
					}
					case 14: {
						source = item.optString("url");
						or = item.optInt("fileLength");
						fileName = item.optString("fileName");
						break;
					}
					case 15: {
						source = item.optString("url");
						or = item.optInt("fileLength");
						fileName = item.optString("fileName");
						break;
					}
					// Type 13 is a group notice. The serviceType picks which text to build, and
					// every user it names must be cached, or the item is queued and skipped.
					case 13: {
						int sType = item.getInt("serviceType");
						if (sType == PacketType.MAKE_CHAT_GROUP_NOTIFICATION.code) {
							int admin = item.getInt("admin");
							JSONArray members = item.getJSONArray("members");
							AzContact contact = ContactIdCache.getInstance().getContactById(admin);
							if (contact == null) {
								Packet userInfoPacket = new Packet(paramPacket);
								JSONArray array2 = new JSONArray();
								array2.put(item);
								userInfoPacket.put("list", array2);
								userInfoPacket.put("done", 1);
								UserInfoWaitQueue.waitForUserInfo(admin, userInfoPacket);
								// This continue skips to the next item, because the switch is not
								// a loop.
								continue;
							}
							List<AzContact> contacts = new ArrayList<AzContact>();
							// A missing member queues a retry for this item and skips it; the replay stores it
							// once every member is known.
							for (int j = 0; j < members.length(); j++) {
								int uid = members.getInt(j);
								AzContact user = ContactIdCache.getInstance().getContactById(uid);
								if (user == null) {
									Packet userInfoPacket = new Packet(paramPacket);
									JSONArray array2 = new JSONArray();
									array2.put(item);
									userInfoPacket.put("list", array2);
									userInfoPacket.put("done", 1);
									UserInfoWaitQueue.waitForUserInfo(uid, userInfoPacket);
									continue items;
								} else {
									contacts.add(user);
								}
							}

							AzContact adminContact = ContactIdCache.getInstance().getContactById(admin);
							if (adminContact == null)
								adminContact = ContactIdCache.getInstance().getContactById(admin);

							String adminName = "";
							if (adminContact != null && adminContact.getPinyin() != null && adminContact.getPinyin().length() > 0) {
								adminName = adminContact.getPinyin();
							}
							// The text is the admin's pinyin, or an empty name, then the
							// created-group string. The group name follows only when contactDao
							// already has the group.
							content = adminName + " " + AppState.appContext.getString(R.string.azstack_created_the_group);
							int gId = item.getInt("group");
							ContactGroup group = AppState.contactDao.getGroup(gId);
							if (group != null) {
								content = content + " " + group.name;
							}
						} else if (sType == PacketType.INVITE_CHAT_GROUP_NOTIFICATION.code) {
							int admin = item.getInt("admin");
							int from  = item.getInt("from");
							JSONArray members = item.getJSONArray("invited");
							AzContact contact = ContactIdCache.getInstance().getContactById(admin);
							if (contact == null) {
								Packet userInfoPacket = new Packet(paramPacket);
								JSONArray array2 = new JSONArray();
								array2.put(item);
								userInfoPacket.put("list", array2);
								userInfoPacket.put("done", 1);
								UserInfoWaitQueue.waitForUserInfo(admin, userInfoPacket);
								continue;
							}
							// The inviter is "from", not "admin", and the message names the
							// inviter.
							AzContact fromContact = ContactIdCache.getInstance().getContactById(from);
							if (fromContact == null) {
								Packet userInfoPacket = new Packet(paramPacket);
								JSONArray array2 = new JSONArray();
								array2.put(item);
								userInfoPacket.put("list", array2);
								userInfoPacket.put("done", 1);
								UserInfoWaitQueue.waitForUserInfo(from, userInfoPacket);
								continue;
							}
							List<AzContact> contacts = new ArrayList<AzContact>();
							for (int j = 0; j < members.length(); j++) {
								int uid = members.getInt(j);
								AzContact user = ContactIdCache.getInstance().getContactById(uid);
								if (user == null) {
									Packet userInfoPacket = new Packet(paramPacket);
									JSONArray array2 = new JSONArray();
									array2.put(item);
									userInfoPacket.put("list", array2);
									userInfoPacket.put("done", 1);
									UserInfoWaitQueue.waitForUserInfo(uid, userInfoPacket);
									continue items;
								} else {
									contacts.add(user);
								}
							}

							String adminName = fromContact.getPinyin();
							String msg  = adminName + " " + AppState.appContext.getString(R.string.azstack_invited_the_group);
							// Commas go between names only, so members B and C give "<from>
							// <invited text> B, C <to-group text>".
							int index = 0;
							for (AzContact member: contacts) {
								msg = msg + " " + member.getPinyin();
								if (index < contacts.size() - 1) {
									msg = msg + ",";
								}
								index++;
							}

							// Removes a trailing comma if one remains before the to-group text is
							// added.
							if (msg.charAt(msg.length() - 1) == ',') {
								msg = msg.substring(0, msg.length() - 1);
							}
							msg =  msg + " " + AppState.appContext.getString(R.string.azstack_to_group);
							content = msg;
						} else if(sType == PacketType.LEAVE_CHAT_GROUP_NOTIFICATION.code) {
							item.getInt("admin");
							int leave = item.getInt("leaveUser");
							int from = item.getInt("from");

							AzContact fromContact = ContactIdCache.getInstance().getContactById(from);
							if (fromContact == null) {
								Packet userInfoPacket = new Packet(paramPacket);
								JSONArray array2 = new JSONArray();
								array2.put(item);
								userInfoPacket.put("list", array2);
								userInfoPacket.put("done", 1);

								UserInfoWaitQueue.waitForUserInfo(from, userInfoPacket);
								continue;
							}


							AzContact leaveContact = ContactIdCache.getInstance().getContactById(leave);
							if (leaveContact == null) {
								Packet userInfoPacket = new Packet(paramPacket);
								JSONArray array2 = new JSONArray();
								array2.put(item);
								userInfoPacket.put("list", array2);
								userInfoPacket.put("done", 1);

								UserInfoWaitQueue.waitForUserInfo(leave, userInfoPacket);
								continue;
							}

							// If the user who left is the one who acted, it is shown as leaving.
							// Otherwise it is shown as "from" removing "leaveUser".
							if (leave == from) {
								content = fromContact.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_leave_from_group);
							} else {
								content = fromContact.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_kick_member) + " " + leaveContact.getPinyin();
							}
						} else if (sType == PacketType.CHAT_GROUP_RENAME_NOTIFICATION.code) {
							int from = item.getInt("from");
							String name = item.getString("name");

							AzContact fromContact = ContactIdCache.getInstance().getContactById(from);
							if (fromContact == null) {
								Packet userInfoPacket = new Packet(paramPacket);
								JSONArray array2 = new JSONArray();
								array2.put(item);
								userInfoPacket.put("list", array2);
								userInfoPacket.put("done", 1);

								UserInfoWaitQueue.waitForUserInfo(from, userInfoPacket);
								continue;
							}

							content = fromContact.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_rename_group_to) + " " + name;
						}
						break;
					}
				}

				// "created" is in epoch milliseconds. The compact date goes into localPath (on
				// update) or the constructor, and the hour:minute text goes into mimeType.
				Date localDate = new Date(created);
				String lastSend = DateHelper.formatCompact(localDate);

				// The server msgId is the key: an existing row is updated or deleted, and a new
				// row takes it as its sequence.
				IMFile localChatMessage = AppState.messageDao.getFileByMsgId(msgId);

				
				if (localChatMessage != null) {
					// Deleting removes the row and leaves it out of the broadcast. A deleted item
					// with no local row is simply ignored.
					if (deleted == 1) {
						AppState.messageDao.deleteFile(msgId);
					} else {
						localChatMessage.remoteUrl = remoteUrl;
						// The mapped status is stored in the duration field, and the state rule
						// below reads it from there.
						localChatMessage.duration = status;
						localChatMessage.localPath = lastSend;
						localChatMessage.mimeType = DateHelper.formatHourMinute(localDate);
						localChatMessage.type = type;
						// The chat type is stored in direction.
						localChatMessage.direction = chatType;
						if (chatType == 1) {
							localChatMessage.senderId = senderId;
							localChatMessage.receiverId = receiverId;
						} else {
							if (senderId == AppState.currentUserId) {
								localChatMessage.receiverId = receiverId;
								localChatMessage.senderId = AppState.currentUserId;
							} else {
								localChatMessage.receiverId = AppState.currentUserId;
								localChatMessage.senderId = receiverId;
							}
						}

						// Own messages and rows whose status is 1 get state 1; every other row
						// gets the mapped status.
						if (senderId == AppState.currentUserId || localChatMessage.duration == 1) {
							localChatMessage.setState(1);
						} else {
							localChatMessage.setState(status);
						}
						localChatMessage.orientation = or;
						localChatMessage.content = content;
						localChatMessage.progress = duration;
						// The display text is chosen in order: content, then fileName if it is not
						// empty, then the formatted duration if positive. The cast happens before
						// the multiply, so 12.7 seconds gives 12 * 1000 = 12000 ms.
						if (fileName.length() > 0)
							localChatMessage.content = fileName;
						if (duration > 0) {
							localChatMessage.content = AzStackUtils.formatDuration((long) duration * 1000);
						}
						localChatMessage.source = source;
						localChatMessage.title = title;
						localChatMessage.errorCode = errorCode;
						localChatMessage.peerId = peerId;
						// extra gets the content from the switch, not the fileName or duration
						// text that may replace content.
						localChatMessage.extra = content;
						localChatMessage.url  = url;
						localChatMessage.thumbUrl = thumbUrl;
						localChatMessage.width = width;
						// On update, an existing fileName is kept, and source is used only when it
						// is empty.
						if (localChatMessage.fileName == null || localChatMessage.fileName.length() == 0) {
							localChatMessage.fileName = source;
						}

						localChatMessage.time = created;

						AppState.messageDao.updateFile(localChatMessage);

						listChat.add(localChatMessage);
					}
				} else {
					// New rows are made only for items that are not deleted. They are collected in
					// listAll for a single batch insert after the loop.
					if (deleted == 0) {
						localChatMessage = new IMFile(senderId, receiverId, content, lastSend, type, chatType);
						localChatMessage.sequence = msgId;
						localChatMessage.remoteUrl = remoteUrl;
						if (senderId == AppState.currentUserId) {
							localChatMessage.setState(1);
						} else {
							localChatMessage.setState(status);
						}
						localChatMessage.duration = status;
						localChatMessage.mimeType = DateHelper.formatHourMinute(localDate);

						if (chatType == 1) {
							localChatMessage.senderId = senderId;
							localChatMessage.receiverId = receiverId;
						} else {
							if (senderId == AppState.currentUserId) {
								localChatMessage.receiverId = receiverId;
								localChatMessage.senderId = AppState.currentUserId;
							} else {
								localChatMessage.receiverId = AppState.currentUserId;
								localChatMessage.senderId = receiverId;
							}
						}

						localChatMessage.orientation = or;
						localChatMessage.content = content;

						if (fileName.length() > 0)
							localChatMessage.content = fileName;
						localChatMessage.progress = duration;

						if (duration > 0) {
							localChatMessage.content = AzStackUtils.formatDuration((long) duration * 1000);
						}
						localChatMessage.source =source;
						localChatMessage.title = title;
						localChatMessage.errorCode = errorCode;
						localChatMessage.peerId = peerId;
						localChatMessage.extra = content;
						localChatMessage.url  = url;
						localChatMessage.thumbUrl = thumbUrl;
						localChatMessage.width = width;
						// A new row always takes source as its fileName, unlike the update path.
						localChatMessage.fileName = source;
						localChatMessage.time = created;

						listAll.add(localChatMessage);
						listChat.add(localChatMessage);
					}
				}
			}

			if (listAll.size() > 0 ) {
				AppState.messageDao.insertFiles(listAll);
			}

			// The mark is saved if this page's newest time is later, or if no mark is stored yet.
			// A stored 0 with no "modified" values writes 0 again.
			long lastUpdateFile = PreferenceUtil.getLong("com.azstack.last_update_file");
			if (time > lastUpdateFile || lastUpdateFile == 0) {
				PreferenceUtil.putLong("com.azstack.last_update_file", time);
			}
			// The broadcast holds both updated and newly inserted rows, in list order.
			BroadcastSender.sendFilePage(listChat);

			// Only the page flagged done=1, including a one-item replay, tells the listener that
			// chats and files are updated.
			if (done == 1 && VStackClient.getInstance().getAppStatusListener() != null) {
				VStackClient.getInstance().getAppStatusListener().onAppStatus(Urls.statusChatsAndFilesUpdated, "Updating list chat and list file complete");
			}

		} catch (JSONException e) {
			// A malformed item ends the whole page here, so nothing from it is inserted, the mark
			// is not saved and no broadcast is sent. Changes made to earlier items before the
			// failure remain.
			e.printStackTrace();
		}
	}
}
