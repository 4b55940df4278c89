/*
 * Applies a join-group packet. A nonzero r only broadcasts the join result. For r of 0 it waits
 * until another user's contact is cached and the group row exists, then updates the stored member
 * list. It writes a join system message stamped with "created" and creates or refreshes the group
 * conversation without raising its unread badge. Finally it links the message and broadcasts the
 * join, the group info and, for another user's join, the incoming message. A JSONException is
 * printed and ends handling.
 */
package com.ralvono.group.sync;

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
import com.ralvono.util.UserInfoWaitQueue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public final class JoinGroupHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();

        try {
            int r = packet.opt("r", 0);
            int groupId = packet.getInt("group");
            int msgId = packet.getInt("msgId");
            int from = packet.opt("from", 0);
            long created = packet.opt("created", 0L);

            // A missing "created" falls back to the local clock, and a missing "from" falls back
            // to AppState.currentUserId.
            if (created == 0)
                created = System.currentTimeMillis();
            if (from == 0)
                from = AppState.currentUserId;
            // No database write happens for a nonzero r; the result is only broadcast with the
            // group id and sender.
            if (r != 0) {
                GroupBroadcaster.sendJoinGroup(groupId, r, from);
            } else {

                // Only another user's contact must be cached, so from equal to
                // AppState.currentUserId skips the wait.
                if (from > 0 && from != AppState.currentUserId &&
                        ContactIdCache.getInstance().getContactById(from) == null) {
                    UserInfoWaitQueue.waitForUserInfo(from, packet);
                    return;
                }
                // A missing packet.json or a missing "members" array becomes an empty array, which
                // takes the keep-and-append branch below.
                JSONArray members = packet.json != null ? packet.json.optJSONArray("members") : null;
                if (members == null)
                    members = new JSONArray();
                // azContact is the local user's own contact, used only for the message text when
                // the sender is the local user.
                AzContact azContact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);

                ContactGroup g = AppState.contactDao.getGroup(groupId);

                // Without a stored group row the packet is handed to waitForUserInfoRequest under
                // the group id, and nothing is written.
                if (g == null) {
                    UserInfoWaitQueue.waitForUserInfoRequest(groupId, packet);
                    return;
                } else {
                    // A non-empty list replaces the stored one. An empty one keeps it and appends
                    // AppState.currentUserId if absent. For example, [4,9] with 12 becomes
                    // [4,9,12], while [4,12] stays as it is.
                    if (members.length() > 0) {
                        g.contactsJson = members.toString();
                        g.state = ContactGroup.STATE_NORMAL;

                        AppState.contactDao.updateGroup(g);
                    } else {
                        try {
                            // If contactsJson cannot be parsed, the error is printed and the group
                            // row is not saved, but the join message below is still written.
                            final JSONArray jsonArray = new JSONArray(g.contactsJson);
                            boolean contains = false;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (jsonArray.getInt(i) == AppState.currentUserId) {
                                    contains = true;
                                    break;
                                }
                            }
                            if (!contains)
                                jsonArray.put(AppState.currentUserId);
                            g.contactsJson = jsonArray.toString();
                            g.state = ContactGroup.STATE_NORMAL;

                            AppState.contactDao.updateGroup(g);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String msg;
                    if (from == 0 && from == AppState.currentUserId) {
                        from = AppState.currentUserId;
                        msg = AppState.appContext.getString(R.string.azstack_join_to_group, azContact.getPinyin());
                    } else {
                        // src is the sender's cached contact, and its name fills the argument of
                        // the azstack_join_to_group format string.
                        AzContact src = ContactIdCache.getInstance().getContactById(from);
                        msg = AppState.appContext.getString(R.string.azstack_join_to_group, src.getPinyin());
                    }


                    int peerId = g.groupId;
                    // Using "created" rather than the local clock makes draft, mimeType and time
                    // all reflect the packet's time, or the fallback set above.
                    Date date = new Date(created);
                    SimpleDateFormat sdfTime = new SimpleDateFormat("yyyyMMddHHmmss");
                    String strDate = sdfTime.format(date);

                    IMMessage imMsg = new IMMessage(
                            peerId, AppState.currentUserId, msg, strDate,
                            13,
                            3);
                    imMsg.setState(0);
                    if (from == AppState.currentUserId) {
                        imMsg.setState(1);
                    }
                    imMsg.mimeType = DateHelper.formatHourMinute(date);

                    // sequence takes the required msgId, time takes created, and width takes the
                    // sender id.
                    imMsg.sequence = msgId;
                    imMsg.time = created;
                    imMsg.width = from;

                    AppState.messageDao.insertMessage(imMsg);

                    Conversation conversation = AppState.messageDao.getConversation(peerId, 3);

                    boolean isNew = conversation == null;
                    int conversationId = conversation != null ? conversation.type : 0;
                    // Because draft uses fixed-width digits, comparing strings orders events by
                    // time, and equal strings count as newer.
                    boolean isNewer = (conversation == null || strDate.compareTo(conversation.draft) >= 0);

                    // Unlike the invite and leave paths, a join never adds to the badge. An
                    // existing badge is written back unchanged, and a new conversation gets 0.
                    int unread = 0;
                    if (!isNew) {
                        unread = conversation.getUnreadBadge();
                    } else {
                        conversation = new Conversation();
                    }

                    if (isNewer) {
                        conversation.peerId = peerId;
                        conversation.lastContent = msg;
                        conversation.draft = strDate;
                        conversation.status = 3;
                        conversation.unread = 13;
                        conversation.unreadCount = 3;
                        conversation.setUnreadBadge(unread);
                        conversation.icon = g.name;
                        conversation.title = g.avatarPath;
                        conversation.remark = AzStackUtils.formatConversationDate(strDate, AppState.appContext);

                        // lastReadTime is set only while it is 0 and this group is not the open
                        // chat. Another user's join (state 0) stores created, and the local user's
                        // own join leaves it at 0.
                        if (conversation.lastReadTime == 0) {
                            if (!(conversation.unreadCount == AppState.openChatType
                                    && conversation.peerId == AppState.openChatId)) {
                                if (imMsg.state == 0) {
                                    conversation.lastReadTime = imMsg.time;
                                } else {
                                    conversation.lastReadTime = 0;
                                }
                            }
                        }

                        if (!isNew) {
                            AppState.messageDao.updateConversation(conversation);
                        } else {
                            conversationId = AppState.messageDao.insertConversation(conversation);
                        }
                    }

                    // The message row was inserted before the conversation id was known, so it is
                    // saved again with that id.
                    imMsg.peerId = conversationId;

                    AppState.messageDao.updateMessage(imMsg);

                    // The join and group-info broadcasts are sent for both own and others' joins;
                    // the incoming-message broadcast is sent only when the sender is another user.
                    GroupBroadcaster.sendJoinGroup(groupId, r, from);
                    GroupBroadcaster.sendGroupInfo(groupId);
                    BroadcastSender.sendIncomingMessageIf(imMsg, from != AppState.currentUserId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
