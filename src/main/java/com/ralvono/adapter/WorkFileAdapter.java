/*
 * Shows IMFile entries as list rows and reuses row views through a ViewHolder kept in each row's
 * tag. Each row shows the mimeType in the date slot, the sender's name looked up in ContactIdCache
 * in the size slot, and a name and icon chosen by the file's type code. setFiles swaps the backing
 * list and triggers a redraw. getItem returns the position itself, not the IMFile.
 */
package com.ralvono.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMFile;
import com.ralvono.util.AzStackUtils;

import java.util.List;

public final class WorkFileAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<IMFile> files;

    public WorkFileAdapter(Context c, List<IMFile> files) {
        this.files = files;
        this.context = c;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int arg0) {
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    public void setFiles(List<IMFile> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup arg2) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = inflater.inflate(R.layout.azstack_row_work_file, null);
            vh.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
            vh.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            vh.sizeView = (TextView) convertView.findViewById(R.id.tv_file_sum);
            vh.thumbnailView = (ImageView) convertView.findViewById(R.id.im_file);
            vh.typeIcon = (ImageView) convertView.findViewById(R.id.im_type_file);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        IMFile file = files.get(pos);
        vh.dateView.setText(file.mimeType);

        int senderId = file.senderId;
        // For direction 3 the contact id is read from the width field instead of senderId.
        if (file.direction == 3) {
            senderId = file.width;
        }

        // The cache may not know the id; in that case the name is cleared so a recycled row
        // doesn't keep the previous sender's name.
        AzContact contact = ContactIdCache.Holder.getInstance().getContactById(senderId);
        if (contact != null) {
            vh.sizeView.setText(contact.getPinyin());
        } else {
            vh.sizeView.setText("");
        }

        // Each handled type sets the visibility of both views, because the recycled row may last
        // have shown the other layout. Types 3, 4 and 11 show a thumbnail with content as the
        // name, 7, 8 and 12 an audio icon with a fixed label, and 14 and 15 a generic file icon
        // with content as the name.
        switch (file.type) {
            case 3:
            case 4:
            case 11:
                vh.typeIcon.setVisibility(View.GONE);
                vh.thumbnailView.setVisibility(View.VISIBLE);
                // The jpg drawable is set first, so the view shows it unless displayFileIcon
                // replaces it with the image from file.source.
                vh.thumbnailView.setImageResource(R.drawable.azstack_ic_file_jpg);
                vh.nameView.setText(file.content);
                AzStackUtils.displayFileIcon(file.source, vh.thumbnailView);
                break;
            case 7:
            case 8:
            case 12:
                vh.typeIcon.setVisibility(View.VISIBLE);
                vh.thumbnailView.setVisibility(View.GONE);
                vh.typeIcon.setImageResource(R.drawable.azstack_ic_file_audio);
                vh.nameView.setText(R.string.azstack_audio);
                break;
            case 14:
            case 15:
                vh.typeIcon.setVisibility(View.VISIBLE);
                vh.thumbnailView.setVisibility(View.GONE);
                vh.typeIcon.setImageResource(R.drawable.azstack_ic_file);
                vh.nameView.setText(file.content);
                break;
        }

        return convertView;
    }

    /**
     * Holds the row's child views; it is kept on the row with setTag and recovered with getTag on
     * reuse.
     */
    public final class ViewHolder {
        TextView nameView;
        TextView dateView;
        TextView sizeView;
        ImageView thumbnailView;
        ImageView typeIcon;
    }

}
