/*
 * Runs onDebouncedClick for only the first click in a burst: a click sets enabled to false, and
 * the Handler sets it back to true 500 ms later, so clicks inside that window are dropped.
 */
package com.ralvono.util;

import android.os.Handler;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    boolean enabled = true;
    private Handler handler = new Handler();
    private final int delayMillis = 500;

    @Override
    public void onClick(View v) {
        if (enabled) {
            // The flag is cleared before the callback runs, so a click raised from inside
            // onDebouncedClick is dropped as well.
            enabled = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enabled = true;
                }
            }, delayMillis);
            onDebouncedClick(v);

        }

    }

    public abstract void onDebouncedClick(View v);
}
