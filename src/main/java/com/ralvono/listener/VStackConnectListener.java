/*
 * Connection callbacks, each handed the VStackClient; an error also brings the VStackException
 * whose message describes it.
 */
package com.ralvono.listener;

import com.ralvono.VStackClient;
import com.ralvono.exception.VStackException;

public interface VStackConnectListener {
	void onConnectionConnected(VStackClient client);

	void onConnectionDisconnected(VStackClient client);

	void onConnectionError(VStackClient client, VStackException e);
}
