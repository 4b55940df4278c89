package com.ralvono.listener;

import android.telephony.PhoneStateListener;

/**
 * Registered with the TelephonyManager by the call screens for LISTEN_CALL_STATE.
 */
public class CallPhoneStateListener extends PhoneStateListener {
}
