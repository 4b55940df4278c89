package com.ralvono.listener;

import android.app.Activity;

/**
 * Told when the user leaves a chat screen with its back button.
 */
public interface VStackChatBackListener {
	void onChatBackClick(Activity activity);
}
