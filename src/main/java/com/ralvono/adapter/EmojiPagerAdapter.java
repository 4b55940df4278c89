/*
 * Pages a map of SortableContact groups through a ViewPager, one page per map entry. Each page is
 * a GridView backed by an EmoticonGridAdapter that reports picks to the one shared listener. Pages
 * look up their group with the page position as the map key, so keys are expected to run from 0 to
 * size-1; a missing key hands a null list to the grid adapter.
 */
package com.ralvono.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.ralvono.R;
import com.ralvono.database.model.SortableContact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EmojiPagerAdapter extends PagerAdapter {

    /**
     * The initial empty map is always replaced by the constructor's argument.
     */
    private Map<Integer, List<SortableContact>> emotionGroups = new HashMap<Integer, List<SortableContact>>();

    private EmoticonGridAdapter.EmotionSelectListener listener;
    private Context context;

    public EmojiPagerAdapter(Context context, Map<Integer, List<SortableContact>> emotionGroups,
            EmoticonGridAdapter.EmotionSelectListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        this.emotionGroups = emotionGroups;
    }

    public final int getCount() {
        return emotionGroups.size();
    }

    public final Object instantiateItem(final View container, final int position) {
        final View pageview = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.azstack_emotions_grid, null);
        GridView gridView = (GridView) pageview.findViewById(R.id.emotions_grid);
        EmoticonGridAdapter emoticonGridAdapter =
                new EmoticonGridAdapter(context, emotionGroups.get(position), listener);
        gridView.setAdapter(emoticonGridAdapter);
        ((ViewPager) container).addView(pageview);
        // The inflated page itself is returned as the page key, which is why isViewFromObject
        // compares by identity and destroyItem can cast the key straight back to a View.
        return pageview;
    }

    public final void destroyItem(final View arg0, final int arg1, final Object arg2) {
        ((ViewPager) arg0).removeView((View) arg2);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

}
