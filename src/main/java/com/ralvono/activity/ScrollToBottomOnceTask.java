package com.ralvono.activity;

/**
 * Scrolls to the bottom of the message list.
 */
class ScrollToBottomOnceTask implements Runnable {
    ChatActivity activity;

    /**
     * The activity field must be set before this runs, because no constructor assigns it.
     */
    @Override
    public void run() {
        this.activity.messageList.setSelection(this.activity.messageList.getCount());
    }
}
