/*
 * Scroll listener for the message list that tracks whether the user is at the bottom and starts
 * loading older messages when the top is reached.
 */
package com.ralvono.activity;

import android.widget.AbsListView;

class ChatGroupActivity$5
  implements AbsListView.OnScrollListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$5(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    // When the last visible item reaches the total, the bottom is on screen, so autoScroll is set
    // and the new-message banner is hidden.
    if (firstVisibleItem + visibleItemCount >= totalItemCount)
    {
      this.activity.autoScroll = true;
      this.activity.newMessageView.setVisibility(8);
    }
    else
    {
      this.activity.autoScroll = false;
    }
    // loaded is true only when the first visible item moved up since the previous call. For
    // example, going from 2 to 0 starts a load, but a repeat call at 0 sees 0 >= 0 and does not,
    // so each upward arrival at the top loads once.
    if (firstVisibleItem >= this.activity.lastLoadedCount)
      this.activity.loaded = false;
    else
      this.activity.loaded = true;
    this.activity.lastLoadedCount = firstVisibleItem;
    if ((firstVisibleItem == 0) && (this.activity.loaded))
    {
      this.activity.loadingView.setVisibility(0);
      this.activity.handler.postDelayed(new ChatGroupActivity$5$1(this), 200L);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
  }
}
