/*
 * Page-change listener for a ViewPager in the group chat screen that reacts only to page
 * selection, passing the new page index to ChatGroupActivity.access$8800; both scroll callbacks do
 * nothing.
 */
package com.ralvono.activity;

import android.support.v4.view.ViewPager;

class ChatGroupActivity$39
  implements ViewPager.OnPageChangeListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$39(ChatGroupActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
  }

  @Override
  public void onPageSelected(int position)
  {
    ChatGroupActivity.access$8800(this.activity, position);
  }
}
