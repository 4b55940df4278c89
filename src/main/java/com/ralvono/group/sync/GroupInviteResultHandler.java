/*
 * Handles the server's reply to a request to add users to a group. When the overall result is 0
 * and the group row exists, each invitee with a per-user result of 0 is appended to the group's
 * member JSON array, the group is saved, an invite notice goes out, and notifyInvitedMembers
 * writes a local notice message and the group's conversation summary. A local broadcast with the
 * result code and the registered group listener's callback then follow for every result. A
 * JSONException in handle skips every step after it, including the broadcast and the listener
 * call.
 */
package com.ralvono.group.sync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.listener.VStackGroupListener;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.net.packet.Packet;
import com.ralvono.service.GroupBroadcaster;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.NotificationAction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Handles the result of inviting users to a chat group.
public final class GroupInviteResultHandler extends PacketHandler {
    @Override
    public final void handle(final Packet packet) {
        packet.parse();
        try {
            // Only r == 0 merges the members and stores the notice. Every result is broadcast and
            // passed to the listener.
            int result = packet.getInt("r");
            int groupId = packet.getInt("group");
            JSONArray inviteResult = (JSONArray) packet.getObject("inviteResult");
            // msgId defaults to 0 when absent and becomes the sequence of the notice message
            // written by notifyInvitedMembers.
            int msgId = packet.get("msgId", 0);
            // When the group is not stored locally, only the member merge and notice are skipped.
            if (result == 0) {
                ContactGroup group = AppState.contactDao.getGroup(groupId);
                if (group != null) {
                    String contactsJson = group.contactsJson;
                    // contactsJson holds the stored member ids as a JSON array; invitees are
                    // appended with put, which does not check for ids already present.
                    JSONArray contactToJson = new JSONArray(contactsJson);
                    JSONArray invitedMembers = new JSONArray();
                    for (int i = 0; i < inviteResult.length(); i++) {
                        JSONObject jsonObject = inviteResult.getJSONObject(i);
                        int userId = jsonObject.getInt("user");
                        int r = jsonObject.getInt("r");
                        // Only per-user results of 0 count: for inviteResult
                        // [{user:5,r:0},{user:7,r:2}], user 5 is added to both arrays and user 7
                        // is left out.
                        if (r == 0) {
                            contactToJson.put(userId);
                            invitedMembers.put(userId);
                        }
                    }
                    group.contactsJson = contactToJson.toString();
                    group.state = ContactGroup.STATE_NORMAL;
                    // size is the merged array's length; 3 stored ids plus 1 successful invitee
                    // gives 4.
                    group.size = contactToJson.length();
                    AppState.contactDao.updateGroup(group);
                    GroupBroadcaster.sendInviteNotify(groupId);
                    // invitedMembers carries only the users actually added, so the notice names
                    // only them.
                    notifyInvitedMembers(group, invitedMembers, msgId);
                }
            }
            Intent intent = new Intent(NotificationAction.INVITE_CHAT_GROUP.key);
            intent.putExtra("r", result);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
            VStackGroupListener groupListener = VStackClient.getInstance().getGroupListener();
            if (groupListener != null) {
                groupListener.onDoneAddUsersToGroup(groupId, result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a sentence from the current user's name, a localized verb and the invitees' names,
     * stores it as a message in the group, then creates or refreshes the group's conversation row
     * and links the message to it.
     */
    private static void notifyInvitedMembers(ContactGroup group, JSONArray array, int seq) {
        AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
        String content = "";
        String owner = AppState.appContext.getString(R.string.azstack_you);
        // When the current user is not in the contact cache, the localized "you" string stands in
        // for the name.
        if (contact == null) {
            content += owner;
        } else {
            content += contact.getPinyin();
        }

        content += " " + AppState.appContext.getString(R.string.azstack_invited_the_group);
        for (int i = 0; i < array.length(); i++) {
            try {
                int userId = array.getInt(i);
                AzContact azContact = ContactIdCache.getInstance().getContactById(userId);
                if (azContact != null) {
                    if (i == 0) {
                        content += " " + azContact.getPinyin();
                    } else {
                        content += " " + azContact.getPinyin();
                    }
                }
                // A comma follows every position but the last, even when that contact is not
                // cached: for ids [5,7] with 5 unknown the text reads "... invited the group, B".
                if (i < array.length() - 1) {
                    content += ",";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Strips one trailing comma if present; content is never empty here because the verb
        // string was already appended.
        if (content.charAt(content.length() - 1) == ',') {
            content = content.substring(0, content.length() - 1);
        }
        // The wording depends on group.unread being 1; any other value picks the group wording.
        if (group != null && group.unread == 1) {
            content += " " + AppState.appContext.getString(R.string.azstack_to_channel);
        } else {
            content += " " + AppState.appContext.getString(R.string.azstack_to_group);
        }
        //Update IMMESSAGE
        int peerId = group.groupId;
        Date date = new Date();
        String mime = DateHelper.formatHourMinute(date);
        // The fixed 14-digit yyyyMMddHHmmss string sorts lexicographically in time order, which
        // the compareTo against conversation.draft below relies on.
        String createdDate = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        IMMessage message = new IMMessage(peerId, AppState.currentUserId, content, createdDate, 13, 3);
        message.setState(1);
        message.mimeType = mime;
        message.sequence = seq;
        AppState.messageDao.insertMessage(message);
        int conversationId = 0;
        int unreadBadge = 0;
        // The same 3 that goes to the IMMessage constructor above selects which conversation row
        // of this peer is read.
        Conversation conversation = AppState.messageDao.getConversation(peerId, 3);
        boolean isInsert = false;
        // A new conversation is always written; an existing one only if this message is not older
        boolean shouldUpdate = true;
        if (conversation == null) {
            conversation = new Conversation();
        } else {
            isInsert = true;
            conversationId = conversation.type;
            // conversation.draft holds the previous timestamp string; an equal timestamp still
            // counts as not older.
            boolean after = createdDate.compareTo(conversation.draft) >= 0;
            unreadBadge = conversation.getUnreadBadge();
            if (after) {
                shouldUpdate = true;
            } else {
                shouldUpdate = false;
            }
        }
        // isInsert is true only for an existing row, which is updated; a new row is inserted and
        // its returned id kept as conversationId.
        if (shouldUpdate) {
            conversation.peerId = peerId;
            conversation.lastContent = content;
            conversation.draft = createdDate;
            conversation.status = 3;
            conversation.unread = 13;
            conversation.unreadCount = 3;
            conversation.setUnreadBadge(unreadBadge);
            conversation.icon = group.name;
            conversation.title = group.avatarPath;
            conversation.remark = AzStackUtils.formatConversationDate(createdDate, AppState.appContext);
            conversation.lastReadTime = 0;
            if (isInsert) {
                AppState.messageDao.updateConversation(conversation);
            } else {
                conversationId = AppState.messageDao.insertConversation(conversation);
            }
        }
        // The message was inserted before its conversation id was known, so this second write
        // links it; when an older notice skips the conversation update, the existing row's type
        // value is used.
        message.peerId = conversationId;
        AppState.messageDao.updateMessage(message);
    }
}
