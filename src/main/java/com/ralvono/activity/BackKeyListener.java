package com.ralvono.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog key listener that closes the activity on the back key.
 */
class BackKeyListener implements DialogInterface.OnKeyListener {
    final ChatActivity activity;

    BackKeyListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.finish();
        }
        // Returns true for every key, so the dialog consumes all keys, not only back. Back arrives
        // on both key down and key up.
        return true;
    }
}
