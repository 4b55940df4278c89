package com.ralvono.view;

/**
 * The library's regular text font: FONT_PATH is its file in the app's assets, which
 * AzTextChatTo and AzTextChatSend load.
 */
public final class CusTextViewRegular {
	public static final String FONT_PATH = "fonts/Roboto-Regular.ttf";
}
