/*
 * Runnable that scrolls the group chat's message list to its end by selecting the item count,
 * which is one past the last index.
 */
package com.ralvono.activity;

class ChatGroupActivity$34
  implements Runnable
{
  final ChatGroupActivity activity;

  ChatGroupActivity$34(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    this.activity.messageListView.setSelection(this.activity.messageListView.getCount());
  }
}
