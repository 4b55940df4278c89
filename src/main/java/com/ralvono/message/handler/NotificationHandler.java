/*
 * Dispatches a parsed notification packet by its serviceType. For broadcast messages, msgObject is
 * decoded: text is stored here for the broadcast itself and for each member in "list" that already
 * has a conversation, while image, audio, sticker, location and file types go to
 * ChatMessageBuilder. A cloud-conversation delete removes every stored message between the current
 * user and a chat up to a cutoff time, and a cloud-message delete removes a range through the DAO.
 * Any other serviceType is a synced message to another user. It is stored either as a sticker or
 * as a media message paired with a SyncRecord, and afterwards that peer's messages are marked
 * read. Whenever a needed contact is not cached, the packet is handed to UserInfoWaitQueue.
 */
package com.ralvono.message.handler;

import com.ralvono.R;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.e.d.sync.ChatMessageBuilder;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.Urls;
import com.ralvono.util.UserInfoWaitQueue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        // parse must come first, because every getValue and getInteger below reads its output.
        packet.parse();
        try {
            // A missing serviceType reads as 0.
            int serviceType = packet.getValue("serviceType", 0);
            if (serviceType == PacketType.MESSAGE_BROADCAST.code) {
                JSONObject msgObject = (JSONObject) packet.getValue("msgObject");
                // optInt yields 0 when "broadcast" is absent, but every getString, getInt and
                // getLong below throws JSONException instead, which ends the handler at the outer
                // catch.
                int fromId = msgObject.optInt("broadcast");
                // The "fromFullname" text is kept as pushType; it becomes remoteUrl on stored
                // texts and the url argument for stickers and locations.
                String pushType = msgObject.getString("fromFullname");
                long date = msgObject.getLong("created");
                int receiver = msgObject.getInt("from");
                // The value is discarded, but the key is still required, because getInt throws
                // when it is missing.
                msgObject.getInt("to");
                int msgType = msgObject.getInt("type");
                int fSequence = msgObject.getInt("msgId");
                JSONArray groupMember = (JSONArray) packet.getValue("list");
                //判断receiver这个人在不在通讯录里面
                if (receiver > 0 && ContactIdCache.getInstance().getContactById(receiver) == null) {
                    UserInfoWaitQueue.waitForUserInfo(receiver, packet);
                } else {
                    switch (msgType) {
                        case 0: {
                            String content = msgObject.getString("msg");
                            Date messageDate = new Date(date);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            String dateString = dateFormat.format(messageDate);
                            // 创建一条消息并储存到数据库等
                            IMMessage messageItem = AppState.messageDao.getMessageBySequence(fSequence);
                            if (messageItem != null) {
                                //更新数据
                                messageItem.duration = 2;
                                AppState.messageDao.updateMessageDelivery(messageItem);
                            } else {
                                // A new row goes from the current user to the "broadcast" id, with
                                // type code 4.
                                messageItem = new IMMessage(AppState.currentUserId, fromId, content, dateString, 1, 4);
                                messageItem.remoteUrl = pushType;
                                messageItem.sequence = fSequence;
                                messageItem.setState(1);
                                messageItem.mimeType = DateHelper.formatHourMinute(messageDate);
                                messageItem.width = receiver;
                                messageItem.time = date;
                                messageItem.version = fromId;
                                messageItem.messageId = AppState.messageDao.insertMessage(messageItem);
                            }
                            // The broadcast is sent whether the row was just inserted or only
                            // updated.
                            BroadcastSender.sendIncomingMessage(messageItem);

                            //批量插入列表
                            try {
                                for (int i = 0; i < groupMember.length(); i++) {
                                    JSONObject temp = groupMember.getJSONObject(i);
                                    int grMsgId = temp.getInt("msgId");
                                    //群部分的 message to字段获取
                                    int grTo = temp.getInt("to");
                                    // Members without a conversation are skipped; the loop never
                                    // creates one.
                                    Conversation grConversation = AppState.messageDao.getConversation(grTo, 1);
                                    if (grConversation != null) {
                                        IMMessage item = AppState.messageDao.getMessageBySequence(grMsgId);
                                        // Each member copy is deduplicated by its own msgId, so
                                        // replaying the packet adds no second copy.
                                        if (item == null) {
                                            item = new IMMessage(AppState.currentUserId, grTo, content, dateString,
                                                    1, 1);
                                            item.remoteUrl = pushType;
                                            item.sequence = grMsgId;
                                            item.setState(1);
                                            item.mimeType = DateHelper.formatHourMinute(messageDate);
                                            item.width = receiver;
                                            item.time = messageDate.getTime();
                                            item.version = fromId;
                                            item.messageId = AppState.messageDao.insertMessage(item);
                                            // The member conversation's id comes from its type
                                            // field and is used as the message's peerId.
                                            int grConversationId = grConversation.type;
                                            AzContact memberProfile = ContactIdCache.getInstance().getContactById(grTo);
                                            grConversation.peerId = grTo;
                                            grConversation.lastContent = content;
                                            grConversation.draft = dateString;
                                            grConversation.unread = 1;
                                            grConversation.unreadCount = 1;
                                            grConversation.top = item.sequence;
                                            grConversation.status = 1;
                                            grConversation.count = 2;
                                            // lastReadTime is reset to 0 for every member
                                            // conversation the loop touches.
                                            grConversation.lastReadTime = 0;
                                            grConversation.remark = AzStackUtils.formatConversationDate(dateString, AppState.appContext);
                                            if (memberProfile != null) {
                                                grConversation.icon = memberProfile.getPinyin();
                                                grConversation.title = memberProfile.getDisplayName();
                                            }
                                            // This is only ever an update, since the conversation
                                            // was looked up and found above.
                                            AppState.messageDao.updateConversation(grConversation);
                                            item.peerId = grConversationId;
                                            AppState.messageDao.updateMessageConversation(item);
                                            BroadcastSender.sendIncomingMessage(item);
                                        }
                                    }
                                }
                            } catch (JSONException e4) {
                                e4.printStackTrace();
                            }
                            break;
                        }
                        case 1: { // Image
                            String imgUrl = msgObject.getString("url");
                            String message = AppState.appContext.getString(R.string.azstack_photo_message);
                            // Type code 11 is used, and the localized photo label is passed both
                            // as content and as display text.
                            ChatMessageBuilder.sendMediaMessage(imgUrl, fromId, receiver, message, 11,
                                    message, 0, new Date(date), fSequence,
                                    0, "", groupMember);
                            break;
                        }
                        case 2: { // Audio
                            String voiceUrl = msgObject.getString("url");
                            // Duration is read as a long, so fractions are lost; 7 becomes 7000 ms
                            // for formatDuration.
                            double duration = msgObject.getLong("duration");
                            ChatMessageBuilder.sendMediaMessage(voiceUrl, fromId, receiver, AzStackUtils.formatDuration((long) duration * 1000L), 12,
                                    AppState.appContext.getString(R.string.azstack_voice_msg), duration, new Date(date),
                                    fSequence, 0, "", groupMember);
                            break;
                        }
                        case 3: { // 表情(emotion)
                            // The names are crossed: catId holds the "imgName" text and displayId
                            // holds the "catId" number, and both are passed in that order.
                            String catId = msgObject.getString("imgName");
                            int displayId = msgObject.getInt("catId");
                            ChatMessageBuilder.sendEmotion(pushType, fromId, receiver, displayId, catId, fSequence,
                                    groupMember, date);
                            break;
                        }
                        case 4: {
                            String name = msgObject.getString("addr");
                            // For a location, the url argument is the "fromFullname" text, and
                            // latitude and longitude stay strings.
                            String url = pushType;
                            String Lat = msgObject.getString("lat");
                            String Long = msgObject.getString("long");
                            ChatMessageBuilder.sendLinkMessage(url, fromId, receiver, fSequence, Lat, Long, name,
                                    groupMember, date);
                            break;
                        }
                        // Codes 8 and 9 are handled the same way: type 15, with "fileName" used as
                        // both content and display text.
                        case 8:
                        case 9: { // file
                            String fileUrl = msgObject.getString("url");
                            int fileSize = msgObject.getInt("fileLength");
                            ChatMessageBuilder.sendMediaMessage(fileUrl, fromId, receiver, msgObject.getString("fileName"), 15,
                                    msgObject.getString("fileName"), 0, new Date(date),
                                    fSequence, fileSize, "", groupMember);
                            break;
                        }
                    }
                }
            } else if (serviceType == PacketType.DELETE_CLOUD_CONVERSATION.code) {
                // 清空
                int chatId = packet.getInteger("chatId");
                // The cast unboxes, so the parsed value must be a Long.
                long lastTimeCreated = (long) packet.getValue("lastTimeCreated");
                // The argument order follows the placeholders: (me, chat) OR (chat, me), then the
                // cutoff. This deletes both directions of the chat where created <=
                // lastTimeCreated.
                String[] args = {String.valueOf(AppState.currentUserId), String.valueOf(chatId),
                        String.valueOf(chatId), String.valueOf(AppState.currentUserId), String.valueOf(lastTimeCreated)};
                AppState.messageDao.writableDb.delete("messages",
                        " ((from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?)) AND created <= ? ",
                        args);
                // The raw "type" is passed through normalizeType before the broadcast.
                BroadcastSender.sendConversationDeleted(chatId, ConversationListSyncHandler.normalizeType(packet.getInteger("type")));
            } else if (serviceType == PacketType.DELETE_CLOUD_MESSAGE.code) {
                int chatId = packet.getInteger("chatId");
                int msgId = packet.getInteger("msgId");
                // The DAO receives the chat and the message id; the broadcast carries only the
                // message id.
                AppState.messageDao.deleteMessagesBetween(chatId, msgId);
                BroadcastSender.sendDeleteMessageNoSend(msgId);
            } else {
                // 同步的消息通知
                int sequence = packet.getInteger("id");
                int fromUserId = packet.getInteger("to");
                long time = (Long) packet.getValue("created");
                // Deduplication uses the sequence and peer; if the pair is already stored, nothing
                // below runs, including markMessagesReadWithUser.
                if (AppState.messageDao.hasMessage(String.valueOf(sequence), String.valueOf(fromUserId)) == false) {
                    int msgSenderId = 0;
                    String tag = "";
                    // msgSenderId is optional: any exception here leaves it 0 and tag empty. A
                    // missing sender contact parks the packet, but storing still continues, with
                    // an empty tag.
                    try {
                        msgSenderId = packet.getInteger("msgSenderId");
                        AzContact msgSenderContact = ContactIdCache.getInstance().getContactById(msgSenderId);
                        if (msgSenderContact == null) {
                            UserInfoWaitQueue.waitForUserInfo(msgSenderId, packet);
                        } else {
                            tag = msgSenderContact.getPinyin();
                        }
                    } catch (Exception e2) {

                    }
                    String content = "";
                    // If the peer contact is missing, the packet is parked and nothing is stored,
                    // but the peer's messages are still marked read below.
                    if (ContactIdCache.getInstance().getContactById(fromUserId) == null) {
                        UserInfoWaitQueue.waitForUserInfo(fromUserId, packet);
                    } else {
                        int type = packet.getValue("type", 0);
                        String filename = "";
                        String source = packet.getValue("url", (String) null);

                        filename = packet.getValue("fileName", "");
                        // The "fileLength" value goes into orientation, and msgSenderId goes into
                        // bitrate on the stored message.
                        int orientation = packet.getValue("fileLength", 0);
                        int bitrate = msgSenderId;
                        double duration = packet.getValue("duration", 0.0);
                        // "time" is read in seconds and widened to long before multiplying; as an
                        // int, any value above 2147483 would overflow, while 1000 becomes 1000000
                        // ms.
                        int timestamp = packet.getValue("time", 0);

                        Date date;
                        if (timestamp > 0) {
                            date = new Date((long) timestamp * 1000L);
                        } else {
                            // With no positive "time", the stored date falls back to now.
                            date = new Date();
                        }
                        // -1 remains for plain or unknown types; filename is then cleared and
                        // content stays "".
                        int messageType = -1;
                        String thumbUrl = packet.getValue("imgName", (String) null);
                        int catId = packet.getValue("catId", 0);
                        String width = packet.getValue("width", "");
                        String height = packet.getValue("height", "");
                        // A positive catId takes precedence over type, so a packet with catId 2
                        // and type 1 is stored as a sticker (9).
                        if (catId > 0) {
                            messageType = 9;
                            filename = AppState.appContext.getString(R.string.azstack_sticker);
                            content = filename;
                        } else if (type == 1) {
                            messageType = 3;
                            filename = AppState.appContext.getString(R.string.azstack_photo_message);
                            content = filename;
                        } else if (type == 2) {
                            messageType = 7;
                            content = AzStackUtils.formatDuration((long) duration * 1000L);
                            filename = AppState.appContext.getString(R.string.azstack_voice_msg);
                        } else if (type == 8 || type == 9) {
                            messageType = 14;
                            content = filename;
                        } else if (type == 9) {
                            messageType = 22;
                            content = filename;
                        } else {
                            filename = "";
                        }
                        // The sticker path dates the message from the packet's "created" value,
                        // while the other path uses the "time"-derived date.
                        if (catId > 0) {
                            Date messageDate = new Date(time);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            String dateString = dateFormat.format(messageDate);
                            IMMessage messageItem = new IMMessage(AppState.currentUserId, fromUserId,
                                    AppState.appContext.getString(R.string.azstack_emotion), dateString,
                                    9, 1);
                            messageItem.sequence = sequence;
                            messageItem.duration = 1;
                            messageItem.setState(1);
                            messageItem.mimeType = DateHelper.formatHourMinute(messageDate);
                            // The category goes into errorCode and the image name into title.
                            messageItem.errorCode = catId;
                            messageItem.title = thumbUrl;
                            messageItem.width = AppState.currentUserId;

                            String fileUrl;
                            // Category 1 uses a bundled drawable: the text before the first '.' is
                            // a 1-based index, so "3.png" picks stickerIdsSmall[2]. thumbUrl must
                            // therefore contain a dot with a number before it.
                            if (catId == 1) {
                                int endIndex = thumbUrl.indexOf('.');
                                String subUrl = thumbUrl.substring(0, endIndex);
                                int catIndex = Integer.valueOf(subUrl) - 1;
                                fileUrl = "drawable://" + Urls.StickerResources.stickerIdsSmall[catIndex];
                            } else {
                                // For other categories, a file under currentUsername/catId is used
                                // when present; otherwise the URL is built from Urls.stickerUrl.
                                File stickerDir = new File(AppState.currentUsername + "/" + catId);
                                File file = new File(AppState.currentUsername + "/" + catId + "/" + thumbUrl);
                                // A thumbUrl such as "../x" resolves outside stickerDir, fails
                                // isInsideFolder and falls back to the remote URL.
                                if (isInsideFolder(stickerDir, file) && file.exists()) {
                                    fileUrl = "file://" + AppState.currentUsername + "/" + catId + "/" + thumbUrl;
                                } else {
                                    fileUrl = Urls.stickerUrl + catId + "/" + thumbUrl;
                                }
                            }
                            messageItem.fileName = fileUrl;

                            messageItem.messageId = AppState.messageDao.insertMessage(messageItem);

                            int conversationId;
                            Conversation conversation = AppState.messageDao.getConversation(fromUserId, 1);
                            // conversation已经存在
                            boolean conversationExists;
                            if (conversation != null) {
                                conversationExists = true;
                                conversationId = conversation.type;
                            } else {
                                conversationExists = false;
                                conversationId = 0;
                                conversation = new Conversation();
                            }
                            conversation.peerId = fromUserId;
                            conversation.unreadCount = 1;
                            conversation.lastContent = messageItem.content;
                            // Both draft and remark come from the message's localPath, not from
                            // dateString.
                            conversation.draft = messageItem.localPath;
                            conversation.unread = 9;
                            conversation.top = sequence;
                            conversation.status = 1;
                            conversation.lastReadTime = 0;
                            conversation.remark = AzStackUtils.formatConversationDate(messageItem.localPath, AppState.appContext);
                            AzContact contact = ContactIdCache.getInstance().getContactById(fromUserId);
                            if (contact != null) {
                                conversation.icon = contact.getPinyin();
                                conversation.title = contact.getDisplayName();
                            }
                            conversation.count = 1;
                            // In both storage paths of this branch, the badge and lastReadTime are
                            // set to 0; IncomingTextHandler adds one to the badge instead.
                            conversation.setUnreadBadge(0);
                            if (conversationExists) {
                                AppState.messageDao.updateConversation(conversation);
                            } else {
                                conversationId = AppState.messageDao.insertConversation(conversation);
                            }

                            messageItem.peerId = conversationId;
                            AppState.messageDao.updateMessageConversation(messageItem);
                            // The quiet broadcast variant is used for synced messages.
                            BroadcastSender.sendIncomingMessageQuiet(messageItem);
                        } else {
                            // The record is inserted before the message so its id can go into
                            // messageItem.priority; after the message insert, the message id is
                            // written back into record.timestamp. That two-way link depends on
                            // this order.
                            SyncRecord fileRecord = new SyncRecord();
                            fileRecord.retryCount = 0;
                            fileRecord.payload = source;
                            int fileId = AppState.messageDao.insertSyncRecord(fileRecord);

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            String dateString = dateFormat.format(date);
                            IMMessage messageItem = new IMMessage(
                                    AppState.currentUserId, fromUserId, content, dateString, messageType,
                                    1);
                            messageItem.priority = fileId;
                            messageItem.setState(1);
                            messageItem.fileName = source;
                            messageItem.mimeType = DateHelper.formatHourMinute(date);
                            messageItem.progress = duration;
                            messageItem.sequence = sequence;
                            messageItem.orientation = orientation;
                            messageItem.duration = 1;
                            messageItem.bitrate = bitrate;
                            messageItem.tag = tag;
                            messageItem.source = source;
                            messageItem.width = AppState.currentUserId;
                            // The "width" and "height" strings are stored in the url and thumbUrl
                            // fields.
                            messageItem.url = width;
                            messageItem.thumbUrl = height;

                            messageItem.messageId = AppState.messageDao.insertMessage(messageItem);
                            fileRecord.timestamp = messageItem.messageId;
                            AppState.messageDao.updateSyncRecord(fileRecord);
                            int conversationId;
                            Conversation conversation = AppState
                                    .messageDao
                                    .getConversation(fromUserId, 1);
                            boolean conversationExists;
                            if (conversation != null) {
                                conversationExists = true;
                                conversationId = conversation.type;
                            } else {
                                conversationExists = false;
                                conversationId = 0;
                                conversation = new Conversation();
                            }
                            AzContact contact = ContactIdCache.getInstance().getContactById(fromUserId);
                            conversation.peerId = fromUserId;
                            conversation.top = messageItem.sequence;
                            // lastContent gets filename: the localized label for photos and voice,
                            // the file name for files, or "" for other types.
                            conversation.lastContent = filename;
                            conversation.draft = dateString;
                            conversation.status = 1;
                            conversation.unread = messageType;
                            conversation.unreadCount = 1;
                            conversation.setUnreadBadge(0);
                            conversation.lastReadTime = 0;
                            // remark is left unset when there is no app context.
                            if (AppState.appContext != null) {
                                conversation.remark = AzStackUtils.formatConversationDate(dateString, AppState.appContext);
                            }
                            if (contact != null) {
                                conversation.icon = contact.getPinyin();
                                conversation.title = contact.getDisplayName();
                            }
                            if (conversationExists) {
                                AppState.messageDao.updateConversation(conversation);
                            } else {
                                conversationId = AppState.messageDao.insertConversation(conversation);
                            }
                            messageItem.peerId = conversationId;
                            AppState.messageDao.updateMessageConversation(messageItem);

                            BroadcastSender.sendIncomingMessageQuiet(messageItem);
                            // sendNewFile is sent after the quiet message broadcast.
                            BroadcastSender.sendNewFile(messageItem);
                        }
                    }
                    // This runs for every unstored sequence, including packets that were just
                    // parked.
                    AppState.messageDao.markMessagesReadWithUser(fromUserId);
                }
            }
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before the prefix test. The appended
     * separator stops "/u/12" from matching folder "/u/1", and the folder itself returns false. An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
