/*
 * Turns a successful group-invite packet (r of 0) into a stored group update and a system message.
 * Before writing, it checks that the group is ready and that the admin, every member, every
 * invitee and the inviter are cached. At the first unknown id it hands the packet to
 * UserInfoWaitQueue and returns. After areMembersReady it replaces the group's member list, builds
 * an "inviter invited A, B" text, and inserts the message. It then creates or refreshes the group
 * conversation, links the message to it, and sends the incoming-message and invite broadcasts. A
 * JSONException is printed and ends handling.
 */
package com.ralvono.group.sync;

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
import com.ralvono.service.GroupBroadcaster;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.UserInfoWaitQueue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public final class GroupInviteHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();
        try {
            // A missing "r" counts as 0, so it is handled like a success; any other value makes
            // the packet a no-op.
            int ret = packet.opt("r", 0);

            if (ret == 0) {
                JSONArray members = (JSONArray) packet.get("members");
                JSONArray invited = (JSONArray) packet.get("invited");
                int from = packet.getInt("from");
                int room = packet.getInt("group");
                int admin = packet.getInt("admin");
                int msgId = packet.opt("msgId", 0);

                // Each readiness check below returns before any write, so an early return leaves
                // the database untouched.
                if (!MakeChatGroupHandler.isGroupReady(room, packet)) {
                    return;
                }

                ContactGroup rg = RoomInfoCache.Holder.getInstance().getOrCreateRoom(room);
                if (ContactIdCache.getInstance().getContactById(admin) == null) {
                    rg.selectId(admin);
                    UserInfoWaitQueue.waitForUserInfo(admin, packet);
                    return;
                } else {
                    rg.deselectId(admin);
                }

                // Ids are checked in array order and the first uncached one stops handling. For
                // example, with members [5,7,9] and only 7 uncached, 5 is deselected, 7 is
                // selected and queued, and 9 is not looked at on this pass.
                for (int i = 0; i < members.length(); i++) {
                    int id = members.getInt(i);
                    final AzContact contact = ContactIdCache.getInstance().getContactById(id);
                    if (contact == null) {
                        rg.selectId(id);
                        UserInfoWaitQueue.waitForUserInfo(id, packet);
                        return;
                    } else {
                        rg.deselectId(id);
                    }
                }

                for (int i = 0; i < invited.length(); i++) {
                    int id = invited.getInt(i);
                    final AzContact contact = ContactIdCache.getInstance().getContactById(id);
                    if (contact == null) {
                        rg.selectId(id);
                        UserInfoWaitQueue.waitForUserInfo(id, packet);
                        return;
                    } else {
                        rg.deselectId(id);
                    }
                }


                // Here "me" is the inviter taken from "from", not necessarily the local user.
                final AzContact me = ContactIdCache.getInstance().getContactById(from);
                if (me == null) {
                    rg.selectId(from);
                    UserInfoWaitQueue.waitForUserInfo(from, packet);
                    return;
                } else {
                    rg.deselectId(from);
                }

                if (!MakeChatGroupHandler.areMembersReady(room, packet)) {
                    return;
                }

                // The group row and message are written only when the inviter is not
                // AppState.currentUserId. Otherwise the packet has no effect.
                if (me.userId != AppState.currentUserId) {
                    // The stored group row must exist here. Its member list is replaced wholesale
                    // by members, and size follows that array's length.
                    ContactGroup g = AppState.contactDao.getGroup(room);
                    g.contactsJson = members.toString();
                    g.state = ContactGroup.STATE_NORMAL;
                    g.size = members.length();

                    AppState.contactDao.updateGroup(g);

                    String msg;
                    // Each cached invitee adds a space and a name, and every entry except the last
                    // adds a comma. Invitees A and B give "X <invited> A, B". An uncached invitee
                    // adds only its comma, and a bad entry is printed and skipped without stopping
                    // the loop.
                    msg = me.getPinyin() + " " + AppState.appContext.getString(R.string.azstack_invited_the_group);
                    for (int i = 0; i < invited.length(); i++) {
                        try {
                            int userId = invited.getInt(i);
                            AzContact c =
                                    ContactIdCache.getInstance().getContactById(userId);
                            if (c != null)
                                msg = msg + " " + c.getPinyin();
                            if (i < invited.length() - 1)
                                msg = msg + ",";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // A trailing comma is left only when the last invitee is uncached; for
                    // example, A cached and B not gives "... A," and this removes that one comma.
                    if (msg.charAt(msg.length() - 1) == ',') {
                        msg = msg.substring(0, msg.length() - 1);
                    }
                    // The suffix is the to_channel string when g.unread is 1 and the to_group
                    // string otherwise.
                    msg = msg + (g != null && g.unread == 1 ?
                            " " + AppState.appContext.getString(R.string.azstack_to_channel)
                            : " " + AppState.appContext.getString(R.string.azstack_to_group));

                    int peerId = g.groupId;
                    // The message time is the local clock at handling, not a time from the packet.
                    Date date = new Date();
                    // Fixed-width digits in the default time zone, so the string comparison with
                    // conversation.draft below orders by time.
                    SimpleDateFormat sdfTime = new SimpleDateFormat("yyyyMMddHHmmss");
                    String strDate = sdfTime.format(date);

                    IMMessage imMsg = new IMMessage(
                            peerId, AppState.currentUserId, msg, strDate,
                            13,
                            3);

                    imMsg.setState(0);
                    if (me.userId == AppState.currentUserId) {
                        imMsg.setState(1);
                    }
                    // mimeType holds the hour-and-minute text of the same date used for strDate.
                    imMsg.mimeType = DateHelper.formatHourMinute(date);
                    // sequence takes the packet's msgId, which is 0 when absent.
                    imMsg.sequence = msgId;

                    // width carries the inviter's user id. messageId keeps the id returned by
                    // insertMessage, so the updateMessage call below targets the same row.
                    imMsg.width = me.userId;
                    imMsg.messageId = AppState.messageDao.insertMessage(imMsg);


                    Conversation conversation = AppState.messageDao.getConversation(peerId, 3);

                    boolean isNew = conversation == null;
                    int conversationId = conversation != null ? conversation.type : 0;
                    // An existing conversation is refreshed only if this event is not older than
                    // its stored draft string; equal strings count as newer, so two events in the
                    // same second both update it. An older event still gets its message linked
                    // below.
                    boolean isNewer = (conversation == null || strDate.compareTo(conversation.draft) >= 0);

                    // For example, with state 0 and an existing badge of 4 the badge becomes 5,
                    // and a new conversation starts at 1.
                    int unread = (!(imMsg.state == 1)) ? 1 : 0;
                    if (!isNew) {
                        unread = unread + conversation.getUnreadBadge();
                    } else {
                        conversation = new Conversation();
                    }

                    // A new conversation always passes isNewer, so it is always inserted, and
                    // insertConversation's return replaces conversationId.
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

                        // Set only once, while still 0, and skipped when contactType and id1 match
                        // AppState.openChatType and AppState.openChatId.
                        if (conversation.lastReadTime == 0) {
                            if (!(conversation.unreadCount == AppState.openChatType
                                    && conversation.peerId == AppState.openChatId)) {
                                conversation.lastReadTime = imMsg.time;
                            }
                        }

                        if (!isNew) {
                            AppState.messageDao.updateConversation(conversation);
                        } else {
                            conversationId = AppState.messageDao.insertConversation(conversation);
                        }
                    }

                    // The message was inserted before the conversation id was known, so it is
                    // saved again with peerId set to that id.
                    imMsg.peerId = conversationId;

                    AppState.messageDao.updateMessage(imMsg);

                    // Within this branch the inviter is never the local user, so the condition
                    // passed here is true.
                    BroadcastSender.sendIncomingMessageIf(imMsg, me.userId != AppState.currentUserId);
                    GroupBroadcaster.sendInviteNotify(room);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
