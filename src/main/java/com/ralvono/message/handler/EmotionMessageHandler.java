/*
 * Turns a JSON sticker packet into a stored message and refreshes the conversation with its
 * sender. Packets already stored under the same id and sender are skipped. The sender must be in
 * the contact cache, or the packet is parked until user info arrives. The message is inserted
 * first to get its row id. The conversation is then inserted or updated, and the message is
 * written again with the conversation's type or new row id before the broadcasts, the receipt and
 * the unread-count listener fire.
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
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.UserInfoWaitQueue;
import com.ralvono.util.Urls;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class EmotionMessageHandler extends PacketHandler {
    @Override
    public final void handle(Packet pkt) {
        pkt.parse();
        try {
            int msgId = pkt.getInt("id");
            final int from = pkt.getInt("from");
            if (!AppState.messageDao.hasMessage(String.valueOf(msgId), String.valueOf(from))) {
                BroadcastSender.sendPresence(from, 1, 0);
                String imgName = pkt.getString("imgName");
                int catId = pkt.getInt("catId");
                // A missing or non-positive time falls back to the device clock; seconds are
                // widened to long before scaling, so large values do not overflow.
                int time = pkt.optInt("time", Integer.valueOf(0)).intValue();
                Date receiveDate;
                if (time > 0) {
                    receiveDate = new Date(((long) time) * 1000);
                } else {
                    receiveDate = new Date();
                }
                AzContact contact = ContactIdCache.getInstance().getContactById(from);
                if (contact != null) {
                    String draftBox = new SimpleDateFormat("yyyyMMddHHmmss").format(receiveDate);
                    // The visible content is the localized emotion label; the image name is kept
                    // in title and the category id in errorCode.
                    IMMessage mesg = new IMMessage(from, AppState.currentUserId, AppState.appContext.getString(R.string.azstack_emotion), draftBox, 10, 1);
                    mesg.sequence = msgId;
                    mesg.duration = 3;
                    mesg.setState(0);
                    mesg.mimeType = DateHelper.formatHourMinute(receiveDate);
                    mesg.errorCode = catId;
                    mesg.title = imgName;
                    mesg.time = receiveDate.getTime();
                    String filename = "";
                    // Category 1 maps the numeric stem of the image name to a bundled drawable:
                    // "5.png" has stem 5 and selects index 4 of stickerIdsSmall. A name with no
                    // dot, a non-numeric stem or an out-of-range index throws, and the catch at
                    // the end handles it.
                    if (catId == 1) {
                        String imgIndex = imgName.substring(0, imgName.indexOf('.'));
                        int imgId = Integer.valueOf(imgIndex).intValue() - 1;
                        filename = "drawable://" + Urls.StickerResources.stickerIdsSmall[imgId];
                    } else {
                        // Other categories use a local copy under currentUsername/catId when there
                        // is one, and otherwise the remote sticker URL built from catId and the
                        // image name.
                        File stickerDir = new File(AppState.currentUsername + "/" + catId);
                        File stickerFile = new File(AppState.currentUsername + "/" + catId + "/" + imgName);
                        // A name such as "../x.png" resolves outside the category directory, fails
                        // the containment check and falls back to the URL.
                        if (isInside(stickerDir, stickerFile) && stickerFile.exists()) {
                            filename = "file://" + AppState.currentUsername + "/" + catId + "/" + imgName;
                        } else {
                            filename = Urls.stickerUrl + catId + "/" + imgName;
                        }
                    }
                    mesg.fileName = filename;
                    mesg.messageId = AppState.messageDao.insertMessage(mesg);
                    int chatType = 1;
                    int currentUnread = 0;
                    boolean isNewConversation = false;
                    // If a conversation with this peer and type 1 exists, it keeps its type and
                    // badge count, the flag is set and the record is updated in place. If none
                    // exists, a new one is filled and inserted, and the id that insert returns
                    // becomes chatType.
                    Conversation conversation = AppState.messageDao.getConversation(from, 1);
                    if (conversation != null) {
                        chatType = conversation.type;
                        currentUnread = conversation.getUnreadBadge();
                        isNewConversation = true;
                    } else {
                        conversation = new Conversation();
                    }
                    conversation.peerId = from;
                    conversation.unreadCount = 1;
                    conversation.lastContent = mesg.content;
                    conversation.draft = mesg.localPath;
                    conversation.unread = 10;
                    conversation.top = msgId;
                    conversation.status = 2;
                    // unreadCount was just set to 1, so lastReadTime gets the message time only
                    // when it is still zero and the open chat is not type 1 with this sender.
                    if (conversation.lastReadTime == 0 && (conversation.unreadCount != AppState.openChatType || conversation.peerId != AppState.openChatId)) {
                        conversation.lastReadTime = mesg.time;
                    }
                    conversation.remark = AzStackUtils.formatConversationDate(mesg.localPath, AppState.appContext);
                    contact = ContactIdCache.getInstance().getContactById(from);
                    if (contact != null) {
                        conversation.icon = contact.getPinyin();
                        conversation.title = contact.getDisplayName();
                    }
                    conversation.count = 3;
                    // The badge grows by one from its stored value, or from 0 for a new
                    // conversation.
                    conversation.setUnreadBadge(currentUnread + 1);
                    if (isNewConversation) {
                        AppState.messageDao.updateConversation(conversation);
                    } else {
                        chatType = AppState.messageDao.insertConversation(conversation);
                    }
                    // peerId is known only after the conversation is saved, so the message has to
                    // be written a second time.
                    mesg.peerId = chatType;
                    AppState.messageDao.updateMessage(mesg);
                    BroadcastSender.sendIncomingMessage(mesg);
                    IncomingTextHandler.reportMessage(msgId, from);
                    if (VStackClient.getInstance().getCountNotifyListener() != null) {
                        VStackClient.getInstance().getCountNotifyListener()
                                .onUpdateCountNotify(AppState.messageDao.getUnreadCount());
                    }
                } else {
                    UserInfoWaitQueue.waitForUserInfo(from, pkt);
                }
            }
        } catch (Exception e) {
            // Any exception, including a bad sticker index, is printed and the packet is dropped;
            // steps already done, such as the message insert, are not undone.
            e.printStackTrace();
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." segments, then checks that the file path
     * starts with the base path plus a separator, so base "/a/3" does not accept "/a/30/x". An
     * IOException counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
