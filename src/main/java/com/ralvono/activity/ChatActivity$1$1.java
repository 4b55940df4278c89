/*
 * Scrolls the activity's message list to its end by selecting the position equal to its item
 * count.
 */
package com.ralvono.activity;

class ChatActivity$1$1 implements Runnable {
    final ChatActivity$1 clickListener;

    ChatActivity$1$1(ChatActivity$1 listener) {
        this.clickListener = listener;
    }

    public void run() {
        this.clickListener.activity.messageList.setSelection(this.clickListener.activity.messageList.getCount());
    }
}
