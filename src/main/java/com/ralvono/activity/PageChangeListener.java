/*
 * Forwards each selected pager page index to the activity's selectStickerPack; the scroll and
 * scroll-state callbacks do nothing.
 */
package com.ralvono.activity;

import android.support.v4.view.ViewPager;

/**
 * ViewPager page change listener — selects the matching tab.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {
    final ChatActivity activity;

    PageChangeListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // No-op
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // No-op
    }

    @Override
    public void onPageSelected(int position) {
        // The page index is passed unchanged as the pack index.
        this.activity.selectStickerPack(position);
    }
}
