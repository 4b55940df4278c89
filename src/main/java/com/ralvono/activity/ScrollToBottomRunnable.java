package com.ralvono.activity;

/**
 * Scrolls the message list to the very end.
 */
class ScrollToBottomRunnable implements Runnable {
    final ChatActivity activity;

    ScrollToBottomRunnable(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Targets the row count so that the list lands at its end.
        this.activity.messageList.setSelection(this.activity.messageList.getCount());
    }
}
