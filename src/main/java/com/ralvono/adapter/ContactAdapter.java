/*
 * Shows a list of AzContact rows, each with the contact's pinyin name and avatar, and inflates a
 * fresh row on every call. The list passed in is held by reference in the public contacts field,
 * so callers that change it must call notifyDataSetChanged to redraw.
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
import com.ralvono.database.model.AzContact;
import com.ralvono.util.AzStackUtils;

import java.util.List;

/**
 * Adapter for Contact
 *
 */
public final class ContactAdapter extends BaseAdapter {
    /**
     * Public and shared with callers; getCount and getView read it on each call, so an empty list
     * shows no rows.
     */
    public List<AzContact> contacts;
    private Context context;
    private LayoutInflater inflater;

    public ContactAdapter(Context context, List<AzContact> contacts) {
        this.context = context;
        this.contacts = contacts;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return contacts.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position as the item, not the contact; callers needing the contact read
        // contacts.get(position).
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Notify data set changed when change data
     */
    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View row, ViewGroup parent) {
        ContactViewHolder holder = new ContactViewHolder();

        // get item data by position
        AzContact contact = contacts.get(position);
        // The recycled row argument is overwritten, so every call inflates and looks up views anew
        // and the holder tag is never read back.
        row = inflater.inflate(R.layout.azstack_row_contact, null);

        // find view
        holder.nameView = (TextView) row.findViewById(R.id.contactName);
        holder.mindView = (TextView) row.findViewById(R.id.tv_mind);
        holder.headerView = (TextView) row.findViewById(R.id.tv_header);
        holder.avatarView = (ImageView) row.findViewById(R.id.im_avatar);
        holder.rowView = row.findViewById(R.id.v_contact_row);

        // set view for holder
        row.setTag(holder);

        // show information data
        holder.rowView.setVisibility(View.VISIBLE);
        // Mind and header lines are always hidden, leaving only name and avatar.
        holder.mindView.setVisibility(View.GONE);
        holder.headerView.setVisibility(View.GONE);

        holder.nameView.setText(contact.getPinyin());
        AzStackUtils.displayContactAvatar(context, contact, holder.avatarView);

        return row;
    }

    private final static class ContactViewHolder {
        TextView nameView;
        View rowView;
        TextView mindView;
        TextView headerView;
        ImageView avatarView;
    }
}
