package com.ralvono.activity;

/**
 * Scrolls to the bottom of the message list.
 */
class ScrollToBottomDelayedTask implements Runnable {
    final ChatActivity activity;

    ScrollToBottomDelayedTask(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Same as ScrollToBottomTask; any delay comes from how the task is posted.
     */
    @Override
    public void run() {
        this.activity.messageList.setSelection(this.activity.messageList.getCount());
    }
}
