/*
 * Callback handed one VStackMessage to add to the display.
 */
package com.ralvono.listener;

import com.ralvono.VStackMessage;

public interface VStackMessageListener {
	void onAddMessage(VStackMessage message);
}
