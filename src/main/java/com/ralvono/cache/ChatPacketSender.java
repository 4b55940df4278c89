/*
 * Builds outgoing chat-protocol packets and hands each one to the shared PacketSender instance,
 * with no state of its own. Each static method creates a Packet of one PacketType and fills its
 * JSON fields from the arguments, from IMMessage fields and from AppState. Group creation,
 * invites, joins and leaves take their msgId from the shared AppState.localMessageId counter,
 * which each of them pre-increments. The group, direct and broadcast message senders go through
 * sendPacket, which sends only while SessionManager.directSend is true and otherwise records the
 * message as failed and broadcasts that. Every other request goes straight to PacketSender.
 */
package com.ralvono.cache;

import android.graphics.BitmapFactory;

import com.ralvono.VStackClient;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.chat.sync.MessageSyncHandler;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.util.Urls;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat packet senders, grouped by feature.
 */
public final class ChatPacketSender {

    // ==========================================
    // Group Chat
    // ==========================================

    /**
     * Create a new group without a type.
     */
    public static void sendCreateGroup(String name, List<Integer> members) {
        // Returns without sending when the name is null or the list is empty. The list itself must
        // not be null, because size() is called on it.
        if (name == null || members.size() <= 0) return;
        Packet packet = new Packet(PacketType.MAKE_CHAT_GROUP);
        packet.put("members", new JSONArray(members));
        packet.put("name", name);
        // The shared counter is incremented before use, so each creation request carries a new id,
        // and later counter-based requests continue from it.
        packet.put("msgId", ++AppState.localMessageId);
        PacketSender.getInstance().send(packet);
    }

    /**
     * Create a group with type 1.
     */
    public static void sendCreateTypedGroup(String name, List<Integer> members) {
        // Builds the same request as sendCreateGroup plus "type" set to 1, but it has no null or
        // empty check on its arguments.
        Packet packet = new Packet(PacketType.MAKE_CHAT_GROUP);
        packet.put("members", new JSONArray(members));
        packet.put("name", name);
        packet.put("type", 1);
        packet.put("msgId", ++AppState.localMessageId);
        PacketSender.getInstance().send(packet);
    }

    /**
     * Send a text message to a group.
     */
    public static void sendGroupTextMessage(IMMessage message, String groupName) {
        // The group id comes from receiverId and msgId from sequence. The result goes through
        // sendPacket, so it is held back and marked failed when direct sending is off.
        Packet packet = new Packet(PacketType.MESSAGE_CHAT_GROUP);
        packet.put("msg", message.content);
        packet.put("msgId", message.sequence);
        packet.put("group", message.receiverId);
        packet.put("group", message.receiverId);
        packet.put("groupName", groupName);
        sendPacket(message, packet);
    }

    /**
     * Send a file/image/audio/video message to a group.
     *
     * @param groupName Name of the group.
     */
    public static void sendGroupFileMessage(IMMessage message, String fileName, int fileLength,
                                     String url, int type, String groupName) {
        // duration is read from message.progress and thumbnailUrl from message.hash. thumbnailUrl
        // is added for every type here, unlike the direct sendFileMessage, which adds it only for
        // type 9.
        Packet packet = new Packet(PacketType.MESSAGE_CHAT_GROUP);
        packet.put("group", message.receiverId);
        packet.put("msgId", message.sequence);
        packet.put("type", type);

        packet.put("duration", message.progress);
        packet.put("url", url);
        packet.put("fileName", fileName);
        packet.put("fileLength", fileLength);
        packet.put("msgSenderId", message.senderId);
        packet.put("groupName", groupName);
        packet.put("thumbnailUrl", message.hash);

        // Only type 1 gets width and height, read from the local file at message.fileName and not
        // from the fileName argument, which is only copied into the packet.
        if (type == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the image header and fill outWidth and
            // outHeight without allocating pixels. If the file at fileName cannot be decoded,
            // both stay at -1, and those values are what go into the packet.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(message.fileName, options);
            packet.put("width", options.outWidth);
            packet.put("height", options.outHeight);
        }
        // The packet's messageId mirrors the msgId field, so the packet can be matched to the
        // message it carries.
        packet.messageId = message.sequence;
        sendPacket(message, packet);
    }

    /**
     * Send a sticker to a group.
     */
    public static void sendGroupStickerMessage(IMMessage message, int stickerId, String imageUrl,
                                        String groupName, int width, int height) {
        // The wire type for stickers is 3. catId and imgName carry the raw arguments next to the
        // full URL built from them.
        Packet packet = new Packet(PacketType.MESSAGE_CHAT_GROUP);
        packet.put("group", message.receiverId);
        packet.put("msgId", message.sequence);
        packet.put("type", 3);
        packet.put("catId", stickerId);
        packet.put("imgName", imageUrl);
        // The URL is the sticker base with the category and image name appended. For stickerId 12
        // and imageUrl "a.png" it becomes Urls.stickerUrl + "12/a.png".
        packet.put("url", Urls.stickerUrl + stickerId + "/" + imageUrl);
        packet.put("msgId", message.sequence);
        packet.messageId = message.sequence;
        packet.put("groupName", groupName);
        packet.put("width", width);
        packet.put("height", height);
        sendPacket(message, packet);
    }

    /**
     * Send a location to a group.
     */
    public static void sendGroupLocationMessage(IMMessage message, String groupName) {
        Packet packet = new Packet(PacketType.MESSAGE_CHAT_GROUP);
        packet.put("msgId", message.sequence);
        packet.put("group", message.receiverId);
        // Latitude and longitude are stored as text in url and thumbUrl and parsed here. For url
        // "21.5", lat is 21.5. A null or non-numeric value throws before anything is sent, and
        // this method does not catch it.
        packet.put("lat", Double.parseDouble(message.url));
        packet.put("long", Double.parseDouble(message.thumbUrl));
        packet.put("addr", message.extra);
        // Location uses wire type 4, the same code used for location in the broadcast and room
        // senders.
        packet.put("type", 4);
        packet.messageId = message.sequence;
        packet.put("groupName", groupName);
        sendPacket(message, packet);
    }

    /**
     * Report a group message.
     */
    public static void reportGroupMessage(IMMessage message) {
        Packet packet = new Packet(PacketType.MESSAGE_CHAT_GROUP_REPORT);
        packet.put("msgId", message.sequence);
        // The group id is taken from senderId here, whereas the group message senders use receiverId.
        packet.put("group", message.senderId);
        // The original sender goes out as "msgSender", read from message.width.
        packet.put("msgSender", message.width);
        PacketSender.getInstance().send(packet);
        System.out.print("sendReportMessageGroup: " + packet.toString());
    }

    /**
     * Invite members to a group.
     */
    public static void sendInviteToGroup(int groupId, List<Integer> memberIds) {
        // The member ids are wrapped in a JSON array, and msgId is drawn from the shared counter
        // just as for group creation.
        Packet packet = new Packet(PacketType.INVITE_CHAT_GROUP);
        packet.put("members", new JSONArray(memberIds));
        packet.put("group", groupId);
        packet.put("msgId", ++AppState.localMessageId);
        PacketSender.getInstance().send(packet);
        System.out.print("sendInviteChatGroup: " + packet.toString());
    }

    /**
     * Request group info.
     */
    public static void requestGroupInfo(int groupId) {
        // A read-only request that carries only the group id and does not advance the message
        // counter.
        Packet packet = new Packet(PacketType.CHAT_GROUP_INFO);
        packet.put("group", groupId);
        PacketSender.getInstance().send(packet);
    }

    /**
     * Join a public group.
     */
    public static void joinPublicGroup(int groupId) {
        // Like the invite and leave requests, it consumes a new id from AppState.localMessageId.
        Packet packet = new Packet(PacketType.CHAT_GROUP_JOIN_PUBLIC);
        packet.put("group", groupId);
        packet.put("msgId", ++AppState.localMessageId);
        PacketSender.getInstance().send(packet);
    }

    /**
     * Request the list of my groups.
     */
    public static void getGroupList() {
        // The request carries no fields beyond its packet type.
        Packet packet = new Packet(PacketType.GET_LIST_CHAT_GROUP);
        PacketSender.getInstance().send(packet);
        System.out.print("getListGroup: " + packet.toString() + "\n");
    }

    /**
     * Request the list of public groups.
     */
    public static void getPublicGroupList() {
        // Like getGroupList, it sends only the packet type, with no paging or timestamp.
        Packet packet = new Packet(PacketType.CHAT_GROUP_GET_LIST_PUBLIC);
        PacketSender.getInstance().send(packet);
        System.out.print("getListGroupPublic: " + packet.toString() + "\n");
    }

    /**
     * Member leaves the group.
     */
    public static void leaveGroupAsMember(int groupId) {
        // Sends the group id, the current user as the leaving user and a new counter id. It has no
        // "newAdmin" field, which separates it from the admin variant.
        Packet packet = new Packet(PacketType.LEAVE_CHAT_GROUP);
        packet.put("group", groupId);
        // leaveUser is filled from AppState.currentUserId, the same value sent as "from" in
        // the callout packets.
        packet.put("leaveUser", AppState.currentUserId);
        packet.put("msgId", ++AppState.localMessageId);
        PacketSender.getInstance().send(packet);
        System.out.print("sendRequestLeaveGroupForMember: " + packet.toString() + "\n");
    }

    /**
     * Admin leaves the group and assigns a new admin.
     */
    public static void leaveGroupAsAdmin(int groupId, int newAdminId) {
        Packet packet = new Packet(PacketType.LEAVE_CHAT_GROUP);
        packet.put("group", groupId);
        packet.put("leaveUser", AppState.currentUserId);
        // The only difference from the member leave request is this field, naming who takes over
        // the group.
        packet.put("newAdmin", newAdminId);
        packet.put("msgId", ++AppState.localMessageId);
        PacketSender.getInstance().send(packet);
        System.out.print("sendRequestLeaveGroupForAdmin: " + packet.toString() + "\n");
    }

    /**
     * "User is typing" indicator in a group.
     */
    public static void sendGroupTyping(int groupId) {
        // Carries only the group id and no msgId, and it is sent even when
        // SessionManager.directSend is false, because it does not use sendPacket.
        Packet packet = new Packet(PacketType.CHAT_GROUP_TYPING);
        packet.put("group", groupId);
        PacketSender.getInstance().send(packet);
        System.out.print("sendChatGroupTyping: " + packet.toString() + "\n");
    }

    // ==========================================
    // General Message & Conversation Operations
    // ==========================================

    /**
     * Send a text message built from the message content.
     */
    public static void forwardMessage(IMMessage message) {
        // The current AppState.localMessageId is passed as it is, without the pre-increment
        // the group requests use. The id given to createMessagePacket is therefore the last one
        // already issued.
        sendPacket(message, AzStackUtils.createMessagePacket(
                AppState.localMessageId, message.receiverId, message.content));
    }

    /**
     * Send a sticker message.
     */
    public static void sendStickerMessage(IMMessage message, int stickerId, String imageUrl,
                                   int width, int height) {
        // Direct messages address the peer with "to" and their id with "id", where group messages
        // use "group" and "msgId". chatId is set to the receiver so the packet is tied to that
        // conversation.
        Packet packet = new Packet(PacketType.MESSAGE_STICKER);
        packet.put("to", message.receiverId);
        packet.put("id", message.sequence);
        packet.put("catId", stickerId);
        packet.put("imgName", imageUrl);
        packet.put("width", width);
        packet.put("height", height);
        packet.put("url", Urls.stickerUrl + stickerId + "/" + imageUrl);
        packet.messageId = message.sequence;
        packet.chatId = message.receiverId;
        sendPacket(message, packet);
    }

    /**
     * Send a location message.
     */
    public static void sendLocationMessage(IMMessage message) {
        // Coordinates are parsed from url and thumbUrl as in the group variant, and a bad value
        // throws before the packet reaches sendPacket.
        Packet packet = new Packet(PacketType.SEND_LOCATION);
        packet.put("id", message.sequence);
        packet.put("to", message.receiverId);
        packet.put("lat", Double.parseDouble(message.url));
        packet.put("long", Double.parseDouble(message.thumbUrl));
        packet.put("addr", message.extra);
        packet.messageId = message.sequence;
        packet.chatId = message.receiverId;
        sendPacket(message, packet);
    }

    /**
     * Send a file/media/audio/video message (direct, not group).
     */
    public static void sendFileMessage(IMMessage message, String fileName, int fileLength,
                                String url, int type) {
        // Unlike the sticker and location senders, this one leaves packet.chatId unset. duration
        // again comes from message.progress.
        Packet packet = new Packet(PacketType.MESSAGE_FILE_URL);
        packet.put("to", message.receiverId);
        packet.put("id", message.sequence);
        packet.put("type", type);
        packet.put("url", url);
        packet.put("fileLength", fileLength);
        packet.put("duration", message.progress);
        packet.put("fileName", fileName);
        packet.put("msgSenderId", message.senderId);

        // Only type 9 carries a thumbnail URL, taken from message.hash.
        if (type == 9) {
            packet.put("thumbnailUrl", message.hash);
        }
        // Image dimensions are read only for type 1, from the local file path on the message, as
        // in the group file sender.
        if (type == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(message.fileName, options);
            packet.put("width", options.outWidth);
            packet.put("height", options.outHeight);
        }
        packet.messageId = message.sequence;
        sendPacket(message, packet);
    }

    /**
     * Sends the packet when sending is possible; otherwise sets the message and its
     * conversation to status -3 and notifies listeners.
     */
    public static void sendPacket(IMMessage message, Packet packet) {
        // When SessionManager.directSend is false, nothing goes out. A non-null message is instead
        // stored with status -3, its conversation may be updated, and a failure broadcast is sent
        // with its sequence and receiverId. A null message in that case means the packet is dropped
        // with no record and no broadcast.
        if (SessionManager.directSend) {
            PacketSender.getInstance().send(packet);
        } else if (message != null) {
            message.duration = -3;
            AppState.messageDao.updateMessage(message);
            // The conversation is looked up by the receiver and the message direction, and null
            // means there is no stored row to update.
            Conversation conversation = AppState.messageDao.getConversation(message.receiverId, message.direction);
            // The conversation row is marked failed only when this message is at least as new as
            // the conversation's last message. A failing older message therefore never overwrites
            // the status shown for a newer one. message.localPath must not be null here, or
            // compareTo throws.
            if (conversation != null && message.localPath.compareTo(conversation.draft) >= 0) {
                conversation.count = -3;
                AppState.messageDao.updateConversation(conversation);
            }
            // The failure broadcast is sent whether or not a conversation row was found or
            // changed.
            BroadcastSender.sendMessageFailed(message.sequence, message.receiverId);
        }
    }

    // ==========================================
    // Conversation Sync
    // ==========================================

    public static void requestModifiedConversations() {
        Packet packet = new Packet(PacketType.LIST_MODIFIED_CONVERSATIONS);
        // lastUpdate comes from the stored preference, so the server returns only conversations
        // changed since the last recorded sync.
        packet.put("lastUpdate",
                Long.valueOf(PreferenceUtil.getLong("com.azstack.last_update_conversation_v2")));
        PacketSender.getInstance().send(packet);
    }

    public static void requestConversationsPage(int page) {
        // Uses the same packet type as requestModifiedConversations but pages from the start, with
        // lastCreated 0, instead of sending a lastUpdate timestamp.
        Packet packet = new Packet(PacketType.LIST_MODIFIED_CONVERSATIONS);
        packet.put("lastCreated", 0);
        packet.put("page", page);
        PacketSender.getInstance().send(packet);
    }

    public static void requestModifiedMessages(int page, int conversationId,
                                        int conversationType, long lastCreated) {
        if (!MessageSyncHandler.unreadSince.containsKey(conversationId)) {
            MessageSyncHandler.unreadSince.remove(Integer.valueOf(conversationId));
        }
        // The conversation type is converted with toLegacyType before being sent, as in every
        // receipt, deletion and favorite request here.
        Packet packet = new Packet(PacketType.LIST_MODIFIED_MESSAGES);
        packet.put("page", page);
        packet.put("lastCreated", lastCreated);
        packet.put("type", ConversationListSyncHandler.toLegacyType(conversationType));
        packet.put("chatId", conversationId);
        PacketSender.getInstance().send(packet);
    }

    // ==========================================
    // User Info Requests
    // ==========================================

    /**
     * Request user info by username.
     */
    public static void requestUserInfoByUsername(String username, int purpose) {
        // The single username is wrapped in a one-element array, so "user1" is sent as
        // usernameList ["user1"], together with the app id and the caller's purpose code.
        Packet packet = new Packet(PacketType.LIST_USERINFO_BY_USERNAME);
        packet.put("purpose", purpose);
        packet.put("appId", VStackClient.getAppId());
        JSONArray phonesArr = new JSONArray();
        phonesArr.put(username);
        packet.put("usernameList", phonesArr);
        PacketSender.getInstance().send(packet);
    }

    /**
     * Request user info by user ID.
     */
    public static void requestUserInfoById(int userId, int purpose) {
        // The lookup by numeric id has the same shape: userId 42 becomes userIdList [42].
        Packet packet = new Packet(PacketType.LIST_USERINFO_BY_USERID);
        packet.put("purpose", purpose);
        packet.put("appId", VStackClient.getAppId());
        JSONArray usersArr = new JSONArray();
        usersArr.put(userId);
        packet.put("userIdList", usersArr);
        PacketSender.getInstance().send(packet);
    }

    // ==========================================
    // Read Receipts
    // ==========================================

    public static void sendSeenMessages(List<IMMessage> messages, int conversationId,
                                 long lastCreated, int conversationType) {
        // AzStackUtils.prepare() runs before the packet is built.
        AzStackUtils.prepare();
        Packet packet = new Packet(PacketType.SEEN_MESSAGES);
        packet.put("lastMsgCreated", lastCreated);
        packet.put("chatId", conversationId);
        JSONArray list = new JSONArray();
        for (IMMessage message : messages) {
            // Messages with sequence 0 are left out of the receipt list. With sequences 0, 5 and
            // 7, only 5 and 7 are listed. sendDeliveredMessages has no such filter.
            if (message.sequence == 0) continue;
            try {
                JSONObject entry = new JSONObject();
                entry.put("msgId", message.sequence);
                // For conversationType 1 the sender is taken from senderId, and for every other type
                // from width. sendDeliveredMessages applies the same rule.
                if (conversationType == 1) {
                    entry.put("sender", message.senderId);
                } else {
                    entry.put("sender", message.width);
                }
                list.put(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty or fully filtered list still produces a packet, with an empty "list" array.
        packet.put("list", list);
        packet.put("type", ConversationListSyncHandler.toLegacyType(conversationType));
        PacketSender.getInstance().send(packet);
    }

    public static void sendSeenMessage(int conversationId, int messageId,
                                int conversationType, int senderId) {
        // The single-message receipt takes the sender as an explicit argument instead of reading
        // it from a message.
        Packet packet = new Packet(PacketType.SEEN_MESSAGE);
        packet.put("chatId", conversationId);
        packet.put("msgId", messageId);
        packet.put("type", ConversationListSyncHandler.toLegacyType(conversationType));
        packet.put("senderId", senderId);
        PacketSender.getInstance().send(packet);
    }

    public static void sendDeliveredMessages(List<IMMessage> messages, int conversationId,
                                      long lastCreated, int conversationType) {
        // Unlike sendSeenMessages, this method does not call AzStackUtils.prepare() and lists
        // every message, including those with sequence 0.
        Packet packet = new Packet(PacketType.DELIVERED_MESSAGES);
        packet.put("lastMsgCreated", lastCreated);
        packet.put("chatId", conversationId);
        JSONArray list = new JSONArray();
        for (IMMessage message : messages) {
            try {
                JSONObject entry = new JSONObject();
                entry.put("msgId", message.sequence);
                if (conversationType == 1) {
                    entry.put("sender", message.senderId);
                } else {
                    entry.put("sender", message.width);
                }
                list.put(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        packet.put("list", list);
        packet.put("type", ConversationListSyncHandler.toLegacyType(conversationType));
        PacketSender.getInstance().send(packet);
    }

    // ==========================================
    // Message Deletion
    // ==========================================

    /**
     * Recall a sent message: the receiver's copy becomes the deleted placeholder.
     */
    public static void cancelMessage(int messageId, int to) {
        // The recipient id fills both "to" and "chatId", and the type is fixed to toLegacyType(1)
        // whatever the conversation is.
        Packet packet = new Packet(PacketType.DELETE_MESSAGE);
        packet.put("to", to);
        packet.put("id", messageId);
        packet.put("chatId", to);
        packet.put("type", ConversationListSyncHandler.toLegacyType(1));
        PacketSender.getInstance().send(packet);
    }

    public static void deleteCloudMessage(int conversationId, int messageId,
                                   int conversationType, int senderId) {
        // Identifies the message by conversation, message id, converted conversation type and
        // original sender.
        Packet packet = new Packet(PacketType.DELETE_CLOUD_MESSAGE);
        packet.put("chatId", conversationId);
        packet.put("msgId", messageId);
        packet.put("type", ConversationListSyncHandler.toLegacyType(conversationType));
        packet.put("senderId", senderId);
        // Stored before it is sent, so that the reply, which deletes the stored copy, finds it.
        AppState.messageDao.savePacket(packet);
        PacketSender.getInstance().send(packet);
    }

    // ==========================================
    // Conversation Favorites
    // ==========================================

    public static void editFavoriteConversation(int conversationId, int addOrRemove,
                                         int conversationType) {
        // addOrRemove is passed through unchanged, so its meaning is set by the caller and the
        // server.
        Packet packet = new Packet(PacketType.EDIT_FAVORITE_CONVERSATION);
        packet.put("chatId", conversationId);
        packet.put("addOrRemove", addOrRemove);
        packet.put("type", ConversationListSyncHandler.toLegacyType(conversationType));
        // This packet is likewise stored before it is sent.
        AppState.messageDao.savePacket(packet);
        PacketSender.getInstance().send(packet);
    }

    // ==========================================
    // Billing
    // ==========================================

    public static void requestChargingBalance() {
        // The balance request carries only a fixed tmpId of 999.
        Packet packet = new Packet(PacketType.CHARGING_GET_BALANCE);
        packet.put("tmpId", 999);
        PacketSender.getInstance().send(packet);
    }

    // ==========================================
    // WebRTC Calling
    // ==========================================

    public static void sendWebrtcCallInvite(int to, int callId, JSONObject offerSdp,
                                     boolean isVideo, long timeLimitedSeconds) {
        // The offer SDP object is embedded as is, with the call's time limit in seconds.
        Packet packet = new Packet(PacketType.WEBRTC_CALL_INVITE);
        packet.put("to", to);
        packet.put("callId", callId);
        packet.put("timeLimited", timeLimitedSeconds);
        packet.put("sdp", offerSdp);
        // mediaType 2 is added only for video calls, so audio invites have no mediaType field at
        // all.
        if (isVideo) {
            packet.put("mediaType", 2);
        }
        PacketSender.getInstance().send(packet);
    }

    public static void sendWebrtcCallStatus(int to, int callId, int status) {
        if (VStackClient.getInstance().getCallStatusListener() != null) {
            VStackClient.getInstance().getCallStatusListener();
        }
        // The status code is forwarded to the peer unchanged, keyed by the recipient and call id.
        Packet packet = new Packet(PacketType.WEBRTC_CALL_STATUS_CHANGE);
        packet.put("to", to);
        packet.put("callId", callId);
        packet.put("status", status);
        PacketSender.getInstance().send(packet);
    }

    public static void sendWebrtcCallData(int to, int callId, int type, JSONObject data) {
        // The type argument labels the payload object for the receiving side, and both are passed
        // through without inspection.
        Packet packet = new Packet(PacketType.WEBRTC_CALL_DATA);
        packet.put("to", to);
        packet.put("callId", callId);
        packet.put("type", type);
        packet.put("data", data);
        PacketSender.getInstance().send(packet);
    }

    // ==========================================
    // Callout WebRTC
    // ==========================================

    public static void sendCalloutWebrtcInfo(JSONObject sdpData) {
        // Any exception while building or sending is printed and swallowed, so the caller gets no
        // sign that the packet was not sent.
        try {
            Packet packet = new Packet(PacketType.CALLOUT_WEBRTC_INFO);
            // The outer type is 2 in both callout senders. Only the inner type differs: 1 here and
            // 2 in sendCalloutWebrtcInfoType2. The resulting shape is
            // {"type":2,"data":{"from":<AppState.currentUserId>,"data":{"type":1,"data":<sdpData>}}}.
            packet.put("type", 2);

            JSONObject dataWrapper = new JSONObject();
            dataWrapper.put("from", AppState.currentUserId);

            JSONObject innerData = new JSONObject();
            innerData.put("type", 1);
            innerData.put("data", sdpData);

            dataWrapper.put("data", innerData);
            packet.put("data", dataWrapper);
            PacketSender.getInstance().send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same nested structure as sendCalloutWebrtcInfo, and inner type 2 is its only
     * difference.
     */
    public static void sendCalloutWebrtcInfoType2(JSONObject sdpData) {
        try {
            Packet packet = new Packet(PacketType.CALLOUT_WEBRTC_INFO);
            packet.put("type", 2);

            JSONObject dataWrapper = new JSONObject();
            dataWrapper.put("from", AppState.currentUserId);

            JSONObject innerData = new JSONObject();
            innerData.put("type", 2);
            innerData.put("data", sdpData);

            dataWrapper.put("data", innerData);
            packet.put("data", dataWrapper);
            PacketSender.getInstance().send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==========================================
    // Room
    // ==========================================

    public static void leaveRoom(int userId, int roomId) {
        // Sends the user and room ids with no msgId, straight to PacketSender.
        Packet packet = new Packet(PacketType.LEAVE_ROOM);
        packet.put("userId", userId);
        packet.put("room", roomId);
        PacketSender.getInstance().send(packet);
    }

    public static void sendRoomMessage(IMMessage message, int roomId) {
        try {
            int typeCode;
            // This sender does not use sendPacket, so it ignores SessionManager.directSend. Any
            // exception, such as a failed coordinate parse, is printed and the packet is not sent.
            Packet packet = new Packet(PacketType.MESSAGE_ROOM);
            packet.messageId = message.sequence;
            packet.put("room", roomId);
            // tmpId and packet.messageId both carry message.sequence, and the same value goes in
            // msgId inside each message object.
            packet.put("tmpId", message.sequence);

            JSONObject msgJson = new JSONObject();
            // Local type 1 is text and goes out with wire type 0.
            if (message.type == 1) {
                msgJson.put("text", message.content);
                msgJson.put("type", 0);
                msgJson.put("msgId", message.sequence);
                packet.put("message", msgJson);
            } else if (message.type == 14 || message.type == 7 || message.type == 3) {
                if (message.type == 3) {
                    typeCode = 1;
                } else {
                    typeCode = message.type == 7 ? 2 : 1;
                    if (message.type == 14) typeCode = 8;
                }
                msgJson.put("type", typeCode);
                msgJson.put("msgId", message.sequence);
                msgJson.put("duration", message.progress);
                // url comes from message.source, fileName from message.content, fileLength from
                // message.orientation and duration from message.progress.
                msgJson.put("url", message.source);
                msgJson.put("fileName", message.content);
                msgJson.put("fileLength", message.orientation);
                // Only local type 3 reads image dimensions from message.fileName. Types 7 and 14
                // get no width or height.
                if (message.type == 3) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(message.fileName, options);
                    msgJson.put("width", options.outWidth);
                    msgJson.put("height", options.outHeight);
                }
                packet.put("message", msgJson);
            } else if (message.type == 9) {
                msgJson.put("catId", message.errorCode);
                msgJson.put("imgName", message.title);
                msgJson.put("type", 3);
                msgJson.put("url", Urls.stickerUrl + message.errorCode + "/" + message.title);
                msgJson.put("msgId", message.sequence);
                packet.put("message", msgJson);
            } else if (message.type == 5) {
                // In room messages the latitude key is "latt", and local type 5 maps to wire type
                // 4.
                msgJson.put("latt", Double.parseDouble(message.url));
                msgJson.put("long", Double.parseDouble(message.thumbUrl));
                msgJson.put("addr", message.extra);
                msgJson.put("type", 4);
                msgJson.put("msgId", message.sequence);
                packet.put("message", msgJson);
            }
            // For a local type that matches no branch, no "message" object is added, and the
            // packet goes out with only room and tmpId.
            PacketSender.getInstance().send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==========================================
    // Broadcast
    // ==========================================

    public static void requestBroadcastList(long lastUpdate) {
        Packet packet = new Packet(PacketType.CHAT_BROADCAST_GET_LIST);
        // lastUpdate is supplied by the caller here, not read from preferences as in the
        // conversation sync.
        packet.put("lastUpdate", lastUpdate);
        PacketSender.getInstance().send(packet);
        System.out.print("getListBroadcast: " + packet.toString() + "\n");
    }

    public static void sendBroadcastEdit(int broadcastId, String name,
                                  List<Integer> addUsers, List<Integer> removeUsers,
                                  int msgId) {
        Packet packet = new Packet(PacketType.CHAT_BROADCAST_EDIT_LIST);
        // Added and removed user ids are sent as two JSON arrays next to the list id and name.
        packet.put("addUsers", new JSONArray(addUsers));
        packet.put("id", broadcastId);
        packet.put("name", name);
        packet.put("removeUsers", new JSONArray(removeUsers));
        // msgId comes from the caller and is not drawn from AppState.localMessageId.
        packet.put("msgId", msgId);
        PacketSender.getInstance().send(packet);
        System.out.print("sendInviteChatBroadcast: " + packet.toString());
    }

    public static void sendBroadcastFileMessage(IMMessage message, String fileName,
                                         int fileLength, String url, int type,
                                         String groupName) {
        // Mirrors sendGroupFileMessage, but the target id goes under "broadcast" and the packet
        // type is MESSAGE_BROADCAST.
        Packet packet = new Packet(PacketType.MESSAGE_BROADCAST);
        packet.put("broadcast", message.receiverId);
        packet.put("msgId", message.sequence);
        packet.put("type", type);

        packet.put("duration", message.progress);
        packet.put("url", url);
        packet.put("fileName", fileName);
        packet.put("fileLength", fileLength);
        packet.put("msgSenderId", message.senderId);
        packet.put("groupName", groupName);
        packet.put("thumbnailUrl", message.hash);

        // Image dimensions are read from the local file only for type 1, as in the other file
        // senders.
        if (type == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(message.fileName, options);
            packet.put("width", options.outWidth);
            packet.put("height", options.outHeight);
        }
        packet.messageId = message.sequence;
        sendPacket(message, packet);
    }

    public static void sendBroadcastLocationMessage(IMMessage message, String groupName) {
        // Broadcast location uses "lat" and "long" parsed from url and thumbUrl, so a bad value
        // throws before sendPacket is called.
        Packet packet = new Packet(PacketType.MESSAGE_BROADCAST);
        packet.put("broadcast", message.receiverId);
        packet.put("msgId", message.sequence);
        packet.put("lat", Double.parseDouble(message.url));
        packet.put("long", Double.parseDouble(message.thumbUrl));
        packet.put("addr", message.extra);
        packet.put("type", 4);
        packet.messageId = message.sequence;
        packet.put("groupName", groupName);
        sendPacket(message, packet);
    }

    public static void deleteBroadcastList(int broadcastId) {
        // Only the list id is sent, under the key "broadcastId" and not "id" as in the edit
        // request.
        Packet packet = new Packet(PacketType.CHAT_BROADCAST_DELETE_LIST);
        packet.put("broadcastId", broadcastId);
        PacketSender.getInstance().send(packet);
    }

    // ==========================================
    // Free Call History
    // ==========================================

    public static void reportFreeCallHistory(int fromUser, int toUser, int callId,
                                      int callTime, long startOn, int statusCall) {
        // Each call field is copied unchanged into the report, with startOn as a long and the rest
        // as ints.
        Packet packet = new Packet(PacketType.REPORT_HISTORY_FREE_CALL);
        packet.put("fromUser", fromUser);
        packet.put("toUser", toUser);
        packet.put("callId", callId);
        packet.put("callTime", callTime);
        packet.put("startOn", startOn);
        packet.put("statusCall", statusCall);
        PacketSender.getInstance().send(packet);
    }
}
