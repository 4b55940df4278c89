/*
 * Relays app events to in-process listeners through LocalBroadcastManager. Each static method
 * builds an Intent whose action is a NotificationAction key, adds extras under fixed string keys,
 * and sends it through the manager for AppState.appContext, so that context must be set before the
 * first call. The incoming-message methods share one sequence: MESSAGE_INCOME with the message, an
 * optional UPDATE_NOTIFY, a conversation refresh through sendConversationUpdate, and an optional
 * system notification. Those methods read AppState.currentUserId and AppState.chatScreenVisible at
 * call time. Receivers have to read each extra with the same key string and value type used here.
 */
package com.ralvono.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMFile;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.StickerSet;
import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance state; every method is static and sends its broadcast before returning.
 */
public final class BroadcastSender {
    static String tag = "";
    /**
     * Reuses the UPDATE_INFO action and marks the group-list case with the rfgrouplist flag set to
     * true, which sets it apart from other UPDATE_INFO broadcasts that lack the flag.
     */
    public static void notifyGroupListUpdated(int userId) {
        Intent intent = new Intent (NotificationAction.UPDATE_INFO.key);
        intent.putExtra("userId", userId);
        intent.putExtra("rfgrouplist", true);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * lastVisitDate is stored as a long extra, so a receiver must read it with getLongExtra;
     * reading it as an int finds no int under that key and gets the default instead.
     */
    public static void sendPresence(int userId, int status, long lastVisitDate) {
        Intent intent = new Intent (NotificationAction.PRESENCE.key);
        intent.putExtra("userId", userId);
        intent.putExtra("status", status);
        intent.putExtra("lastVisitDate", lastVisitDate);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }

    /**
     * Sends up to four signals in a fixed order: MESSAGE_INCOME with the message, UPDATE_NOTIFY,
     * UPDATE_CONVERSATION for the other party, then a system notification. The chat broadcast
     * therefore goes out before the conversation refresh.
     */
    public static void sendIncomingMessage(IMMessage message) {
        Intent intent = new Intent (NotificationAction.MESSAGE_INCOME.key);
        intent.putExtra("im_message", message);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
        //--update unread notification list
        intent = new Intent(NotificationAction.UPDATE_NOTIFY.key);
        // UPDATE_NOTIFY carries no extras; its action alone tells listeners to reload the unread
        // notification list.
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

        // When the sender id equals AppState.currentUserId, the conversation keyed by
        // receiverId is refreshed instead of the one keyed by senderId. message.direction is
        // passed through as the chatType extra.
        if(message.senderId==AppState.currentUserId) {
            sendConversationUpdate(message.receiverId,message.direction);
        } else {
            sendConversationUpdate(message.senderId,message.direction);
        }

        // The system notification is shown only while AppState.chatScreenVisible is false.
        if(!AppState.chatScreenVisible) {
            NotificationHelper.showMessageNotification(AppState.appContext, message);
        }
    }
    /**
     * Follows the same steps as sendIncomingMessage, except that the system notification also
     * depends on the sound argument.
     */
    public static void sendIncomingMessageIf(IMMessage message,boolean sound) {
        Intent intent = new Intent (NotificationAction.MESSAGE_INCOME.key);
        intent.putExtra("im_message", message);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
        //--update unread notification list
        intent = new Intent(NotificationAction.UPDATE_NOTIFY.key);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

        if(message.senderId==AppState.currentUserId) {
            sendConversationUpdate(message.receiverId,message.direction);
        } else {
            sendConversationUpdate(message.senderId,message.direction);
        }

        // Both conditions must hold. For example, with chatScreenVisible false and sound false,
        // the broadcasts still go out but no notification is shown.
        if(!AppState.chatScreenVisible && sound ) {
            NotificationHelper.showMessageNotification(AppState.appContext, message);
        }
    }
    /**
     * Leaves out the UPDATE_NOTIFY broadcast and the system notification, so only the message
     * broadcast and the conversation refresh are sent.
     */
    public static void sendIncomingMessageQuiet(IMMessage message) {
        Intent intent = new Intent (NotificationAction.MESSAGE_INCOME.key);
        intent.putExtra("im_message", message);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);

        if(message.senderId==AppState.currentUserId) {
            sendConversationUpdate(message.receiverId,message.direction);
        } else {
            sendConversationUpdate(message.senderId,message.direction);
        }
    }
    /**
     * Reports a failure on the MESSAGE_SENT action with result_code fixed at -4 and state fixed at
     * -3. No message extra is attached, so a receiver reading "message" gets null.
     */
    public static void sendMessageFailed(int messageId, int userId) {
        Intent intent = new Intent (NotificationAction.MESSAGE_SENT.key);
        intent.putExtra("result_code", -4);
        intent.putExtra("message_id", messageId);
        intent.putExtra("userId", userId);
        intent.putExtra("state", -3);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Sends the caller's values unchanged on MESSAGE_SENT, the same action and keys that
     * sendMessageFailed uses. Receivers tell success from failure only by result_code and state.
     */
    public static void sendMessageSent(int resultCode, int messageId,
                                       int userId, int state, IMMessage message) {
        Intent intent = new Intent (NotificationAction.MESSAGE_SENT.key);
        intent.putExtra("result_code", resultCode);
        intent.putExtra("message_id", messageId);
        intent.putExtra("userId", userId);
        intent.putExtra("state", state);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }

    /**
     * Identifies the delivered message by the message_id and userId pair, the same keys the
     * MESSAGE_SENT broadcasts use.
     */
    public static void sendMessageDelivered(int messageId, int userId) {
        Intent intent = new Intent (NotificationAction.MESSAGE_DELIVER.key);
        intent.putExtra("message_id", messageId);
        intent.putExtra("userId", userId);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }

    /**
     * The result goes under the short key "r", as in sendAuthenticate, and not under result_code
     * as in most other result broadcasts here.
     */
    public static void sendRegisterResult(int result) {
        Intent intent = new Intent (NotificationAction.REGISTER.key);
        intent.putExtra("r", result);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Passes the update outcome under result_code and attaches no user data.
     */
    public static void sendUserInfoUpdateResult(int r) {
        Intent intent = new Intent (NotificationAction.UPDATE_USER_INFO.key);
        intent.putExtra("result_code", r);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Has no extras; the CONNECTED action alone carries the event.
     */
    public static void sendConnected() {
        Intent intent = new Intent (NotificationAction.CONNECTED.key);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Has no extras, like sendConnected; listeners act only on the action.
     */
    public static void sendDisconnected() {
        Intent intent = new Intent (NotificationAction.DICONNECTED.key);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Reports a found user by id and full name; a failed search goes out on a different action
     * through sendSearchFriendFailed.
     */
    public static void sendSearchFriendDone(int userId, String fullname) {
        Intent intent = new Intent (NotificationAction.SEARCH_FRIEND_DONE.key);
        intent.putExtra("userId", userId);
        intent.putExtra("fullname", fullname);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Carries only the result code, with no user fields, so receivers learn only why the search
     * failed.
     */
    public static void sendSearchFriendFailed(int resultCode) {
        Intent intent = new Intent (NotificationAction.SEARCH_FRIEND_FAIL.key);
        intent.putExtra("result_code", resultCode);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * The contact and the purpose value go out together, so listeners on GET_USER_INFO get both in
     * one Intent.
     */
    public static void sendGetUserInfo(AzContact contact, int purpose) {
        Intent intent = new Intent (NotificationAction.GET_USER_INFO.key);
        intent.putExtra("contact", contact);
        intent.putExtra("purpose", purpose);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    public static void sendStickerList(List<StickerSet> stickers) {
        Intent intent = new Intent (NotificationAction.LIST_STICKER.key);
        // The cast needs the caller's list to be an ArrayList at runtime. Any other List
        // implementation, such as one from Arrays.asList, throws ClassCastException here before
        // anything is sent.
        intent.putParcelableArrayListExtra("list_sticker", (ArrayList<StickerSet>) stickers);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Each of the eight flags is stored as a boolean extra under a key that matches its parameter
     * name, so a receiver reads them back with getBooleanExtra and those exact names.
     */
    public static void sendPushSettings(boolean pushNotiWall, boolean pushNotiComment,
                                        boolean pushNotiLike, boolean pushNotiCommentWall, boolean pushNotiFriendRequest,
                                        boolean pushNotiFriendAccepted, boolean pushNotiFriendRejected, boolean pushNotiCommentAfterMe) {
        Intent intent = new Intent (NotificationAction.GET_PUSH_SETTING.key);
        intent.putExtra("pushNotiWall", pushNotiWall);
        intent.putExtra("pushNotiComment", pushNotiComment);
        intent.putExtra("pushNotiLike", pushNotiLike);
        intent.putExtra("pushNotiCommentWall", pushNotiCommentWall);
        intent.putExtra("pushNotiFriendRequest", pushNotiFriendRequest);
        intent.putExtra("pushNotiFriendAccepted", pushNotiFriendAccepted);
        intent.putExtra("pushNotiFriendRejected", pushNotiFriendRejected);
        intent.putExtra("pushNotiCommentAfterMe", pushNotiCommentAfterMe);

        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    public static void sendChangePrivacyResult(int resultCode) {
        Intent intent = new Intent (NotificationAction.CHANGE_PRIVACY.key);
        intent.putExtra("result_code", resultCode);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }

    /**
     * Every incoming-message method and sendMakeCallDone use this to refresh one conversation. The
     * other party's id goes under chatId, and the chatType extra is whatever value the caller
     * passes.
     */
    public static void sendConversationUpdate(int contactId,int chatType) {
        Intent intent = new Intent(NotificationAction.UPDATE_CONVERSATION.key);
        intent.putExtra("chatId",contactId);
        intent.putExtra("chatType", chatType);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }

    /**
     * Identifies the cancelled message with the same message_id and userId keys used by the sent
     * and delivered broadcasts.
     */
    public static void sendCancelMessage(int messageId, int userId) {
        Intent intent = new Intent(NotificationAction.CANCEL_MESSAGE.key);
        intent.putExtra("message_id", messageId);
        intent.putExtra("userId", userId);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * One-to-one typing carries only the typing user's id; group typing uses its own action in
     * sendGroupTyping.
     */
    public static void sendTyping(int userId) {
        Intent intent = new Intent(NotificationAction.TYPING.key);
        intent.putExtra("userId", userId);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Both ids are sent, so a receiver can show who is typing in which group.
     */
    public static void sendGroupTyping(int groupId, int typingUserId) {
        Intent intent = new Intent(NotificationAction.GROUP_TYPING.key);
        intent.putExtra("userId", typingUserId);
        intent.putExtra("groupId", groupId);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Sets sendDelete to false explicitly, which lets receivers tell this call apart from
     * sendDeleteMessage on the same DELETE_MESSAGE action.
     */
    public static void sendDeleteMessageNoSend(int msgId) {
        Intent intent = new Intent(NotificationAction.DELETE_MESSAGE.key);
        intent.putExtra("msgId", msgId);
        intent.putExtra("sendDelete", false);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Leaves out the sendDelete extra, so a receiver reading it gets whatever default it passes to
     * getBooleanExtra.
     */
    public static void sendDeleteMessage(int msgId) {
        Intent intent = new Intent(NotificationAction.DELETE_MESSAGE.key);
        intent.putExtra("msgId", msgId);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    public static void sendDownloadComplete(int roomId, int messageId) {
        Intent intent = new Intent(NotificationAction.DOWNLOAD_COMPLETE.key);
        intent.putExtra("msgId", roomId);
        intent.putExtra("downloaded", messageId);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * The messageId argument is stored under the callId key, next to the new status.
     */
    public static void sendCallStatus(int messageId, int newStatus) {
        Intent intent = new Intent(NotificationAction.CHANGE_CALL_STATUS.key);
        intent.putExtra("callId", messageId);
        intent.putExtra("status", newStatus);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Shares CHANGE_CALL_STATUS with sendCallStatus. The timer value goes in the callId extra,
     * status is fixed at 200, and isTimer is true, so receivers can tell a tick from a real status
     * change only by the isTimer flag.
     */
    public static void sendCallTimerTick(int timer) {
        Intent intent = new Intent(NotificationAction.CHANGE_CALL_STATUS.key);
        intent.putExtra("callId", timer);
        intent.putExtra("status", 200);
        intent.putExtra("isTimer", true);
        LocalBroadcastManager.getInstance(
                AppState.appContext).sendBroadcast(intent);
    }

    /**
     * Sends the same three broadcasts as sendIncomingMessage, including UPDATE_NOTIFY, but never
     * shows a system notification, whatever chatScreenVisible holds.
     */
    public static void sendIncomingMessageNoAlert(IMMessage message) {
        Intent intent = new Intent(NotificationAction.MESSAGE_INCOME.key);
        intent.putExtra("im_message", message);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
        intent = new Intent(NotificationAction.UPDATE_NOTIFY.key);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
        if(message.senderId==AppState.currentUserId) {
            sendConversationUpdate(message.receiverId, message.direction);
        } else {
            sendConversationUpdate(message.senderId,message.direction);
        }
    }

    /**
     * Unlike the message methods, this refreshes the conversation first and sends DONE_MAKE_CALL
     * with the message afterwards. Local broadcasts here run through sendBroadcast, which queues
     * delivery, so this order is the order in which they are queued.
     */
    public static void sendMakeCallDone(IMMessage message) {
        if(message.senderId==AppState.currentUserId) {
            sendConversationUpdate(message.receiverId,message.direction);
        } else {
            sendConversationUpdate(message.senderId,message.direction);
        }
        Intent intent = new Intent(NotificationAction.DONE_MAKE_CALL.key);
        intent.putExtra("im_message", message);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * The contacts go out as a parcelable array list, so receivers read them with
     * getParcelableArrayListExtra under the key "contacts".
     */
    public static void sendUserIdsByNameList(ArrayList<AzContact> contactList) {
        Intent intent = new Intent (NotificationAction.LIST_USER_ID_BY_USER_NAME.key);
        intent.putParcelableArrayListExtra("contacts",contactList);
        // Only purpose 4 lookups are broadcast here.
        intent.putExtra("purpose", 4);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }

    /**
     * The done value travels with each page, so listeners can see from it whether more friend
     * pages follow.
     */
    public static void sendFriendListPage(ArrayList<AzContact> contactList, int done) {
        Intent intent = new Intent (NotificationAction.GET_LIST_FRIEND_PAGE.key);
        intent.putParcelableArrayListExtra("contacts",contactList);
        intent.putExtra("done",done);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Uses the same extras as sendFriendListPage on a separate action, so search results and the
     * plain friend list reach different listeners.
     */
    public static void sendSearchFriendListPage(ArrayList<AzContact> contactList, int done) {
        Intent intent = new Intent (NotificationAction.SEARCH_LIST_FRIEND_PAGE.key);
        intent.putParcelableArrayListExtra("contacts",contactList);
        intent.putExtra("done",done);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }

    /**
     * The authentication result goes under "r", like the register result.
     */
    public static void sendAuthenticate(int result) {
        Intent intent = new Intent(NotificationAction.AUTHENDICATE.key);
        intent.putExtra("r", result);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }

    /**
     * Has no extras; listeners on APP_STATUS react to the action alone.
     */
    public static void sendAppStatus() {
        Intent intent = new Intent(NotificationAction.APP_STATUS.key);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

    }

    /**
     * The ArrayList goes through the Serializable overload of putExtra, so receivers must read it
     * with getSerializableExtra and not getParcelableArrayListExtra.
     */
    public static void sendConversationList(int done,ArrayList<Conversation> conversationList) {
        Intent intent = new Intent(NotificationAction.GET_LIST_CONVERSATION.key);
        intent.putExtra("conversations", conversationList);
        intent.putExtra("done",done);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

    }
    /**
     * Both message lists are stored through the Serializable overload, like the conversation list.
     * Note the key spellings "conversationId" for chatId and "unReadMessages" with a capital R,
     * which receivers must match exactly. maxCreated is a long extra, while done, page and
     * readUnread are int extras.
     */
    public static void sendMessagePage(int chatId, ArrayList<IMMessage> messages,
                                       ArrayList<IMMessage> unreadMessages, long maxCreated,  int done, int page, int readUnread) {
        Intent intent = new Intent(NotificationAction.UPDATE_ONE_PAGE_MESSAGE.key);
        intent.putExtra("conversationId", chatId);
        intent.putExtra("messages", messages);
        intent.putExtra("unReadMessages", unreadMessages);
        intent.putExtra("maxCreated", maxCreated);
        intent.putExtra("done",done);
        intent.putExtra("page",page);
        intent.putExtra("readUnread",readUnread);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Sends one page of files with no done flag. sendFileListByPage adds the done flag on a
     * different action.
     */
    public static void sendFilePage(ArrayList<IMFile> files) {
        Intent intent = new Intent(NotificationAction.UPDATE_ONE_PAGE_FILE.key);
        intent.putExtra("files", files);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * The files list is stored as Serializable, and done is an int extra, as in the other paged
     * broadcasts.
     */
    public static void sendFileListByPage(ArrayList<IMFile> files, int done) {
        Intent intent = new Intent(NotificationAction.GET_FILE_BY_PAGE.key);
        intent.putExtra("files", files);
        intent.putExtra("done",done);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Shares the UPDATE_CONVERSATION action with sendConversationUpdate, but puts the id under
     * userId instead of chatId and adds isDelete true. Receivers must check isDelete to know which
     * key holds the id.
     */
    public static void sendConversationDeleted(int userId, int chatType) {
        Intent intent = new Intent(NotificationAction.UPDATE_CONVERSATION.key);
        intent.putExtra("userId",userId);
        intent.putExtra("chatType", chatType);
        intent.putExtra("isDelete", true);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }

    /**
     * Sends the whole message under the key "message" on ADD_NEW_FILE, so listeners get the file
     * details from the message object.
     */
    public static void sendNewFile(IMMessage message) {
        Intent intent = new Intent(NotificationAction.ADD_NEW_FILE.key);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * The id goes under chatId, while r, addOrRemove and type are sent as given. The action
     * constant is used under its own spelling.
     */
    public static void sendFavoriteRefresh(int r,int id, int addOrRemove,int type) {
        Intent intent = new Intent(NotificationAction.REFESH_FAVORITE.key);
        intent.putExtra("chatId",id);
        intent.putExtra("addOrRemove", addOrRemove);
        intent.putExtra("type",type);
        intent.putExtra("r",r);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * The result r is always 0 here, so this method only ever reports a successful creation along
     * with the new id.
     */
    public static void sendBroadcastCreated(int broadcastId) {
        Intent intent = new Intent(NotificationAction.CREATE_BROADCAST.key);
        intent.putExtra("broadcast_id",broadcastId);
        intent.putExtra("r",0);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Has no extras; listeners on BROADCAST_LIST reload the list themselves.
     */
    public static void sendBroadcastList() {
        Intent intent = new Intent(NotificationAction.BROADCAST_LIST.key);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Sends the result, the broadcast id and the new name together, so a listener can update the
     * shown name without a separate lookup.
     */
    public static void sendBroadcastInfoEdited(int r,int broadcastId, String name) {
        Intent intent = new Intent(NotificationAction.EDIT_INFO_BROADCAST.key);
        intent.putExtra("r",r);
        intent.putExtra("broadcast_id",broadcastId);
        intent.putExtra("name",name);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Builds the same action and extras as sendMessageSent, including the message object, with the
     * arguments in the same order.
     */
    public static void sendMessageSentWithMessage(int resultCode, int messageId, int userId, int state, IMMessage message) {
        Intent intent = new Intent (NotificationAction.MESSAGE_SENT.key);
        intent.putExtra("result_code", resultCode);
        intent.putExtra("message_id", messageId);
        intent.putExtra("userId", userId);
        intent.putExtra("state", state);
        intent.putExtra("message",message);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    public static void sendBroadcastMemberRemoved(int r) {
        Intent intent = new Intent(NotificationAction.REMOVE_MEMBER_BROADCAST.key);
        intent.putExtra("groupId",r);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Carries only the result under "r" and no broadcast id.
     */
    public static void sendBroadcastMemberAdded(int r) {
        Intent intent = new Intent(NotificationAction.ADD_MEMBER_BROADCAST.key);
        intent.putExtra("r",r);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * Sends the result and the id of the deleted broadcast, keyed as in sendBroadcastCreated and
     * sendBroadcastInfoEdited.
     */
    public static void sendBroadcastDeleted(int r, int broadcastId) {
        Intent intent = new Intent(NotificationAction.DELETE_BROADCAST.key);
        intent.putExtra("r",r);
        intent.putExtra("broadcast_id",broadcastId);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
    /**
     * The headset state is a single boolean under "plugged"; listeners read it with
     * getBooleanExtra.
     */
    public  static void sendHeadsetState(boolean isPlugged) {
        Intent intent = new Intent(NotificationAction.HEADSET.key);
        intent.putExtra("plugged",isPlugged);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
    }
}
