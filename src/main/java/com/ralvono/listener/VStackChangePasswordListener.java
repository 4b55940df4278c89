/*
 * A callback with no arguments, named for a password change elsewhere.
 */
package com.ralvono.listener;

public interface VStackChangePasswordListener {
	void onChangePasswordFromOtherDevice();
}
