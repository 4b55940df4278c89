/*
 * Binds a list of TransferTask entries to recycled attachment rows and reports remove taps by row
 * position. getView reuses a holder kept in each row's tag, then sets the visibility of four views
 * from the task's progress code. setItems swaps the backing list and triggers a redraw. The index
 * passed to onDeleteClick refers to whatever list the adapter held when that row was last bound.
 */
package com.ralvono.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.database.model.TransferTask;
import com.ralvono.util.AzStackUtils;

import java.util.List;

/**
 * Rows for file attachments. The progress code of each TransferTask decides which of the photo,
 * name, add and remove views are shown.
 */
public final class AttachmentAdapter extends BaseAdapter {

    /**
     * Backing list read by getCount, getItem and getView; setItems replaces the reference rather
     * than copying the list.
     */
    private List<TransferTask> items;
    private LayoutInflater inflater;
    private Context context;
    private AttachmentActionListener listener;

    public AttachmentAdapter(Context context,
                             List<TransferTask> items,
                             AttachmentActionListener listener) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listener = listener;
    }

    /**
     * Receives the index, in the current items list, of the row whose remove button was tapped.
     */
    public interface AttachmentActionListener {
        void onDeleteClick(int i);

    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is just the position, so ids shift whenever setItems changes the list.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Stores the given list reference and calls notifyDataSetChanged so that visible rows are
     * rebound against it.
     */
    public final void setItems(List<TransferTask> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final int getViewTypeCount() {
        return 3;
    }

    /**
     * Cached child views of one row, stored in the row's tag so that a recycled row skips the
     * findViewById lookups.
     */
    private final class AttachmentViewHolder {
        ImageView photo;
        TextView nameView;
        ImageView addButton;
        ImageView removeButton;
        View content;
    }

    @SuppressLint("ViewHolder")
    @Override
    public final View getView(final int position, View view, ViewGroup parent) {
        AttachmentViewHolder holder;
        if (view == null) {
            holder = new AttachmentViewHolder();
            view = inflater.inflate(R.layout.azstack_row_task_file_attach, null);
            holder.photo = (ImageView) view.findViewById(R.id.im_photo);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.addButton = (ImageView) view.findViewById(R.id.im_add_new);
            holder.removeButton = (ImageView) view.findViewById(R.id.im_remove);
            holder.content = view.findViewById(R.id.v_content);
            view.setTag(holder);
        } else {
            holder = (AttachmentViewHolder) view.getTag();
        }

        TransferTask task = items.get(position);
        // Every branch sets all four visibilities, because a recycled row still carries the state
        // of the task it showed before.
        switch (task.progress) {
            // Code 4 shows the local file as an icon next to a remove button, with no name and no
            // add button.
            case 4:
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
                AzStackUtils.displayFileIcon("file:///" + task.localPath, holder.photo);
                break;
            // Code 10 leaves only the add button visible.
            case 10:
                holder.removeButton.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.GONE);
                holder.photo.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                break;
            // Any other code shows the name from url, with both the add and remove buttons visible.
            default:
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.photo.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.nameView.setText(task.url);
                break;
        }
        // A new listener is attached on every bind, so a recycled row reports its current position
        // rather than the one it was created for.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                listener.onDeleteClick(position);
            }
        });
        return view;
    }

}
