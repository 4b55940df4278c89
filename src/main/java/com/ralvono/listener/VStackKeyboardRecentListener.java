package com.ralvono.listener;

/**
 * Asked by the call history screen's dial pad.
 */
public interface VStackKeyboardRecentListener {
	void onShow(boolean show);

	String getContactNameByPhoneNumber(String phoneNumber);
}
