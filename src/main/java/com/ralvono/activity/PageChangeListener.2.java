package com.ralvono.activity;

import android.support.v4.view.ViewPager;

/**
 * Only page selection matters; showPage receives the new index, and scroll events are ignored.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {
  final ChatBroadcastActivity activity;

  PageChangeListener(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int page) {
    activity.showPage(page);
  }
}
