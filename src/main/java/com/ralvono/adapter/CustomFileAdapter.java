/*
 * Binds a list of TransferTask records to list rows, showing each record's url as the name, a
 * formatted size, a checkbox from its finished flag and an icon picked by its progress code.
 * setFiles swaps the whole backing list and tells the attached list view to redraw. getCount,
 * getItem and getView all read from that same list, so it must be non-null whenever the view asks
 * for rows.
 */
package com.ralvono.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.database.model.TransferTask;
import com.ralvono.util.AzStackUtils;

import java.util.List;

public final class CustomFileAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list shared by getCount, getItem and getView; setFiles replaces the reference, so
     * later changes made by the caller to the list it passed in are seen here.
     */
    private List<TransferTask> files;

    public CustomFileAdapter(final Context context, List<TransferTask> files) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
    }

    public int getCount() {
        return files.size();
    }

    public Object getItem(int position) {
        return files.get(position);
    }

    public long getItemId(int position) {
        // Row ids are just positions, so an id names a different record after setFiles installs
        // another list.
        return position;
    }

    public void setFiles(List<TransferTask> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so each row starts
        // from the layout's default visibilities and the switch below only changes what differs
        // from them.
        convertView = inflater.inflate(R.layout.azstack_row_cusfile, null);

        ViewHolder vh = new ViewHolder();
        vh.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
        vh.sizeView = (TextView) convertView.findViewById(R.id.tv_file_sum);
        vh.typeIcon = (ImageView) convertView.findViewById(R.id.im_type_file);
        vh.selectBox = (CheckBox) convertView.findViewById(R.id.cb_select);
        vh.thumbnailView = (ImageView) convertView.findViewById(R.id.im_file);

        int type = 0;

        TransferTask file = files.get(position);
        vh.nameView.setText(file.url);
        if (file.totalBytes > 0) {
            // Sizes under 1024 print the raw count with a KB suffix; larger sizes are divided by
            // 1024 and get an MB suffix. For example, 512 gives "512.00KB" and 2048 gives
            // "2.00MB", both with two decimals in the default locale.
            vh.sizeView.setText((file.totalBytes / 1024) < 1 ? String.format("%.2f", (float) file.totalBytes) + "KB"
                    : String.format("%.2f", (float) (file.totalBytes / 1024f)) + "MB");
            vh.sizeView.setVisibility(View.VISIBLE);
        } else {
            vh.sizeView.setVisibility(View.GONE);
        }

        vh.selectBox.setChecked(file.finished);
        // The progress value is read as the kind code for the icon switch: -1 back, 1 folder, 2
        // document, 3 audio, 5 image, 6 zip, and any other value gets the generic icon.
        type = file.progress;

        switch (type) {
            case 1:
                vh.typeIcon.setImageResource(R.drawable.azstack_type_folder);
                break;
            case 2:
                vh.typeIcon.setImageResource(R.drawable.azstack_type_document);
                break;
            case 5:
                vh.typeIcon.setImageResource(R.drawable.azstack_type_image);
                break;
            case 3:
                vh.typeIcon.setImageResource(R.drawable.azstack_type_audio);
                break;
            case 6:
                vh.typeIcon.setImageResource(R.drawable.azstack_type_zip);
                break;
            case -1:
                vh.typeIcon.setImageResource(R.drawable.azstack_type_back);
                break;
            case 4:
                vh.typeIcon.setVisibility(View.GONE);
                vh.thumbnailView.setVisibility(View.VISIBLE);
                String uri = "file:///" + file.localPath;
                AzStackUtils.displayFileIcon(uri, vh.thumbnailView);

                break;
            default:
                vh.typeIcon.setImageResource(R.drawable.azstack_type_other);
                break;
        }

        return convertView;
    }

    /**
     * Groups the row's view lookups for one bind; it is never stored as a tag, because rows are
     * not reused.
     */
    private final class ViewHolder {
        TextView nameView;
        TextView sizeView;
        ImageView typeIcon;
        CheckBox selectBox;
        ImageView thumbnailView;
    }

}
