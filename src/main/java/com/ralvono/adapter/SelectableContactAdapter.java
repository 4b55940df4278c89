/*
 * Shows a contact list that mixes section entries (groupFlag 1) with contacts, and tracks which
 * contacts are picked. The selection lives in selectedContacts, keyed by userId. toggleSelection
 * and setHighlightedPosition change state and redraw, while setMemberContacts marks existing
 * members and preselects them. getView reads mode to choose between checkboxes with member labels
 * (modes 2 to 4), a plain list (mode 1) and online status (mode 0), and it reads the hosting
 * Activity's intent.
 */
package com.ralvono.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.database.model.AzContact;
import com.ralvono.util.AzStackUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for SelectableContact
 *
 */
public final class SelectableContactAdapter extends BaseAdapter {
    /**
     * getView acts on values 0 to 4; other values leave the checkbox and status views as the
     * recycled row had them.
     */
    public int mode = 0;
    /**
     * -1 means no row is highlighted, since positions start at 0.
     */
    public int highlightedPosition = -1;
    /**
     * Keyed by userId, so two entries with the same userId share one selection; LinkedHashMap
     * keeps the order in which contacts were picked.
     */
    public Map<Integer, AzContact> selectedContacts = new LinkedHashMap<Integer, AzContact>();
    /**
     * Set from the activity intent's action extra, default 0, on every bind of a contact row.
     */
    private int action;
    private List<AzContact> contacts;
    private Context context;
    /**
     * Contacts that are already members; getView labels them by mode and hides their checkbox.
     */
    private Map<Integer, AzContact> memberContacts = new LinkedHashMap<Integer, AzContact>();
    private LayoutInflater inflater;

    public SelectableContactAdapter(Context context, List<AzContact> contacts, int mode) {
        this.context = context;
        this.contacts = contacts;
        this.mode = mode;
        inflater = (LayoutInflater) this.context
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

    public final AzContact getContact(int position) {
        return contacts.get(position);
    }

    public final void setHighlightedPosition(int position) {
        this.highlightedPosition = position;
        this.notifyDataSetChanged();
    }

    /**
     * Header entries (groupFlag 1) and negative positions are ignored. Otherwise the contact flips
     * in or out: with userId 42 absent, one call adds it and a second removes it, each followed by
     * a redraw.
     */
    public final void toggleSelection(int position) {
        if (position >= 0) {
            AzContact contact = this.getContact(position);
            if (contact.groupFlag != 1) {
                if (selectedContacts.get(contact.userId) == null) {
                    selectedContacts.put(contact.userId, contact);
                } else {
                    selectedContacts.remove(contact.userId);
                }
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Negative positions report false without reading the list.
     */
    public final boolean isSelected(int position) {
        boolean result = false;
        if (position >= 0) {
            AzContact contact = this.getContact(position);
            if (selectedContacts.get(contact.userId) != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Replaces the member map and copies all members into the selection, so they count as
     * selected. There is no redraw here, so rows already shown keep their old state until the next
     * notifyDataSetChanged.
     */
    public final void setMemberContacts(Map<Integer, AzContact> map) {
        memberContacts = map;
        selectedContacts.putAll(map);
    }

    public final void setContacts(List<AzContact> list) {
        contacts = list;
        this.notifyDataSetChanged();
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public final View getView(int position, View row, ViewGroup parent) {
        SelectableContactViewHolder holder = new SelectableContactViewHolder();
        AzContact contact = contacts.get(position);
        int contactFlag = contact.groupFlag;

        if (row == null) {
            row = inflater.inflate(R.layout.azstack_row_contact, null);

            holder.nameView = (TextView) row.findViewById(R.id.contactName);
            holder.mindView = (TextView) row.findViewById(R.id.tv_mind);
            holder.avatarView = (ImageView) row.findViewById(R.id.im_avatar);
            holder.headerView = (TextView) row.findViewById(R.id.tv_header);
            holder.rowView = row.findViewById(R.id.v_contact_row);
            holder.headerRow = row.findViewById(R.id.v_header);
            holder.checkBox = (CheckBox) row.findViewById(R.id.cb_select);
            holder.statusText = (TextView) row.findViewById(R.id.tv_status);
            holder.statusIcon = (ImageView) row.findViewById(R.id.im_status);
            holder.deliveryView = row.findViewById(R.id.v_dilivery);

            row.setTag(holder);
        } else {
            holder = (SelectableContactViewHolder) row.getTag();
        }

        // A row shows a visible header only when the entry before it is a section entry, and the
        // header carries that section's name. The first row, and a row after a null or contact
        // entry, get an invisible, empty header. Example: with [section "B", Bob], Bob's row at
        // position 1 shows header B.
        if (position > 0 && contacts.get(position - 1) != null) {
            AzContact previousContact = contacts.get(position - 1);
            if (previousContact.groupFlag == 1) {
                holder.headerView.setVisibility(View.VISIBLE);
                holder.headerView.setText(previousContact.getPinyin());
            } else {
                holder.headerView.setVisibility(View.INVISIBLE);
                holder.headerView.setText("");
            }
        } else {
            holder.headerView.setVisibility(View.INVISIBLE);
            holder.headerView.setText("");
        }


        String name = contact.getPinyin();

        // For a section entry the contact body and header row are hidden and no checkbox or avatar
        // is set. Its name goes into headerView, whose visibility was decided by the previous
        // entry.
        if (contactFlag == 1) {
            holder.headerRow.setVisibility(View.GONE);
            holder.rowView.setVisibility(View.GONE);

            holder.headerView.setText(name);
            holder.deliveryView.setVisibility(View.GONE);

        } else {

            holder.deliveryView.setVisibility(View.VISIBLE);
            holder.headerRow.setVisibility(View.GONE);
            holder.rowView.setVisibility(View.VISIBLE);
            holder.nameView.setText(name);
            AzStackUtils.displayContactAvatar(context, contact, holder.avatarView);

            // This cast requires the adapter's context to be an Activity; any other Context throws
            // ClassCastException here.
            Intent it = ((Activity) context).getIntent();
            action = it.getIntExtra("action", 0);

            // modes 2, 3 and 4 select members for a group, a broadcast or a channel
            if (mode == 2 || mode == 3 || mode == 4) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (selectedContacts.get(contact.userId) != null) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                // Existing members get the mode's membership label in the highlight color in place
                // of the checkbox.
                if (memberContacts.containsKey(contact.userId)) {
                    holder.mindView.setVisibility(View.VISIBLE);

                    if (mode == 2)
                        holder.mindView.setText(R.string.azstack_member_of_group);
                    else if (mode == 3)
                        holder.mindView.setText(R.string.azstack_member_of_broadcast);
                    else if (mode == 4)
                        holder.mindView.setText(R.string.azstack_member_of_channel);

                    holder.mindView.setTextColor(context.getResources().getColor(R.color.azstack_status_highlight));
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    holder.mindView.setVisibility(View.GONE);
                    holder.mindView.setText("");
                    holder.checkBox.setVisibility(View.VISIBLE);

                }
            }
            else if (mode == 1)
            {
                holder.mindView.setVisibility(View.GONE);
            }

            if (mode == 0) {
                // In mode 0 a nonzero sequence shows the status icon, while zero shows avatarUrl
                // as status text in the azstack_dark_light color instead.
                if (contact.sequence != 0) {
                    holder.statusText.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.statusText.setText(contact.avatarUrl);
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.azstack_dark_light));
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);

                }
            }

            // The highlight drawable must be a TransitionDrawable for this cast, and
            // startTransition(5000) fades it over five seconds. Every other row is reset to the
            // normal selector, so recycled rows lose the highlight.
            if (position == highlightedPosition) {
                holder.rowView.setBackgroundResource(R.drawable.azstack_highlight_row);
                TransitionDrawable drawable = (TransitionDrawable) holder.rowView.getBackground();
                drawable.startTransition(5000);
            } else {
                holder.rowView.setBackgroundResource(R.drawable.azstack_btn_white_selector);
            }
        }
        return row;
    }

    private final static class SelectableContactViewHolder {
        TextView nameView;
        View rowView;
        TextView mindView;
        TextView headerView;
        ImageView avatarView;
        View headerRow;
        CheckBox checkBox;
        TextView statusText;
        ImageView statusIcon;
        View deliveryView;

    }
}
