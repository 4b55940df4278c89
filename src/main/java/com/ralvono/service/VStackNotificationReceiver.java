/*
 * Handles the delete broadcast that NotificationHelper attaches to its message and missed-call
 * notifications, and clears the stored notification flag.
 */
package com.ralvono.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.PreferenceUtil;

/**
 * Receives the broadcast sent when a notification is dismissed
 * - Resets the stored notification flag
 */
public class VStackNotificationReceiver extends BroadcastReceiver {

    /**
     * Writes false to the key the helper set to true when posting, after preparing app state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AzStackUtils.prepare();
        // Fills AppState.prefs only while it is null, from the same preference file the helper
        // reads.
        if (AppState.prefs == null) {
            AppState.prefs = context.getSharedPreferences(
                    "com.azstack.preference", Context.MODE_PRIVATE);
        }
        PreferenceUtil.putBoolean(
                "com.azstack.is_notification_cancel", false);
    }
}
