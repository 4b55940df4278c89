/*
 * Handles a notice that a group message was withdrawn. It first makes sure the group is known,
 * then the sender, then all members. The stored message is then turned into a deleted placeholder,
 * or, if it has not arrived yet, it is recorded for later deletion. The cancel notice goes out
 * whenever the members are ready.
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
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.PendingDeleteCache;
import com.ralvono.util.UserInfoWaitQueue;

public final class CancelGroupMessageHandler extends PacketHandler {
    @Override
    public void handle(Packet p) {
        p.parse();
        try {
            int messageId = p.getInteger("msgId");
            int groupId = p.getInteger("group");
            int from = p.getInteger("from");

            // When isGroupReady returns false, this packet does nothing more.
            boolean refreshed = MakeChatGroupHandler.isGroupReady(groupId, p);
            if (refreshed) {
                ContactGroup room = RoomInfoCache.Holder.getInstance().getOrCreateRoom(groupId);
                int c = from;
                // We must make sure we know the info of this user.
                AzContact cachedContact = ContactIdCache.getInstance().getContactById(c);
                // With an unknown sender, the sender id is selected in the room and the packet is
                // queued until the user's info arrives, so nothing is deleted yet.
                if (cachedContact == null) {
                    room.selectId(c);
                    UserInfoWaitQueue.waitForUserInfo(c, p);
                } else {
                    room.deselectId(c);
                    boolean ok = MakeChatGroupHandler.areMembersReady(groupId, p);
                    if (ok) {
                        IMMessage imMessage = AppState.messageDao.getMessageByMsgIdAndUser(messageId, groupId);
                        if (imMessage != null) {
                            int imType = imMessage.type;
                            // For these message types, fileName points to a stored file, which is
                            // removed before the text is replaced.
                            if (imType == 4 || imType == 8 || imType == 15 || imType == 11 || imType == 12) {
                                AzStackUtils.deleteFile(imMessage.fileName);
                            }
                            // Type 2 plus the localized "deleted" text turns the record into a
                            // placeholder instead of removing the row.
                            imMessage.type = 2;
                            imMessage.content = AppState.appContext.getString(R.string.azstack_msg_deleted_text);

                            AppState.messageDao.updateMessageDeleted(imMessage);

                            // update conversion with timestamp
                            Conversation groupConversion = AppState.messageDao.getConversation(groupId, 3);
                            if (groupConversion != null) {
                                // The conversation is marked only if the withdrawn message is at
                                // or after its draft time string, meaning it is the one the
                                // conversation shows.
                                if (imMessage.localPath.compareTo(groupConversion.draft) >= 0) {
                                    AppState.messageDao.markConversationDeleted(groupConversion);
                                    BroadcastSender.sendConversationUpdate(
                                            groupConversion.peerId,
                                            groupConversion.unreadCount);
                                }
                            }
                        } else {
                            // The message has not been stored yet, so the pair is kept and can be
                            // deleted once the message arrives.
                            PendingDeleteCache.addPendingDelete(groupId, messageId);
                        }
                        // The cancel notice is sent whether or not the message was found locally.
                        BroadcastSender.sendCancelMessage(messageId, groupId);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
