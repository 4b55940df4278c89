package com.ralvono.activity;

/**
 * Scrolls to a specific message position in the list.
 */
class ScrollToPositionTask implements Runnable {
    int position;
    ChatActivity activity;

    /**
     * Both fields must be set before this runs, because no constructor assigns them.
     */
    @Override
    public void run() {
        this.activity.messageList.setSelection(position);
    }
}
