/*
 * Builds the rows of a filter list with three modes: filterType 0 lists conversation labels, 1
 * lists contacts and 2 lists file-type labels. getCount, getItem and getView all switch on the
 * same filterType, reading labels in modes 0 and 2 and contacts in mode 1, so the list for the
 * active mode must be non-null. In each mode position 0 is the catch-all row, drawn in the app
 * colour. A tap on any row passes the row's shown text and its position to the FilterClickListener
 * callback that matches the mode.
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
import com.ralvono.database.model.AzContact;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

import java.util.List;

public final class FileFilterAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<AzContact> contacts;
    private List<String> labels;

    private int filterType;
    // 0 : View From -- 1 : Filter by Member -- 2 : Filter by file type

    private FilterClickListener listener;

    private int extra1 = 0;
    private int extra2 = 0;
    private int extra3 = 0;

    /**
     * Caches the row's three child views on the row through setTag, so a recycled row skips
     * findViewById.
     */
    private final class ViewHolder {
        TextView nameView;
        ImageView avatarView;
        ImageView iconView;
    }

    /**
     * Receives row taps; the method that fires depends on filterType, and each one gets the label
     * as displayed plus the row position.
     */
    public interface FilterClickListener {

        void onConversationClick(String name, int pos);

        void onMemberClick(String name, int pos);

        void onFileTypeClick(String name, int pos);

    }

    public FileFilterAdapter(Context context, List<AzContact> contacts, List<String> labels, int filterType,
            FilterClickListener listener, int extra1, int extra2, int extra3) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contacts = contacts;
        this.labels = labels;
        this.filterType = filterType;
        this.listener = listener;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
    }

    @Override
    public int getCount() {
        // Any filterType other than 0 or 1 counts labels, which matches the fallback in getItem.
        int count;
        if (filterType == 0) {
            count = labels.size();
        } else if (filterType == 1) {
            count = contacts.size();
        } else {
            count = labels.size();
        }
        return count;
    }

    @Override
    public Object getItem(int pos) {
        // Starts as the boxed position, but every branch below replaces it, so callers always get
        // either a label String or an AzContact.
        Object object = pos;
        if (filterType == 0) {
            object = labels.get(pos);
        } else if (filterType == 1) {
            object = contacts.get(pos);
        } else {
            object = labels.get(pos);
        }
        return object;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @SuppressLint("ViewHolder")
    public View getView(final int pos, View convertView, ViewGroup group) {
        final ViewHolder vh;

        // Inflation and view lookups happen only for a new row; a recycled row brings its holder
        // back through getTag.
        if (convertView == null) {
            vh = new ViewHolder();

            convertView = inflater.inflate(R.layout.azstack_row_file_filter, null);
            vh.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            vh.avatarView = (ImageView) convertView.findViewById(R.id.im_avatar);
            vh.iconView = (ImageView) convertView.findViewById(R.id.im_icon_chat);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Visibility and text colour are set on both sides of each pos check, because a recycled
        // row may still carry state left by a different position.
        if (filterType == 0) {
            if (pos == 0) {
                vh.iconView.setImageResource(R.drawable.emma_ic_row_filter_all_chat);
            } else {
                vh.iconView.setImageResource(R.drawable.emma_ic_row_filter_chat);
            }
            vh.iconView.setVisibility(View.VISIBLE);
            vh.avatarView.setVisibility(View.GONE);
            // The label is set first and then overwritten for row 0 with the all-chats string, so
            // labels must still hold an entry at index 0.
            vh.nameView.setText(labels.get(pos));
            if (pos == 0) {
                vh.nameView.setText(R.string.azstack_view_from_all_chats);
                vh.nameView.setTextColor(context.getResources().getColor(R.color.azstack_app_color));
            } else {
                vh.nameView.setTextColor(context.getResources().getColor(R.color.azstack_text_color));
            }

            // A new listener is attached on each bind so the captured pos matches the row's
            // current position. It reads the name back from the TextView, so row 0 reports the
            // all-chats string rather than labels.get(0).
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onConversationClick(vh.nameView.getText().toString(), pos);
                }

            });
        } else if (filterType == 1) {
            // The contact at index 0 stands in for the all-members row: its name and avatar are
            // set first and then replaced by the all-members string and icon.
            AzContact contact = contacts.get(pos);
            vh.nameView.setText(contact.getPinyin());

            AzStackUtils.displayContactAvatar(context, contact, vh.avatarView);

            if (pos == 0) {
                vh.iconView.setImageResource(R.drawable.emma_ic_row_filter_all_member);
                vh.iconView.setVisibility(View.VISIBLE);
                vh.avatarView.setVisibility(View.GONE);
                vh.nameView.setText(R.string.azstack_view_from_all_members);
                vh.nameView.setTextColor(context.getResources().getColor(R.color.azstack_app_color));
            } else {
                vh.iconView.setVisibility(View.GONE);
                vh.avatarView.setVisibility(View.VISIBLE);
                vh.nameView.setTextColor(context.getResources().getColor(R.color.azstack_text_color));
            }

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onMemberClick(vh.nameView.getText().toString(), pos);
                }

            });

        } else if (filterType == 2) {
            vh.iconView.setVisibility(View.VISIBLE);
            // Icons follow the position: 0 all files, 1 audio, 2 image, 3 file; the label at the
            // same index is shown beside each icon.
            if (pos == 0) {
                vh.iconView.setImageResource(R.drawable.azstack_filter_all_file);
            } else if (pos == 1) {
                vh.iconView.setImageResource(R.drawable.azstack_filter_audio);
            } else if (pos == 2) {
                vh.iconView.setImageResource(R.drawable.azstack_filter_image);
            } else if (pos == 3) {
                vh.iconView.setImageResource(R.drawable.azstack_filter_file);
            }

            vh.avatarView.setVisibility(View.GONE);
            vh.nameView.setText(labels.get(pos));

            if (pos == 0) {
                vh.nameView.setTextColor(context.getResources().getColor(R.color.azstack_app_color));
            } else {
                vh.nameView.setTextColor(context.getResources().getColor(R.color.azstack_text_color));
            }

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The callback receives the label currently shown on the row together with its
                    // position.
                    String name = vh.nameView.getText().toString();
                    if (filterType == 0) {
                        if (pos == 0) {
                            name = AppState.appContext.getString(R.string.azstack_all_chat);
                        }
                    } else if (filterType == 1) {
                        if (pos == 0) {
                            name = AppState.appContext.getString(R.string.azstack_all_member);
                        }
                    }

                    listener.onFileTypeClick(name, pos);
                }

            });
        }

        return convertView;
    }

}
