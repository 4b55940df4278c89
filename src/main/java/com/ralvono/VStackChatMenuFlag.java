/*
 * Integer codes for entries of the chat menu, split into private-chat and group-chat flags.
 * VStackUIOptions.enableChatMenu stores an array of these codes, and its default array holds only
 * FLAG_SHOW_VIDEO_CALL_PRIVATE_CHAT.
 */
package com.ralvono;

public class VStackChatMenuFlag {

    public static final int FLAG_SHOW_VIEW_INFO_PRIVATE_CHAT = 1;
    public static final int FLAG_HIDE_CALL_PRIVATE_CHAT = 2;
    public static final int FLAG_SHOW_CHANGE_BACKGROUND_PRIVATE_CHAT = 3;
    public static final int FLAG_SHOW_ON_OFF_NOTIFICATION_PRIVATE_CHAT = 4;
    public static final int FLAG_SHOW_FAVORITE_PRIVATE_CHAT = 5;
    public static final int FLAG_SHOW_CHANGE_BACKGROUND_GROUP_CHAT = 7;
    public static final int FLAG_SHOW_ON_OFF_NOTIFICATION_GROUP_CHAT = 8;
    public static final int FLAG_SHOW_FAVORITE_GROUP_CHAT = 9;
    public static final int FLAG_SHOW_VIDEO_CALL_PRIVATE_CHAT = 10;
}
