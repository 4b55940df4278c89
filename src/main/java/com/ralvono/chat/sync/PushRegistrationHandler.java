/*
 * Records a successful push-registration reply as a boolean flag in private shared preferences.
 */
package com.ralvono.chat.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvono.net.packet.Packet;
import com.ralvono.util.AppState;

public final class PushRegistrationHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();
        int r = (Integer) packet.get("r");
        SharedPreferences prefs = AppState.appContext.getSharedPreferences("com.azstack.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only an "r" of 1 writes the flag. Any other value leaves the stored preferences as they
        // were, so a failed reply never clears an earlier success.
        if (r == 1) {
            editor.putBoolean("com.azstack.gcm.appserver.registered", true);
            editor.commit();
        }
    }

}
