/*
 * Jumps a list to its last position when run; the list is captured at construction, either from an
 * activity or from a NewMessageClickListener's activity.
 */
package com.ralvono.activity;

import com.ralvono.view.CusListView;

/**
 * Scrolls the message list to the very end.
 */
class ScrollToBottomRunnable implements Runnable {
    final CusListView list;

    ScrollToBottomRunnable(ChatActivity activity) {
        this.list = activity.messageList;
    }

    ScrollToBottomRunnable(NewMessageClickListener parent) {
        this.list = parent.activity.messageListView;
    }

    @Override
    public void run() {
        this.list.setSelection(this.list.getCount());
    }
}
