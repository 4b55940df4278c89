/*
 * Handles a rename made by a group member and turns it into a stored system announcement. The
 * packet is processed only once the group and its members are ready; otherwise isGroupReady or
 * areMembersReady hands it to UserInfoWaitQueue. The group row is renamed first. If the renamer's
 * contact is cached, a text message is then built, inserted, attached to the group's conversation
 * summary and broadcast. With no cached contact, the packet is queued by group id instead, after
 * the rename has already been saved. Any exception is caught and printed, so a failure partway
 * leaves earlier writes in place.
 */
package com.ralvono.group.sync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.R;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.service.GroupBroadcaster;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.UserInfoWaitQueue;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class GroupRenameHandler extends PacketHandler {
    @Override
    public final void handle(final Packet packet) {
        packet.parse();
        try {
            String updatedName = packet.getString("name");
            int groupId = packet.getInt("group");
            int creatorId = packet.getInt("from");

            // Missing "created" falls back to the local clock. The msgId default is evaluated
            // before the call, so AppState.localMessageId goes up on every packet, even when
            // msgId is present.
            long announcementTime = packet.get("created", System.currentTimeMillis());
            int packetId = packet.get("msgId", ++AppState.localMessageId);

            boolean available = MakeChatGroupHandler.isGroupReady(groupId, packet);
            if (!available) {
                return;
            }
            boolean availableMember = MakeChatGroupHandler.areMembersReady(groupId, packet);
            if (!availableMember) {
                return;
            }

            // getGroup cannot return null here, because isGroupReady returns true only for a group
            // found locally.
            ContactGroup contactGroup = AppState.contactDao.getGroup(groupId);
            contactGroup.name = updatedName;
            AppState.contactDao.updateGroup(contactGroup);

            AzContact contact = ContactIdCache.getInstance().getContactById(creatorId);
            if (contact == null) {
                contact = ContactIdCache.getInstance().getContactById(creatorId);
            }
            if (contact == null) {
                UserInfoWaitQueue.waitForUserInfoRequest(groupId, packet);
            } else {
                String renameNotify = "";
                // The group's unread field picks the wording: 1 selects the channel string and any
                // other value the group string. Example: renamer pinyin "li" and name "Team" give
                // "li <rename string> Team".
                if (contactGroup != null && contactGroup.unread == 1) {
                    renameNotify = contact.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_rename_channel_to) + " " + contactGroup.name;
                } else {
                    renameNotify = contact.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_rename_group_to) + " " + contactGroup.name;
                }

                final int conversationId = contactGroup.groupId;

                // The packet time is used here, so the comparison with conversation.draft
                // follows the sender's timestamp.
                final Date creation = new Date(announcementTime);
                // The yyyyMMddHHmmss pattern is fixed width, so a plain string comparison of these
                // stamps orders them by time, which the draft check below relies on.
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                final String dbDateTimeString = dbFormat.format(creation);

                IMMessage announcement = new IMMessage(conversationId, AppState.currentUserId, renameNotify, dbDateTimeString, 13, 3);
                announcement.setState(0);
                // State 1 marks the announcement as the user's own rename; it then adds nothing to
                // the unread badge and sets no unread marker.
                if (contact.userId == AppState.currentUserId) {
                    announcement.setState(1);
                }
                announcement.mimeType = DateHelper.formatHourMinute(creation);
                announcement.sequence = packetId;

                // The row id returned by the insert is kept so that the later updateMessage call
                // finds the same row.
                announcement.messageId = AppState.messageDao.insertMessage(announcement);

                Conversation conversation = AppState.messageDao.getConversation(conversationId, 3);
                boolean isNewerMessage = true;
                // The unread badge gets 0 for the user's own rename and 1 otherwise, plus the
                // existing badge. Example: a badge of 4 and another user's rename give 5.
                int newUnreadCount = announcement.state == 1 ? 0 : 1;
                boolean conversationExists = false;
                int conversationRowId = 0;
                if (conversation != null) {
                    // An existing conversation's type field serves as its row id, which is later
                    // copied into the announcement's peerId.
                    conversationRowId = conversation.type;
                    // An announcement whose stamp sorts before the stored draft leaves the summary
                    // untouched; the message itself is still saved and broadcast.
                    isNewerMessage = dbDateTimeString.compareTo(conversation.draft) >= 0;
                    conversationExists = true;
                    newUnreadCount += conversation.getUnreadBadge();
                } else {
                    conversation = new Conversation();
                }

                if (isNewerMessage) {
                    conversation.peerId = conversationId;
                    conversation.lastContent = renameNotify;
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
                // For a newly inserted conversation, this is the id returned by
                // insertConversation.
                announcement.peerId = conversationRowId;
                AppState.messageDao.updateMessage(announcement);
                // The incoming-message broadcast fires only when someone other than the current
                // user made the rename.
                BroadcastSender.sendIncomingMessageIf(announcement, creatorId != AppState.currentUserId);

                // Result code 0 is passed because this path is a completed rename; local listeners
                // also receive the group id and the new name.
                GroupBroadcaster.sendGroupRename(0, contactGroup.groupId, contactGroup.name);
                Intent intent = new Intent(NotificationAction.CHAT_GROUP_RENAME_NOTIFICATION.key);
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", updatedName);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AppState.appContext);
                manager.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
