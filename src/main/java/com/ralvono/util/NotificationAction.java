/*
 * Defines named events, each tied to a dotted string key exposed through the public key field. The
 * constructor only stores the key. Nothing in the enum looks a constant up by its key, so code
 * that matches keys must compare against key itself. Keys share a common first segment, and many
 * of the early ones also carry a notify segment.
 */
package com.ralvono.util;

/**
 * Because these are enum constants, ordinal() and compareTo follow the declaration order, so
 * inserting a constant in the middle shifts the ordinal of every constant after it. Appending
 * before GET_FILE_BY_PAGE, and moving its semicolon, leaves existing ordinals unchanged.
 */
public enum NotificationAction {
    /**
     * The first block covers login, friend, area and room loading, presence, and the message send,
     * deliver and seen states for both direct and room messages. Each of these keys has the notify
     * segment.
     */
    LOGIN_SUCESS("azstack.notify.login.success"),
    LOGIN_FAIL("azstack.notify.login.fail"),
    LOAD_FRIEND("azstack.notify.load.friend"),
    LOAD_AREA("azstack.notify.load.area"),
    LOAD_ROOM("azstack.notify.load.room"),
    LOAD_ROOM_CONTACT("azstack.notify.load.room.friend"),
    JOIN_ROOM_RESPONE("azstack.notify.room.join.respone"),
    JOIN_ROOM("azstack.notify.room.join"),
    LEAVE_ROOM("azstack.notify.room.leave"),
    FRIEND_LEAVE_ROOM("azstack.notify.room.friend.leave"),
    PRESENCE("azstack.notify.presence"),
    MESSAGE_INCOME("azstack.notify.message.income"),
    MESSAGE_SENT("azstack.notify.message.sent"),
    MESSAGE_DELIVER("azstack.notify.message.deliver"),
    MESSAGE_SEEN("azstack.notify.message.seen"),
    MESSAGE_ROOM_INCOME("azstack.notify.message.room.income"),
    MESSAGE_ROOM_SENT("azstack.notify.message.room.sent"),
    MESSAGE_ROOM_DELIVER("azstack.notify.message.room.deliver"),
    /**
     * From this constant on, keys no longer always include the notify segment. For example,
     * UPDATE_CONTACT uses contact.update instead.
     */
    UPDATE_CONTACT("azstack.contact.update"),
    UPDATE_CONVERSATION("azstack.conversation.update"),
    UPDATE_NOTIFY("azstack.notify.update"),
    UN_REGISTER_GCM("azstack.gcm.unregister"),
    LOG_OUT("azstack.notify.logout"),
    OTHER_LOGIN("azstack.notify.login.other"),

    /**
     * Feed, comment, signup captcha, like and profile events. Most of these keys follow the notify
     * prefix with the subject and then the action or done state.
     */
    LOAD_FEED_DONE("azstack.notify.feed.load"),
    TAB_CHANGE("azstack.notify.tab.change"),
    CONNECT_SERVER_FAIL("azstack.notify.connect.server.fail"),
    DONE_LOAD_COMMENT("azstack.notify.load.comment.done"),
    COMMENT_SUCCESS("azstack.notify.comment.success"),
    DELETE_COMMENT_SUCCESS("azstack.notify.comment.delete.success"),
    GET_CAPTCHA("azstack.notify.signup.get.captcha"),
    IGNORE_CAPTCHA("azstack.notify.signup.ignore.captcha"),
    REGISTER("azstack.notify.signup"),
    LIKE_SUCCESS("azstack.notify.like.success"),
    DONE_LOAD_LIKE("azstack.notify.load.like.done"),
    UPDATE_USER_INFO("azstack.notify.update.userinfo"),
    CHANGE_AVATAR("azstack.notify.avatar.change"),
    CHANGE_PASSWORD("azstack.notify.password.change"),
    RELOAD_FEED("azstack.notify.feed.reload"),

    /**
     * Call status, nearby users and connection state. CONNECTED and DICONNECTED have separate
     * keys, so a listener that needs both states must match both keys.
     */
    CHANGE_CALL_STATUS("azstack.notify.call.change.status"),
    DONE_GET_NEARBY_USERS("azstack.notify.nearby.done.get"),
    CONNECTED("azstack.notify.connect.success"),
    DICONNECTED("azstack.notify.diconnect"),

    WRITE_POST("azstack.notify.post.write"),
    DONE_POST_MEDIA("azstack.notify.post.media.done"),
    RINGTONE("azstack.notify.ringtone"),

    /**
     * DONE_MAKE_CALL uses the key call.done, which has no notify segment, unlike
     * CHANGE_CALL_STATUS above.
     */
    DONE_MAKE_CALL("azstack.call.done"),

    /**
     * Each friend search or add request has a DONE constant and a FAIL constant with separate
     * keys, so a listener must handle both to learn the outcome.
     */
    SEARCH_FRIEND_DONE("azstack.search.friend.done"),
    MAKE_FRIEND_DONE("azstack.make.friend.done"),
    SEARCH_FRIEND_FAIL("azstack.search.friend.fail"),
    MAKE_FRIEND_FAIL("azstack.make.friend.fail"),

    LOAD_FRIEND_REQUEST("azstack.friend.request.load"),
    UNFRIEND("azstack.friend.unfriend"),
    MAKE_FRIEND_RESPONSE("azstack.friend.make.response"),

    /**
     * User blocking, notification counts, post deletion and reporting, and wifi friend presence
     * events. Each key has the subject first and then the action.
     */
    BLOCK_USER("azstack.user.block"),
    UN_BLOCK_USER("azstack.user.unblock"),
    VIEW_BLOCK_USER("azstack.user.viewblock"),
    LIST_BLOCK_USER("azstack.user.listblock"),
    GET_NOTIFICATION("azstack.notification.get"),
    GET_USER_INFO("azstack.user.info.get"),
    GET_NUMBER_NOTIFICATION("azstack.user.notification.number.get"),
    CLEAR_LOCATION("azstack.user.location.clear"),
    DELETE_POST("azstack.post.delete"),
    REPORT_POST("azstack.post.report"),
    WIFI_FRIEND("azstack.wifi.friend"),
    WIFI_FRIEND_LEAVE("azstack.wifi.friend.leave"),
    WIFI_FRIEND_JOIN("azstack.wifi.friend.join"),

    /**
     * Sticker, category, offline room, music and ringtone load or change events. Several of these
     * keys end in done to mark completion.
     */
    DELETE_COMMENT("azstack.comment.delete"),
    POST_COMMENT("azstack.comment.post"),

    LIST_STICKER("azstack.sticker.list"),
    DONE_LOAD_STICKER("azstack.sticker.load.done"),
    DONE_LOAD_CATEGORIES("azstack.categories.load.done"),

    DONE_LOAD_OFFLINE_ROOM("azstack.room.offline.load.done"),
    DONE_LOAD_OFFLINE_ROOM_FRIEND("azstack.room.friend.offline.load.done"),
    LEAVE_OFFLINE_ALL("azstack.room.offline.leave.all"),
    LOAD_VIEW_FRIEND("azstack.friend.view.load"),
    DONE_LOAD_MUSIC("azstack.music.load.done"),
    DONE_ADD_RINGTONE("azstack.ringtone.add.done"),
    LOAD_NEW_FEEDS("azstack.notify.feed.new.load"),
    ACTION_FINISH("azstack.action.finish"),

    DONE_LOAD_MY_RINGTONE("azstack.ringtone.load.done"),
    LOAD_FEED_DETAIL_DONE("azstack.notify.feed.detail.load"),
    DONE_DELETE_STICKER("azstack.sticker.delete.done"),
    DONE_ADD_BG_MUSIC("azstack.music.bg.add.done"),

    /**
     * Settings, privacy, signature, scheduled message and friend suggestion events. Some similar
     * names still have distinct keys: SUGGEST_FRIEND uses friend.suggest, while FRIEND_SUGGESTION
     * uses friend.suggestion.
     */
    DONE_REMOVE_RINGTONE("azstack.ringtone.remove.done"),
    GET_PUSH_SETTING("azstack.setting.push"),
    CHANGE_PRIVACY("azstack.privacy.change"),
    GET_SIGNATURE("azstack.signature.get"),
    GET_SCHEDULE_MESSAGE("azstack.schedule.message.get"),
    ADD_SCHEDULE_MESSAGE("azstack.schedule.message.add"),
    DELETE_SCHEDULE_MESSAGE("azstack.schedule.message.delete"),
    SUGGEST_FRIEND("azstack.friend.suggest"),
    CANCEL_MESSAGE("azstack.message.cancel"),
    GET_PRIVATE_SIGNATURE("azstack.signature.private.get"),
    SET_PRIVATE_SIGNATURE("azstack.signature.private.set"),
    LOGIN_OTHER_DEVICE("azstack.login.otherdevice"),
    FRIEND_SUGGESTION("azstack.friend.suggestion"),
    UNREGISTER_SERVER("azstack.unregister.server"),
    UPDATE_CON_READ("azstack.conversation.read"),
    UPDATE_INFO("azstack.info.update"),
    CHANGE_CONVERSATION("azstack.conversation.change"),
    DELETE_CONVERSATION("azstack.conversation.delete"),
    UPDATE_PHONE_NUMBER("azstack.phone.update"),
    NEW_FRIEND("azstack.friend.new"),
    CHECK_PASSWORD("azstack.password.check"),
    CREATE_PASSWORD("azstack.password.create"),
    UPDATE_NEW_FRIEND("azstack.friend.new.update"),
    CLEAR_FB("azstack.fb.clear"),
    LOGINED_FB("azstack.fb.logined"),
    /**
     * Typing and chat group events. These keys mostly join words into one segment, as in
     * grouptyping or chatgroupnotify, instead of separating them with dots.
     */
    TYPING("azstack.new.typing"),
    GROUP_TYPING("azstack.new.grouptyping"),
    MAKE_NEW_GROUP("azstack.make.newgroup"),
    MAKE_EXIST_GROUP("azstack.make.existgroup"),
    MAKE_CHAT_GROUP_NOTIFICATION("azstack.make.groupnotify"),
    HAVE_MESSAGE_CHAT_GROUP("azstack.have.message.chatgroup"),
    MESSAGE_GROUP_DELIVER("azstack.notify.messagegroup.deliver"),
    INVITE_CHAT_GROUP("azstack.invite.chatgroup"),
    INVITE_CHAT_GROUP_NOTIFY("azstack.invite.chatgroupnotify"),
    GROUP_INFO("azstack.groupinfo"),
    LEAVE_CHAT_GROUP("azstack.leave.chatgroup"),
    GROUP_LIST("azstack.grouplist"),
    CHAT_GROUP_RENAME("azstack.rename.group"),
    CHAT_GROUP_RENAME_NOTIFICATION("azstack.rename.group.notification"),
    /**
     * This key breaks the lowercase dotted pattern and uses one camel-case segment, so it must be
     * matched exactly as written.
     */
    RECEIVER_UP_DOWN_LOAD_FILE("azstack.notifyReceverUpDownLoadFileFromServer"),
    DELETE_MESSAGE("azstack.delete.message"),
    DOWNLOAD_COMPLETE("azstack.download.complete"),
    LIST_USER_ID_BY_USER_NAME("azstack.userid.by.username"),
    SHOW_KEYBOARD("azstack.show.keyboard"),
    /**
     * Callout, authentication, conversation paging, room membership and broadcast list events.
     */
    CALLOUT_USER_SIP_REPLY("azstack.callout.usersip.reply"),
    CALLOUT_USER_ANSWER("azstack.callout.user.answer"),
    CALLOUT_END_CALL("azstack.callout.endcall"),
    CALL_OUT_BALANCE_FREE("azstack.callout.balance.free"),
    AUTHENDICATE("azstack.authendicate"),
    GET_LIST_CONVERSATION("azstack.get.conversation"),
    APP_STATUS("azstack.app.status"),
    GET_READ_MESSAGE_COMPLETE("azstack.get.getreadmessage"),
    GET_UNREAD_MESSAGE_COMPLETE("azstack.get.getunreadmessage"),
    ADD_NEW_FILE("azstack.add.new.file"),
    REFESH_FAVORITE("azstack.refesh.favorite"),
    GET_LIST_FRIEND_PAGE("azstack.get.list.page"),
    SEARCH_LIST_FRIEND_PAGE("azstack.search.list.page"),
    UPDATE_ONE_PAGE_MESSAGE("azstack.update.page.message"),
    UPDATE_ONE_PAGE_FILE("azstack.update.page.file"),
    LEAVE_ROOM_RESPONSE("azstack.leave.room.response"),
    JOIN_ROOM_INFO("azstack.join.room.info"),
    HAVE_MESSAGE_ROOM("azstack.have.message.room"),
    UPDATE_MEMBER_ROOM("azstack.update.member.room"),
    CREATE_BROADCAST("azstack.create.broadcast"),
    BROADCAST_LIST("azstack.broadcast.list"),
    EDIT_INFO_BROADCAST("azstack.edit.info.broadcast"),
    REMOVE_MEMBER_BROADCAST("azstack.remove.member.broadcast"),
    ADD_MEMBER_BROADCAST("azstack.add.member.broadcast"),
    DELETE_BROADCAST("azstack.delete.broadcast"),
    JOIN_GROUP("azstack.join.group"),
    HEADSET("azstack.headset"),
    /**
     * The semicolon after the last constant ends the constant list. A new constant goes before it,
     * with this comma and semicolon moved accordingly.
     */
    GET_FILE_BY_PAGE("azstack.file.get.page");


    /**
     * Set once per constant by the constructor. It is the string that code outside the enum
     * compares against.
     */
    public String key;

    NotificationAction(String k) {
        key = k;
    }

}
