package com.ralvono.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.activity.StickerDetailActivity;
import com.ralvono.database.model.StickerSet;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.NotificationAction;

import java.io.File;
import java.util.List;

/**
 * List rows for sticker sets: a cover, a name and a button whose action depends on the set's isDownloaded
 * flag.
 */
public final class StickerSetAdapter extends BaseAdapter {

    private List<StickerSet> stickerSets;
    private LayoutInflater inflater;
    private Context context;

    public StickerSetAdapter(Context context, List<StickerSet> stickerSets) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.stickerSets = stickerSets;
        this.context = context;
    }

    @Override
    public final int getCount() {
        return stickerSets.size();
    }

    @Override
    public final Object getItem(int position) {
        return stickerSets.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    private final class StickerSetViewHolder {
        ImageView cover;
        TextView nameView;
        Button downloadButton;
    }

    /**
     * Replaces the list reference and redraws. The adapter keeps no copy of its own.
     */
    public final void setStickerSets(List<StickerSet> stickerSets) {
        this.stickerSets = stickerSets;
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        StickerSetViewHolder holder;
        if (view == null) {
            holder = new StickerSetViewHolder();
            view = inflater.inflate(R.layout.azstack_sticker_set_row, null);
            holder.cover = (ImageView) view.findViewById(R.id.im_mini_cover);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.downloadButton = (Button) view.findViewById(R.id.btn_download);
            view.setTag(holder);
        } else {
            holder = (StickerSetViewHolder) view.getTag();
        }

        final StickerSet stickerSet = stickerSets.get(position);
        String cover = stickerSet.miniCover;
        if (cover != null) {
            AzStackUtils.displayPlaceholderImage(cover, holder.cover);
        }
        String name = stickerSet.name;
        if (name != null) {
            holder.nameView.setText(name);
        }

        // With isDownloaded set, the button reads delete and is shown. Otherwise it is hidden, so only a tap
        // on the row opens the set.
        if (stickerSet.isDownloaded) {
            holder.downloadButton.setText(R.string.azstack_delete);
            holder.downloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.downloadButton.setText(R.string.azstack_download);
            holder.downloadButton.setVisibility(View.GONE);
        }
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // When isDownloaded is unset this opens the detail screen, the same as a row tap. When it is
                // set it asks for confirmation before deleting.
                if (!stickerSet.isDownloaded) {
                    Intent intent = new Intent(context, StickerDetailActivity.class);
                    // The whole StickerSet travels as the "sticker_set" extra, so it must be
                    // Serializable or Parcelable for putExtra to accept it.
                    intent.putExtra("sticker_set", stickerSet);
                    context.startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.azstack_delete_sticker_set);
                    builder.setNegativeButton(R.string.azstack_cancel, null);
                    builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The folder is the set's id inside the ".sticker" cache folder that
                            // the download unzips into.
                            File file = new File(AzStackUtils.getSubCacheDir(context, ".sticker"), String.valueOf(stickerSet.id));
                            // On success stickersChanged is set and DONE_DELETE_STICKER is broadcast
                            // with the id as "id", through the local broadcast manager only. On failure
                            // only a toast is shown and nothing is broadcast.
                            if (AzStackUtils.deleteRecursively(file)) {
                                AppState.stickersChanged = true;
                                Intent intent = new Intent(NotificationAction.DONE_DELETE_STICKER.key);
                                intent.putExtra("id", stickerSet.id);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                AzStackUtils.showCenteredToast(context, context.getString(R.string.azstack_del_sticker_fail));
                            }
                        }
                    });
                    builder.create().show();
                }
            }
        });
        // A row tap always opens the detail screen, whatever isDownloaded holds.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(context, StickerDetailActivity.class);
                intent.putExtra("sticker_set", stickerSet);
                context.startActivity(intent);
            }
        });
        return view;
    }

}
