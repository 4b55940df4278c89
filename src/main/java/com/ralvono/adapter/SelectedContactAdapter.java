/*
 * Shows the picked contacts as avatar tiles and reports taps back to the hosting context. Each
 * bind sets a click listener that calls the context's OnContactClickListener with the contact's
 * userId and position. It also shows an overlay on the tile at selectedPosition.
 */
package com.ralvono.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvono.R;
import com.ralvono.database.model.AzContact;
import com.ralvono.util.AzStackUtils;

import java.util.List;

/**
 * Adapter for SelectedContact
 *
 */
public final class SelectedContactAdapter extends BaseAdapter {
    /**
     * -1 marks no tile. Callers set this field directly and must call notifyDataSetChanged to move
     * the overlay.
     */
    public int selectedPosition = -1;
    private List<AzContact> contacts;
    private Context context;
    private LayoutInflater inflater;

    public SelectedContactAdapter(Context context, List<AzContact> contacts) {
        this.context = context;
        this.contacts = contacts;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return contacts.size();
    }

    @Override
    public final Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View view, ViewGroup parent) {
        SelectedContactViewHolder holder;

        if (view == null) {
            holder = new SelectedContactViewHolder();
            view = inflater.inflate(R.layout.azstack_selected_contact_row, null);

            holder.avatarView = (ImageView) view
                    .findViewById(R.id.im_avatar);
            holder.overlayView = (ImageView) view
                    .findViewById(R.id.im_overlay);

            view.setTag(holder);
        } else {
            holder = (SelectedContactViewHolder) view.getTag();
        }

        final AzContact contact = contacts.get(position);
        AzStackUtils.displayContactAvatar(context, contact, holder.avatarView);
        // Replaced on every bind so a recycled view reports its current contact and position. The
        // context must implement OnContactClickListener, or the tap throws ClassCastException.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ((OnContactClickListener) context).onItemClick(contact.userId,
                        position);
            }
        });

        // The overlay is set in both branches, so a recycled tile never keeps another position's
        // overlay.
        if (selectedPosition == position) {
            holder.overlayView.setVisibility(View.VISIBLE);
        } else {
            holder.overlayView.setVisibility(View.GONE);
        }

        return view;
    }

    private final class SelectedContactViewHolder {
        ImageView avatarView;
        ImageView overlayView;
    }

    /**
     * Implemented by the hosting context; receives the tapped contact's userId and its list
     * position.
     */
    public interface OnContactClickListener {
        void onItemClick(int userId, int position);
    }
}
