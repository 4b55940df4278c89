/*
 * Callback giving a message id's new integer state within a conversation type.
 */
package com.ralvono.listener;

public interface VStackReportSentMessageListener {
	void onUpdateState(int msgId, int conversationType, int state);
}
