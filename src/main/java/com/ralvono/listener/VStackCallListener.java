/*
 * Call callbacks: ringing, answer and end carry call id, user id and status; duration carries a
 * long.
 */
package com.ralvono.listener;

public interface VStackCallListener {
	void onCallRinging(int callId, String vStackUserId, int status);

	void onCallAnswer(int callId, String vStackUserId, int status);

	void onCallEnd(int callId, String vStackUserId, int status);

	void onCallDuration(int callId, String vStackUserId, long duration);
}
