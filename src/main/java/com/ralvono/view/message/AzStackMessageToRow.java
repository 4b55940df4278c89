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

/**
 * Row for a message in the "to" direction. CODE_TYPE 0 and 1 use different layouts and show the
 * time and sender in different ways.
 */
public final class AzStackMessageToRow extends MessageHolder {
    // Views
    private Context context;
    private ImageView avatarView;
    private TextView messageView;
    private TextView nameView;
    private TextView timeView;



    public AzStackMessageToRow(Context context, LayoutInflater layoutInflater

    )
    {
        this.context = context;

        // init total view message

        if (VStackOptions.CODE_TYPE == 0) {
            itemView = layoutInflater.inflate(R.layout.azstack_row_message_to_2, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        } else if (VStackOptions.CODE_TYPE == 1) {
            itemView = layoutInflater.inflate(R.layout.emma_row_message_to, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        }
        // Caps the bubble width at AppState.messageMaxWidth, read once when the row is built.
        messageView.setMaxWidth(AppState.messageMaxWidth);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        avatarView = (ImageView) itemView.findViewById(R.id.imv_avatar);


        // Lets code that holds only the view get back this holder.
        itemView.setTag(this);
    }

    @Override
    public void bind(IMMessage chatMessage) {
        timeView.setText(chatMessage.mimeType);
        AzContact contact = null;
        if (VStackOptions.CODE_TYPE == 0) {
            AzStackUtils.linkifyText(messageView, chatMessage.content);

            // group chat or broadcast: show the sender's name
            if (chatMessage.direction == 3 || chatMessage.direction == 2) {
                int id = chatMessage.width;
                contact = ContactIdCache.getInstance().getContactById(id);
                // With no cached contact, the name view keeps whatever text it had before.
                if (contact != null)
                    nameView.setText(contact.getPinyin());
            }
        }
        else if (VStackOptions.CODE_TYPE == 1) {
            // The sender id is senderId, or width in group chat or broadcast. The name colour comes
            // from the same id, so one id always gets one colour.
            int id = chatMessage.senderId;
            if (chatMessage.direction == 3 || chatMessage.direction == 2) {
                id = chatMessage.width;
            }
            contact = ContactIdCache.getInstance().getContactById(id);
            if (contact != null) {
                nameView.setText(contact.getPinyin());
                nameView.setTextColor(ColorPalette.instance.colorAt(id));
            }

            // message text followed by a smaller, greyed time stamp
            String text = chatMessage.content + "  " + chatMessage.mimeType + "  ";
            SpannableString spannable = new SpannableString(text);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFFA4A5A4);
            // Grey and shrink start one char past the text, after the first separator space.
            // Example: content "Hi" and mimeType "10:05" give "Hi  10:05  ", 11 chars, styled from
            // 3 to 11.
            spannable.setSpan(colorSpan, 1 + chatMessage.content.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.7f), 1 + chatMessage.content.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AzStackUtils.linkifyText(messageView, text, spannable);
            // The time is already inside the message text, so the separate time view is hidden.
            timeView.setVisibility(View.GONE);
        }
            // A duration of -2 gets the lighter grey and any other value the colour set in
            // VStackUIOptions, in both modes.
            if (chatMessage.duration == -2)
                messageView.setTextColor(0xFFA5A5A5);
            else
                messageView.setTextColor(VStackUIOptions.getInstance(context).getTextChatToColor());

    }
    @Override
    public View getView() {
        return itemView;

    }

}
