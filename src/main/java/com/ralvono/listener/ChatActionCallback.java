package com.ralvono.listener;

/**
 * Callbacks of the chat input controllers to their screen.
 */
public interface ChatActionCallback {

	/**
	 * Told the height the message list may take when the keyboard or a panel opens or closes.
	 */
	interface Listener {
		void onChangeListMessageSize(int size);
	}
}
