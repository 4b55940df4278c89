/*
 * Scroll listener that tracks whether the list is at its bottom and starts loading older messages.
 * autoScroll is true only while the last item is visible. reloadPending is true only when the
 * first visible item moved up since the last callback. Reaching item 0 while moving up shows the
 * spinner and posts the older-page load 200 ms later.
 */
package com.ralvono.activity;

import android.widget.AbsListView;

class ChatActivity$2 implements AbsListView.OnScrollListener {
    final ChatActivity activity;

    ChatActivity$2(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            this.activity.autoScroll = true;
            this.activity.newMessageView.setVisibility(8);
        } else {
            this.activity.autoScroll = false;
        }
        if (firstVisibleItem >= this.activity.scrollPosition) {
            this.activity.reloadPending = false;
        } else {
            this.activity.reloadPending = true;
        }
        this.activity.scrollPosition = firstVisibleItem;
        if (firstVisibleItem == 0 && this.activity.reloadPending) {
            this.activity.loadingView.setVisibility(0);
            this.activity.uiHandler.postDelayed(new ChatActivity$2$1(this), 200);
        }
    }
}
