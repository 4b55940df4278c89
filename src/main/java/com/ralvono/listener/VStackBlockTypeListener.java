/*
 * Callback handed one string user id and its integer block type.
 */
package com.ralvono.listener;

public interface VStackBlockTypeListener {
	void onBlockTypeReceiver(String vStackUserId, int blockType);
}
