/*
 * Lists ContactGroup entries by name, each with the same broadcast icon. setConversations swaps in
 * a new list and redraws, and getConversation returns the model at a position, because getItem
 * returns only the position.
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

import java.util.List;

/**
 * Adapter for the broadcast lists
 *
 */
public final class BroadcastListAdapter extends BaseAdapter {
    private List<ContactGroup> conversations;
    private Context context;
    private LayoutInflater inflater;
    private int position = 0;

    public BroadcastListAdapter(Context context, List<ContactGroup> conversations) {
        this.context = context;
        this.conversations = conversations;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        // The list must not be null, or this throws; neither the constructor nor setConversations
        // checks.
        return conversations.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the boxed position, not the group; callers read the group through
        // getConversation.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    public final ContactGroup getConversation(int position) {
        return conversations.get(position);
    }

    /**
     * set and show conversation list
     *
     * @param list conversation list will be show
     */
    public final void setConversations(List<ContactGroup> list) {
        // The list is kept by reference, so later edits to it show after the next
        // notifyDataSetChanged.
        this.conversations = list;
        this.notifyDataSetChanged();
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public final View getView(int position, View row, ViewGroup parent) {
        FavoriteViewHolder holder = new FavoriteViewHolder();

        // get conversation data from position
        ContactGroup conversation = conversations.get(position);
        // A fresh row is inflated on every call and the passed-in row is not reused.
        row = inflater.inflate(R.layout.azstack_row_favorite_conversations, null);

        // find view from layout
        holder.nameView = (TextView) row.findViewById(R.id.tv_name);
        holder.avatarView = (ImageView) row.findViewById(R.id.im_avatar);

        // set tag and show data
        row.setTag(holder);

        String name = conversation.name;
        holder.nameView.setText(name);
        // The icon is fixed; only the name varies between rows.
        holder.avatarView.setImageResource(R.drawable.ic_broadcast);

        return row;
    }

    private final static class FavoriteViewHolder {
        TextView nameView;
        ImageView avatarView;
    }
}
