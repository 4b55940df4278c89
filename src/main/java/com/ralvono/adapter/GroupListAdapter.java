/*
 * Supplies list rows for a collection of ContactGroup objects, each row showing the group name, a
 * member count and either a channel icon or an avatar, depending on the type given at
 * construction. getView inflates a new row on every call and fills it from the group at that
 * position, while setGroups swaps the backing list and triggers a redraw through
 * notifyDataSetChanged.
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
import com.ralvono.database.model.ContactGroup;
import com.ralvono.util.AzStackUtils;

import java.util.List;

public final class GroupListAdapter extends BaseAdapter {
    private Context context;
    private List<ContactGroup> groups;
    private LayoutInflater inflater;
    /**
     * Chooses the row's icon: 4 shows the channel icon and hides the avatar, 2 does the reverse
     * and loads the avatar, and any other value leaves both as the layout defines them.
     */
    private int viewType = 0;

    public GroupListAdapter(Context context, List<ContactGroup> groups, int type) {
        this.context = context;
        this.groups = groups;
        this.viewType = type;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the group; callers that need the ContactGroup
        // use getGroup.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public ContactGroup getGroup(int i) {
        return  groups.get(i);
    }
    public void setGroups(List<ContactGroup> popularGroups) {
        this.groups = popularGroups;
        notifyDataSetChanged();
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, so convertView is never reused and the holder
        // stored with setTag is never read back here.
        GroupViewHolder holder = new GroupViewHolder();
        ContactGroup group = groups.get(position);
        convertView = inflater.inflate(R.layout.azstack_item_group, null);

        holder.nameView = (TextView) convertView.findViewById(R.id.contactName);
        holder.memberCountView = (TextView) convertView.findViewById(R.id.tv_num_member);
        holder.channelIconView = (TextView) convertView.findViewById(R.id.tv_icon_channel);
        holder.avatarView = (ImageView) convertView.findViewById(R.id.im_avatar);
        holder.rowView = convertView.findViewById(R.id.v_contact_row);

        convertView.setTag(holder);

        String groupName = group.name;
        holder.rowView.setVisibility(View.VISIBLE);
        holder.nameView.setText(groupName);

        // The plural label is used only above one: a size of 3 gives "3 " plus the members string,
        // while 1 and 0 both use the singular string.
        String numMembers = group.getSize() > 1 ? group.getSize() + " " + context.getString(R.string.azstack_members) : group.getSize() + " " + context.getString(R.string.azstack_member);
        holder.memberCountView.setText(numMembers);
        if (viewType == 4) {
            holder.channelIconView.setVisibility(View.VISIBLE);
            holder.avatarView.setVisibility(View.GONE);
        } else if (viewType == 2) {
            holder.channelIconView.setVisibility(View.GONE);
            holder.avatarView.setVisibility(View.VISIBLE);
            AzStackUtils.displayChatAvatar(context, group, holder.avatarView);
        }

        return convertView;
    }

    private static final class GroupViewHolder {
        TextView nameView;
        TextView memberCountView;
        ImageView avatarView;
        TextView channelIconView;
        View rowView;
    }
}
