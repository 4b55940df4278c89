/*
 * Callback that receives one updated VStackConversation at a time.
 */
package com.ralvono.listener;

import com.ralvono.VStackConversation;

public interface VStackConversationListener {
	void onUpdateConversation(VStackConversation conversation);
}
