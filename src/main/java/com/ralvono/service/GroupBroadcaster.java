package com.ralvono.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;

/**
 * All request relative to group chat
 */
public final class GroupBroadcaster {
	/**
	 * Notify invitation was sent from current user
	 * 
	 * @param groupId
	 *            Id of group
	 */
	public static void sendInviteNotify(int groupId) {
		// Every sender here uses LocalBroadcastManager on AppState.appContext, so that context
		// must be set before any call. Receivers outside this process never get these broadcasts.
		Intent intent = new Intent(
				NotificationAction.INVITE_CHAT_GROUP_NOTIFY.key);
		intent.putExtra("groupId", groupId);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
				intent);
	}

	/**
	 * Broadcast to update group detail information
	 * 
	 * @param groupId
	 *            Id of group chat
	 */
	public static void sendGroupInfo(int groupId) {
		Intent intent = new Intent(NotificationAction.GROUP_INFO.key);
		intent.putExtra("groupId", groupId);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
				intent);
	}

	/**
	 * Join group request or respond Broadcast
	 * 
	 * @param groupId
	 *            Id of group respond
	 * @param result
	 *            result of this event
	 * @param from
	 *            peer respond
	 */
	public static void sendJoinGroup(int groupId, int result, int from) {
		// The result goes under the extra key "r", the same key the rename and room broadcasts
		// use.
		Intent intent = new Intent(NotificationAction.JOIN_GROUP.key);
		intent.putExtra("groupId", groupId);
		intent.putExtra("r", result);
		intent.putExtra("from", from);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
				intent);
	}

	/**
	 * Generate group list broadcast.
	 */
	public static void sendGroupList() {
		// Sends only the action, with no extras.
		Intent intent = new Intent(NotificationAction.GROUP_LIST.key);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
				intent);
	}

	/**
	 * Rename group broadcast
	 * 
	 * @param result
	 * @param groupId
	 * @param groupName
	 */
	public static void sendGroupRename(int result, int groupId, String groupName) {
		Intent intent = new Intent(NotificationAction.CHAT_GROUP_RENAME.key);
		intent.putExtra("r", result);
		intent.putExtra("groupId", groupId);
		// groupName is put exactly as passed, including null.
		intent.putExtra("groupName", groupName);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
				intent);
	}
}
