/*
 * Applies a packet in which a user leaves a group, either by leaving themselves or by being
 * removed by the sender. It waits until the group is ready and the sender, the leaving user, any
 * new admin and the members are cached, returning with no writes otherwise. It then drops the
 * leaving user from the stored contacts, marks the row when the local user is the one leaving,
 * applies any new owner, and saves. A leave or kick system message is written, the group
 * conversation is created or refreshed with an unread increment, and the message is linked to it.
 * The handler ends with an incoming-message broadcast and a LEAVE_CHAT_GROUP local broadcast.
 */
package com.ralvono.group.sync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.R;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.UserInfoWaitQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public final class LeaveGroupHandler extends PacketHandler {
    private int ADMIN = 1;
    private int MEMBER = 2;

    @Override
    public void handle(Packet packet) {
        packet.parse();
        try {
            // newAdmin defaults to -1, so an absent value, or any value not above 0, skips the
            // admin wait and the ownership change.
            int newAdmin = packet.opt("newAdmin", -1);
            int me = packet.getInt("leaveUser");
            int groupId = packet.getInt("group");
            int from = packet.getInt("from");
            int msgId = packet.opt("msgId", 0);

            long created = packet.opt("created", 0L);

            if (created == 0)
                created = System.currentTimeMillis();

            // Every check up to areMembersReady returns before any write, so a parked packet
            // changes nothing.
            if (!MakeChatGroupHandler.isGroupReady(groupId, packet))
                return;

            ContactGroup rg = RoomInfoCache.Holder.getInstance().getOrCreateRoom(groupId);

            // f is the sender and mMe is the leaving user named by "leaveUser"; neither has to be
            // the local user.
            AzContact f = ContactIdCache.getInstance().getContactById(from);
            if (f == null) {
                rg.selectId(from);
                UserInfoWaitQueue.waitForUserInfo(from, packet);
                return;
            } else {
                rg.deselectId(from);
            }

            AzContact mMe = ContactIdCache.getInstance().getContactById(me);
            if (mMe == null) {
                rg.selectId(me);
                UserInfoWaitQueue.waitForUserInfo(me, packet);
                return;
            } else {
                rg.deselectId(me);
            }

            if (newAdmin > 0) {
                final AzContact mAdmin = ContactIdCache.getInstance().getContactById(newAdmin);
                if (mAdmin == null) {
                    rg.selectId(newAdmin);
                    UserInfoWaitQueue.waitForUserInfo(newAdmin, packet);
                    return;
                } else {
                    rg.deselectId(newAdmin);
                }
            }

            if (!MakeChatGroupHandler.areMembersReady(groupId, packet))
                return;

            ContactGroup g = AppState.contactDao.getGroup(groupId);

            String msg;
            // When the sender is the leaving user, the wording is leave-from-channel if g.unread
            // is 1 and leave-from-group otherwise. When they differ, it reads "sender <kick>
            // leaver".
            if (me == from) {
                msg = g != null && g.unread == 1 ?
                        f.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_leave_from_channel)
                        : f.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_leave_from_group);
            } else {
                msg = f.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_kick_member)
                        + " " + mMe.getPinyin();
            }

            // The stored group row must exist here. The loop breaks right after remove, so the
            // list is never iterated after it changes. Only the first matching entry goes, and
            // size follows the rest. For example, 5 contacts including the leaver give size 4, and
            // a leaver not in the list leaves both unchanged.
            List<AzContact> contacts = g.getContacts();
            //remove the leaving member
            for (final AzContact c : contacts) {
                if (me == c.userId) {
                    contacts.remove(c);
                    g.setContacts(contacts);
                    int size = contacts.size();
                    g.size = size;
                    break;
                }
            }
            // Only when the local user is the one leaving is g.state set to
            // ContactGroup.TYPE_GROUP.
            if (me == AppState.currentUserId) {
                g.state = ContactGroup.TYPE_GROUP;
            }
            if (newAdmin > 0) {
                g.ownerId = newAdmin;
            }
            // The group row is saved before the message, so the member change stands even if later
            // steps fail.
            AppState.contactDao.updateGroup(g);


            int peerId = g.groupId;
            Date date = new Date(created);
            SimpleDateFormat sdfTime = new SimpleDateFormat("yyyyMMddHHmmss");
            // Fixed-width digits in the default time zone let the draft comparison below order
            // events by time.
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
            imMsg.sequence = msgId;
            imMsg.time = created;
            // width carries the sender's id, sequence carries msgId (0 when absent), and time
            // carries created.
            imMsg.width = from;

            AppState.messageDao.insertMessage(imMsg);

            Conversation conversation = AppState.messageDao.getConversation(peerId, 3);

            boolean isNew = conversation == null;
            int conversationId = conversation != null ? conversation.type : 0;
            boolean isNewer = (conversation == null || strDate.compareTo(conversation.draft) >= 0);

            // A leave made by another user adds 1, so an existing badge of 2 becomes 3. The local
            // user's own action adds 0.
            int unread = (!(imMsg.state == 1)) ? 1 : 0;
            if (!isNew) {
                unread = unread + conversation.getUnreadBadge();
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

                // lastReadTime is written only while it is 0 and this group is not the open chat.
                // Another user's action stores created, and the local user's own action keeps 0.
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

            // The message was inserted before the conversation id existed, so it is saved again
            // carrying that id.
            imMsg.peerId = conversationId;

            AppState.messageDao.updateMessage(imMsg);

            BroadcastSender.sendIncomingMessageIf(imMsg, from != AppState.currentUserId);

            // The LEAVE_CHAT_GROUP broadcast carries only the group id and is sent for both
            // self-leave and kick.
            Intent intent = new Intent(NotificationAction.LEAVE_CHAT_GROUP.key);
            intent.putExtra("groupId", groupId);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
