package com.ralvono.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.AzRoom;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

import java.util.List;

/**
 * Backs the conversation list. viewMode 1 and 2 use the conversation row layout and 3 uses the
 * favorite row layout. The constructor sets mode 2.
 */
public final class ConversationAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private Context context;

    private List<Conversation> conversations;

    private int viewMode; // 1 and 2 : conversation rows (1 also highlights checked rows) -- 3 : favorite rows

    /**
     * Keys are list positions, not conversations. setConversations does not clear them, so a
     * checked flag stays on its position when the list is replaced.
     */
    public SparseBooleanArray checkedItems;

    public boolean selectionMode = false;

    private static final class ViewHolder {
        TextView nameView;
        TextView messageView;
        TextView timeView;
        TextView quantityView;
        ImageView avatarView;
        View notifyView;
        ImageView stateView;
        ImageView chatTypeView;
        ImageView messageTypeView;
        CheckBox selectBox;
        View channelView;
        View rowView;
    }

    public ConversationAdapter(Context context, List<Conversation> conversations) {
        this.context = context;
        this.conversations = conversations;
        this.checkedItems = new SparseBooleanArray();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewMode = 2;
    }

    /**
     * Keeps the given list by reference and redraws. Checked positions are left as they are.
     */
    public final void setConversations(List<Conversation> conversations) {
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    public final int getCount() {
        return conversations.size();
    }

    public final Object getItem(int arg0) {
        return conversations.get(arg0);
    }

    /**
     * The id is the position, so ids are not stable when the list changes.
     */
    public final long getItemId(int arg0) {
        return arg0;
    }

    @SuppressLint("ViewHolder")
    public final View getView(int arg0, View arg1, ViewGroup arg2) {
        final Conversation c = conversations.get(arg0);
        // The branches below treat c.unreadCount values 1 to 4 as contact, room, group and batch
        // group. Other values leave the name empty.
        final int chatType = c.unreadCount;
        String name = "";
        String lastMessage = "";
        String lastTime = "";
        ViewHolder vh = new ViewHolder();


        if (viewMode == 2 || viewMode == 1) {

            if (arg1 == null) {
                arg1 = inflater.inflate(R.layout.azstack_row_conversations, null);
                vh.rowView = arg1;
                vh.nameView = (TextView) arg1.findViewById(R.id.tv_name);
                vh.messageView = (TextView) arg1.findViewById(R.id.tv_message);
                vh.avatarView = (ImageView) arg1.findViewById(R.id.im_avatar);
                vh.notifyView = arg1.findViewById(R.id.v_notify);
                vh.timeView = (TextView) arg1.findViewById(R.id.tv_time);
                vh.quantityView = (TextView) arg1.findViewById(R.id.tv_quantity);
                vh.stateView = (ImageView) arg1.findViewById(R.id.im_state);
                vh.chatTypeView = (ImageView) arg1.findViewById(R.id.imv_chat_type);
                vh.messageTypeView = (ImageView) arg1.findViewById(R.id.im_type_message);
                vh.selectBox = (CheckBox) arg1.findViewById(R.id.cb_select);
                vh.channelView = arg1.findViewById(R.id.tv_icon_channel);
                arg1.setTag(vh);
            } else {
                vh = (ViewHolder) arg1.getTag();
            }

            if (selectionMode) {
                vh.selectBox.setVisibility(View.VISIBLE);
                vh.selectBox.setChecked(checkedItems.get(arg0));
            } else {
                vh.selectBox.setVisibility(View.GONE);
            }

            lastMessage = c.lastContent;
            // messageType is read from c.unread. Types 3 and 4 with null or whitespace-only
            // content show the photo placeholder text instead.
            int messageType = c.unread;

            if ((lastMessage == null || lastMessage.trim().equals("")) && (messageType == 4 || messageType == 3)) {
                lastMessage = context.getString(R.string.azstack_photo_message);
            }

            // Visibility and colour are reset first because a recycled row still carries the
            // previous item's settings.
            vh.messageTypeView.setVisibility(View.GONE);
            vh.messageView.setTextColor(context.getResources().getColor(R.color.azstack_text_status_row));
            // Only 16, 17 and 20 leave the type icon visible. The other cases set an image but
            // keep it hidden.
            switch (messageType) {
                case 1:
                case 2:
                case 18:
                case 19:
                    vh.messageTypeView.setVisibility(View.GONE);
                    vh.messageView.setTextColor(0xFF8B8A8A);
                    break;
                case 3:
                case 4:
                case 11:
                    vh.messageTypeView.setVisibility(View.GONE);
                    vh.messageTypeView.setImageResource(R.drawable.azstack_conversation_image);
                    break;
                case 5:
                case 6:
                    vh.messageTypeView.setVisibility(View.GONE);
                    vh.messageTypeView.setImageResource(R.drawable.azstack_conversation_location);
                    break;
                case 7:
                case 8:
                case 12:
                    vh.messageTypeView.setVisibility(View.GONE);
                    vh.messageTypeView.setImageResource(R.drawable.azstack_conversation_voice);
                    break;
                case 9:
                case 10:
                    vh.messageTypeView.setVisibility(View.GONE);
                    vh.messageTypeView.setImageResource(R.drawable.azstack_conversation_sticker);
                    break;
                case 13:
                    vh.messageTypeView.setVisibility(View.GONE);
                    vh.messageTypeView.setImageResource(R.drawable.azstack_conversation_notify);
                    break;
                case 14:
                case 15:
                    vh.messageTypeView.setVisibility(View.GONE);
                    vh.messageTypeView.setImageResource(R.drawable.azstack_conversation_file);
                    break;
                case 16:
                    vh.messageTypeView.setVisibility(View.VISIBLE);
                    // A c.count of 7 picks the missed-call icon and red text. Any other value
                    // picks the call-to icon.
                    if (c.count == 7) {
                        vh.messageTypeView.setImageResource(R.drawable.azstack_ic_call_miss);
                        vh.messageView.setTextColor(0xffff0000);
                    } else {
                        vh.messageTypeView.setImageResource(R.drawable.azstack_ic_call_to);
                    }

                    break;
                case 17:
                    vh.messageTypeView.setVisibility(View.VISIBLE);
                    vh.messageTypeView.setImageResource(R.drawable.azstack_ic_call_sent);
                    break;
                case 20:
                    vh.messageTypeView.setVisibility(View.VISIBLE);
                    vh.messageTypeView.setImageResource(R.drawable.azstack_ic_callout);
                    break;
                default:
                    vh.messageTypeView.setVisibility(View.GONE);
                    break;
            }

            lastTime = c.remark;

            // Group rows with unread > 0 hide the avatar and show the channel view, so both are
            // reset for every row.
            vh.avatarView.setVisibility(View.VISIBLE);
            vh.channelView.setVisibility(View.GONE);
            if (chatType == 1) {
                name = c.icon;
                // If the contact is not cached, the name falls back to c.icon. A temporary
                // AzContact carrying c.title lets the avatar still render.
                AzContact contact = ContactIdCache.Holder.getInstance().getContactById(c.peerId);
                if (contact != null) {
                    AzStackUtils.displayContactAvatarLarge(context, contact, vh.avatarView);
                    name = contact.getPinyin();
                } else {
                    contact = new AzContact();
                    contact.setPinyin(name);
                    if (c.title != null) {
                        contact.displayName = c.title;
                    }
                    AzStackUtils.displayContactAvatarLarge(context, contact, vh.avatarView);

                }
                vh.chatTypeView.setVisibility(View.GONE);
                vh.messageView.setText(lastMessage);
            } else if (chatType == 2) {
                // Room rows always use the single room held by ChatRoomState, whatever c.peerId
                // is. The name stays empty when no room is set.
                AzRoom azRoom = ChatRoomState.Holder.getInstance().room;
                if (azRoom != null) {
                    name = azRoom.name;
                }

                // This shows the raw c.lastContent, so the photo placeholder chosen above is not
                // used for rooms.
                vh.messageView.setText(c.lastContent);
                vh.chatTypeView.setVisibility(View.GONE);
            } else if (chatType == 3) {
                ContactGroup group = AppState.contactDao.getGroup(c.peerId);
                // Returning here skips name, time, badge and state, so a recycled row keeps the
                // values from its previous item.
                if (group == null) {
                    return vh.rowView;
                }

                vh.chatTypeView.setVisibility(View.GONE);

                // highlight the sender prefix up to and including the first colon
                int colonIndex = lastMessage.indexOf(":") + 1;
                // Example: "Ann: hi" gives colonIndex 4, so "Ann:" is coloured and bold. With no
                // colon, indexOf gives -1 and colonIndex becomes 0, so no span is added.
                Spannable wordtoSpan = new SpannableString(lastMessage);
                if (colonIndex > 0) {
                    wordtoSpan.setSpan(new ForegroundColorSpan(0xFF67686B), 0, colonIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, colonIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                vh.messageView.setText(wordtoSpan);

                // unread 0 shows initials. A positive value shows the channel view instead. A
                // negative value leaves the avatar visible with whatever image it already had.
                if (group.unread == 0) {
                    name = group.name;
                    AzStackUtils.displayChatAvatarInitials(context, group, vh.avatarView);
                } else if (group.unread > 0) {
                    name = group.name;
                    vh.avatarView.setVisibility(View.GONE);
                    vh.channelView.setVisibility(View.VISIBLE);
                }

            } else if (chatType == 4) {
                ContactGroup group = AppState.contactDao.getBroadcast(c.peerId);
                if (group == null) {
                    return vh.rowView;
                }

                name = group.name;
                AzStackUtils.displayChatAvatarInitials(context, group, vh.avatarView);

                vh.messageView.setText(c.lastContent);
            }

            vh.nameView.setText(name);

            vh.timeView.setText(lastTime);

            // The badge shows the number in decimal and is hidden for zero or below.
            int unread = c.getUnreadBadge();

            if (unread > 0) {
                vh.notifyView.setVisibility(View.VISIBLE);
                String s = String.valueOf(unread);
                vh.quantityView.setText(String.valueOf(s));
            } else {
                vh.notifyView.setVisibility(View.GONE);
            }

            // status of message process
            if (c.status == 2 || messageType == 13 || messageType == 16 || messageType == 17 || messageType == 20) {
                vh.stateView.setVisibility(View.GONE);
            } else {
                vh.stateView.setVisibility(View.VISIBLE);
                // c.count picks the send-state icon. Values -2, -4 and any unlisted value hide it.
                switch (c.count) {
                    case -3:
                        vh.stateView.setImageResource(R.drawable.azstack_message_error);
                        break;
                    case -4:
                    case -2:
                        vh.stateView.setVisibility(View.GONE);
                        break;
                    case 2:
                        vh.stateView.setImageResource(R.drawable.azstack_message_sent);
                        break;
                    case 3:
                        vh.stateView.setImageResource(R.drawable.azstack_message_delivered);
                        break;
                    case 1:
                        vh.stateView.setImageResource(R.drawable.azstack_message_sending);
                        break;
                    case -1:
                        vh.stateView.setImageResource(R.drawable.azstack_message_block);
                        break;
                    default:
                        vh.stateView.setVisibility(View.GONE);
                        break;
                }

                // Batch-group rows never show a state icon.
                if (messageType == 17 || messageType == 16 || messageType == 20 || chatType == 4) {
                    vh.stateView.setVisibility(View.GONE);
                }

            }

            if (viewMode == 1) {
                // Unchecked rows get colour 0, which is transparent, so a recycled row loses a
                // highlight left from an earlier position.
                int backgroundColor = (checkedItems.get(arg0)) ? context.getResources().getColor(R.color.azstack_item_selected) : 0;
                vh.rowView.setBackgroundColor(backgroundColor);
            }
        } else if (viewMode == 3) {

            // Favorite rows bind only name and avatar. Every other holder field stays null for
            // this layout.
            if (arg1 == null) {
                arg1 = inflater.inflate(R.layout.azstack_row_favorite_conversations, null);
                vh.rowView = arg1;
                vh.nameView = (TextView) arg1.findViewById(R.id.tv_name);
                vh.avatarView = (ImageView) arg1.findViewById(R.id.im_avatar);
                arg1.setTag(vh);
            } else {
                vh = (ViewHolder) arg1.getTag();
            }

            switch (chatType) {
                case 1:
                    name = c.icon;
                    AzContact contact = ContactIdCache.Holder.getInstance().getContactById(c.peerId);
                    if (contact != null) {
                        AzStackUtils.displayContactAvatarLarge(context, contact, vh.avatarView);
                        name = contact.getPinyin();
                    } else {
                        contact = new AzContact();
                        contact.setPinyin(name);
                        if (c.title != null) {
                            contact.displayName = c.title;
                        }

                        AzStackUtils.displayContactAvatarLarge(context, contact, vh.avatarView);
                    }

                    break;
                case 2:
                    AzRoom azRoom = ChatRoomState.Holder.getInstance().room;
                    String room_name = "";
                    if (azRoom != null) {
                        room_name = azRoom.name;
                    }
                    // With no room set, the row is returned before its name is written.
                    if (azRoom == null)
                        return vh.rowView;

                    name = azRoom.name;
                    AzStackUtils.displayRoomAvatar(context, azRoom, vh.avatarView);
                    vh.stateView.setVisibility(View.GONE);
                    break;
                case 3:
                    ContactGroup group = AppState.contactDao.getGroup(c.peerId);
                    if (group == null)
                        return vh.rowView;
                    name = group.name;
                    AzStackUtils.displayChatAvatarInitials(context, group, vh.avatarView);
                    break;
                case 4:
                    ContactGroup group1 = AppState.contactDao.getBroadcast(c.peerId);
                    if (group1 == null)
                        return vh.rowView;
                    name = group1.name;
                    AzStackUtils.displayChatAvatarInitials(context, group1, vh.avatarView);
                    break;
            }
            vh.nameView.setText(name);
        }

        return vh.rowView;
    }

    /**
     * getItemViewType is not overridden, so every row reports the default type and any recycled
     * view can come back into getView.
     */
    public int getViewTypeCount() {
        return 21;
    }
}
