/*
 * Runnable that scrolls the group chat's message list to its end by selecting the item count, one
 * past the last index.
 */
package com.ralvono.activity;

class ChatGroupActivity$45
  implements Runnable
{
  final ChatGroupActivity activity;

  ChatGroupActivity$45(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    this.activity.messageListView.setSelection(this.activity.messageListView.getCount());
  }
}
