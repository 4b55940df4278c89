/*
 * Callback with a group's result code, id, name, member contacts and a string tag.
 */
package com.ralvono.listener;

import com.ralvono.VStackContact;

import java.util.List;

public interface VStackMakeChatGroupListener {
	void onMakeChatGroupComplete(int result, int groupId, String name, List<VStackContact> members, String tag);
}
