/*
 * Renders a call message sent by the current user as a chat row. The constructor inflates the
 * layout chosen by VStackOptions.CODE_TYPE, looks up the four widgets once and tags the view with
 * this holder, and bind then refills those widgets from an IMMessage each time the row is shown.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.util.AppState;
import com.ralvono.util.ColorPalette;

public final class CallSentRow extends MessageHolder {

    private TextView timeText;
    private TextView nameText;
    private TextView messageText;
    private ImageView callIcon;

    @Override
    public final View getView() {
        return itemView;
    }

    @SuppressLint("InflateParams")
    public CallSentRow(LayoutInflater layoutInflater) {

        // Only CODE_TYPE 0 and 1 choose a layout, and both layouts are expected to carry the same
        // view ids looked up below.
        if (VStackOptions.CODE_TYPE == 0) {
            itemView = layoutInflater.inflate(R.layout.azstack_row_call_send_not_last, null);
        } else if (VStackOptions.CODE_TYPE == 1) {
            itemView = layoutInflater.inflate(R.layout.emma_row_call_send, null);
        }
        timeText = (TextView) itemView.findViewById(R.id.tv_time);
        nameText = (TextView) itemView.findViewById(R.id.tv_name);
        messageText = (TextView) itemView.findViewById(R.id.tv_message);
        callIcon = (ImageView) itemView.findViewById(R.id.im_call);

        messageText.setMaxWidth(AppState.halfScreenWidth);

        // Tagging the view with the holder lets code that only has the View get back to this
        // CallSentRow and its cached widgets.
        itemView.setTag(this);
    }

    @Override
    public final void bind(IMMessage msg) {

        // Name and colour come from the contact with id AppState.currentUserId, not from msg.
        // The colour is set even when no contact is found.
        if (VStackOptions.CODE_TYPE == 1) {
            AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
            if (contact != null) {
                nameText.setText(contact.getPinyin());
            }
            nameText.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));
        }

        // The time label is filled from msg.mimeType, the field every row in this package uses for
        // its time text.
        timeText.setText(msg.mimeType);
        messageText.setText(msg.content);

        // A duration of exactly 7 selects the missed-call drawable; every other value, including 0
        // and negatives, shows the sent-call drawable.
        if(msg.duration == 7) {
            callIcon.setImageResource(R.drawable.azstack_ic_call_miss);
        } else {
            callIcon.setImageResource(R.drawable.azstack_ic_call_sent);
        }
    }
}
