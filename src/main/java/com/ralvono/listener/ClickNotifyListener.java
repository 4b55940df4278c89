package com.ralvono.listener;

/**
 * Held by VStackClient for the host app; called when the user taps the notice banner of the
 * recent-calls screen.
 */
public interface ClickNotifyListener {
	void onClickNotify();
}
