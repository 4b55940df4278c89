/*
 * Fills a grid with emoticon images taken from SortableContact items and hands the tapped item to
 * an EmotionSelectListener. The constructor builds one set of display options that every cell
 * shares. getView reuses a holder from the cell's tag, loads the image through AppImageLoader and
 * attaches a click listener bound to that item.
 */
package com.ralvono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvono.R;
import com.ralvono.database.model.SortableContact;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralvono.util.AppImageLoader;

import java.util.List;

public final class EmoticonGridAdapter extends BaseAdapter {

    private List<SortableContact> emotions;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    private EmotionSelectListener listener;

    public EmoticonGridAdapter(Context context,
                               List<SortableContact> emotions,
                               EmotionSelectListener listener) {
        // Clearing the view before loading stops a recycled cell from briefly showing its previous
        // image. The same emoticon drawable covers loading, an empty URI and a failed load, and
        // decoded bitmaps are kept in the memory cache.
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .showImageForEmptyUri(R.drawable.azstack_sticker_emoticon)
                .showImageOnFail(R.drawable.azstack_sticker_emoticon)
                .showImageOnLoading(R.drawable.azstack_sticker_emoticon)
                .cacheInMemory(true)
                .build();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.emotions = emotions;
        this.listener = listener;
    }

    public interface EmotionSelectListener {
        void onEmotionSelect(SortableContact emotion);

    }

    @Override
    public final int getCount() {
        return emotions.size();
    }

    @Override
    public final Object getItem(int position) {
        return emotions.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the cell's image view in the cell's tag so that reuse skips findViewById.
     */
    private final class EmotionViewHolder {
        ImageView image;
    }


    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        EmotionViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.azstack_sticker_cell, null);
            holder = new EmotionViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.im_sticker);
            view.setTag(holder);
        } else {
            holder = (EmotionViewHolder) view.getTag();
        }

        final SortableContact emotion = emotions.get(position);
        // The item's phone field holds the image URI handed to the loader.
        AppImageLoader.getInstance().displayImage(emotion.phone, holder.image, displayOptions);
        // The listener is replaced on each bind, so a recycled cell reports the item now shown in
        // it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                listener.onEmotionSelect(emotion);
            }
        });
        return view;
    }

}
