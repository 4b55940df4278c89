/*
 * Sync callbacks: batches of VStackMessage per conversation type, and a completion call per type.
 */
package com.ralvono.listener;

import com.ralvono.VStackMessage;

import java.util.List;

public interface VStackSyncMessageListener {
	void onUpdateMessages(int conversationType, List<VStackMessage> messages);

	void onSyncMessagesComplete(int conversationType);
}
