/*
 * Stores incoming group-chat messages from packets of version above 8; older packets are ignored.
 * After reading the header fields, the packet must pass several gates: the group is ready, the
 * sender and the message author are in the contact cache, the members are ready, and no message
 * with the same msgId is stored for this group. Failing one returns early, in some cases after
 * handing the packet to UserInfoWaitQueue. For serviceType HAVE_MESSAGE_CHAT_GROUP the message
 * type picks how it is stored: text, location and sticker are built inline, while photo, voice and
 * file go through createMediaMessage, which also records the download url in a SyncRecord. Each
 * path inserts an IMMessage, creates or updates the group's conversation row, writes the
 * conversation id back into the message and broadcasts it.
 */
package com.ralvono.group.sync;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackConversation;
import com.ralvono.VStackMessage;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.Urls;
import com.ralvono.util.UserInfoWaitQueue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

// Handles incoming group chat messages.
public final class GroupMessageHandler extends PacketHandler {
    @Override
    public final void handle(final Packet packet) {
        // Packets with version 8 or lower are not parsed and nothing is stored.
        if (packet.version > 8) {
            packet.parse();
            String width = "";
            String height = "";
            int groupId = 0;
            int seq = 0;
            int senderId = 0;
            int memberId = 0;
            String contactName = "";
            int serviceType = 0;  //Check neu messge nay la message chat thuong hay chat group
            int messageType = 0;
            long created = 0;
            // These reads run in order, so a JSONException on one leaves it and every later field
            // at the defaults above; for example, a missing "from" leaves seq, groupId,
            // messageType, serviceType and created at 0.
            try {
                width = packet.get("width", "");
                height = packet.get("height", "");
                senderId = packet.getInt("from");
                seq = packet.getInt("msgId");
                groupId = packet.getInt("group");
                messageType = packet.get("type", 0);
                serviceType = packet.get("serviceType", 0);
                // created must be a Long in the parsed packet; it is passed to new Date, so it is
                // read as milliseconds since the epoch.
                created = (Long) packet.getObject("created");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //check xem group nay ko?
            if (!MakeChatGroupHandler.isGroupReady(groupId, packet)) {
                // When the group is not ready nothing is stored for this packet; the packet itself
                // is passed to isGroupReady.
                return;
            }
            // The room object from RoomInfoCache is used here only to mark senderId with selectId
            // or deselectId, depending on whether the sender is cached.
            ContactGroup group = RoomInfoCache.Holder.getInstance().getOrCreateRoom(groupId);
            //Check xem co ban be khong?
            if (ContactIdCache.getInstance().getContactById(senderId) == null) {
                group.selectId(senderId);
                //request lay sender info
                UserInfoWaitQueue.waitForUserInfo(senderId, packet);
                return;
            } else {
                group.deselectId(senderId);
            }
            /*
             *KIEM TRA MEMBER INFO
             */
            try {
                // msgSenderId is read separately from "from"; if it is missing or the lookup
                // throws, the empty catch below lets processing go on with memberId 0 and an empty
                // contactName.
                memberId = packet.getInt("msgSenderId");
                AzContact memberContact = ContactIdCache.getInstance().getContactById(memberId);
                if (memberContact == null) {
                    memberContact = ContactIdCache.getInstance().getContactById(memberId);
                }
                if (memberContact == null) {
                    // An uncached author also defers the packet to UserInfoWaitQueue, keyed by
                    // memberId instead of senderId.
                    UserInfoWaitQueue.waitForUserInfo(memberId, packet);
                    return;
                } else {
                    contactName = memberContact.getPinyin();
                }
            } catch (Exception e) {

            }
            // Last readiness gate before any database write; on failure nothing is stored.
            if (!MakeChatGroupHandler.areMembersReady(groupId, packet)) {
                return;
            }
            //Check sequence
            if (AppState.messageDao.hasMessage(String.valueOf(seq), String.valueOf(groupId))) {
                // A msgId already stored for this group is dropped, so a redelivered packet adds
                // no second message.
                return;
            }
            try {
                // Any other serviceType, or a messageType not listed below, stores nothing but
                // still reaches markConversationRead.
                if (serviceType == PacketType.HAVE_MESSAGE_CHAT_GROUP.code) {
                    switch (messageType) {
                        case 0: {
                            String content = packet.getString("msg");
                            Date date = new Date(created);
                            String mime = DateHelper.formatHourMinute(date);
                            String createdDate = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                            // Each branch passes a type number here (1 for text) and later writes
                            // the same number into conversation.unread.
                            IMMessage message = new IMMessage(AppState.currentUserId, groupId, content, createdDate, 1,
                                    3);
                            message.sequence = seq;
                            message.setState(1);
                            message.mimeType = mime;
                            // width holds the sending user's id in this branch.
                            message.width = senderId;
                            message.duration = 2;
                            message.time = created;
                            // insertMessage returns the new row id, kept in messageId so the
                            // updateMessage call below rewrites the same row.
                            message.messageId = AppState.messageDao.insertMessage(message);
                            //check exist conversation
                            Conversation conversation = AppState.messageDao.getConversation(groupId, 3);
                            int conversationId = 0;
                            boolean isExist = true;
                            if (conversation == null) {
                                conversation = new Conversation();
                                isExist = false;
                            } else {
                                // For an existing row, conversation.type supplies the id later
                                // written into message.peerId.
                                conversationId = conversation.type;
                            }
                            conversation.peerId = groupId;
                            AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
                            String content2 = "";
                            if (contact != null) {
                                // The summary is prefixed with the current user's cached name;
                                // when that contact is not cached, lastContent becomes empty.
                                content2 = contact.getPinyin() + ": " + message.content;
                            }

                            conversation.lastContent = content2;
                            conversation.draft = createdDate;
                            conversation.top = seq;
                            conversation.status = 1;
                            conversation.unread = 1;
                            conversation.unreadCount = 3;
                            // Text messages reset the unread badge to 0, whereas the location,
                            // sticker and media paths keep the stored badge.
                            conversation.setUnreadBadge(0);
                            conversation.count = 2;
                            conversation.lastReadTime = 0;
                            ContactGroup contactGroup = AppState.contactDao.getGroup(groupId);
                            // icon and title are set only when the group row has a name; otherwise
                            // a new row keeps its defaults and an existing row keeps its old
                            // values.
                            if (contactGroup != null && contactGroup.name != null) {
                                conversation.icon = contactGroup.name;
                                conversation.title = contactGroup.avatarPath;
                            }
                            conversation.remark = AzStackUtils.formatConversationDate(createdDate, AppState.appContext);
                            if (isExist) {
                                AppState.messageDao.updateConversation(conversation);
                            } else {
                                conversationId = AppState.messageDao.insertConversation(conversation);
                            }
                            // The message was inserted before the conversation id was known, so
                            // this second write links it.
                            message.peerId = conversationId;
                            AppState.messageDao.updateMessage(message);
                            BroadcastSender.sendIncomingMessageQuiet(message);
                            // Only the text path notifies the message and conversation listeners;
                            // the other branches just broadcast.
                            if (VStackClient.getInstance().getVStackMessageListener() != null) {
                                VStackMessage vStackMessage = AzStackUtils.toVStackMessage(message);
                                VStackClient.getInstance().getVStackMessageListener().onAddMessage(vStackMessage);
                            }
                            if (VStackClient.getInstance().getVStackConversationListener() != null) {
                                VStackConversation vStackConversation = AzStackUtils.toVStackConversation(conversation);
                                VStackClient.getInstance().getVStackConversationListener().onUpdateConversation(vStackConversation);
                            }
                            break;
                        }
                        case 1: {
                            String url = packet.getString("url");
                            // The localized photo label is both the message content and the
                            // conversation summary body; duration and file size are 0.
                            String image = AppState.appContext.getString(R.string.azstack_photo_message);
                            IMMessage message = createMediaMessage(url, groupId, senderId, image, 11, image, 0.0,
                                    new Date(created), seq, 0, memberId, contactName, width, height);
                            // The stored message returned by createMediaMessage is passed on to
                            // ChatPacketSender.
                            ChatPacketSender.reportGroupMessage(message);
                            break;
                        }
                        case 2: {
                            String url = packet.getString("url");
                            double duration = packet.get("duration", 0.0);
                            // The cast binds before the multiply, so fractional seconds are
                            // dropped: a duration of 2.7 gives 2 * 1000 = 2000 ms to
                            // formatDuration.
                            String textContent = AzStackUtils.formatDuration((long) duration * 1000);
                            String contentDB = AppState.appContext.getString(R.string.azstack_voice_msg);
                            IMMessage message = createMediaMessage(url, groupId, senderId, textContent, 12, contentDB, duration, new Date(created), seq, 0, memberId, contactName, width, height);
                            ChatPacketSender.reportGroupMessage(message);
                            break;
                        }
                        case 8:
                        case 9:
                        {
                            String url = packet.getString("url");
                            // Types 8 and 9 share this path; fileName is both content and summary
                            // body, and a missing fileLength or fileName throws JSONException,
                            // which ends the handling before markConversationRead.
                            int fileSize = packet.getInt("fileLength");
                            //Insert message vao trong SQLITE
                            IMMessage message = createMediaMessage(url, groupId, senderId, packet.getString("fileName"), 14, packet.getString("fileName"), 0.0, new Date(created), seq, fileSize, memberId, contactName, width, height);
                            ChatPacketSender.reportGroupMessage(message);
                            break;
                        }
                        case 4: {
                            // addr goes into content and extra, lat into url and long into
                            // thumbUrl.
                            String street = packet.getString("addr");
                            String lat = packet.getString("lat");
                            String log = packet.getString("long");
                            Date date = new Date(created);
                            String mime = DateHelper.formatHourMinute(date);
                            String dateString = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                            IMMessage message = new IMMessage(AppState.currentUserId, groupId, street, dateString, 5,
                                    3);
                            message.sequence = seq;
                            message.url = lat;
                            message.thumbUrl = log;
                            message.extra = street;
                            message.fileName = "";
                            message.setState(1);
                            message.mimeType = mime;
                            message.width = AppState.currentUserId;
                            message.messageId = AppState.messageDao.insertMessage(message);
                            // time and width are set after the insert, so they reach the database
                            // only through the updateMessage call further down.
                            message.time = created;
                            message.width = AppState.currentUserId;

                            Conversation conversation = AppState.messageDao.getConversation(groupId, 3);
                            int conversationId = 0;
                            int unreadBadge = 0;
                            boolean isInsert = false;
                            if (conversation == null) {
                                conversation = new Conversation();
                            } else {
                                isInsert = true;
                                conversationId = conversation.type;
                                unreadBadge = conversation.getUnreadBadge();
                            }
                            //update conversation
                            AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
                            String content = "";
                            if (contact != null) {
                                content = contact.getPinyin() + ": " + message.content;
                            }
                            conversation.peerId = groupId;
                            conversation.lastContent = content;
                            conversation.draft = dateString;
                            conversation.top = seq;
                            conversation.status = 1;
                            // unread receives 5, the same number passed as the type for this
                            // location message.
                            conversation.unread = 5;
                            conversation.unreadCount = 3;
                            conversation.setUnreadBadge(unreadBadge);
                            conversation.lastReadTime = 0;
                            // remark is filled only when an application context is present;
                            // otherwise a new row keeps its default.
                            if (AppState.appContext != null) {
                                conversation.remark = AzStackUtils.formatConversationDate(dateString, AppState.appContext);
                            }
                            ContactGroup groupLocation = AppState.contactDao.getGroup(groupId);
                            if (groupLocation != null && groupLocation.name != null) {
                                conversation.icon = groupLocation.name;
                                conversation.title = groupLocation.avatarPath;
                            }
                            if (isInsert) {
                                AppState.messageDao.updateConversation(conversation);
                            } else {
                                conversationId = AppState.messageDao.insertConversation(conversation);
                            }
                            message.peerId = conversationId;
                            AppState.messageDao.updateMessage(message);
                            BroadcastSender.sendIncomingMessageQuiet(message);
                            break;
                        }
                        case 3: {
                            String name = packet.getString("imgName");
                            int type = packet.getInt("catId");
                            Date date = new Date(created);
                            String mime = DateHelper.formatHourMinute(date);
                            String dateString = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                            String body = AppState.appContext.getString(R.string.azstack_emotion);
                            IMMessage message = new IMMessage(AppState.currentUserId, groupId, body, dateString, 9,
                                    3);
                            message.sequence = seq;
                            message.duration = 1;
                            message.setState(1);
                            message.mimeType = mime;
                            message.errorCode = type;
                            message.title = name;
                            message.width = AppState.currentUserId;
                            message.time = created;
                            String link = null;
                            // For catId 1 the first three characters of imgName are a 1-based
                            // index into the bundled small stickers: "012..." selects
                            // stickerIdsSmall[11].
                            if (type == 1) {
                                String id = name.substring(0, 3);
                                int resId = Urls.StickerResources.stickerIdsSmall[Integer.valueOf(id) - 1];
                                link = "drawable://" + resId;
                            } else {
                                link = new File(AppState.currentUsername + "/" + type
                                        + "/" + name).exists() ? "file://" + AppState.currentUsername + "/"
                                        + type + "/" + name : Urls.stickerUrl + type + "/" + name;
                            }
                            message.fileName = link;
                            message.messageId = AppState.messageDao.insertMessage(message);
                            Conversation conversation = AppState.messageDao.getConversation(groupId, 3);
                            int conversationId = 0;
                            int unreadBadge = 0;
                            boolean isInsert = false;
                            if (conversation == null) {
                                conversation = new Conversation();
                            } else {
                                isInsert = true;
                                conversationId = conversation.type;
                                unreadBadge = conversation.getUnreadBadge();
                            }
                            AzContact azContact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
                            String contentSticker = "";
                            if (azContact != null) {
                                contentSticker = azContact.getPinyin() + ": " + message.content;
                            }
                            conversation.peerId = groupId;
                            conversation.status = 1;
                            conversation.unreadCount = 3;
                            conversation.lastContent = contentSticker;
                            conversation.draft = message.localPath;
                            conversation.unread = 9;
                            conversation.top = seq;
                            conversation.remark = AzStackUtils.formatConversationDate(message.localPath, AppState.appContext);
                            conversation.setUnreadBadge(unreadBadge);
                            conversation.lastReadTime = 0;
                            ContactGroup groupSticker = AppState.contactDao.getGroup(groupId);
                            if (groupSticker != null && groupSticker.name != null) {
                                conversation.icon = groupSticker.name;
                                conversation.title = groupSticker.avatarPath;
                            }
                            if (isInsert) {
                                AppState.messageDao.updateConversation(conversation);
                            } else {
                                conversationId = AppState.messageDao.insertConversation(conversation);
                            }
                            message.peerId = conversationId;
                            AppState.messageDao.updateMessage(message);
                            BroadcastSender.sendIncomingMessageQuiet(message);
                            break;
                        }
                    }
                }
                // Runs after any serviceType or messageType, stored or not, unless a JSONException
                // was thrown above.
                AppState.messageDao.markConversationRead(groupId, 3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a photo, voice or file message, links it two ways with a new SyncRecord holding the
     * url, refreshes the group's conversation and broadcasts both the message and the new file;
     * the stored message is returned to the caller.
     */
    private static IMMessage createMediaMessage(String url, int groupId, int senderId, String content, int mediaType,
                                                String body, double duration, Date date, int seq, int fileSize,
                                                int memberId, String contactName, String originWidth, String originHeight) {
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.retryCount = 0;
        syncRecord.payload = url;
        // The SyncRecord is inserted first so that its id can go into message.priority before the
        // message itself is inserted.
        int syncRecordId = AppState.messageDao.insertSyncRecord(syncRecord);
        String createdDate = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        IMMessage message = new IMMessage(AppState.currentUserId, groupId, content, createdDate, mediaType,
                3);
        message.priority = syncRecordId;
        message.setState(1);
        message.fileName = url;
        message.mimeType = DateHelper.formatHourMinute(date);
        message.progress = duration;
        message.sequence = seq;
        message.width = senderId;
        message.orientation = fileSize;
        message.bitrate = memberId;
        message.tag = contactName;
        message.source = url;
        message.time = date.getTime();
        message.width = AppState.currentUserId;
        // The original width and height strings go into url and thumbUrl, while fileName and
        // source both hold the download url.
        message.url = originWidth;
        message.thumbUrl = originHeight;

        // The new message id is stored both in the message and as the record's timestamp, and
        // updateSyncRecord saves the record with that id.
        syncRecord.timestamp = message.messageId = AppState.messageDao.insertMessage(message);
        AppState.messageDao.updateSyncRecord(syncRecord);
        int conversationId = 0;
        Conversation conversation = AppState.messageDao.getConversation(groupId, 3);
        int unreadBadge = 0;
        boolean isInsert = false;
        if (conversation == null) {
            conversation = new Conversation();
        } else {
            isInsert = true;
            conversationId = conversation.type;
            unreadBadge = conversation.getUnreadBadge();
        }
        //update conversation
        AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
        String prefix = body;
        if (contact != null && contact.getPinyin() != null) {
            prefix = contact.getPinyin() + ": " + body;
        }
        conversation.peerId = groupId;
        conversation.top = message.sequence;
        conversation.lastContent = prefix;
        conversation.draft = createdDate;
        conversation.status = 1;
        conversation.unread = mediaType;
        conversation.unreadCount = 3;
        conversation.setUnreadBadge(unreadBadge);
        conversation.lastReadTime = 0;
        if (AppState.appContext != null) {
            conversation.remark = AzStackUtils.formatConversationDate(createdDate, AppState.appContext);
        }
        ContactGroup group = AppState.contactDao.getGroup(groupId);
        if (group != null && group.name != null) {
            conversation.icon = group.name;
            conversation.title = group.avatarPath;
        }
        if (isInsert) {
            AppState.messageDao.updateConversation(conversation);
        } else {
            conversationId = AppState.messageDao.insertConversation(conversation);
        }
        message.peerId = conversationId;
        AppState.messageDao.updateMessage(message);
        BroadcastSender.sendIncomingMessageQuiet(message);
        // Two broadcasts go out: the usual quiet incoming-message one and a separate new-file
        // notice carrying the same message.
        BroadcastSender.sendNewFile(message);
        return message;
    }
}
