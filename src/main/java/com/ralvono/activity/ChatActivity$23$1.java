/*
 * Hides the connection banner; it is posted with a one-second delay once the connected text is
 * shown.
 */
package com.ralvono.activity;

class ChatActivity$23$1 implements Runnable {
    final ChatActivity$23 receiver;

    ChatActivity$23$1(ChatActivity$23 connectedReceiver) {
        this.receiver = connectedReceiver;
    }

    public void run() {
        this.receiver.activity.connectionView.setVisibility(8);
    }
}
