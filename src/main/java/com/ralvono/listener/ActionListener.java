package com.ralvono.listener;

/**
 * Told when a username looked up for a pending call has been resolved to a contact.
 */
public interface ActionListener {
	void onContactResolved(int contactUserId, String username);
}
