package com.ralvono.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the call screens for ACTION_HEADSET_PLUG; passes the plug state on as the local
 * HEADSET broadcast ("plugged") that their speaker handling listens to.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BroadcastSender.sendHeadsetState(intent.getIntExtra("state", 0) == 1);
	}
}
