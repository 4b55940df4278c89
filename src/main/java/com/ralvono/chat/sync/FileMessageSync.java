/*
 * Stores one page of synced file and message entries, then decides whether to request another
 * page. Each entry is normalized and given a peer or group id. Entries whose chat type or group
 * notice names other users have those users checked in ContactIdCache; if one is missing, the
 * entry is deferred and a pending key is recorded. Otherwise display text is built by service
 * type, and an IMFile is updated, deleted or created. New files are then inserted in one batch,
 * the oldest timestamp is saved, the page is broadcast with the done flag, and paging continues
 * only when no pending keys remain.
 */
package com.ralvono.chat.sync;

import android.database.Cursor;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileMessageSync extends PacketHandler {

	/**
	 * Holds keys of the form to_contentId_strType (mapped strType) for entries deferred until
	 * contact or group data arrives; each key is removed when its entry is stored. Because the
	 * list is static it spans packets, and handle takes the paging step at the end only when the
	 * list is empty.
	 */
	public static List<String> pendingKeys = new ArrayList<>();
    /**
     * Holds the smallest created value seen across all calls, with 0 meaning none yet. It is the
     * cursor for the next page request and the value saved as the oldest loaded file.
     */
    public static long oldestCreated = 0;
    
	@Override
	public final void handle(Packet packet) {
		packet.parse();
		try {
			int groupId = 0;
			// done plays no part in the per-entry work; it is passed unchanged to the page
			// broadcast.
			int isDone = packet.getInteger("done");
			// get files list from the packet
			JSONArray inbox = (JSONArray) packet.get("list");
			ArrayList<IMFile> files = new ArrayList<IMFile>();
			List<IMFile> newFiles = new ArrayList<IMFile>();
			// This label lets a missing user found inside an inner member loop skip the whole
			// entry with continue entries, instead of only moving to the next member.
			entries:
			for (int i = 0; i < inbox.length(); i++) {
				// get file information
				JSONObject info = inbox.getJSONObject(i);
                long created = info.getLong("created");
				// from holds the entry's receiverId and to holds its senderId; every later test of
				// which side is the local user depends on this pairing.
				int from = info.getInt("receiverId");
				int contentId = info.getInt("msgId");
				int to = info.getInt("senderId");
                // width is read from the optional "from" key and is 0 when that key is absent; it
                // is only copied onto the stored file.
                int width = info.optInt("from");
				int direction = info.optInt("type", 0);
                int type = info.getInt("chatType");
				int strType = info.getInt("serviceType");
				int state = info.getInt("status");

				// Entries with status 6 skip the shared mapping. Their state becomes -2, and
				// strType becomes 1 when the local user (AppState.currentUserId) is `to`,
				// otherwise 2. That pairing is what selects the deleted-message text in the switch
				// below.
				if (state == 6) {
					if (to == AppState.currentUserId) {
						strType = 1;
						state = -2;
					} else {
						strType = 2;
						state = -2;
					}
				} else {
					type = ConversationListSyncHandler.normalizeType(type);
					state = ConversationListSyncHandler.mapStatus(state, to);
					strType = ConversationListSyncHandler.mapServiceType(strType, to, direction);
				}

				int deleted = info.getInt("deleted");
				groupId = info.optInt("group");
				// With no group id, the peer becomes the conversation id. For local user 5, from 5
				// and to 9 give groupId 9; from 9 and to 5 also give 9.
				if (groupId == 0) {
					if (from == AppState.currentUserId) {
						groupId = to;
					} else {
						groupId = from;
					}
				}

               // Keeps the minimum: with oldestCreated 2000, an entry created at 1500 lowers it to
               // 1500, while one at 2500 leaves it unchanged. The field is static, so minimums
               // from earlier packets carry over.
               if (created < oldestCreated || oldestCreated == 0) {
                  oldestCreated = created;
               }


				String pinyin = "";
				// After normalization, chat type 3 needs a ready group and a cached sender. Chat
				// type 1 needs the other party cached, and that contact's pinyin becomes the
				// file's remoteUrl. Other chat types skip these checks and keep an empty pinyin.
				if (type == 3) {
					Packet groupPacket = new Packet(packet);
					JSONArray groupArr = new JSONArray();
					groupArr.put(info);
					groupPacket.put("list", groupArr);
					// The group check receives a copy of the packet holding only this entry; when
					// it fails, only the pending key is recorded here and the entry is skipped.
					if (!MakeChatGroupHandler.isGroupReady(from, groupPacket)) {
						pendingKeys.add(new StringBuilder().append(to)
								.append("_").append(contentId).append("_")
								.append(strType).toString());
						// In this and every later deferral branch, the wait queue is flushed only
						// when the deferred entry is the last one in the list.
						if (i == inbox.length() - 1) {
							UserInfoWaitQueue.flushPendingPackets();
						}
						continue;
					}
					if (to != AppState.currentUserId
							&& ContactIdCache.getInstance().getContactById(to) == null) {
						// A deferral copies the packet with a one-entry list and queues it under
						// the missing user's id, so the re-run handles only this entry. Every
						// later deferral branch follows the same steps and then moves on to the
						// next entry.
						Packet rawPacket = new Packet(packet);
						JSONArray arr = new JSONArray();
						arr.put(info);
						rawPacket.put("list", arr);
						UserInfoWaitQueue.queuePacket(to, rawPacket);
						pendingKeys.add(new StringBuilder().append(to)
								.append("_").append(contentId).append("_")
								.append(strType).toString());
						if (i == inbox.length() - 1) {
							UserInfoWaitQueue.flushPendingPackets();
						}
						continue;
					}
				} else if (type == 1) {
					AzContact tmpUser = null;
					int tempUserID = 0;
					// The other party is from when the local user is the sender (to); otherwise it
					// is to.
					if (to == AppState.currentUserId) {
						tempUserID = from;
					} else {
						tempUserID = to;
					}
					tmpUser = ContactIdCache.getInstance().getContactById(tempUserID);
					if (tmpUser == null) {
						Packet rawPacket = new Packet(packet);
						JSONArray arr = new JSONArray();
						arr.put(info);
						rawPacket.put("list", arr);
						UserInfoWaitQueue.queuePacket(tempUserID, rawPacket);
						pendingKeys.add(new StringBuilder().append(to)
								.append("_").append(contentId).append("_")
								.append(strType).toString());
						if (i == inbox.length() - 1) {
							UserInfoWaitQueue.flushPendingPackets();
						}
						continue;
					}
					pinyin = tmpUser.getPinyin();
				}

				double duration = 0;
				String content = "";
				int errorCode = 0;
				String title = "";
				String url = "";
				String thumbUrl = "";
				int fileLength = 0;
				String fileName = "";
				String source = "";
				// The switch fills only the fields its service type uses; every other field keeps
				// the empty or zero default set above.
				switch (strType) {
					case 1:
					case 2:
						if (state == -2) {
							content = AppState.appContext
									.getString(R.string.azstack_msg_deleted_text);
						} else {
							content = info.optString("msg");
						}

						break;
					case 3:
					case 11:
						fileLength = info.optInt("fileLength");
						fileName = info.optString("fileName");
						source = info.optString("url");
						// For these types, url and thumbUrl take the "width" and "height" values,
						// while the file URL goes to source.
						url = info.optString("width");
						thumbUrl = info.optString("height");
						break;
					case 5:
					case 6:
						content = info.optString("addr");
						url = info.optString("lat");
						thumbUrl = info.optString("long");
						break;
					case 7:
					case 12:
						duration = info.optDouble("duration");
						fileLength = info.optInt("fileLength");
						fileName = info.optString("fileName");
						source = info.optString("url");
						break;
					case 9:
					case 10:
						title = info.optString("imgName");
						errorCode = info.optInt("catId");
						source = info.optString("url");
						break;

					case 13:
					// Group notifications are told apart by the raw serviceType key, not by the
					// mapped strType that selected this case.
					int groupNotificationType = info.getInt("serviceType");
					// A creation notice needs the admin and every member in the cache; the first
					// missing user defers the whole entry.
					if (groupNotificationType == PacketType.MAKE_CHAT_GROUP_NOTIFICATION.value) {
						int admin = info.getInt("admin");
						JSONArray members = info.getJSONArray("members");
						AzContact adminUser = null;
						adminUser = ContactIdCache.getInstance().getContactById(admin);
						if (adminUser == null) {
							Packet rawPacket = new Packet(packet);
							JSONArray arr = new JSONArray();
							arr.put(info);
							rawPacket.put("list", arr);
							UserInfoWaitQueue.queuePacket(admin, rawPacket);
							pendingKeys.add(new StringBuilder().append(to).append("_").append(contentId)
									.append("_")
									.append(strType)
									.toString());
							if (i == inbox.length() - 1) {
								UserInfoWaitQueue.flushPendingPackets();
							}
							// Inside the switch, continue still applies to the entry loop, so it
							// skips this entry.
							continue;
						} else {
							List<AzContact> adminList = new ArrayList<AzContact>();
							for (int n = 0; n < members.length(); n++) {
								int memberID = members.getInt(n);
								AzContact memberUser = ContactIdCache.getInstance()
										.getContactById(memberID);
								if (memberUser == null) {
									Packet rawPacket = new Packet(packet);
									JSONArray arr = new JSONArray();
									arr.put(info);
									rawPacket.put("list", arr);
									UserInfoWaitQueue.queuePacket(memberID, rawPacket);
									pendingKeys.add(new StringBuilder().append(to)
											.append("_")
											.append(contentId)
											.append("_")
											.append(strType)
											.toString());
									if (i == inbox.length() - 1) {
										UserInfoWaitQueue.flushPendingPackets();
									}
									continue entries;
								} else {
									adminList.add(memberUser);
								}

							}
							AzContact userFrom = ContactIdCache.getInstance()
									.getContactById(admin);
							if (userFrom == null)
								userFrom = ContactIdCache.getInstance().getContactById(
										admin);

							String fullName = "";
							if (userFrom != null
									&& userFrom.getPinyin() != null && userFrom.getPinyin().length() > 0) {
								fullName = userFrom.getPinyin();
							}
							// Example: admin pinyin X gives "X <created text>"; " <group name>" is
							// appended only when contactDao already has the group.
							content = fullName
									+ " "
									+ AppState.appContext
									.getString(R.string.azstack_created_the_group);
							int groupID = info.getInt("group");
							ContactGroup groupTemp = AppState.contactDao
									.getGroup(groupID);
							if (groupTemp != null)
								content += " " + groupTemp.name;
							break;
						}
					} else if (groupNotificationType == PacketType.INVITE_CHAT_GROUP_NOTIFICATION.value) {
						// An invite notice needs the admin, the inviting user and every invited
						// user in the cache, checked in that order.
						int admin = info.getInt("admin");
						int userIDFrom = info.getInt("from");
						JSONArray invited = info.getJSONArray("invited");
						AzContact adminInfo = ContactIdCache.getInstance().getContactById(admin);
						if (adminInfo == null) {
							Packet rawPacket = new Packet(packet);
							JSONArray arr = new JSONArray();
							arr.put(info);
							rawPacket.put("list", arr);
							UserInfoWaitQueue.queuePacket(admin, rawPacket);
							pendingKeys.add(new StringBuilder().append(to)
									.append("_")
									.append(contentId)
									.append("_")
									.append(strType)
									.toString());
							if (i == inbox.length() - 1) {
								UserInfoWaitQueue.flushPendingPackets();
							}
							continue;
						} else {
							AzContact userFrom = ContactIdCache.getInstance()
									.getContactById(userIDFrom);
							if (userFrom == null) {
								Packet rawPacket = new Packet(packet);
								JSONArray arr = new JSONArray();
								arr.put(info);
								rawPacket.put("list", arr);
								UserInfoWaitQueue.queuePacket(userIDFrom, rawPacket);
								pendingKeys.add(new StringBuilder().append(to)
										.append("_")
										.append(contentId)
										.append("_")
										.append(strType)
										.toString());
								if (i == inbox.length() - 1) {
									UserInfoWaitQueue.flushPendingPackets();
								}
								continue;
							}
							List<AzContact> invitedList = new ArrayList<AzContact>();
							for (int n = 0; n < invited.length(); n++) {
								int memberID = invited.getInt(n);
								AzContact memberUser = ContactIdCache.getInstance()
										.getContactById(memberID);
								if (memberUser == null) {
									Packet rawPacket = new Packet(packet);
									JSONArray arr = new JSONArray();
									arr.put(info);
									rawPacket.put("list", arr);
									UserInfoWaitQueue.queuePacket(memberID, rawPacket);
									pendingKeys.add(new StringBuilder().append(to)
											.append("_")
											.append(contentId)
											.append("_")
											.append(strType)
											.toString());
									if (i == inbox.length() - 1) {
										UserInfoWaitQueue.flushPendingPackets();
									}
									continue entries;
								} else {
									invitedList.add(memberUser);
								}

							}
							String invite = AppState.appContext
									.getString(R.string.azstack_invited_the_group);
							// Names are joined with a comma after each one except the last:
							// invited X and Y give "<invited text> X, Y".
							for (int n = 0; n < invitedList.size(); n++) {
								invite += new StringBuilder()
										.append(" ")
										.append(invitedList
												.get(n).getPinyin())
												.toString();
								if (n < invitedList.size() - 1) {
									invite += ",";
								}
							}
							// Remove ',' if invite member at the last
							if (invite.charAt(invite.length() - 1) == ',') {
								invite = invite
										.substring(
												0,
												invite.length() - 1);
							}
							// The final text is the inviter's pinyin, the invite list and the
							// to-group text, separated by spaces.
							content = new StringBuilder()
									.append(userFrom.getPinyin())
									.append(" ")
									.append(invite)
									.append(" ")
									.append(AppState.appContext
											.getString(R.string.azstack_to_group))
									.toString();
							break;
						}
					} else if (groupNotificationType == PacketType.LEAVE_CHAT_GROUP_NOTIFICATION.value) {
						// The admin value is discarded, but getInt still throws when the key is
						// missing, which ends processing of the whole packet.
						info.getInt("admin");
						int leaveUser = info.getInt("leaveUser");
						int userIDFrom = info.getInt("from");
						AzContact userFrom = ContactIdCache.getInstance()
								.getContactById(userIDFrom);
						if (userFrom == null) {
							Packet rawPacket = new Packet(packet);
							JSONArray arr = new JSONArray();
							arr.put(info);
							rawPacket.put("list", arr);
							UserInfoWaitQueue.queuePacket(userIDFrom, rawPacket);
							pendingKeys.add(new StringBuilder().append(to).append("_").append(contentId)
									.append("_")
									.append(strType)
									.toString());
							if (i == inbox.length() - 1) {
								UserInfoWaitQueue.flushPendingPackets();
							}
							continue;
						} else {
							AzContact userleave = ContactIdCache.getInstance()
									.getContactById(leaveUser);
							if (userleave == null) {
								Packet rawPacket = new Packet(packet);
								JSONArray arr = new JSONArray();
								arr.put(info);
								rawPacket.put("list", arr);
								UserInfoWaitQueue.queuePacket(leaveUser, rawPacket);
								pendingKeys.add(new StringBuilder().append(to)
										.append("_")
										.append(contentId)
										.append("_")
										.append(strType)
										.toString());
								if (i == inbox.length() - 1) {
									UserInfoWaitQueue.flushPendingPackets();
								}
								continue;
							} else {
								// When the leaving user is the sender, the leave text is used;
								// otherwise the kick text is used, followed by the leaving user's
								// pinyin.
								if (leaveUser == userIDFrom) {
									content = userFrom.getPinyin() + " "
											+ AppState.appContext.getString(R.string.azstack_leave_from_group);
									break;
								} else {
									content = userFrom.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_kick_member) + " " + userleave.getPinyin();
									break;
								}

							}
						}
					} else if (groupNotificationType == PacketType.CHAT_GROUP_RENAME_NOTIFICATION.value) {
						int userIDFrom = info.getInt("from");
						String newName = info.getString("name");
						AzContact userFrom = ContactIdCache.getInstance()
								.getContactById(userIDFrom);
						if (userFrom == null) {
							Packet rawPacket = new Packet(packet);
							JSONArray arr = new JSONArray();
							arr.put(info);
							rawPacket.put("list", arr);
							UserInfoWaitQueue.queuePacket(userIDFrom, rawPacket);
							pendingKeys.add(new StringBuilder().append(to).append("_").append(contentId)
									.append("_")
									.append(strType)
									.toString());
							if (i == inbox.length() - 1) {
								UserInfoWaitQueue.flushPendingPackets();
							}
							continue;
						} else {
							content = userFrom.getPinyin()
									+ " "
									+ AppState.appContext
									.getString(R.string.azstack_rename_group_to)
									+ " " + newName;
							break;
						}
					}

					// A type-13 entry whose serviceType matches none of the four notices keeps
					// empty content.
					break;
					case 14:
					case 15:
						source = info.optString("url");
						fileLength = info.optInt("fileLength");
						fileName = info.optString("fileName");
						break;
					default:
						break;
				}

				// created is taken as milliseconds since the epoch by Date and feeds both the
				// compact time string and the hour-minute text.
				Date time = new Date(created);
				String timeStr = DateHelper.formatCompact(time);

				// An existing local file with the same message id is removed when the entry is
				// flagged deleted and updated otherwise. A new file is built only for non-deleted
				// entries, so deleted entries with no local copy are ignored.
				IMFile file = AppState.messageDao
						.getFileByMsgId(contentId);
				if (file != null) {
					if (deleted == 1) {
						AppState.messageDao.deleteMessage(contentId);
					} else {
						file.remoteUrl = pinyin;
						file.duration = state;
						file.localPath = timeStr;
						file.mimeType = DateHelper.formatHourMinute(time);
						file.type = strType;
						file.direction = type;

						// Normalized chat type 1 keeps to as sender and from as receiver. Other
						// types place the local user on the matching side and the peer on the
						// other.
						if (type == 1) {
							file.senderId = to;
							file.receiverId = from;
						} else {
							if (to != AppState.currentUserId) {
								file.receiverId = AppState.currentUserId;
								file.senderId = from;
							} else {
								file.receiverId = from;
								file.senderId = AppState.currentUserId;
							}
						}

						// file.duration was just set to the mapped state, so a file is marked
						// state 1 when its state is 1 or when the local user sent the entry.
						if (to == AppState.currentUserId
								|| file.duration == 1) {
							file.setState(1);
						} else {
							file.setState(state);
						}
						file.orientation = fileLength;
						file.content = content;
						file.progress = duration;

						// Content precedence is the built text, then fileName when it is
						// non-empty, then the formatted duration when it is positive; extra keeps
						// the built text.
						if (fileName.length() > 0) {
							file.content = fileName;
						}

						if (duration > 0) {
							// The cast applies before the multiplication: a duration of 2.5
							// becomes 2, then 2000 milliseconds are passed to formatDuration.
							file.content = AzStackUtils.formatDuration((long) duration * 1000);
						}

						file.source = source;

						file.title = title;
						file.errorCode = errorCode;
						file.peerId = groupId;
						file.extra = content;

                  file.url = url;
                  file.thumbUrl = thumbUrl;
                  file.width = width;

						// fileName falls back to source only when the stored file has none; new
						// files below always take source.
						if (file.fileName == null || file.fileName.length() == 0) {
							// default value
							file.fileName = source;
						}


                  file.time = created;
						AppState.messageDao.updateFile(file);
						// The entry is now stored, so its deferral key, if any, is cleared; remove
						// takes out one matching key.
						pendingKeys.remove(new StringBuilder().append(to).append("_").append(contentId)
								.append("_")
								.append(strType)
								.toString());
						files.add(file);
					}

				} else {
					if (deleted == 0) {
						file = new IMFile(to, from, content, timeStr,
								strType, type);
						file.sequence = contentId;
						file.remoteUrl = pinyin;
						if (to == AppState.currentUserId) {
							file.setState(1);
						} else {
							file.setState(state);
						}
						file.duration = state;
						file.mimeType = DateHelper.formatHourMinute(time);
						if (type == 1) {
							file.senderId = to;
							file.receiverId = from;
						} else {
							if (to != AppState.currentUserId) {
								file.receiverId = AppState.currentUserId;
								file.senderId = from;
							} else {
								file.receiverId = from;
								file.senderId = AppState.currentUserId;
							}
						}
						file.orientation = fileLength;
						file.content = content;

						if (fileName.length() > 0) {
							file.content = fileName;
						}
						file.progress = duration;
						if (duration > 0) {
							file.content = AzStackUtils
									.formatDuration((long) duration * 1000);
						}
						file.source = source;
						file.title = title;
						file.errorCode = errorCode;
						file.peerId = groupId;
						file.extra = content;

						file.url = url;
						file.thumbUrl = thumbUrl;
                  file.width = width;
						file.fileName = source;
                  file.time = created;
						newFiles.add(file);
						pendingKeys.remove(new StringBuilder().append(to).append("_").append(contentId)
								.append("_")
								.append(strType)
								.toString());
						files.add(file);
					}
				}
			}
			// New files are inserted only after the loop. A JSONException in any later entry skips
			// this insert and the broadcast, while updates already written stay.
			if (newFiles.size() > 0) {
				AppState.messageDao.insertFiles(newFiles);
			}
         // The saved oldest file time only moves back: it is replaced when oldestCreated is
         // smaller or when nothing has been saved yet.
         long oldestLoaded = PreferenceUtil.getLong("com.azstack.oldest_loaded_file");
         if (oldestCreated < oldestLoaded || oldestLoaded == 0) {
            PreferenceUtil.putLong("com.azstack.oldest_loaded_file", oldestCreated);
         }
			BroadcastSender.sendFileListByPage(files, isDone);
         // When nothing is pending and the oldest time seen is past the saved newest time, the
         // next page is requested from that time. Otherwise the newest created value in the files
         // table, or 0 when the query returns no row, is saved as the newest loaded time.
         if (pendingKeys.size() == 0) {
            long newestLoaded = PreferenceUtil.getLong("com.azstack.newest_loaded_file");
            if (oldestCreated > newestLoaded && newestLoaded > 0) {
               VStackClient.getInstance().getFilesByPage(oldestCreated);
            } else {
               long newest = 0;
               Cursor cursor = AppState.messageDao.writableDb.rawQuery("SELECt MAX(created) FROM files", null);
               if (cursor != null) {
                  if (cursor.moveToFirst()) {
                     newest = cursor.getLong(0);
                  }

                  if (cursor != null && !cursor.isClosed()) {
                     cursor.close();
                  }
               }

               PreferenceUtil.putLong("com.azstack.newest_loaded_file", newest);
            }
         }

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
