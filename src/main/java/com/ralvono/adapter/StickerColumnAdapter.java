/*
 * Shows a strip of sticker set icons loaded from path strings, with one position highlighted as
 * selected. The selected array runs parallel to paths and holds a single true entry. The
 * constructor marks position 0, and selectPosition moves the mark. getView colours the selected
 * cell and reports taps on the other cells to StickerChangeListener. selectPosition does not
 * notify the list itself.
 */
package com.ralvono.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvono.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralvono.util.AppImageLoader;

import java.util.List;

public final class StickerColumnAdapter extends BaseAdapter {

    private List<String> paths;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    private StickerChangeListener listener;
    /**
     * One flag per path; exactly one is true, and it marks the highlighted cell.
     */
    boolean selected[];

    public StickerColumnAdapter(Context context,
                                List<String> paths,
                                StickerChangeListener listener) {
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.azstack_sticker_emoticon)
                .showImageForEmptyUri(R.drawable.azstack_sticker_emoticon)
                .showImageOnFail(R.drawable.azstack_sticker_emoticon)
                .cacheInMemory(true)
                .build();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.paths = paths;
        // Sized once, from the size of paths at construction.
        selected = new boolean[this.paths.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
        // Position 0 starts highlighted, so paths must hold at least one entry or this write
        // throws ArrayIndexOutOfBoundsException.
        selected[0] = true;
        this.listener = listener;
    }

    public interface StickerChangeListener {
        void onStickerChange(int position);

    }

    @Override
    public final int getCount() {
        return paths.size();
    }

    @Override
    public final Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    private final class StickerColumnViewHolder {
        ImageView icon;
    }

    /**
     * Clears every flag and then marks one, keeping a single highlighted cell; position must lie
     * in 0..size-1. The list is not notified, so the new highlight appears only when rows are
     * rebound.
     */
    public final void selectPosition(int position) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
        selected[position] = true;
    }

    @Override
    public final View getView(final int position, View view, ViewGroup parent) {
        final StickerColumnViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.azstack_sticker_column, null);
            holder = new StickerColumnViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.im_sticker_icon);
            view.setTag(holder);
        } else {
            holder = (StickerColumnViewHolder) view.getTag();
        }

        String stickerPath = paths.get(position);
        AppImageLoader.getInstance().displayImage(stickerPath, holder.icon, displayOptions);

        // The background is set in both branches because a recycled cell may carry the highlight
        // of another position.
        if (selected[position]) {
            view.setBackgroundResource(R.color.azstack_item_selected);
        } else {
            view.setBackgroundResource(android.R.color.transparent);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Taps on the highlighted cell are ignored. For any other cell the listener is
                // told, but the highlight itself moves only through selectPosition.
                if (!selected[position]) {
                    listener.onStickerChange(position);
                }

            }
        });
        return view;
    }

}
