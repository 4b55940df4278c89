/*
 * Holds the chat UI's look (header, icon and text colors, bubble colors, text size and icons) plus
 * the chat menu flags, as one process-wide instance. getInstance builds it once and loads each
 * value from preferences, falling back to a built-in default. Each setter writes the preference
 * first and then the cached field, so a later launch starts from the last value set. The menu
 * flags live only in memory and return to their default on a new instance.
 */
package com.ralvono;

import android.content.Context;
import android.graphics.Color;

import com.ralvono.util.AppState;
import com.ralvono.util.PreferenceUtil;

public class VStackUIOptions {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static VStackUIOptions azUI;

    /**
     * Defaults used by initialize when a key has never been stored, given as Android color ints.
     */
    private static final int COLOR_HEADER_DEFAUL = -13264676;
    private static final int COLOR_TEXT_DEFAUL = -13619152;
    private static final int COLOR_BUBBLE_SENT_DEFAULT = -1641526;
    private static final int COLOR_BUBBLE_TO_DEFAULT = -1381654;

    private int notificationIcon;
    private int colorHeader;
    private int textChatSize;
    private int textChatSendColor;
    private int textChatToColor;
    private int bubbleSentColor;
    private int bubbleToColor;
    private int iconColor;
    private int chatInfoIcon;
    private int chatCallIcon;
    /**
     * Not persisted; replaced only by enableChatMenu.
     */
    private int[] chatMenuFlags = new int[]{VStackChatMenuFlag.FLAG_SHOW_VIDEO_CALL_PRIVATE_CHAT};

    public int getHeaderColor() {
        return colorHeader;
    }

    /**
     * Every setter in this class follows the same order: store the value under its azui_ key, then
     * update the cached field read by the getter.
     */
    public void setHeaderColor(int color) {
        PreferenceUtil.putInt("azui_color_header", color);
        colorHeader = color;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int color) {
        PreferenceUtil.putInt("azui_icon_color", color);
        iconColor = color;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public void setNotificationIcon(int icon) {
        PreferenceUtil.putInt("azui_notification_icon", icon);
        notificationIcon = icon;
    }

    public int getTextChatSize() {
        return textChatSize;
    }

    public void setTextChatSize(int size) {
        PreferenceUtil.putInt("azui_text_chat_size", size);
        textChatSize = size;
    }

    public int getTextChatSendColor() {
        return textChatSendColor;
    }

    public void setTextChatSendColor(int color) {
        PreferenceUtil.putInt("azui_text_chat_send_color", color);
        textChatSendColor = color;
    }

    public int getTextChatToColor() {
        return textChatToColor;
    }

    public void setTextChatToColor(int color) {
        PreferenceUtil.putInt("azui_text_chat_to_color", color);
        textChatToColor = color;
    }

    public int getBubbleSentColor() {
        return bubbleSentColor;
    }

    public void setBubbleSentColor(int color) {
        PreferenceUtil.putInt("azui_bubble_sent_color", color);
        bubbleSentColor = color;
    }

    public int getBubbleToColor() {
        return bubbleToColor;
    }

    public void setBubbleToColor(int color) {
        PreferenceUtil.putInt("azui_bubble_to_color", color);
        bubbleToColor = color;
    }

    public int getChatInfoIcon() {
        return chatInfoIcon;
    }

    public void setChatInfoIcon(int icon) {
        PreferenceUtil.putInt("azui_chat_info_icon", icon);
        chatInfoIcon = icon;
    }

    public int getChatCallIcon() {
        return chatCallIcon;
    }

    public void setChatCallIcon(int icon) {
        PreferenceUtil.putInt("azui_chat_call_icon", icon);
        chatCallIcon = icon;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through
     * getChatMenuFlags; nothing is written to preferences.
     */
    public void enableChatMenu(int[] flags) {
        chatMenuFlags = flags;
    }

    public int[] getChatMenuFlags() {
        return chatMenuFlags;
    }

    /**
     * Private Constructor
     */
    private VStackUIOptions(Context context) {
        initialize(context);
    }

    /**
     * Initialize VStackUIOptions from the stored preferences
     */
    private void initialize(Context context) {
        // Opens the private preference file into the shared AppState.prefs only when nothing has
        // set it yet, before the reads below.
        if (AppState.prefs == null) {
            AppState.prefs = context.getSharedPreferences("com.azstack.preference", Context.MODE_PRIVATE);
        }

        colorHeader = PreferenceUtil.getInt("azui_color_header", COLOR_HEADER_DEFAUL);
        iconColor = PreferenceUtil.getInt("azui_icon_color", Color.WHITE);
        // Icon defaults are drawable resource ids from this package; a stored id is read back as a
        // plain int.
        notificationIcon = PreferenceUtil.getInt("azui_notification_icon", R.drawable.azstack_notify_icon);
        textChatSize = PreferenceUtil.getInt("azui_text_chat_size", 16);
        textChatSendColor = PreferenceUtil.getInt("azui_text_chat_send_color", COLOR_TEXT_DEFAUL);
        textChatToColor = PreferenceUtil.getInt("azui_text_chat_to_color", COLOR_TEXT_DEFAUL);
        bubbleSentColor = PreferenceUtil.getInt("azui_bubble_sent_color", COLOR_BUBBLE_SENT_DEFAULT);
        bubbleToColor = PreferenceUtil.getInt("azui_bubble_to_color", COLOR_BUBBLE_TO_DEFAULT);

        chatInfoIcon = PreferenceUtil.getInt("azui_chat_info_icon", R.drawable.azstack_ic_menu_info);
        chatCallIcon = PreferenceUtil.getInt("azui_chat_call_icon", R.drawable.azstack_ic_menu_call_white);
    }

    /**
     * get Instance
     */
    public static VStackUIOptions getInstance(Context context) {
        // The context is used only on the first call; later calls return the same instance
        // whatever context they pass.
        if (azUI == null) {
            azUI = new VStackUIOptions(context);
        }

        return azUI;
    }
}
