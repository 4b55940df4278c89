/*
 * Delayed step of the new-message banner click that scrolls the message list to its end by
 * selecting the item count.
 */
package com.ralvono.activity;

class ChatGroupActivity$4$1
  implements Runnable
{
  final ChatGroupActivity$4 listener;

  ChatGroupActivity$4$1(ChatGroupActivity$4 listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    this.listener.activity.messageListView.setSelection(this.listener.activity.messageListView.getCount());
  }
}
