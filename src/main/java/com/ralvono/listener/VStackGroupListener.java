/*
 * Group callbacks by group id, with result codes for finished adds and creates and a code for
 * errors.
 */
package com.ralvono.listener;

public interface VStackGroupListener {
	void onAddUsersToGroup(int groupId);

	void onDoneAddUsersToGroup(int groupId, int result);

	void onDoneCreateGroup(int groupId, int result, String tag);

	void onCreateOrAddUsersToGroupError(int error);
}
