/*
 * Tracks message-list scrolling. Autoscroll is on only while the last row is visible, and older
 * messages load when the user scrolls up to the first row.
 */
package com.ralvono.activity;

import android.view.View;
import android.widget.AbsListView;

class MessageScrollListener implements AbsListView.OnScrollListener {
  final ChatBroadcastActivity activity;

  MessageScrollListener(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {

    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
      activity.autoScroll = true;
      activity.newMessageView.setVisibility(View.GONE);
    } else {
      activity.autoScroll = false;
    }

    // hasLoaded is true only when the first visible row moved up since the last callback, with
    // pageOffset holding the previous row. E.g. moving from 3 to 0 triggers loading, but staying
    // at 0 sets it false, so loading is not repeated.
    if (firstVisibleItem >= activity.pageOffset) {
      activity.hasLoaded = false;
    } else {
      activity.hasLoaded = true;
    }
    activity.pageOffset = firstVisibleItem;

    if (firstVisibleItem == 0 && activity.hasLoaded) {
      activity.loadingView.setVisibility(View.VISIBLE);
      // Loading runs 200 ms later on the activity handler, with the indicator already visible.
      activity.handler.postDelayed(new LoadOlderMessagesRunnable(this), 200);
    }
  }
}
