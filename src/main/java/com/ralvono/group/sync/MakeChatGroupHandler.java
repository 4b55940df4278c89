/*
 * Handles a group creation packet and publishes a creation announcement once every contact it
 * names is known. Processing is gated in stages: isGroupReady checks the stored group, then the
 * creator and each member are looked up in ContactIdCache. A missing contact is marked with
 * selectId on the cached room, the packet is handed to UserInfoWaitQueue under that user id, and
 * handling stops. Once all checks pass, the group row is saved, a message and conversation summary
 * are written, and broadcasts and client listeners are notified. The other group sync handlers
 * also use the two static checks.
 */
package com.ralvono.group.sync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackContact;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.listener.VStackGroupListener;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.UserInfoWaitQueue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class MakeChatGroupHandler extends PacketHandler {
    // True when the group is known locally; otherwise the packet waits until the group info arrives.
    public static boolean isGroupReady(int id, Packet requestPacket) {
        boolean b = false;
        ContactGroup group = AppState.contactDao.getGroup(id);
        if (group != null) {
            // A stored group in STATE_IDLE counts as not ready, the same as an absent group; both
            // cases queue the packet under the group id and return false.
            if(group.mode == ContactGroup.STATE_IDLE) {
                UserInfoWaitQueue.waitForUserInfoRequest(id, requestPacket);
            } else {
                b = true;
            }
        } else {
            UserInfoWaitQueue.waitForUserInfoRequest(id, requestPacket);
        }
        return b;
    }

    // True when no member of the group still waits for user info.
    public static boolean areMembersReady(int id, Packet requestPacket) {
        // Readiness depends only on the room's first selected id: an empty list, or a first id of
        // 0 or less, means ready. Example: selectedIds [42, 7] queues the packet under 42 and
        // returns false.
        ContactGroup room = RoomInfoCache.Holder.getInstance().getRoom(id);
        boolean b = false;
        int data = room.selectedIds.size() > 0 ? room.selectedIds.get(0) : 0;
        if (data > 0) {
            UserInfoWaitQueue.waitForUserInfo(data, requestPacket);
        } else {
            b = true;
        }
        return b;
    }

    @Override
    public final void handle(final Packet packet) {
        packet.parse();
        int groupId;
        String groupName;
        int creatorId;
        try {
            groupName = packet.getString("name");
            groupId = packet.getInt("group");
            creatorId = packet.getInt("admin");
            // msgId and type fall back to 0 through the default argument when absent.
            int msgId = packet.get("msgId", 0);
            int type = packet.get("type", 0);
            String tag = packet.getString("tag");

            // This check runs first, so a group still unknown locally is queued by group id rather
            // than by user id.
            if (!isGroupReady(groupId, packet)) {
                return;
            }
            ContactGroup group = RoomInfoCache.Holder.getInstance().getOrCreateRoom(groupId);
            AzContact creator = ContactIdCache.getInstance().getContactById(creatorId);
            if (creator == null) {
                creator = ContactIdCache.getInstance().getContactById(creatorId);
            }

            if (creator == null) {
                // selectId records the pending user on the cached room, and deselectId clears it
                // once the contact exists, so areMembersReady can tell whether anyone is still
                // outstanding.
                group.selectId(creatorId);
                UserInfoWaitQueue.waitForUserInfo(creatorId, packet);
                return;
            }

            group.deselectId(creatorId);

            JSONArray members = (JSONArray) packet.get("members");
            List<VStackContact> contactArrayList = new ArrayList<>();
            // The loop stops at the first unknown member; members before it have already been
            // deselected.
            for (int i = 0; i < members.length(); i++) {
                final int id = members.getInt(i);
                AzContact member = ContactIdCache.getInstance().getContactById(id);
                if (member == null) {
                    group.selectId(id);
                    UserInfoWaitQueue.waitForUserInfo(id, packet);
                    return;
                }
                group.deselectId(id);
                contactArrayList.add(AzStackUtils.toVStackContact(member));
            }

            // A pending id left on the room still blocks creation here, whichever handler selected
            // it.
            if (!areMembersReady(groupId, packet)) return;

            // The member string is the packet's JSON array text; for example, [3,5,9] gives a size
            // of 3.
            ContactGroup contactGroup = new ContactGroup(groupId, groupName, creatorId, members.toString(), ContactGroup.STATE_NORMAL);

            contactGroup.title = tag;
            contactGroup.size = members.length();
            contactGroup.unread = type;
            // An existing group is updated with mode 1. A new group is inserted only when
            // creatorId differs from AppState.currentUserId. Otherwise no group row is
            // written, but the announcement below still is.
            if (AppState.contactDao.getGroup(groupId) != null) {
                contactGroup.mode = 1;
                AppState.contactDao.updateGroup(contactGroup);
            } else {
                if (creatorId != AppState.currentUserId) {
                    contactGroup.mode = 1;
                    AppState.contactDao.insertGroup(contactGroup);
                }
            }

            final int conversationId = contactGroup.groupId;

            String creatorName = "";
            // The name comes from the contact for ownerId. A missing contact or an empty pinyin
            // leaves creatorName empty, so the text then begins with a space.
            AzContact contactSender = ContactIdCache.getInstance().getContactById(contactGroup.ownerId);
            if (contactSender == null) {
                contactSender = ContactIdCache.getInstance().getContactById(contactGroup.ownerId);
            }
            if (contactSender != null) {
                if (contactSender.getPinyin() != null && contactSender.getPinyin().length() > 0) {
                    creatorName = contactSender.getPinyin();
                }
            }

            String makeGroupName = "";
            // Type 1 selects the channel wording and any other value the group wording; the group
            // name is then appended in quotes, giving for example ann <created string> "Team".
            if (type == 1) {
                makeGroupName = creatorName + " " + AppState.appContext.getString(R.string.azstack_created_the_channel);
            } else {
                makeGroupName = creatorName + " " + AppState.appContext.getString(R.string.azstack_created_the_group);
            }
            makeGroupName += " \"" + contactGroup.name + "\"";

            // The stamp is the local clock at handling time, not a packet field, so a delayed
            // packet is dated when it is processed.
            final Date creation = new Date();

            // The fixed-width pattern keeps the string comparison with conversation.draft in time
            // order.
            final SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            final String dbDateTimeString = dbFormat.format(creation);
            IMMessage announcement = new IMMessage(conversationId, AppState.currentUserId, makeGroupName, dbDateTimeString, 13, 3);
            // Direction is 1 only when the creator equals AppState.currentUserId. It decides
            // the unread increment and whether unreadSince is set.
            announcement.setState(0);
            if (contactGroup.ownerId == AppState.currentUserId) {
                announcement.setState(1);
            }
            announcement.mimeType = DateHelper.formatHourMinute(creation);
            announcement.sequence = msgId;
            announcement.width = contactGroup.ownerId;

            AppState.messageDao.insertMessage(announcement);

            Conversation conversation = AppState.messageDao.getConversation(conversationId, 3);
            boolean isNewerMessage = true;
            // The unread badge grows by one unless the announcement is the user's own; for
            // example, an existing badge of 2 becomes 3.
            int newUnreadCount = announcement.state == 1 ? 0 : 1;
            boolean conversationExists;
            int conversationRowId;
            if (conversation != null) {
                // The conversation's type field acts as its row id for the message's peerId.
                conversationRowId = conversation.type;
                // An announcement older than the stored draft leaves the summary alone but is
                // still stored and broadcast.
                isNewerMessage = dbDateTimeString.compareTo(conversation.draft) >= 0;
                conversationExists = true;
                newUnreadCount += conversation.getUnreadBadge();
            } else {
                conversationExists = false;
                conversationRowId = 0;
                conversation = new Conversation();
            }
            if (isNewerMessage) {
                conversation.peerId = conversationId;
                conversation.lastContent = makeGroupName;
                conversation.draft = dbDateTimeString;
                conversation.status = 3;
                conversation.unread = 13;
                conversation.unreadCount = 3;
                conversation.setUnreadBadge(newUnreadCount);
                conversation.title = contactGroup.name;
                conversation.remark = AzStackUtils.formatConversationDate(dbDateTimeString, AppState.appContext);

                // Only mark the start of unread messages when this chat is not the one currently open
                if (conversation.lastReadTime == 0) {
                    if (conversation.unreadCount != AppState.openChatType || conversation.peerId != AppState.openChatId) {
                        if (announcement.state == 0) {
                            conversation.lastReadTime = announcement.time;
                        } else {
                            conversation.lastReadTime = 0;
                        }
                    }
                }
                if (conversationExists) {
                    AppState.messageDao.updateConversation(conversation);
                } else {
                    conversationRowId = AppState.messageDao.insertConversation(conversation);
                }
            }
            // peerId links the announcement to the conversation row, either the existing one or
            // the one just inserted.
            announcement.peerId = conversationRowId;
            AppState.messageDao.updateMessage(announcement);
            // Only a creation by another user is announced as an incoming message.
            BroadcastSender.sendIncomingMessageIf(announcement, contactGroup.ownerId != AppState.currentUserId);
            Intent intent = new Intent(NotificationAction.MAKE_CHAT_GROUP_NOTIFICATION.key);
            intent.putExtra("groupId", groupId);
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AppState.appContext);
            manager.sendBroadcast(intent);

            // Both client listeners are optional, and each is called only when set. The creation
            // listener gets result 0 and the member contacts gathered in the loop; the group
            // listener gets the tag.
            VStackGroupListener groupListener = VStackClient.getInstance().getGroupListener();
            if (VStackClient.getInstance().getVStackMakeChatGroupListener() != null) {
                VStackClient.getInstance().getVStackMakeChatGroupListener().onMakeChatGroupComplete(0, groupId, groupName, contactArrayList, contactGroup.title);
            }
            if (groupListener != null) {
                groupListener.onDoneCreateGroup(groupId, 1, contactGroup.title);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
