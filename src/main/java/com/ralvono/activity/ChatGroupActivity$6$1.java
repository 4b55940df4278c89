/*
 * Sends a group typing notice at most once per typingInterval milliseconds by comparing the
 * current time with the activity's lastTypingTime, and sends it only when the activity has a
 * group.
 */
package com.ralvono.activity;

import com.ralvono.cache.ChatPacketSender;

class ChatGroupActivity$6$1
  implements Runnable
{
  final ChatGroupActivity$6 watcher;

  ChatGroupActivity$6$1(ChatGroupActivity$6 watcher)
  {
    this.watcher = watcher;
  }

  @Override
  public void run()
  {
    long now = System.currentTimeMillis();
    if (now - this.watcher.activity.lastTypingTime > ChatGroupActivity.typingInterval)
    {
      // The timestamp is updated even when group is null, so the interval restarts either way.
      this.watcher.activity.lastTypingTime = now;
      if (this.watcher.activity.group != null)
        ChatPacketSender.sendGroupTyping(this.watcher.activity.userId);
    }
  }
}
