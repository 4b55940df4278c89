/*
 * Shows a list of AzRoom rows with the room name, member count and avatar, and inflates a fresh
 * row on every call. The public rooms list is read on each getCount and getView call, so callers
 * that change it must call notifyDataSetChanged.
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
import com.ralvono.database.model.AzRoom;
import com.ralvono.util.AzStackUtils;

import java.util.List;

/**
 * Adapter for Group List
 *
 */
public final class GroupAdapter extends BaseAdapter {
    public List<AzRoom> rooms;
    private Context context;
    private LayoutInflater inflater;

    public GroupAdapter(Context context, List<AzRoom> rooms) {
        this.context = context;
        this.rooms = rooms;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return rooms.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position index rather than the room.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View row, ViewGroup parent) {
        GroupViewHolder holder = new GroupViewHolder();

        // get data group by position
        AzRoom room = rooms.get(position);
        // The row argument is replaced, so recycled rows are not reused and the holder tag is
        // never read back.
        row = inflater.inflate(R.layout.azstack_item_group, null);

        // find view from layout
        holder.nameView = (TextView) row.findViewById(R.id.contactName);
        holder.countView = (TextView) row.findViewById(R.id.tv_num_member);
        holder.avatarView = (ImageView) row.findViewById(R.id.im_avatar);
        holder.iconView = (ImageView) row.findViewById(R.id.imv_icon_group);
        holder.rowView = row.findViewById(R.id.v_contact_row);

        // set tag for view
        row.setTag(holder);

        // show data
        holder.rowView.setVisibility(View.VISIBLE);
        // The group icon is always hidden in this list.
        holder.iconView.setVisibility(View.GONE);

        // String.valueOf matters here: TextView.setText(int) would treat the count as a string
        // resource id.
        holder.countView.setText(String.valueOf(room.count));
        holder.nameView.setText(room.name);
        AzStackUtils.displayRoomAvatar(context, room, holder.avatarView);
        return row;
    }

    private final static class GroupViewHolder {
        TextView nameView;
        TextView countView;
        View rowView;
        ImageView avatarView;
        ImageView iconView;
    }
}
