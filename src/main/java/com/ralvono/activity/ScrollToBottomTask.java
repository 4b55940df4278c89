package com.ralvono.activity;

/**
 * Scrolls to the bottom of the message list.
 */
class ScrollToBottomTask implements Runnable {
    final ChatActivity activity;

    ScrollToBottomTask(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Targets the row count so that the list lands at its end.
        this.activity.messageList.setSelection(this.activity.messageList.getCount());
    }
}
