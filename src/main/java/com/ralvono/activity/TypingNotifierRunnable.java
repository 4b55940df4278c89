package com.ralvono.activity;

import com.ralvono.util.AzStackUtils;

/**
 * Performs the actual typing notification send check.
 * If enough time has passed since last typing, updates lastTypingTime
 * and sends a typing notification.
 */
class TypingNotifierRunnable implements Runnable {
    final InputTextWatcher owner;

    TypingNotifierRunnable(InputTextWatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        // Throttles to one notification per typingTimeout ms. The time is stamped even when
        // contact is null, which still restarts the window.
        if (now - owner.activity.lastTypingTime > ChatActivity.typingTimeout) {
            owner.activity.lastTypingTime = now;
            if (owner.activity.contact != null) {
                AzStackUtils.sendTypingNotification(owner.activity.userId);
            }
        }
    }
}
