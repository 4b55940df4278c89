/*
 * Scrolls the list to a stored position; both fields must be assigned before it runs.
 */
package com.ralvono.activity;

class ChatGroupActivity$32
    implements Runnable
{

    @Override
    public void run()
    {
        activity.messageListView.setSelection(position);
    }

    int position;
    ChatGroupActivity activity;
}
