/*
 * Callback that receives a single integer count for notifications.
 */
package com.ralvono.listener;

public interface VStackCountNotifyListener {
	void onUpdateCountNotify(int count);
}
