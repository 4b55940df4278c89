/*
 * Renders a call message from another participant as a chat row, with the text width capped by
 * AppState.messageMaxWidth. For CODE_TYPE 0 it inflates its own layout, and for CODE_TYPE 1 it
 * shares emma_row_call_to with CallToRow. bind resolves a contact through ContactIdCache to show a
 * name, then sets the message text, time and call icon.
 */
package com.ralvono.view.message;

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

public final class CallToNotLastRow extends MessageHolder {

    private TextView messageText;
    private TextView nameText;
    private TextView timeText;
    private ImageView callIcon;

    @Override
    public final View getView() {
        return itemView;
    }

    public CallToNotLastRow(LayoutInflater layoutInflater) {

        // These are two separate checks rather than an else-if, but at most one can match because
        // CODE_TYPE holds a single value.
        if (VStackOptions.CODE_TYPE == 0) {
            itemView = layoutInflater.inflate(R.layout.azstack_row_call_to_not_last, null);
        }
        if (VStackOptions.CODE_TYPE == 1) {
            itemView = layoutInflater.inflate(R.layout.emma_row_call_to, null);
        }
        messageText = (TextView) itemView.findViewById(R.id.tv_message);
        nameText = (TextView) itemView.findViewById(R.id.tv_name);
        timeText = (TextView) itemView.findViewById(R.id.tv_time);
        callIcon = (ImageView) itemView.findViewById(R.id.im_call);

        messageText.setMaxWidth(AppState.messageMaxWidth);

        itemView.setTag(this);
    }

    @Override
    public final void bind(IMMessage msg) {

        // For CODE_TYPE 0 the name is set only when direction is 3 or 2, using the contact whose
        // id is stored in msg.width. In every other case nameText keeps whatever text it already
        // had, including text from an earlier bind.
        if (VStackOptions.CODE_TYPE == 0) {
            if(msg.direction == 3 || msg.direction == 2) {
                int id = msg.width;
                AzContact contact = ContactIdCache.getInstance().getContactById(id);

                if (contact != null) {
                    nameText.setText(contact.getPinyin());
                }
            }
        } else if (VStackOptions.CODE_TYPE == 1) {
            // For CODE_TYPE 1 the id defaults to msg.senderId and is replaced by msg.width for
            // direction 3 or 2. The colour is set only when a contact is found, unlike
            // CallSentRow, which colours the name even without one.
            int id = msg.senderId;
            if(msg.direction == 3 || msg.direction == 2) {
                id = msg.width;
            }
            AzContact contact = ContactIdCache.getInstance().getContactById(id);

            if (contact != null) {
                nameText.setText(contact.getPinyin());
                nameText.setTextColor(ColorPalette.instance.colorAt(id));
            }
        }
        messageText.setText(msg.content);
        timeText.setText(msg.mimeType);

        // Duration 7 shows the missed-call drawable, and any other value shows the incoming-call
        // drawable.
        if(msg.duration == 7) {
            callIcon.setImageResource(R.drawable.azstack_ic_call_miss);
        } else {
            callIcon.setImageResource(R.drawable.azstack_ic_call_to);
        }
    }
}
