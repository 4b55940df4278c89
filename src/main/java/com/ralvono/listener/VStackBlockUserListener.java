/*
 * Callback handed a string user id, a block flag and a result.
 */
package com.ralvono.listener;

public interface VStackBlockUserListener {
	void onBlockReceiver(String vStackUserId, boolean isBlock, int result);
}
