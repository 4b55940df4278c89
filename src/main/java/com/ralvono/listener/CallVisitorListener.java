package com.ralvono.listener;

/**
 * The host app's answer to a live support chat's call-visitor menu (ChatGroupActivity).
 */
public interface CallVisitorListener {
	void onCallVisitor(int groupId);
}
