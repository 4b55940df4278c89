/*
 * Stores a JSON location packet as a message of type 6 and refreshes the conversation with its
 * sender. Packets already stored under the same id and sender are skipped, and a sender missing
 * from the contact cache parks the packet for later. The address becomes both the content and
 * extra, the latitude goes to url and the longitude to thumbUrl. After the conversation is saved,
 * the message gets its peerId and is written again, then broadcast, reported and counted.
 */
package com.ralvono.message.handler;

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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public final class LocationMessageHandler extends PacketHandler {
    @Override
    public final void handle(Packet pkt) {
        pkt.parse();
        try {
            int from = pkt.getInt("from");
            int seq = pkt.getInt("id");
            // The duplicate check comes before the presence broadcast, so a repeated packet sends
            // nothing.
            if (!AppState.messageDao.hasMessage(String.valueOf(seq), String.valueOf(from))) {
                BroadcastSender.sendPresence(from, 1, 0);
                AzContact contact = ContactIdCache.getInstance().getContactById(from);
                if (contact != null) {
                    String addr = pkt.getString("addr");
                    // Latitude and longitude are kept as the strings received and are never
                    // parsed.
                    String lat = pkt.getString("lat");
                    String lng = pkt.getString("long");
                    int time = pkt.optInt("time", Integer.valueOf(0)).intValue();
                    // A zero or missing time uses the device clock; 1,700,000,000 seconds becomes
                    // 1,700,000,000,000 ms through the long cast.
                    Date receiveDate = time > 0 ? new Date(((long) time) * 1000) : new Date();
                    String draftBox = new SimpleDateFormat("yyyyMMddHHmmss").format(receiveDate);
                    IMMessage mesg = new IMMessage(from, AppState.currentUserId, addr, draftBox, 6, 1);
                    mesg.sequence = seq;
                    mesg.url = lat;
                    mesg.thumbUrl = lng;
                    mesg.extra = addr;
                    mesg.fileName = "";
                    mesg.setState(0);
                    mesg.mimeType = DateHelper.formatHourMinute(receiveDate);
                    mesg.time = receiveDate.getTime();
                    // The row id returned here is what the later updateMessage call uses to
                    // rewrite this message.
                    mesg.messageId = AppState.messageDao.insertMessage(mesg);
                    int chatType = 1;
                    int currentUnread = 0;
                    boolean isNewConversation = false;
                    // If a conversation with this peer and type 1 exists, it keeps its type and
                    // badge count and is updated in place; otherwise a new one is inserted below.
                    Conversation conversation = AppState.messageDao.getConversation(from, 1);
                    if (conversation != null) {
                        chatType = conversation.type;
                        currentUnread = conversation.getUnreadBadge();
                        isNewConversation = true;
                    } else {
                        conversation = new Conversation();
                    }
                    conversation.peerId = from;
                    conversation.lastContent = addr;
                    // MessageDeliveredHandler and MessageStateUpdateHandler compare this compact
                    // stamp with a message's stored stamp when top is not positive.
                    conversation.draft = draftBox;
                    conversation.top = seq;
                    conversation.status = 2;
                    conversation.unread = 6;
                    conversation.unreadCount = 1;
                    conversation.setUnreadBadge(currentUnread + 1);
                    // unreadCount was just set to 1, so lastReadTime is set only while it is zero
                    // and the open chat is not type 1 with this sender.
                    if (conversation.lastReadTime == 0 && (conversation.unreadCount != AppState.openChatType || conversation.peerId != AppState.openChatId)) {
                        conversation.lastReadTime = mesg.time;
                    }
                    // Without an application context the remark is not reformatted and keeps its
                    // stored value.
                    if (AppState.appContext != null) {
                        conversation.remark = AzStackUtils.formatConversationDate(draftBox, AppState.appContext);
                    }
                    conversation.icon = contact.getPinyin();
                    conversation.title = contact.getDisplayName();
                    if (isNewConversation) {
                        AppState.messageDao.updateConversation(conversation);
                    } else {
                        // The value this insert returns becomes the message's peerId.
                        chatType = AppState.messageDao.insertConversation(conversation);
                    }
                    mesg.peerId = chatType;
                    AppState.messageDao.updateMessage(mesg);
                    BroadcastSender.sendIncomingMessage(mesg);
                    IncomingTextHandler.reportMessage(seq, from);
                    if (VStackClient.getInstance().getCountNotifyListener() != null) {
                        VStackClient.getInstance().getCountNotifyListener()
                                .onUpdateCountNotify(AppState.messageDao.getUnreadCount());
                    }
                } else {
                    UserInfoWaitQueue.waitForUserInfo(from, pkt);
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught; other runtime exceptions reach the caller.
            e.printStackTrace();
        }
    }
}
