/*
 * Holds the one registry that maps each wire packet code to the handler object that processes it,
 * along with the abstract handle method that every handler implements. The static block runs once,
 * when the class is first initialized, and creates one instance for each registered code, so the
 * table is filled before other code can read it. A handler instance is then shared by every packet
 * carrying its code, so any field on a handler is shared by all of them. Routing is by code alone,
 * so read the registered class to learn what a code does rather than trusting the constant's or
 * the class's name.
 */
package com.ralvono.chat.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.e.d.sync.BroadcastListSync;
import com.ralvono.e.d.sync.BroadcastMessageHandler;
import com.ralvono.e.d.sync.GetBroadcastMessagesHandler;
import com.ralvono.e.d.sync.GroupCreate;
import com.ralvono.e.d.sync.GroupDismiss;
import com.ralvono.e.d.sync.GroupUpdate;
import com.ralvono.e.d.sync.IncomingMessage;
import com.ralvono.push.call.CallCancelHandler;
import com.ralvono.push.call.CallCandidateHandler;
import com.ralvono.push.call.CallDataHandler;
import com.ralvono.push.call.CallEndHandler;
import com.ralvono.push.call.CallInviteHandler;
import com.ralvono.push.call.CallResponseHandler;
import com.ralvono.push.call.CallStatusHandler;
import com.ralvono.push.contact.BlockTypeHandler;
import com.ralvono.push.contact.BlockUserHandler;
import com.ralvono.push.contact.ContactRemovedHandler;
import com.ralvono.push.contact.FriendListHandler;
import com.ralvono.push.contact.UnblockUserHandler;
import com.ralvono.push.contact.UserStatusHandler;
import com.ralvono.group.sync.CancelGroupMessageHandler;
import com.ralvono.group.sync.ChatGroupInfoHandler;
import com.ralvono.group.sync.CreateGroupHandler;
import com.ralvono.group.sync.EmptyHandler;
import com.ralvono.group.sync.GroupInviteHandler;
import com.ralvono.group.sync.GroupInviteResultHandler;
import com.ralvono.group.sync.GroupListHandler;
import com.ralvono.group.sync.GroupMemberUpdateHandler;
import com.ralvono.group.sync.GroupMessageHandler;
import com.ralvono.group.sync.GroupNameSyncHandler;
import com.ralvono.group.sync.GroupRenameHandler;
import com.ralvono.group.sync.IncomingMessageHandler;
import com.ralvono.group.sync.JoinGroupHandler;
import com.ralvono.group.sync.LeaveGroupHandler;
import com.ralvono.group.sync.ListChatGroupHandler;
import com.ralvono.group.sync.MakeChatGroupHandler;
import com.ralvono.group.sync.MessageStatusHandler;
import com.ralvono.message.handler.ConversationClearHandler;
import com.ralvono.message.handler.DeleteMessageHandler;
import com.ralvono.message.handler.DeletedMessageHandler;
import com.ralvono.message.handler.EmotionMessageHandler;
import com.ralvono.message.handler.IncomingTextHandler;
import com.ralvono.message.handler.LocationMessageHandler;
import com.ralvono.message.handler.MediaMessageHandler;
import com.ralvono.message.handler.MessageDeliveredHandler;
import com.ralvono.message.handler.MessageStateUpdateHandler;
import com.ralvono.message.handler.NotificationHandler;
import com.ralvono.message.handler.ReadMessagesHandler;
import com.ralvono.message.handler.RecallMessageHandler;
import com.ralvono.message.handler.SyncedMessageHandler;
import com.ralvono.net.response.ChatMessageHandler;
import com.ralvono.net.response.JoinRoomResponseHandler;
import com.ralvono.net.response.LeaveRoomMemberHandler;
import com.ralvono.net.response.LeaveRoomResponseHandler;
import com.ralvono.net.response.LoadRoomsHandler;
import com.ralvono.net.response.MemberJoinHandler;
import com.ralvono.net.response.MessageSentHandler;
import com.ralvono.net.response.RoomMembersHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses only implement handle. The instances created in the static block are the ones that
 * run, so a new handler takes effect only once it has a put line here.
 */
public abstract class PacketHandler {
    /**
     * Keys are boxed Short values of PacketType.code. A lookup must pass a short or a Short,
     * because an int argument boxes to Integer, never equals a Short key, and makes get return
     * null, the same as for an unregistered code. The map is public, static and mutable, so a put
     * made elsewhere replaces the handler for every later packet of that code.
     */
    public final static Map<Short, PacketHandler> handlers = new HashMap<>();

    static {
        // A ping is answered at once by sending a new PING back, without parsing the body. Because
        // put replaces an earlier value for the same key, two constants sharing a code would leave
        // only the later line in this block registered.
        handlers.put(PacketType.PING.code, new PingHandler());
        handlers.put(PacketType.AUTHENTICATION.code, new LoginResponseHandler());
        handlers.put(PacketType.MESSAGE.code, new MessageStateUpdateHandler());
        handlers.put(PacketType.HAVE_MESSAGE.code, new IncomingTextHandler());
        handlers.put(PacketType.MESSAGE_REPORT.code, new MessageDeliveredHandler());
        // PushRegistrationHandler writes its preference flag only when the reply's "r" equals 1.
        handlers.put(PacketType.REGISTER_PUSH_NOTIFICATION_RESPONSE.code, new PushRegistrationHandler());
        // RegisterAccountHandler broadcasts the reply's integer "r" unchanged.
        handlers.put(PacketType.REGISTER_ACCOUNT.code, new RegisterAccountHandler());
        handlers.put(PacketType.HAVE_OFFLINE_MESSAGE.code, new DeletedMessageHandler());
        handlers.put(PacketType.UPDATE_USER_INFO.code, new ContactRemovedHandler());
        handlers.put(PacketType.SEND_LOCATION.code, new LocationMessageHandler());
        handlers.put(PacketType.BLOCK_USER.code, new BlockUserHandler());
        handlers.put(PacketType.UNBLOCK_USER.code, new UnblockUserHandler());
        handlers.put(PacketType.GET_RELATIONSHIP_WITH_USER.code, new BlockTypeHandler());
        handlers.put(PacketType.MESSAGE_STICKER.code, new EmotionMessageHandler());
        // StickerSetListHandler broadcasts the parsed sticker sets, or an empty list when the
        // array is missing or empty.
        handlers.put(PacketType.LIST_STICKER_PACKET.code, new StickerSetListHandler());
        handlers.put(PacketType.PUSH_NOTIFICATION_CURRENT_SETTING.code, new PushSettingHandler());
        handlers.put(PacketType.CHANGE_PRIVACY.code, new SessionKickHandler());
        handlers.put(PacketType.DELETE_MESSAGE.code, new DeleteMessageHandler());
        handlers.put(PacketType.CHANGE_SERVER_TO.code, new ServerTimeHandler());
        handlers.put(PacketType.MESSAGE_FILE_URL.code, new MediaMessageHandler());
        handlers.put(PacketType.TYPING.code, new ConversationClearHandler());
        // Lookups by username and by user id go to separate handlers, and the reply's "purpose"
        // value switches the behaviour inside each of them.
        handlers.put(PacketType.LIST_USERINFO_BY_USERNAME.code, new UserInfoByUsernameHandler());
        handlers.put(PacketType.LIST_USERINFO_BY_USERID.code, new UserInfoByUserIdHandler());

        //Chat Group
        handlers.put(PacketType.MAKE_CHAT_GROUP.code, new CreateGroupHandler());
        // Group creation has two entries: the MAKE_CHAT_GROUP reply and the
        // MAKE_CHAT_GROUP_NOTIFICATION push are handled by different classes.
        handlers.put(PacketType.MAKE_CHAT_GROUP_NOTIFICATION.code, new MakeChatGroupHandler());
        handlers.put(PacketType.HAVE_MESSAGE_CHAT_GROUP.code, new IncomingMessageHandler());
        handlers.put(PacketType.MESSAGE_CHAT_GROUP.code, new MessageStatusHandler());
        // Fully qualified because the imported com.ralvono.message.handler.MessageDeliveredHandler
        // has the same simple name.
        handlers.put(PacketType.MESSAGE_CHAT_GROUP_REPORT.code, new com.ralvono.group.sync.MessageDeliveredHandler());
        handlers.put(PacketType.INVITE_CHAT_GROUP.code, new GroupInviteResultHandler());
        handlers.put(PacketType.INVITE_CHAT_GROUP_NOTIFICATION.code, new GroupInviteHandler());
        handlers.put(PacketType.CHAT_GROUP_INFO.code, new ChatGroupInfoHandler());
        // CHAT_GROUP_INFO and GROUP_INFO_2 each get their own ChatGroupInfoHandler instance, so
        // state held by one instance is not seen by the other.
        handlers.put(PacketType.GROUP_INFO_2.code, new ChatGroupInfoHandler());
        handlers.put(PacketType.GET_LIST_CHAT_GROUP.code, new ListChatGroupHandler());
        // LEAVE_CHAT_GROUP uses the group package's EmptyHandler, which is a different class from
        // this package's EmptyPacketHandler.
        handlers.put(PacketType.LEAVE_CHAT_GROUP.code, new EmptyHandler());
        handlers.put(PacketType.LEAVE_CHAT_GROUP_NOTIFICATION.code, new LeaveGroupHandler());
        handlers.put(PacketType.CHAT_GROUP_RENAME.code, new GroupNameSyncHandler());
        handlers.put(PacketType.CHAT_GROUP_RENAME_NOTIFICATION.code, new GroupRenameHandler());
        handlers.put(PacketType.CHAT_GROUP_CANCEL_MESSAGE.code, new CancelGroupMessageHandler());
        handlers.put(PacketType.CHAT_GROUP_TYPING.code, new GroupMemberUpdateHandler());
        handlers.put(PacketType.USER_INFO.code, new UserStatusHandler());
        handlers.put(PacketType.LIST_LOCKED_USER.code, new FriendListHandler());
        handlers.put(PacketType.LIST_MODIFIED_CONVERSATIONS.code, new ConversationListSyncHandler());
        handlers.put(PacketType.LIST_MODIFIED_FILES.code, new ChatFileSync());
        handlers.put(PacketType.LIST_MODIFIED_MESSAGES.code, new MessageSyncHandler());
        // LIST_UNREAD_MESSAGES reaches ForceLogoutHandler, which parses the packet and passes it
        // to MessageSyncHandler.syncMessages with 0, while LIST_MODIFIED_MESSAGES on the line
        // above goes to a MessageSyncHandler instance.
        handlers.put(PacketType.LIST_UNREAD_MESSAGES.code, new ForceLogoutHandler());
        handlers.put(PacketType.MESSAGE_FROM_ME.code, new SyncedMessageHandler());
        handlers.put(PacketType.MESSAGE_FROM_ME_JSON.code, new NotificationHandler());
        handlers.put(PacketType.MESSAGE_GROUP_FROM_ME.code, new GroupMessageHandler());
        handlers.put(PacketType.DELIVERED_MESSAGES.code, new RecallMessageHandler());
        handlers.put(PacketType.SEEN_MESSAGES.code, new NotificationReadHandler());
        handlers.put(PacketType.DELETE_CLOUD_MESSAGE.code, new MessageDeleteHandler());
        handlers.put(PacketType.DELETE_CLOUD_CONVERSATION.code, new ChatDeleteHandler());
        handlers.put(PacketType.SEEN_MESSAGE.code, new ReadMessagesHandler());
        handlers.put(PacketType.EDIT_FAVORITE_CONVERSATION.code, new ConversationSettingHandler());

        handlers.put(PacketType.CHARGING_GET_BALANCE.code, new BalanceHandler());
        handlers.put(PacketType.CHARGING_TOPUP.code, new TopupHandler());
        handlers.put(PacketType.CHANGE_PASSWORD.code, new ChangePasswordHandler());
        //WEBRTC
        handlers.put(PacketType.WEBRTC_CALL_INVITE.code, new CallInviteHandler());
        handlers.put(PacketType.WEBRTC_CALL_STATUS_CHANGE.code, new CallResponseHandler());
        handlers.put(PacketType.WEBRTC_CALL_DATA.code, new CallDataHandler());
        handlers.put(PacketType.CALLOUT_WEBRTC_INFO.code, new CallCandidateHandler());
        handlers.put(PacketType.CALLOUT_WEBRTC_STATUS_CHANGE.code, new CallStatusHandler());
        handlers.put(PacketType.CALLOUT_WEBRTC_ERROR.code, new CallCancelHandler());
        handlers.put(PacketType.WEBRTC_CALL_STATUS_CHANGE_FROM_ME.code, new CallEndHandler());
        // Free-call history reports are parsed and then dropped by EmptyPacketHandler.
        handlers.put(PacketType.REPORT_HISTORY_FREE_CALL.code, new EmptyPacketHandler());
        handlers.put(PacketType.LIST_HISTORY_CALL.code, new CallRecordSync());

        //ROOM
        handlers.put(PacketType.LIST_ROOM.code, new LoadRoomsHandler());
        handlers.put(PacketType.JOIN_ROOM_RESPONSE.code, new JoinRoomResponseHandler());
        handlers.put(PacketType.ROOM_MEMBERS.code, new RoomMembersHandler());
        handlers.put(PacketType.JOIN_ROOM.code, new MemberJoinHandler());
        handlers.put(PacketType.LEAVE_ROOM_RESPONSE.code, new LeaveRoomResponseHandler());
        handlers.put(PacketType.LEAVE_ROOM.code, new LeaveRoomMemberHandler());
        handlers.put(PacketType.MESSAGE_ROOM.code, new MessageSentHandler());
        handlers.put(PacketType.HAVE_MESSAGE_ROOM.code, new ChatMessageHandler());

        //BROADCAST
        handlers.put(PacketType.CHAT_BROADCAST_CREATE_LIST.code, new GroupCreate());
        handlers.put(PacketType.CHAT_BROADCAST_GET_LIST.code, new BroadcastListSync());
        handlers.put(PacketType.CHAT_BROADCAST_EDIT_LIST.code, new GroupUpdate());
        handlers.put(PacketType.MESSAGE_BROADCAST.code, new BroadcastMessageHandler());
        handlers.put(PacketType.HAVE_MESSAGE_BROADCAST.code, new IncomingMessage());
        handlers.put(PacketType.CHAT_BROADCAST_DELETE_LIST.code, new GroupDismiss());
        handlers.put(PacketType.CHAT_BROADCAST_GET_MESSAGES.code, new GetBroadcastMessagesHandler());

        //PUBLIC GROUP JOIN
        handlers.put(PacketType.CHAT_GROUP_GET_LIST_PUBLIC.code, new GroupListHandler());
        handlers.put(PacketType.CHAT_GROUP_JOIN_PUBLIC.code, new JoinGroupHandler());

        handlers.put(PacketType.LIST_MODIFIED_MESSAGES_FILES.code, new FileMessageSync());

        //LiveSupport
        handlers.put(PacketType.LIST_MODIFIED_SUPPORT_CONVERSATIONS.code, new LiveSupportSync());
        //Payment
        handlers.put(PacketType.CHARGING_DEBIT_MOBIGO.code, new ChargingResultHandler());
    }

    /**
     * The caller passes the raw packet. Every handler in these files except PingHandler calls
     * packet.parse() before reading any field, so parsing is the handler's job and not the
     * caller's.
     */
    public abstract void handle(Packet packet);
}
