/*
 * Renders an incoming chat message row in one of two styles chosen by VStackOptions.CODE_TYPE. The
 * constructor inflates the matching layout and caches its child views, and bind fills them from an
 * IMMessage. With code type 0, the content goes in the message view and message.mimeType goes in a
 * separate time view. With code type 1, both are joined into one styled string and the time view
 * is hidden. In both styles the final text colour depends only on message.duration.
 */
package com.ralvono.view.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.VStackUIOptions;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ColorPalette;

public final class ReceiveMessageViewHolder extends MessageHolder {
    private Context context;
    private TextView messageView;
    private ImageView broadcastView;
    private TextView timeView;
    private TextView nameView;
    private ImageView avatarView;
    public ReceiveMessageViewHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        if(VStackOptions.CODE_TYPE==0){
            itemView = inflater.inflate(R.layout.azstack_row_message_to, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        }
        if(VStackOptions.CODE_TYPE==1){
            itemView = inflater.inflate(R.layout.emma_row_message_to, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            broadcastView = (ImageView) itemView.findViewById(R.id.imv_broadcast);
        }

        // The width limit is taken from AppState.messageMaxWidth once, at construction.
        messageView.setMaxWidth(AppState.messageMaxWidth);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        avatarView = (ImageView) itemView.findViewById(R.id.imv_avatar);
        itemView.setTag(this);
    }

    @Override
    public void bind(IMMessage message) {

        timeView.setText(message.mimeType);
        if(VStackOptions.CODE_TYPE==0){
            AzStackUtils.linkifyText(messageView, message.content);
            // Only directions 3 and 2 set the name, using message.width as the contact id. For any
            // other direction, nameView keeps whatever text it already had.
            if (message.direction == 3 || message.direction == 2) {
                int contactId = message.width;
                AzContact contact = ContactIdCache.getInstance().getContactById(contactId);
                if (contact != null) {
                    String fullName = contact.getPinyin();
                    nameView.setText(fullName);
                }
            }

        }else if(VStackOptions.CODE_TYPE==1){

            // The sender id defaults to message.senderId, and directions 3 and 2 replace it with
            // message.width. The same id picks the name colour, but only when a contact is found.
            int contactId = message.senderId;


            if (message.direction == 3 || message.direction == 2) {
                contactId = message.width;
            }

            AzContact contact = ContactIdCache.getInstance().getContactById(contactId);
            if (contact != null) {
                String fullName = contact.getPinyin();
                nameView.setText(fullName);
                nameView.setTextColor(ColorPalette.instance.colorAt(contactId));
            }

            // Example: content "Hi" and mimeType "10:05" give "Hi\t\t10:05  ", which is 11
            // characters long.
            String time = message.content + "\t\t" + message.mimeType + "  ";

            SpannableString spannableString = new SpannableString(time);

            ForegroundColorSpan timeColor = new ForegroundColorSpan(0xffa4a5a4);
            // The grey and 0.7 size spans run from content length + 1 to the end. For the
            // 11-character example that is 3 to 11, so they skip the first tab and cover the
            // second tab, the time and the trailing spaces.
            spannableString.setSpan(timeColor, message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan timeSizeSpan = new RelativeSizeSpan(0.7f);
            spannableString.setSpan(timeSizeSpan, message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AzStackUtils.linkifyText(messageView, time, spannableString);
            // The time text now sits inside messageView, so the separate time view is hidden.
            timeView.setVisibility(View.GONE);

        }

        // A duration of -2 greys the text with a fixed colour. Any other value uses the
        // receive-side colour from VStackUIOptions.
        if (message.duration == -2) {
            messageView.setTextColor(0xffa5a5a5);
        } else {
            messageView.setTextColor(VStackUIOptions.getInstance(context).getTextChatToColor());
        }
    }

    @Override
    public View getView() {
        return itemView;
    }
}
