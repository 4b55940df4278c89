package com.ralvono.listener;

/**
 * The host app's answer to a live support chat's end-support menu (ChatGroupActivity): the group
 * and whether the agent marked the support a success or a failure.
 */
public interface EndSupportListener {
	void onEndSupport(int groupId, boolean success);
}
