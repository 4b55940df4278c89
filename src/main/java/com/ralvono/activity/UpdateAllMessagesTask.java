/*
 * Wraps the activity's updateAllMessages call in a Runnable so it can run later.
 */
package com.ralvono.activity;

class UpdateAllMessagesTask implements Runnable {
    final ChatActivity activity;
    UpdateAllMessagesTask(ChatActivity activity) { this.activity = activity; }
    @Override
    public void run() { activity.updateAllMessages(); }
}
