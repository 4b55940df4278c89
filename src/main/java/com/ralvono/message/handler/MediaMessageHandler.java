/*
 * Stores an incoming JSON media packet as a message, linked to a sync record that holds the media
 * URL. After the duplicate check, an optional msgSenderId is looked up in the contact cache for
 * its pinyin. The sender in from must also be cached, or the packet is parked. The steps run in
 * order: insert the sync record, insert the message with the sync id, update the sync record with
 * the message id, save the conversation, then update the message with its peerId. Broadcasts, a
 * report packet and count updates come last.
 */
package com.ralvono.message.handler;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.UserInfoWaitQueue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public final class MediaMessageHandler extends PacketHandler {
    @Override
    public final void handle(Packet pkt) {
        pkt.parse();
        try {
            int msgId = pkt.getInt("id");
            int from = pkt.getInt("from");
            if (!AppState.messageDao.hasMessage(String.valueOf(msgId), String.valueOf(from))) {
                BroadcastSender.sendPresence(from, 1, 0);
                int msgSenderId = 0;
                String senderPinyin = "";
                // msgSenderId is optional: when it is absent the exception is swallowed, the id
                // stays 0 and the pinyin stays empty. An uncached sender parks the packet, but the
                // code below still runs, so the tag may be empty.
                try {
                    msgSenderId = pkt.getInt("msgSenderId");
                    AzContact contactSender = ContactIdCache.getInstance().getContactById(msgSenderId);
                    if (contactSender == null) {
                        UserInfoWaitQueue.waitForUserInfo(msgSenderId, pkt);
                    } else {
                        senderPinyin = contactSender.getPinyin();
                    }
                } catch (Exception e) {
                }
                AzContact contact = ContactIdCache.getInstance().getContactById(from);
                if (contact != null) {
                    int type = pkt.getInt("type");
                    String url = pkt.getString("url");
                    String name = pkt.optString("fileName", "");
                    String thumbUrl = pkt.optString("thumbnailUrl", "");
                    int fileSize = pkt.optInt("fileLength", Integer.valueOf(0)).intValue();
                    String width = pkt.optString("width", "");
                    String height = pkt.optString("height", "");
                    double duration = pkt.optDouble("duration", Double.valueOf(0.0d)).doubleValue();
                    int time = pkt.optInt("time", Integer.valueOf(0)).intValue();
                    Date receiveDate = time > 0 ? new Date(((long) time) * 1000) : new Date();
                    int mime = -1;
                    String msgContent = "";
                    // type 1 gives mime 11 with the photo label as both content and conversation
                    // text. Type 2 gives mime 12 with the formatted duration as content. Types 8
                    // and 9 give mime 15 with the file name for both. Any other type keeps mime -1
                    // with empty content and conversation text.
                    if (type == 1) {
                        msgContent = AppState.appContext.getString(R.string.azstack_photo_message);
                        name = AppState.appContext.getString(R.string.azstack_photo_message);
                        mime = 11;
                    } else if (type == 2) {
                        mime = 12;
                        // The cast applies to duration before the multiply, so 2.7 seconds becomes
                        // 2000 ms.
                        msgContent = AzStackUtils.formatDuration((long) duration * 1000L);
                        name = AppState.appContext.getString(R.string.azstack_voice_msg);
                    } else if (type == 8 || type == 9) {
                        msgContent = name;
                        mime = 15;
                    } else {
                        name = "";
                    }
                    SyncRecord syncRecord = new SyncRecord();
                    syncRecord.retryCount = 0;
                    syncRecord.payload = url;
                    // The record is inserted first so that its id can be stored in the message's
                    // priority field.
                    int syncId = AppState.messageDao.insertSyncRecord(syncRecord);
                    String draftBox = new SimpleDateFormat("yyyyMMddHHmmss").format(receiveDate);
                    IMMessage mesg = new IMMessage(from, AppState.currentUserId, msgContent, draftBox, mime, 1);
                    mesg.priority = syncId;
                    mesg.setState(0);
                    mesg.fileName = url;
                    mesg.mimeType = DateHelper.formatHourMinute(receiveDate);
                    mesg.progress = duration;
                    mesg.sequence = msgId;
                    // File size goes in orientation, the sender id in bitrate and the sender
                    // pinyin in tag; width goes in url, height in thumbUrl and the thumbnail URL
                    // in hash.
                    mesg.orientation = fileSize;
                    mesg.bitrate = msgSenderId;
                    mesg.tag = senderPinyin;
                    mesg.source = url;
                    mesg.time = receiveDate.getTime();
                    mesg.url = width;
                    mesg.thumbUrl = height;
                    mesg.hash = thumbUrl;
                    mesg.messageId = AppState.messageDao.insertMessage(mesg);
                    // The sync record is updated so it points back at the new message row,
                    // linking the two in both directions.
                    syncRecord.timestamp = mesg.messageId;
                    // recordType is set to the record's own id.
                    syncRecord.recordType = syncId;
                    AppState.messageDao.updateSyncRecord(syncRecord);
                    int chatType = 1;
                    int currentUnread = 0;
                    boolean isNewConversation = false;
                    // If a conversation with this peer and type 1 exists, it keeps its type and
                    // badge and is updated; otherwise a new one is inserted, and the id that
                    // insert returns becomes chatType.
                    Conversation conversation = AppState.messageDao.getConversation(from, 1);
                    if (conversation != null) {
                        chatType = conversation.type;
                        currentUnread = conversation.getUnreadBadge();
                        isNewConversation = true;
                    } else {
                        conversation = new Conversation();
                    }
                    contact = ContactIdCache.getInstance().getContactById(from);
                    conversation.peerId = from;
                    conversation.top = mesg.sequence;
                    conversation.lastContent = name;
                    conversation.draft = draftBox;
                    conversation.status = 2;
                    // conversation.unread takes the mime code, so an unknown type stores -1.
                    conversation.unread = mime;
                    conversation.unreadCount = 1;
                    // Because unreadCount was just set to 1, lastReadTime is set only while it is
                    // zero and the open chat is not type 1 with this sender.
                    if (conversation.lastReadTime == 0 && (conversation.unreadCount != AppState.openChatType || conversation.peerId != AppState.openChatId)) {
                        conversation.lastReadTime = mesg.time;
                    }
                    conversation.setUnreadBadge(currentUnread + 1);
                    if (AppState.appContext != null) {
                        conversation.remark = AzStackUtils.formatConversationDate(draftBox, AppState.appContext);
                    }
                    if (contact != null) {
                        conversation.icon = contact.getPinyin();
                        conversation.title = contact.getDisplayName();
                    }
                    if (isNewConversation) {
                        AppState.messageDao.updateConversation(conversation);
                    } else {
                        chatType = AppState.messageDao.insertConversation(conversation);
                    }
                    mesg.peerId = chatType;
                    AppState.messageDao.updateMessage(mesg);
                    BroadcastSender.sendIncomingMessage(mesg);
                    BroadcastSender.sendNewFile(mesg);
                    if (VStackClient.getInstance().getCountNotifyListener() != null) {
                        VStackClient.getInstance().getCountNotifyListener()
                                .onUpdateCountNotify(AppState.messageDao.getUnreadCount());
                    }
                    // The report packet goes out only after the message and conversation are
                    // saved, and the count listener is then notified once more.
                    AzStackUtils.sendReportPacket(msgId, from);
                    if (VStackClient.getInstance().getCountNotifyListener() != null) {
                        VStackClient.getInstance().getCountNotifyListener()
                                .onUpdateCountNotify(AppState.messageDao.getUnreadCount());
                    }
                } else {
                    // If the sender is not cached, the packet is parked under from until user info
                    // arrives.
                    UserInfoWaitQueue.waitForUserInfo(from, pkt);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
