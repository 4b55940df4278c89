/*
 * Stores an outgoing message that the server has fanned out to several chats, then notifies
 * listeners of each stored copy. Each method first handles the sender's own record, looked up by
 * msgId. An existing record only gets status 2, while a missing one is built with last constructor
 * argument 4 and inserted. Then, for each {msgId, to} entry in chatIds whose peer has a kind-1
 * conversation and whose copy is not stored yet, the method inserts a copy with last argument 1
 * and rewrites that conversation's summary. The three methods differ only in which message fields
 * they fill.
 */
package com.ralvono.e.d.sync;

import com.ralvono.R;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.Urls;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <div class="sharetop">
 * <div class="keyword">Description</div>
 * Build a chat message.
 * </div>
 */
public final class ChatMessageBuilder {

    /**
     * Stores a sticker message. stickerId 1 means a built-in sticker. Any other id is looked for
     * under the current username's folder and otherwise loaded from the sticker URL.
     */
    public static void sendEmotion(String encryptedJson, int peerId, int encryptedLength, int stickerId, String fileName, int msgId, JSONArray chatIds, long timestamp) {
        Date stickerDate = new Date(timestamp);
        // The yyyyMMddHHmmss string has a fixed width, so comparing two of them as strings also
        // compares them in time order; the other handlers compare conversation drafts this way.
        String stickerTimeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(stickerDate);
        String preview = AppState.appContext.getString(R.string.azstack_emotion);
        IMMessage selfEmotionExisted = AppState.messageDao.getMessageBySequence(msgId);
        // A record that already exists for this msgId is only marked with status 2 and is then
        // broadcast again below.
        if (selfEmotionExisted != null) {
            selfEmotionExisted.duration = 2;
            AppState.messageDao.updateMessage(selfEmotionExisted);
        } else {
            selfEmotionExisted = new IMMessage(AppState.currentUserId, peerId, preview, stickerTimeStr, 9, 4);
            selfEmotionExisted.remoteUrl = encryptedJson;
            selfEmotionExisted.sequence = msgId;
            selfEmotionExisted.setState(1);
            selfEmotionExisted.mimeType = DateHelper.formatHourMinute(stickerDate);
            selfEmotionExisted.errorCode = stickerId;
            selfEmotionExisted.title = fileName;
            selfEmotionExisted.width = encryptedLength;
            selfEmotionExisted.time = stickerDate.getTime();
            selfEmotionExisted.version = peerId;
            String stickerUrl;
            if (stickerId == 1) {
                // built-in stickers: the first three characters are the sticker index
                String stickerIndex = fileName.substring(0, 3);
                // Example: fileName "005.png" gives "005", which becomes 5 and so entry 4 of
                // stickerIdsSmall. A name shorter than three characters, or one without leading
                // digits, throws here, and nothing in this method catches that.
                int iid = Integer.valueOf(stickerIndex);
                stickerUrl = "drawable://" + Urls.StickerResources.stickerIdsSmall[iid - 1];
            } else {
                // The path is relative: currentUsername/stickerId/fileName. A local file wins over
                // the remote URL.
                File sms = new File(AppState.currentUsername + "/" + stickerId + "/" + fileName);
                if (sms.exists()) {
                    stickerUrl = "file://" + AppState.currentUsername + "/" + stickerId + "/" + fileName;
                } else {
                    stickerUrl = Urls.stickerUrl + stickerId + "/" + fileName;
                }
            }
            selfEmotionExisted.fileName = stickerUrl;
            selfEmotionExisted.messageId = AppState.messageDao.insertMessage(selfEmotionExisted);
        }
        /**
         * send self emotion
         */

        BroadcastSender.sendIncomingMessage(selfEmotionExisted);

        /**
         * send others emotion
         */

        try {
            // A JSONException on any entry, such as a missing "msgId" or "to", ends the loop, so
            // the remaining recipients are skipped, though copies already stored stay.
            for (int i = 0; i < chatIds.length(); i++) {
                JSONObject o = chatIds.getJSONObject(i);
                int cmid = o.getInt("msgId");
                int id = o.getInt("to");
                Conversation contactConversation = AppState.messageDao.getConversation(id, 1);
                // Recipients with no kind-1 conversation are skipped, and so are those whose copy
                // already exists. That keeps a repeated packet from inserting duplicates or
                // rewriting the summary again.
                if (contactConversation != null) {
                    IMMessage existEmotion = AppState.messageDao.getMessageBySequence(cmid);
                    if (existEmotion == null) {
                        existEmotion = new IMMessage(AppState.currentUserId, id, preview, stickerTimeStr, 9, 1);
                        existEmotion.remoteUrl = encryptedJson;
                        existEmotion.sequence = cmid;
                        existEmotion.setState(1);
                        existEmotion.mimeType = DateHelper.formatHourMinute(stickerDate);
                        existEmotion.errorCode = stickerId;
                        existEmotion.title = fileName;
                        existEmotion.width = encryptedLength;
                        existEmotion.time = stickerDate.getTime();
                        existEmotion.version = peerId;
                        String stickerUrl;
                        // A bad built-in file name throws here as a runtime exception, which is
                        // not a JSONException. It escapes the catch and leaves the method.
                        if (stickerId == 1) {
                            String stickerIndex = fileName.substring(0, 3);
                            int iid = Integer.valueOf(stickerIndex);
                            stickerUrl = "drawable://" + Urls.StickerResources.stickerIdsSmall[iid - 1];
                        } else {
                            File sms = new File(AppState.currentUsername + "/" + stickerId + "/" + fileName);
                            if (sms.exists()) {
                                stickerUrl = "file://" + AppState.currentUsername + "/" + stickerId + "/" + fileName;
                            } else {
                                stickerUrl = Urls.stickerUrl + stickerId + "/" + fileName;
                            }
                        }
                        existEmotion.fileName = stickerUrl;
                        existEmotion.messageId = AppState.messageDao.insertMessage(existEmotion);
                        // The conversation's type is read before updateConversation saves the
                        // conversation, and the message's peerId is then set to that type for
                        // updateMessageConversation.
                        int oldType = contactConversation.type;
                        contactConversation.peerId = id;
                        contactConversation.unreadCount = 1;
                        contactConversation.lastContent = preview;
                        // The draft takes the copy's localPath. The other handlers compare later
                        // messages against it to decide whether a message is the conversation's
                        // newest.
                        contactConversation.draft = existEmotion.localPath;
                        contactConversation.unread = 9;
                        // top holds the copy's sequence, so a later result for this sequence can
                        // update count in the broadcast-result handler.
                        contactConversation.top = existEmotion.sequence;
                        contactConversation.status = 1;
                        contactConversation.count = 2;
                        contactConversation.lastReadTime = 0;
                        AzContact contact = ContactIdCache.getInstance().getContactById(id);
                        if (contact != null) {
                            contactConversation.icon = contact.getPinyin();
                            contactConversation.title = contact.getDisplayName();
                        }
                        contactConversation.remark = AzStackUtils.formatConversationDate(stickerTimeStr, AppState.appContext);
                        AppState.messageDao.updateConversation(contactConversation);

                        existEmotion.peerId = oldType;
                        AppState.messageDao.updateMessageConversation(existEmotion);
                        BroadcastSender.sendIncomingMessage(existEmotion);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a link message, with the same self-then-recipients flow as sendEmotion. The title is
     * used as the message text and also as extra, fileName is empty, and url and imageUrl give the
     * link and its thumbnail.
     */
    public static void sendLinkMessage(String encryptedJson, int peerId, int contentLength, int msgId, String url, String imageUrl, String title, JSONArray chatIds, long timestamp) {
        Date thisMessageDate = new Date(timestamp);
        String thisMessageTimeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(thisMessageDate);
        IMMessage selfLinkExisted = AppState.messageDao.getMessageBySequence(msgId);
        // As with stickers, an own record that already exists only gets status 2 and is broadcast
        // again.
        if (selfLinkExisted != null) {
            selfLinkExisted.duration = 2;
            AppState.messageDao.updateMessage(selfLinkExisted);
        } else {
            selfLinkExisted = new IMMessage(AppState.currentUserId, peerId, title, thisMessageTimeStr, 5, 4);
            selfLinkExisted.remoteUrl = encryptedJson;
            selfLinkExisted.sequence = msgId;
            selfLinkExisted.url = url;
            selfLinkExisted.thumbUrl = imageUrl;
            selfLinkExisted.extra = title;
            selfLinkExisted.fileName = "";
            selfLinkExisted.setState(1);
            selfLinkExisted.mimeType = DateHelper.formatHourMinute(thisMessageDate);
            selfLinkExisted.width = contentLength;
            selfLinkExisted.time = thisMessageDate.getTime();
            selfLinkExisted.version = peerId;
            selfLinkExisted.messageId = AppState.messageDao.insertMessage(selfLinkExisted);
        }
        BroadcastSender.sendIncomingMessage(selfLinkExisted);

        /**
         * send others link message
         */

        try {
            // JSON errors end the loop for the remaining recipients, and the copies already stored
            // stay in place.
            for (int i = 0; i < chatIds.length(); i++) {
                JSONObject o = chatIds.getJSONObject(i);
                int cmid = o.getInt("msgId");
                int id = o.getInt("to");
                Conversation contactConversation = AppState.messageDao.getConversation(id, 1);
                if (contactConversation != null) {
                    IMMessage existLink = AppState.messageDao.getMessageBySequence(cmid);
                    // A copy is created only when its msgId is not stored yet, so a repeated
                    // packet causes no second insert or conversation update.
                    if (existLink == null) {
                        existLink = new IMMessage(AppState.currentUserId, id, title, thisMessageTimeStr, 5, 1);
                        existLink.remoteUrl = encryptedJson;
                        existLink.sequence = cmid;
                        existLink.url = url;
                        existLink.thumbUrl = imageUrl;
                        existLink.extra = title;
                        existLink.fileName = "";
                        existLink.setState(1);
                        existLink.mimeType = DateHelper.formatHourMinute(thisMessageDate);
                        existLink.width = contentLength;
                        existLink.time = thisMessageDate.getTime();
                        existLink.version = peerId;
                        existLink.messageId = AppState.messageDao.insertMessage(existLink);
                        // The conversation type is captured here, before updateConversation saves
                        // the rewritten conversation.
                        int originalType = contactConversation.type;
                        contactConversation.peerId = id;
                        contactConversation.lastContent = title;
                        // Unlike sendEmotion, the draft is the formatted send time itself rather
                        // than the message's localPath.
                        contactConversation.draft = thisMessageTimeStr;
                        contactConversation.top = existLink.sequence;
                        contactConversation.status = 1;
                        // unread takes the message kind (5 for links), just as sendEmotion stores
                        // 9 there.
                        contactConversation.unread = 5;
                        contactConversation.unreadCount = 1;
                        contactConversation.count = 2;
                        contactConversation.lastReadTime = 0;
                        AzContact contact = ContactIdCache.getInstance().getContactById(id);
                        if (contact != null) {
                            contactConversation.icon = contact.getPinyin();
                            contactConversation.title = contact.getDisplayName();
                        }
                        contactConversation.remark = AzStackUtils.formatConversationDate(thisMessageTimeStr, AppState.appContext);
                        AppState.messageDao.updateConversation(contactConversation);
                        // Each copy's peerId is changed to the conversation's type only after its
                        // conversation row is saved.
                        existLink.peerId = originalType;
                        AppState.messageDao.updateMessageConversation(existLink);
                        BroadcastSender.sendIncomingMessage(existLink);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a media message, with the same self-then-recipients flow as the other two methods.
     * The encrypted JSON goes into both fileName and source, md5 into tag, duration into progress,
     * and videoWidth into orientation. type is passed through as both the message kind and the
     * conversation's unread value. date must not be null, because formatting it is the first thing
     * that can fail.
     */
    public static void sendMediaMessage(String encryptedJson, int peerId, int contentLength, String content, int type, String title, double duration, Date date, int msgId, int videoWidth, String md5, JSONArray chatIds) {
        String inJson = encryptedJson;
        SyncRecord syncRecord = new SyncRecord();
        syncRecord.retryCount = 0;
        syncRecord.payload = inJson;
        Date mediaDate = date;
        String mediaTimeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        /**
         * send self attachment
         */
        IMMessage selfMediaExisted = AppState.messageDao.getMessageBySequence(msgId);
        if (selfMediaExisted != null) {
            selfMediaExisted.duration = 2;
            AppState.messageDao.updateMessage(selfMediaExisted);
        } else {
            selfMediaExisted = new IMMessage(AppState.currentUserId, peerId, content, mediaTimeStr, type, 4);
            selfMediaExisted.setState(1);
            selfMediaExisted.fileName = inJson;
            selfMediaExisted.mimeType = DateHelper.formatHourMinute(date);
            selfMediaExisted.progress = duration;
            selfMediaExisted.sequence = msgId;
            selfMediaExisted.width = contentLength;
            selfMediaExisted.orientation = videoWidth;
            selfMediaExisted.bitrate = 0;
            selfMediaExisted.tag = md5;
            selfMediaExisted.source = inJson;
            // The timestamp comes from the date that was passed in, so copies of the same send
            // share one time.
            selfMediaExisted.time = mediaDate.getTime();
            selfMediaExisted.version = peerId;
            selfMediaExisted.messageId = AppState.messageDao.insertMessage(selfMediaExisted);
        }
        BroadcastSender.sendIncomingMessage(selfMediaExisted);

        try {
            // A JSONException from a bad entry stops the loop, and recipients handled earlier keep
            // their copies.
            for (int i = 0; i < chatIds.length(); i++) {
                JSONObject o = chatIds.getJSONObject(i);
                int cmid = o.getInt("msgId");
                int id = o.getInt("to");
                Conversation contactConversation = AppState.messageDao.getConversation(id, 1);
                if (contactConversation != null) {
                    // The check on msgId makes a repeated delivery insert nothing twice.
                    IMMessage existMedia = AppState.messageDao.getMessageBySequence(cmid);
                    if (existMedia == null) {
                        existMedia = new IMMessage(AppState.currentUserId, id, content, mediaTimeStr, type, 1);
                        existMedia.setState(1);
                        existMedia.fileName = inJson;
                        existMedia.mimeType = DateHelper.formatHourMinute(mediaDate);
                        existMedia.progress = duration;
                        existMedia.sequence = cmid;
                        existMedia.width = contentLength;
                        existMedia.orientation = videoWidth;
                        existMedia.bitrate = 0;
                        existMedia.tag = md5;
                        existMedia.source = inJson;
                        existMedia.time = mediaDate.getTime();
                        existMedia.version = peerId;
                        existMedia.messageId = AppState.messageDao.insertMessage(existMedia);
                        int oldType = contactConversation.type;
                        contactConversation.peerId = id;
                        contactConversation.top = existMedia.sequence;
                        // The conversation preview shows title, while the message itself stores
                        // content.
                        contactConversation.lastContent = title;
                        contactConversation.draft = mediaTimeStr;
                        contactConversation.status = 1;
                        contactConversation.unread = type;
                        contactConversation.unreadCount = 1;
                        contactConversation.count = 2;
                        contactConversation.lastReadTime = 0;
                        AzContact contact = ContactIdCache.getInstance().getContactById(id);
                        if (contact != null) {
                            contactConversation.icon = contact.getPinyin();
                            contactConversation.title = contact.getDisplayName();
                        }
                        contactConversation.remark = AzStackUtils.formatConversationDate(mediaTimeStr, AppState.appContext);
                        AppState.messageDao.updateConversation(contactConversation);
                        // peerId becomes the conversation type captured before the update, and
                        // only then does updateMessageConversation run.
                        existMedia.peerId = oldType;
                        AppState.messageDao.updateMessageConversation(existMedia);
                        BroadcastSender.sendIncomingMessage(existMedia);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
