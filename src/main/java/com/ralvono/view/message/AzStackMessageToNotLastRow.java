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
 * Same as AzStackMessageToRow, except that CODE_TYPE 0 inflates the not_last layout. CODE_TYPE 1
 * uses the same layout as that row.
 */
public final class AzStackMessageToNotLastRow extends MessageHolder {
    // Views
    private Context context;
    private ImageView avatarView;
    private TextView messageView;
    private TextView nameView;
    private TextView timeView;



    public AzStackMessageToNotLastRow(Context context, LayoutInflater layoutInflater

    )
    {
        this.context = context;

        // init total view message

        if (VStackOptions.CODE_TYPE == 0) {
            itemView = layoutInflater.inflate(R.layout.azstack_row_message_to_2_not_last, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        } else if (VStackOptions.CODE_TYPE == 1) {
            itemView = layoutInflater.inflate(R.layout.emma_row_message_to, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        }
        // Caps the bubble width at AppState.messageMaxWidth, read once at construction.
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
                // With no cached contact, the name view keeps its earlier text.
                if (contact != null)
                    nameView.setText(contact.getPinyin());
            }
        }
        else if (VStackOptions.CODE_TYPE == 1) {
            // The sender id is senderId, or width in group chat or broadcast. The same id picks the
            // name colour.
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
            // The styling begins after the first of the two spaces. Example: content "Hi" and
            // mimeType "10:05" give "Hi  10:05  ", styled from 3 to 11.
            spannable.setSpan(colorSpan, 1 + chatMessage.content.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.7f), 1 + chatMessage.content.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AzStackUtils.linkifyText(messageView, text, spannable);
            // The time is shown inline, so the time view is hidden.
            timeView.setVisibility(View.GONE);
        }
            // A duration of -2 gets the lighter grey, otherwise the colour set in VStackUIOptions.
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
