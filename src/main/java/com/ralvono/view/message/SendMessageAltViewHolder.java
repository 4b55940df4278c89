/*
 * Binds an outgoing chat message to a row whose look depends on VStackOptions.CODE_TYPE. The
 * constructor inflates one of two layouts and caches its child views. bind then either fills
 * separate text, time and status views (code type 0) or folds the content, time and a status icon
 * into one spanned string in messageView (code type 1). message.duration drives the status icon,
 * the resend button and the final text colour, and message.direction can suppress the icon.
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

public final class SendMessageAltViewHolder extends MessageHolder {
    private Context context;
    private TextView messageView;
    private TextView timeView;
    private TextView nameView;
    private ImageView statusView;
    private View resendButton;
    private ImageView avatarView;
    public SendMessageAltViewHolder(Context context, LayoutInflater inflater) {
        this.context=context;
        if(VStackOptions.CODE_TYPE==0){
            itemView = inflater.inflate(R.layout.azstack_row_message_send_2, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        }

        if(VStackOptions.CODE_TYPE==1){
            itemView = inflater.inflate(R.layout.emma_row_message_send, null);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        }

        // The width limit is read from AppState.messageMaxWidth once, at construction. Existing
        // holders keep the old limit.
        messageView.setMaxWidth(AppState.messageMaxWidth);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        statusView = (ImageView) itemView.findViewById(R.id.im_status_sent);
        resendButton = itemView.findViewById(R.id.btn_resend);
        avatarView = (ImageView) itemView.findViewById(R.id.imv_avatar);
        // Setting this holder as the row's tag lets getTag() on the view return it.
        itemView.setTag(this);
    }

    @Override
    public void bind(IMMessage message) {
        if(VStackOptions.CODE_TYPE==0){
            AzStackUtils.linkifyText(messageView, message.content);
            timeView.setText(message.mimeType);

            // The status image is made visible and the resend button hidden first, so the switch
            // only has to apply the differences: -2 hides the image and -3 shows the button.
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
                // An unlisted duration leaves the image from any earlier bind in place.
                default:
                    break;
            }

        }else if(VStackOptions.CODE_TYPE==1){
            // The contact id is AppState.currentUserId, not a message field. A missing
            // contact leaves the name unchanged, but the colour is still applied.
            int contactId = AppState.currentUserId;
            AzContact contact = ContactIdCache.getInstance().getContactById(contactId);
            if (contact != null) {
                String fullName = contact.getPinyin();
                nameView.setText(fullName);
            }
            nameView.setTextColor(ColorPalette.instance.colorAt(contactId));

            // Example: content "Ok" and mimeType "9:41" give "Ok  9:41  ", which is 10 characters
            // long.
            String time = message.content + "  " + message.mimeType + "  ";

            Context context = this.context;
            int status = message.duration;

            // The switch assigns this on every path. Case -2 hides statusView and then falls into
            // default, which picks the delivered drawable.
            int statusDrawable;

            // Case -3 alone re-shows the resend button after this reset. statusView is hidden
            // again below because the icon moves into the text.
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
            // The grey colour and 0.7 size start at content length + 1. For "Ok  9:41  " that is 3
            // to 10: the second separator space, the time and the trailing spaces.
            spannableString.setSpan(timeColor, message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            RelativeSizeSpan timeSizeSpan = new RelativeSizeSpan(0.7f);
            spannableString.setSpan(timeSizeSpan, message.content.length() + 1, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The icon is omitted only for direction 4 or 2 combined with duration 2. Direction 2
            // with duration 1 still shows the sending icon.
            if ((message.direction != 4 && message.direction != 2) || message.duration != 2) {
                // Placed on the final character, 9 to 10 in the example, the icon replaces the
                // last trailing space.
                spannableString.setSpan(iconSpan, time.length() - 1, time.length(), 0);
            }

            AzStackUtils.linkifyText(messageView, time, spannableString);
            // With time and status folded into messageView, the standalone views are hidden.
            timeView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);


        }




        // This is shared by both code types. Duration -2 forces fixed grey text, and any other
        // value takes the send colour from VStackUIOptions.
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
