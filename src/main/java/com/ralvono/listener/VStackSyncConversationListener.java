/*
 * Callback that receives a list of VStackConversation objects in one batch.
 */
package com.ralvono.listener;

import com.ralvono.VStackConversation;

import java.util.List;

public interface VStackSyncConversationListener {
	void onUpdateConversations(List<VStackConversation> conversations);
}
