/*
 * Stores a message pushed by the server and updates the conversation with its sender. The header
 * fields are read first. A sender id above zero must already be in the contact cache, otherwise
 * the packet is queued until that user's info arrives. The "type" field then picks the builder:
 * text, sticker and location messages are built inline, photo, voice and file messages go through
 * createMessage, and other types are ignored. Each path inserts the message, finds or creates the
 * sender's conversation, writes it, then rewrites the message with the conversation id and
 * broadcasts it.
 */
package com.ralvono.e.d.sync;

import com.ralvono.R;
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
import com.ralvono.util.Urls;
import com.ralvono.util.UserInfoWaitQueue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class IncomingMessage extends PacketHandler {

    /**
     * Handle message received from server
     *
     * @param packet Packet
     */
    @Override
    public void handle(Packet packet) {

        try {
            packet.begin();

            packet.get("width", "");
            packet.get("height", "");

            int from = packet.getInt("from");
            packet.getInt("to");
            int msgId = packet.getInt("msgId");
            int version = packet.getInt("broadcast");
            // The creation time is taken as milliseconds since the epoch, which is what every Date
            // built below expects.
            long creationTime = (Long) packet.get("created");
            int mtype = packet.getInt("type");

            // Ids of zero or below skip the contact check and go straight to message handling.
            if (from > 0) {
                AzContact u = ContactIdCache.Holder.getInstance().getContactById(from);
                if (u == null) {
                    // Returning here means nothing is stored until the contact is known; each path
                    // later looks the sender up again to fill the conversation title and icon.
                    UserInfoWaitQueue.waitForUserInfo(from, packet);
                    return;
                }
            }

            int peerId;

            switch (mtype) {
                case 0: {
                    String text = packet.getString("msg");// text message
                    Date created = new Date(creationTime);
                    // The pattern gives fixed-width digits from year down to second, so comparing
                    // two such strings with compareTo orders them the same way as their times.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    String dateString = df.format(created);

                    // The fifth argument is a per-type code that each path also writes into
                    // conversation.unread: 2 for text, 11 photo, 12 voice, 10 sticker, 6 location
                    // and 15 file.
                    IMMessage message = new IMMessage(from, AppState.currentUserId, text, dateString, 2, 1);
                    // In every path width holds the sender id.
                    message.width = from;
                    message.thumbUrl = "";
                    message.version = version;
                    message.sequence = msgId;
                    message.setState(0);
                    message.mimeType = DateHelper.formatHourMinute(created);
                    message.time = created.getTime();
                    // The message is inserted first to get its id; its peerId is written later
                    // with updateMessage, once the conversation is resolved.
                    message.messageId = AppState.messageDao.insertMessage(message);

                    /* Resolve conversation */
                    Conversation conversation = AppState.messageDao.getConversation(from, 1);
                    boolean refresh = true;
                    boolean newConversation = false;
                    if (conversation == null) {
                        newConversation = true;
                        conversation = new Conversation();
                        peerId = 0;
                    } else {
                        // For an existing conversation, its type field is the value later stored
                        // in message.peerId; a new conversation takes the id returned by
                        // insertConversation instead.
                        peerId = conversation.type;
                        /* Only update conversation when message is more recent than previous one */
                        refresh = dateString.compareTo(conversation.draft) >= 0;
                        conversation.getUnreadBadge();
                    }

                    
                    if (refresh) {
                        AzContact u = ContactIdCache.Holder.getInstance().getContactById(from);
                        conversation.peerId = from;
                        conversation.lastContent = text;
                        conversation.draft = dateString;
                        conversation.unread = 2;
                        conversation.unreadCount = 1;
                        // top stores the server message id, and draft stores the time string used
                        // in the recency check above.
                        conversation.top = message.sequence;
                        conversation.status = 1;
                        conversation.remark = AzStackUtils.formatConversationDate(dateString, AppState.appContext);
                        if (u != null) {
                            conversation.icon = u.getPinyin();
                            conversation.title = u.getDisplayName();
                        }
                        // A new conversation always reaches this branch because refresh starts
                        // true, so peerId always ends up as the inserted id rather than the
                        // placeholder 0.
                        if (newConversation) {
                            peerId = AppState.messageDao.insertConversation(conversation);
                        } else {
                            AppState.messageDao.updateConversation(conversation);
                        }
                    }
                    message.peerId = peerId;
                    AppState.messageDao.updateMessage(message);
                    BroadcastSender.sendIncomingMessage(message);
                }
                    break;
                case 1: {
                    String fileName = packet.getString("url");

                    String tag = AppState.appContext.getString(R.string.azstack_photo_message);
                    
                    // For a photo the localized label serves as both the message text and the
                    // conversation preview, with duration 0.0 and orientation 0.
                    createMessage(fileName, version, from, tag, 11, tag, 0.0, new Date(creationTime), msgId, 0, "");
                }
                    break;
                case 2: {
                    String fileName = packet.getString("url");

                    double duration1 = packet.get("duration", 0d);

                    // The cast applies before the multiplication, so the fraction is dropped
                    // first: a duration of 2.7 becomes 2000 ms for the label, while the unrounded
                    // 2.7 is passed on into message.progress.
                    long mulDuration = (long) duration1 * 1000L;
                    Date created = new Date(creationTime);
                    String tag = AzStackUtils.formatDuration(mulDuration);
                    String source = AppState.appContext.getString(R.string.azstack_voice_msg);
                    createMessage(fileName, version, from, tag, 12, source, duration1, created, msgId, 0, "");
                }
                    break;
                case 3: {
                    String imgName = packet.getString("imgName");

                    int catId = packet.getInt("catId");

                    Date created = new Date(creationTime);
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    String dateString = df.format(created);

                    String content = AppState.appContext.getString(R.string.azstack_emotion);
                    IMMessage message = new IMMessage(from, AppState.currentUserId, content, dateString, 10, 1);
                    message.width = from;
                    message.thumbUrl = "";
                    message.version = version;
                    message.sequence = msgId;
                    message.setState(0);
                    message.mimeType = DateHelper.formatHourMinute(created);
                    // For stickers, errorCode holds the category id and title holds the image
                    // name.
                    message.errorCode = catId;
                    message.title = imgName;
                    message.time = created.getTime();
                    
                    String imageUrl;
                    if (catId == 1) {
                        // For category 1, the first three characters of the name are parsed as a
                        // 1-based index into the small sticker table, so "005..." selects entry 4;
                        // a shorter or non-numeric name throws and the catch below drops the
                        // message.
                        String id = imgName.substring(0, 3);
                        imageUrl = "drawable://" + Urls.StickerResources.stickerIdsSmall[Integer.valueOf(id) - 1];
                    } else {
                        if ((new File(AppState.currentUsername + "/" + catId + "/" + imgName)).exists()) {
                            imageUrl = "file://" + AppState.currentUsername + "/" + catId + "/" + imgName;
                        } else {
                            imageUrl = Urls.stickerUrl + catId + "/" + imgName;
                        }
                    }
                    
                    message.fileName = imageUrl;
                    message.messageId = AppState.messageDao.insertMessage(message);

                    boolean newConversation = false;
                    Conversation conversation = AppState.messageDao.getConversation(from, 1);
                    peerId = 0;

                    if (conversation == null) {
                        newConversation = true;
                        conversation = new Conversation();
                    } else {
                        peerId = conversation.type;
                        dateString.compareTo(conversation.draft);
                        conversation.getUnreadBadge();
                    }

                    // Unlike the text path, sticker and location messages always overwrite the
                    // conversation preview, whatever their time.
                    conversation.peerId = from;
                    conversation.unreadCount = 1;
                    conversation.lastContent = content;
                    conversation.draft = message.localPath;
                    conversation.unread = 10;
                    conversation.top = message.sequence;
                    conversation.status = 2;

                    AzContact u4 = ContactIdCache.Holder.getInstance().getContactById(from);

                    if (u4 != null) {
                        conversation.icon = u4.getPinyin();
                        conversation.title = u4.getDisplayName();
                    }

                    conversation.remark = AzStackUtils.formatConversationDate(dateString, AppState.appContext);

                    if (newConversation) {
                        peerId = AppState.messageDao.insertConversation(conversation);
                    } else {
                        AppState.messageDao.updateConversation(conversation);
                    }

                    message.peerId = peerId;
                    AppState.messageDao.updateMessage(message);
                    BroadcastSender.sendIncomingMessage(message);
                }
                    break;
                case 4: {
                    // The address falls back to a localized label, and latitude and longitude fall
                    // back to "0"; they are stored as strings in url and remoteUrl, and the
                    // address is repeated in extra.
                    String addr = packet.get("addr", AppState.appContext.getString(R.string.azstack_location));
                    String lat = packet.get("lat", "0");
                    String longi = packet.get("long", "0");
                    Date created2 = new Date(creationTime);
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    String dateString = df.format(created2);

                    IMMessage message = new IMMessage(from, AppState.currentUserId, addr, dateString, 6, 1);
                    message.width = from;
                    message.thumbUrl = "";
                    message.fileName = "";
                    message.version = version;
                    message.url = lat;
                    message.remoteUrl = longi;
                    message.sequence = msgId;
                    message.setState(0);
                    message.mimeType = DateHelper.formatHourMinute(created2);
                    message.extra = addr;
                    message.time = created2.getTime();
                    message.messageId = AppState.messageDao.insertMessage(message);

                    /* Resolve conversation */
                    Conversation conversation = AppState.messageDao.getConversation(from, 1);
                    peerId = 0;
                    boolean newConversation = false;
                    if (conversation == null) {
                        newConversation = true;
                        conversation = new Conversation();
                    } else {
                        peerId = conversation.type;
                        dateString.compareTo(conversation.draft);
                        conversation.getUnreadBadge();
                    }

                    conversation.peerId = from;
                    conversation.lastContent = addr;
                    conversation.draft = dateString;
                    conversation.top = message.sequence;
                    conversation.status = 2;
                    conversation.unread = 6;
                    conversation.unreadCount = 1;

                    AzContact u2 = ContactIdCache.Holder.getInstance().getContactById(from);

                    if (u2 != null) {
                        conversation.icon = u2.getPinyin();
                        conversation.title = u2.getDisplayName();
                    }

                    conversation.remark = AzStackUtils.formatConversationDate(dateString, AppState.appContext);

                    if (newConversation) {
                        peerId = AppState.messageDao.insertConversation(conversation);
                    } else {
                        AppState.messageDao.updateConversation(conversation);
                    }

                    message.peerId = peerId;
                    AppState.messageDao.updateMessage(message);
                    BroadcastSender.sendIncomingMessage(message);
                }
                    break;
                // Types 8 and 9 share file handling: "fileName" supplies both the message text and
                // the preview, falling back to a localized label, and fileLength is passed as the
                // orientation argument, so it ends up in message.orientation.
                case 8:
                case 9: {
                    String link = packet.getString("url");

                    int fileLength = packet.get("fileLength", 0);

                    Date created1 = new Date(creationTime);
                    String tag = packet.get("fileName", AppState.appContext.getString(R.string.azstack_file_message));
                    String source = packet.get("fileName", AppState.appContext.getString(R.string.azstack_file_message));
                    double duration2 = 0;

                    createMessage(link, version, from, tag, 15, source, duration2, created1, msgId, fileLength, "");
                }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared builder for photo, voice and file messages. tag becomes the message text, source
     * becomes the conversation preview, and winType is the type code for both the message and
     * conversation.unread. duration goes to progress, orientation to orientation, and caption to
     * the message tag. Like the inline paths, it inserts, resolves the conversation, then updates
     * and broadcasts the message.
     */
    private static IMMessage createMessage(String fileName, int version, int peerId,
            String tag, int winType, String source, double duration, Date created, int seq, int orientation,
            String caption) {
        
        SyncRecord syncRec = new SyncRecord();
        syncRec.retryCount = 0;
        syncRec.payload = fileName;
        
        IMMessage message;
        
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = df.format(created);
        // Here peerId is the sender id; message.peerId is later overwritten with the conversation
        // id.
        message = new IMMessage(peerId, AppState.currentUserId, tag, dateString, winType, 1);
        message.setState(0);
        message.fileName = fileName;
        message.mimeType = DateHelper.formatHourMinute(created);
        message.progress = duration;
        message.sequence = seq;
        message.width = peerId;
        message.orientation = orientation;
        message.bitrate = 0;
        message.tag = caption;
        // The file name is kept in both fileName and source on the message.
        message.source = fileName;
        message.time = created.getTime();
        message.version = version;
        
        message.messageId = AppState.messageDao.insertMessage(message);
        
        /* Resolve conversation */
        Conversation conversation = AppState.messageDao.getConversation(peerId, 1);
        int conversationId = 0;
        boolean newConversation = false;
        if (conversation == null) {
            newConversation = true;
            conversation = new Conversation();
        } else {
            // As in the inline paths, an existing conversation's type field supplies the id
            // written into message.peerId.
            conversationId = conversation.type;
            dateString.compareTo(conversation.draft);
            conversation.getUnreadBadge();
        }
        
        conversation.peerId = peerId;
        // The preview is always overwritten here, with no recency check, and status is set to 2 as
        // in the sticker and location paths.
        conversation.top = message.sequence;
        conversation.lastContent = source;
        conversation.draft = dateString;
        conversation.status = 2;
        conversation.unread = winType;
        conversation.unreadCount = 1;
        AzContact u1 = ContactIdCache.Holder.getInstance().getContactById(peerId);
        if (u1 != null) {
            conversation.icon = u1.getPinyin();
            conversation.title = u1.getDisplayName();
        }
        conversation.remark = AzStackUtils.formatConversationDate(dateString, AppState.appContext);
        if (newConversation) {
            conversationId = AppState.messageDao.insertConversation(conversation);
        } else {
            AppState.messageDao.updateConversation(conversation);
        }
        
        // After this update, message.peerId holds the conversation id rather than the sender id
        // passed in.
        message.peerId = conversationId;
        AppState.messageDao.updateMessage(message);
        
        BroadcastSender.sendIncomingMessage(message);
        return message;
    }
}
