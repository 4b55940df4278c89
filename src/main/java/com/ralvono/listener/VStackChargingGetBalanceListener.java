/*
 * Two callbacks: one takes an integer balance, the other a top-up result.
 */
package com.ralvono.listener;

public interface VStackChargingGetBalanceListener {
	void onCharginGetBalanceComplete(int balance);

	void onCharginTopupComplete(int result);
}
