/*
 * Turns a server packet holding a batch of chats into stored Conversation rows, then announces the
 * batch to broadcast receivers and the client's listeners. handle walks the "list" array. A chat
 * whose peer contact, group or last-message sender is not loaded yet is copied into a one-chat
 * packet and handed to UserInfoWaitQueue or MakeChatGroupHandler instead of being stored. The
 * static pendingChatKeys map is shared across calls and holds a chat's key from when it is first
 * seen until it is stored; the chats-updated status is announced only when that map is empty. The
 * static mappers turn server type, status and service codes into the local codes the row uses.
 */
package com.ralvono.chat.sync;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackConversation;
import com.ralvono.net.packet.Packet;
import com.ralvono.group.sync.MakeChatGroupHandler;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.util.Urls;
import com.ralvono.util.UserInfoWaitQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationListSyncHandler extends PacketHandler {

  /**
   * Keys are chatId + "_" + normalized type, for example "42_3". The value is always 0, so only
   * the key's presence matters. Entries outlive a single handle call, so a chat deferred in one
   * packet keeps the map non-empty until a later call stores it.
   */
  public static Map<String, Integer> pendingChatKeys = new HashMap<>();
  public static boolean isSyncing = false;

  @Override
  public final void handle(Packet packet) {
    packet.reset();
    try {
      // Defaults to 0 and is passed unchanged to sendConversationList.
      int isCompleted = packet.get("done", 0);
      ArrayList<Conversation> conversations = new ArrayList<>();
      JSONArray chatList = (JSONArray) packet.get("list");
      // Ends as the largest "modified" among chats stored in this call, or 0 if none were stored,
      // and is saved below as the sync watermark.
      long max = 0;
      if (chatList.length() > 1) {
        // Only lists with more than one entry add to AppState.unreadCount, so one-chat copies
        // built below leave it unchanged if they are handled here again.
        AppState.unreadCount += chatList.length();
      }
      for (int i = 0; i < chatList.length(); i++) {
        JSONObject chat = chatList.getJSONObject(i);
        AzStackUtils.prepare();
        chat.optInt("muted");
        String name = chat.optString("name");
        // Negative server counts are clamped, so -3 becomes 0.
        int unread = Math.max(chat.optInt("unread", 0), 0);
        String avatar = chat.optString("avatar");
        // The type is normalized first, so every key, lookup and branch below uses local codes:
        // server 2 or 4 becomes 3 (the group branch), and server 3 becomes 4.
        int type = normalizeType(chat.optInt("type", 0));
        // getInt throws when chatId is missing. The catch at the end then abandons the rest of the
        // batch: earlier chats stay written but are never broadcast.
        int chatId = chat.getInt("chatId");
        long modified = chat.optLong("modified", 0);
        int favorite = chat.optInt("favorite", 0);
        JSONObject lastMsg = chat.optJSONObject("lastMsg");
        // A chat without lastMsg is neither stored nor added to pendingChatKeys.
        if (lastMsg != null) {
          int sender = lastMsg.getInt("sender");
          int status = mapStatus(lastMsg.getInt("status"), sender);
          int serviceType =
              mapServiceType(
                  lastMsg.getInt("serviceType"),
                  sender,
                  lastMsg.optInt("msgType", 0));
          String lastMsgString = lastMsg.optString("msg");
          long created = lastMsg.getLong("created");
          int msgId = lastMsg.optInt("msgId");
          // These two fixed group ids are dropped before being tracked, so they never hold back
          // the status announcement.
          if ((chatId == 383 && type == 3) || (chatId == 1350 && type == 3)) {
            if (i == chatList.length() - 1) {
              // Every path for the last entry calls flushPendingPackets once, after any queuing
              // for that entry. A non-empty list therefore flushes exactly once, and an empty list
              // never flushes.
              UserInfoWaitQueue.flushPendingPackets();
            }
            continue;
          }
          // Marked pending before the lookups. It is removed only after the row is stored at the
          // end of the success branch.
          pendingChatKeys.put(chatId + "_" + type, 0);

          // Chats whose contact or group is not known yet are queued again until it has been loaded
          if (type == 1) {
            AzContact contact = ContactIdCache.getInstance().getContactById(chatId);
            if (contact == null) {
              // The copy carries only this chat, with getListMessage set to 0.
              Packet packet2 = new Packet(packet);
              JSONArray listChats2 = new JSONArray();
              listChats2.put(chat);
              packet2.put("list", listChats2);
              packet2.put("getListMessage", 0);
              // Queued under the peer id whose contact is missing.
              UserInfoWaitQueue.queuePacket(chatId, packet2);
              if (i == chatList.length() - 1) {
                UserInfoWaitQueue.flushPendingPackets();
              }
              continue;
            } else {
              // For one-to-one chats, name takes getPinyin and avatar takes getDisplayName from
              // the cached contact.
              name = contact.getPinyin();
              avatar = contact.getDisplayName();
            }
          } else if (type == 3) {
            Packet packet2 = new Packet(packet);
            JSONArray listChats2 = new JSONArray();
            listChats2.put(chat);
            packet2.put("list", listChats2);
            packet2.put("getListMessage", 0);
            // isGroupReady receives the one-chat copy. When it returns false, the chat stays
            // pending and is not stored here.
            if (!MakeChatGroupHandler.isGroupReady(chatId, packet2)) {
              if (i == chatList.length() - 1) {
                UserInfoWaitQueue.flushPendingPackets();
              }
              continue;
            } else {
              ContactGroup contactGroup = AppState.contactDao.getGroup(chatId);
              name = contactGroup.name;
              avatar = contactGroup.avatarPath;
            }
          }

          // Even a known chat needs its last sender cached, because group previews are prefixed
          // with that sender's getPinyin.
          AzContact contact = ContactIdCache.getInstance().getContactById(sender);
          if (contact == null) {
            Packet packet2 = new Packet(packet);
            JSONArray listChats2 = new JSONArray();
            listChats2.put(chat);
            packet2.put("list", listChats2);
            packet2.put("getListMessage", 0);
            // Queued under the sender id, not the chat id.
            UserInfoWaitQueue.queuePacket(sender, packet2);
            if (i == chatList.length() - 1) {
              UserInfoWaitQueue.flushPendingPackets();
            }
          } else {
            if (i == chatList.length() - 1) {
              UserInfoWaitQueue.flushPendingPackets();
            }
            Conversation localConv = new Conversation();
            localConv.peerId = chatId;
            // The normalized chat type goes into unreadCount. The real unread number goes through
            // setUnreadBadge.
            localConv.unreadCount = type;
            if (type == 3) {
              localConv.position = chatId;
              localConv.lastContent = contact.getPinyin() + ": " + lastMsgString;
            } else {
              localConv.lastContent = lastMsgString;
            }
            localConv.icon = name;
            localConv.title = avatar;
            localConv.count = status;
            localConv.unread = serviceType;
            localConv.setUnreadBadge(unread);
            // draft holds the compact-formatted creation time of the last message, and remark is
            // derived from that string.
            localConv.draft = DateHelper.formatCompact(new Date(created));
            localConv.remark = AzStackUtils.formatConversationDate(localConv.draft, AppState.appContext);
            // 1 when the sender equals AppState.currentUserId, otherwise 2.
            localConv.status = sender == AppState.currentUserId ? 1 : 2;
            localConv.updateTime = modified;
            localConv.sticky = favorite;
            localConv.top = msgId;

            // Codes 1 and 2 keep the raw message text. The branches below swap in a localized
            // label for each media kind, prefixed with "pinyin: " in groups.
            if (serviceType == 10 || serviceType == 9) {
              if (type == 3) {
                localConv.lastContent = contact.getPinyin() + ": " + AppState.appContext.getString(R.string.azstack_sticker);
              } else {
                localConv.lastContent = AppState.appContext.getString(R.string.azstack_sticker);
              }
            } else if (serviceType == 7 || serviceType == 12) {
              if (type == 3) {
                localConv.lastContent = contact.getPinyin() + ": " + AppState.appContext.getString(R.string.azstack_audio_message);
              } else {
                localConv.lastContent = AppState.appContext.getString(R.string.azstack_audio_message);
              }
            } else if (serviceType == 5 || serviceType == 6) {
              if (type == 3) {
                localConv.lastContent = contact.getPinyin() + ": " + AppState.appContext.getString(R.string.azstack_location);
              } else {
                localConv.lastContent = AppState.appContext.getString(R.string.azstack_location);
              }
            } else if (serviceType == 11 || serviceType == 3) {
              if (type == 3) {
                localConv.lastContent = contact.getPinyin() + ": " + AppState.appContext.getString(R.string.azstack_photo_message);
              } else {
                localConv.lastContent = AppState.appContext.getString(R.string.azstack_photo_message);
              }
            } else if (serviceType == 15 || serviceType == 14) {
              if (type == 3) {
                // A file message shows its text when that is non-empty, and otherwise the file
                // label.
                if (lastMsgString != null && lastMsgString.length() > 0) {
                  localConv.lastContent = contact.getPinyin() + ": " + lastMsgString;
                } else {
                  localConv.lastContent = contact.getPinyin() + ": " + AppState.appContext.getString(R.string.azstack_file_message);
                }
              } else {
                if (lastMsgString != null && lastMsgString.length() > 0) {
                  localConv.lastContent = lastMsgString;
                } else {
                  localConv.lastContent = AppState.appContext.getString(R.string.azstack_file_message);
                }
              }
            } else if (serviceType == 13) {
              localConv.lastContent = AppState.appContext.getString(R.string.azstack_notification);
            }

            // The stored row is written only when it is missing or older. With a stored updateTime
            // of 500, an incoming 400 writes nothing, while 600 updates the row and keeps its type
            // and flags.
            Conversation conv = AppState.messageDao.getConversation(chatId, type);
            if (conv == null) {
              // The value returned by insertConversation is kept in type.
              localConv.type = AppState.messageDao.insertConversation(localConv);
            } else if (localConv.updateTime > conv.updateTime) {
              localConv.type = conv.type;
              localConv.flags = conv.flags;
              // A missing msgId reads as 0 through optInt, so the stored top is kept.
              if (msgId == 0) {
                localConv.top = conv.top;
              }
              AppState.messageDao.updateConversation(localConv);
            }
            // Added even when nothing was written, so listeners still receive the chat.
            conversations.add(localConv);
            if (modified > max) {
              max = modified;
            }
            pendingChatKeys.remove(chatId + "_" + type);
          }
        } else if (i == chatList.length() - 1) {
          UserInfoWaitQueue.flushPendingPackets();
        }
      }

      // An empty list still broadcasts an empty batch. A non-empty list whose chats were all
      // deferred or skipped broadcasts nothing.
      if (conversations.size() > 0 || chatList.length() == 0) {
        BroadcastSender.sendConversationList(isCompleted, conversations);
        if (VStackClient.getInstance().getAzStackSyncConversationListener() != null) {
          List<VStackConversation> addedList = new ArrayList<>();
          for (Conversation conv : conversations) {
            addedList.add(AzStackUtils.toVStackConversation(conv));
          }
          VStackClient.getInstance().getAzStackSyncConversationListener().onUpdateConversations(addedList);
        }
      }

      long lastUpdate = PreferenceUtil.getLong("com.azstack.last_update_conversation_v2");
      // The watermark only moves forward: a stored 900 with max 700 stays 900. When nothing is
      // saved yet, max is written even if it is 0.
      if (lastUpdate == 0 || max > lastUpdate) {
        PreferenceUtil.putLong("com.azstack.last_update_conversation_v2", max);
      }

      String remainingKeys = "";
      for (Map.Entry<String, Integer> entry : pendingChatKeys.entrySet()) {
        remainingKeys += entry.getKey();
      }

      AzStackUtils.prepare();
      // Announced only when no chat from this call or an earlier one remains pending.
      if (pendingChatKeys.size() == 0) {
        AppState.appStatus = Urls.statusChatsUpdated;
        BroadcastSender.sendAppStatus();
        if (VStackClient.getInstance().getAppStatusListener() != null) {
          VStackClient.getInstance().getAppStatusListener().onAppStatus(Urls.statusChatsUpdated, "Updating list chat complete");
        }
        if (VStackClient.getInstance().getCountNotifyListener() != null) {
          VStackClient.getInstance().getCountNotifyListener().onUpdateCountNotify(AppState.messageDao.getUnreadCount());
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps a server service type and message type to a display code. Most codes come in pairs, the
   * first when the sender equals AppState.currentUserId. For example, 146 with messageType 1
   * gives 3 or 11. Unknown combinations give 13, which is shown with the notification label.
   */
  public static int mapServiceType(int serviceType, int sender, int messageType) {
    switch (serviceType) {
      case 5:
        return sender == AppState.currentUserId ? 1 : 2;
      case 104:
        return sender == AppState.currentUserId ? 9 : 10;
      case 146:
      case 155:
        if (messageType == 0) {
          return sender == AppState.currentUserId ? 1 : 2;
        } else if (messageType == 3) {
          return sender == AppState.currentUserId ? 9 : 10;
        } else if (messageType == 1) {
          return sender == AppState.currentUserId ? 3 : 11;
        } else if (messageType == 2) {
          return sender == AppState.currentUserId ? 7 : 12;
        } else if (messageType == 8 || messageType == 9) {
          return sender == AppState.currentUserId ? 14 : 15;
        } else if (messageType == 4) {
          return sender == AppState.currentUserId ? 5 : 6;
        } else {
          return 13;
        }
      case 113:
        return sender == AppState.currentUserId ? 5 : 6;
      case 121:
        // For 121, messageType 1, 2, 8 and 9 map as in the 146 case. Any other messageType falls
        // through to the sticker codes 9/10 rather than 13.
        if (messageType == 1) {
          return sender == AppState.currentUserId ? 3 : 11;
        } else if (messageType == 2) {
          return sender == AppState.currentUserId ? 7 : 12;
        } else if (messageType == 8 || messageType == 9) {
          return sender == AppState.currentUserId ? 14 : 15;
        }
        return sender == AppState.currentUserId ? 9 : 10;
      // 143 and 0 are listed explicitly but give the same 13 as the default.
      case 143:
      case 0:
        return 13;
      default:
        return 13;
    }
  }

  /**
   * Maps a last message's server status to a local code, using separate tables for messages from
   * AppState.currentUserId and from others. Unlisted values give 0. For example, status 3 gives 3
   * for an own message and 1 for a received one, and 6 gives -2 in both.
   */
  public static int mapStatus(int serverStatus, int sender) {
    if (sender == AppState.currentUserId) {
      switch (serverStatus) {
        case 0:
          return 1;
        case 1:
          return 2;
        case 2:
          return 3;
        case 3:
          return 3;
        case 4:
          return 5;
        case 6:
          return -2;
      }
      return 0;
    } else {
      switch (serverStatus) {
        case 3:
          return 1;
        case 6:
          return -2;
      }
      return 0;
    }
  }

  /**
   * Server types 2 and 4 both become 3 and 3 becomes 4. Every other value, including 1, passes
   * through unchanged.
   */
  public static int normalizeType(int type) {
    if (type == 1)
      return 1;
    else if (type == 2)
      return 3;
    else if (type == 3)
      return 4;
    else if (type == 4)
      return 3;
    else return type;
  }

  /**
   * Local 3 becomes 2 and 4 becomes 3, so server 2 and 3 come back unchanged after normalizeType.
   * Server 4 comes back as 2, because normalizeType folds it into 3.
   */
  public static int toLegacyType(int type) {
    if (type == 3)
      return 2;
    else if (type == 1)
      return 1;
    else if (type == 4)
      return 3;
    else return type;
  }
}
