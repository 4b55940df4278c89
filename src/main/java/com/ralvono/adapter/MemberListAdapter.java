/*
 * Supplies list rows for a group's members, each showing the contact's pinyin name, avatar, an
 * admin badge and an online or last-seen line. The row layout is picked on each call from
 * VStackOptions.CODE_TYPE, and a new row is inflated every time. setMembers replaces the list and
 * calls notifyDataSetChanged, while direct writes to the public members field change what getCount
 * and getView read without notifying the list.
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
import com.ralvono.VStackOptions;
import com.ralvono.database.model.AzContact;
import com.ralvono.util.AzStackUtils;

import java.util.List;

public final class MemberListAdapter extends BaseAdapter {
    private Context context;
    public List<AzContact> members;
    private LayoutInflater inflater;
    /**
     * Compared against each member's userId, and only equal ids show the admin badge.
     */
    private int adminId;

    public MemberListAdapter(Context context, List<AzContact> members, int adminId) {
        this.context = context;
        this.members = members;
        this.adminId = adminId;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the contact; read members directly to get the AzContact.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public void setMembers(List<AzContact> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder = new MemberViewHolder();
        AzContact member = members.get(position);
        // CODE_TYPE 0 uses the azstack row layout and 1 the emma layout, and both must define the
        // ids looked up below.
        if (VStackOptions.CODE_TYPE == 0) {
            convertView = inflater.inflate(R.layout.azstack_row_group_member, null);
        } else if (VStackOptions.CODE_TYPE == 1) {
            convertView = inflater.inflate(R.layout.emma_row_group_member, null);
        }

        holder.nameView = (TextView) convertView.findViewById(R.id.contactName);
        holder.avatarView = (ImageView) convertView.findViewById(R.id.im_avatar);
        holder.adminView = convertView.findViewById(R.id.im_admin);
        holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);

        convertView.setTag(holder);

        holder.nameView.setText(member.getPinyin());
        if(member.userId == adminId) {
            holder.adminView.setVisibility(View.VISIBLE);
        } else {
            holder.adminView.setVisibility(View.GONE);
        }

        AzStackUtils.displayContactAvatar(context, member, holder.avatarView);

        // Status
        int status = member.sequence;
        // Online is shown when userId is -1 or sequence is nonzero; otherwise a nonzero timestamp
        // gives a last-online line with a relative time, and a zero timestamp leaves the status
        // view as the layout defines it.
        if(member.userId == -1){
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText(context.getString(R.string.azstack_online));
            holder.statusView.setTextColor(context.getResources().getColor(R.color.azstack_app_color));
        } else if(status != 0){
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText(context.getString(R.string.azstack_online));
            holder.statusView.setTextColor(context.getResources().getColor(R.color.azstack_app_color));
        } else {
            long lastSeen = member.timestamp;
            if(lastSeen != 0){
                holder.statusView.setVisibility(View.VISIBLE);
                String formattedTime = AzStackUtils.formatRelativeTime(lastSeen, context);
                // No text color is set here, so the last-online text keeps the layout's default
                // color, unlike the online case.
                holder.statusView.setText(context.getString(R.string.azstack_last_online) + " " + formattedTime);
            }
        }

        return convertView;
    }

    private static final class MemberViewHolder {
        TextView nameView;
        ImageView avatarView;
        View adminView;
        TextView statusView;
    }
}
