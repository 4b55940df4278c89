/*
 * Callback that receives an integer application status and a message.
 */
package com.ralvono.listener;

public interface VStackAppStatusListener {
	void onAppStatus(int status, String message);
}
