/*
 * Shows a message's content as plain notice text in a chat row. The constructor inflates a layout
 * chosen by VStackOptions.CODE_TYPE and looks up the text view, and bind only sets that view's
 * text.
 */
package com.ralvono.view.message;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.database.model.IMMessage;

public final class NotifyViewHolder extends MessageHolder {
    private TextView messageView;

    public NotifyViewHolder(LayoutInflater inflater) {
        if (VStackOptions.CODE_TYPE == 0) itemView = inflater.inflate(R.layout.azstack_row_chat_notify, null);
        if (VStackOptions.CODE_TYPE == 1) itemView = inflater.inflate(R.layout.emma_row_chat_notify, null);
        messageView = (TextView) itemView.findViewById(R.id.tv_message);
        // Tagging the row with this holder lets getTag() on the row view return it.
        itemView.setTag(this);
    }

    @Override
    public void bind(IMMessage message) {
        messageView.setText(message.content);
    }

    @Override
    public View getView() {
        return itemView;
    }
}
