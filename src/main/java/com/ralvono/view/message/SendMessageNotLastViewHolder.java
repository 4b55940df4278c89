/*
 * Builds and fills an outgoing chat message row whose style follows VStackOptions.CODE_TYPE. The
 * constructor inflates the layout for that code type and caches its child views. Code type 1 also
 * caches a broadcast image. With code type 0, bind sets the content, puts message.mimeType in the
 * time view and drives a status image and resend button from message.duration. With code type 1,
 * it builds one spanned string of content, time and an inline status icon, hides the separate
 * views and shows the broadcast image when message.version is positive. Both paths finish by
 * choosing the text colour from message.duration.
 */
package com.ralvono.view.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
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

public final class SendMessageNotLastViewHolder extends MessageHolder {
    private Context context;
    private TextView messageView;
    private TextView timeView;
    private TextView nameView;
    private ImageView statusView;
    private View resendButton;
    private ImageView avatarView;
    private ImageView broadcastView;

    public SendMessageNotLastViewHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        if (VStackOptions.CODE_TYPE == 0) {
            itemView = inflater.inflate(R.layout.azstack_row_message_send_not_last, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        } else if (VStackOptions.CODE_TYPE == 1) {
            itemView = inflater.inflate(R.layout.emma_row_message_send, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            broadcastView = (ImageView) itemView.findViewById(R.id.imv_broadcast);
        }
        // The width limit is read from AppState.messageMaxWidth once, at construction. Later changes
        // do not reach existing holders.
        messageView.setMaxWidth(AppState.messageMaxWidth);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        statusView = (ImageView) itemView.findViewById(R.id.im_status_sent);
        resendButton = itemView.findViewById(R.id.btn_resend);
        avatarView = (ImageView) itemView.findViewById(R.id.imv_avatar);
        // The holder is stored as the row's tag so getTag() on the view returns it.
        itemView.setTag(this);
    }

    @Override
    public void bind(IMMessage message) {

        if (VStackOptions.CODE_TYPE == 0) {
            AzStackUtils.linkifyText(messageView, message.content);
            timeView.setText(message.mimeType);

            // Visibility starts from visible image and hidden button on each bind. In the switch,
            // -2 hides the image and -3 reveals the button.
            statusView.setVisibility(View.VISIBLE);
            resendButton.setVisibility(View.GONE);
            switch (message.duration) {
                case -2:
                    statusView.setVisibility(View.GONE);
                    break;
                case -1:
                    statusView.setImageResource(R.drawable.azstack_message_block);
                    break;
                case 1:
                    statusView.setImageResource(R.drawable.azstack_message_sending);
                    break;
                case 2:
                    statusView.setImageResource(R.drawable.azstack_message_sent);
                    break;
                case -3:
                    statusView.setImageResource(R.drawable.azstack_message_error);
                    resendButton.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    statusView.setImageResource(R.drawable.azstack_message_delivered);

                    break;
                case 5:
                    statusView.setImageResource(R.drawable.azstack_msg_alarm);
                    break;
                // Durations outside the listed cases keep the image set by any earlier bind.
                default:
                    break;
            }


        } else if (VStackOptions.CODE_TYPE == 1) {
            // The contact id is AppState.currentUserId, not a message field. A missing
            // contact leaves the old name text, but the colour is still set.
            int contactId = AppState.currentUserId;
            AzContact contact = ContactIdCache.getInstance().getContactById(contactId);
            if (contact != null) {
                String fullName = contact.getPinyin();
                nameView.setText(fullName);
            }
            nameView.setTextColor(ColorPalette.instance.colorAt(contactId));


            // Example: content "Hi" and mimeType "10:05" give "Hi\t\t10:05  ", which is 11
            // characters. The two tabs separate the content from the time.
            String time = message.content + "\t\t" + message.mimeType + "  ";


            Context context = this.context;
            int status = message.duration;

            // Every case assigns statusDrawable, and -2 reaches the delivered drawable through the
            // fall-through into default.
            int statusDrawable;

            // After this reset only case -3 re-shows the resend button. statusView is hidden again
            // further down because the icon is drawn inline.
            statusView.setVisibility(View.VISIBLE);
            resendButton.setVisibility(View.GONE);
            switch (status) {
                case -3:
                    statusDrawable = R.drawable.emma_message_error;
                    resendButton.setVisibility(View.VISIBLE);
                    break;
                case -1:
                    statusDrawable = R.drawable.emma_message_block;
                    break;
                case 1:
                    statusDrawable = R.drawable.emma_message_sending;
                    break;
                case 2:
                    statusDrawable = R.drawable.emma_message_sent;
                    break;
                case 3:
                    statusDrawable = R.drawable.emma_message_delivered;
                    break;
                case 5:
                    statusDrawable = R.drawable.azstack_msg_alarm;
                    break;
                case -2:
                    statusView.setVisibility(View.GONE);
                    // falls through to the default icon
                default:
                    statusDrawable = R.drawable.emma_message_delivered;
                    break;
            }

            ImageSpan iconSpan = new ImageSpan(context, statusDrawable);

            //set color on time and image span
            SpannableString spannableString = new SpannableString(time);

            ForegroundColorSpan timeColor = new ForegroundColorSpan(0xffa4a5a4);
            // The two styling spans run from content length + 1 to the end. In the example that is
            // 3 to 11, which leaves the first tab unstyled and covers the second tab, the time and
            // the trailing spaces.
            spannableString.setSpan(timeColor, message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan timeSizeSpan = new RelativeSizeSpan(0.7f);
            spannableString.setSpan(timeSizeSpan, message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The icon is dropped only when direction is 4 or 2 and duration is 2. Direction 3
            // with duration 2 still shows the sent icon.
            if ((message.direction != 4 && message.direction != 2) || message.duration != 2) {
                // The icon span covers the final character, 10 to 11 in the example, so the last
                // trailing space is drawn as the status image.
                spannableString.setSpan(iconSpan, time.length() - 1, time.length(), 0);
            }

            AzStackUtils.linkifyText(messageView, time, spannableString);
            // Time and status are now shown inside messageView, so these views are hidden.
            timeView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);

            // A positive message.version shows the broadcast image, and zero or a negative value
            // hides it. Both branches set visibility, so an earlier bind's state does not remain.
            if (message.version > 0) {
                broadcastView.setVisibility(View.VISIBLE);
            } else {
                broadcastView.setVisibility(View.GONE);
            }
        }


        // This applies to both code types. Duration -2 gives fixed grey text, and other values use
        // the send colour from VStackUIOptions.
        if (message.duration == -2) {
            messageView.setTextColor(0xffa5a5a5);
        } else {
            messageView.setTextColor(VStackUIOptions.getInstance(context).getTextChatSendColor());
        }


    }

    @Override
    public View getView() {
        return itemView;
    }
}
