/*
 * Scrolls the message list to its end by selecting the index equal to its item count, one past the
 * last item.
 */
package com.ralvono.activity;

class ChatGroupActivity$33
    implements Runnable
{

    @Override
    public void run()
    {
        activity.messageListView.setSelection(activity.messageListView.getCount());
    }

    final ChatGroupActivity activity;

    ChatGroupActivity$33(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }
}
